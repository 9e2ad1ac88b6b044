/*
 * Sets the three InstallerDependencies hooks when the process starts, so MainActivity.onCreate
 * finds a gateway, a delivery and the install-permission check already assigned.
 */
package cz.talmeno.installer

import android.app.Application

/**
 * Assigns the production factories before any activity starts.
 */
class InstallerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        InstallerDependencies.deliveryFactory = { PayloadDelivery }
        InstallerDependencies.gatewayFactory = { ProductionGateway(it) }
        InstallerDependencies.canInstallPackages = { it.packageManager.canRequestPackageInstalls() }
    }
}
