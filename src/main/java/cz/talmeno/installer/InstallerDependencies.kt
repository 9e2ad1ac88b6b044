/*
 * Holds three mutable factories or checks for delivery, gateway and package installing; each
 * starts null, so callers must handle absence.
 */
package cz.talmeno.installer

import android.content.Context

object InstallerDependencies {
    var deliveryFactory: (() -> InstallerDelivery)? = null
    var gatewayFactory: ((Context) -> InstallerGateway)? = null
    var canInstallPackages: ((Context) -> Boolean)? = null
}
