package cz.talmeno.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the PackageInstaller result that [InstallSession.submit] asks for and hands it on.
 */
class InstallStatusReceiver : BroadcastReceiver() {
    /**
     * This receiver passes on every result; InstallSession.receive drops those of other
     * submissions.
     */
    override fun onReceive(context: Context, intent: Intent) = InstallSession.receive(context, intent)
}
