/*
 * Checks the QR route. The code on screen is scanned and its url opened as a phone would. Approval
 * runs on to the download, denial stays on the QR page, and a pairing reply without a url shows an
 * error and no code.
 */
package cz.talmeno.installer

import cz.talmeno.standin.scan
import cz.talmeno.standin.screen
import cz.talmeno.standin.tap
import cz.talmeno.standin.type
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PairingTest : AppTest() {
    /**
     * Types only the e-mail, since pair() reads only that field.
     */
    private fun pairing(): MainActivity {
        serve()
        val activity = start()
        activity.type("E-mail", EMAIL)
        activity.tap("Ověřit QR kódem")
        until { activity.page == MainActivity.Page.DISCORD }
        return activity
    }

    @Test
    fun anApprovedPairingStartsTheDownload() {
        val activity = pairing()
        // Opening the url approves the pairing, and the download then ends at the signer refusal.
        URL(activity.scan()).readText()
        until { activity.status.text.toString() == REFUSAL }
    }

    @Test
    fun aDeniedPairingEndsOnTheDiscordPageWithItsText() {
        val activity = pairing()
        // Adding ?deny refuses the pairing.
        URL(activity.scan() + "?deny").readText()
        until { activity.status.text.startsWith("Ověření nebylo potvrzené") }
        assertEquals(MainActivity.Page.DISCORD, activity.page)
    }

    @Test
    fun aPairWithoutUrlShowsAnErrorAndNoCode() {
        serve()
        // Replaces only pair() on an otherwise real gateway; its reply has an id and a secret but
        // no url.
        InstallerDependencies.gatewayFactory = { context ->
            object : InstallerGateway by ProductionGateway(context) {
                override suspend fun pair(email: String) = JSONObject().put("id", "p").put("secret", "s")
            }
        }
        val activity = start()
        activity.tap("Ověřit QR kódem")
        until { !activity.busy }
        assertEquals(MainActivity.Page.ACCESS, activity.page)
        assertEquals("Služba poslala neplatnou odpověď.", activity.status.text.toString())
        assertTrue("[QR kód]" !in activity.screen())
    }
}
