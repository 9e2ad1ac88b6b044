/*
 * Checks PayloadDelivery's refusals for a ticket moved to another host or given a wrong length,
 * the signer refusal for an untouched ticket, and that export() accepts an upper-case checksum.
 */
package cz.talmeno.installer

import cz.talmeno.standin.prepareDevice
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class DeliveryTest : AppTest() {
    @Test
    fun prepareRefusesAnotherHostAndABodyLongerOrShorterThanItsLength() {
        serve()
        prepareDevice(7)
        val gateway = ProductionGateway(app)
        // A real ticket from a password sign-in without a worker token; each case edits a copy of
        // its release.
        val ticket = runBlocking { gateway.ticket(gateway.login(EMAIL, PASSWORD), null) }
        fun prepare(change: JSONObject.() -> Unit) = failure {
            PayloadDelivery.prepare(app, DownloadTicket(JSONObject(ticket.release.toString()).apply(change), ticket.headers), {}, {})
        }
        assertEquals("Neplatná adresa balíčku.", prepare { put("url", "https://elsewhere.example/api/apk") })
        // One byte short is refused as a size mismatch; one byte over, on the next line, as an
        // incomplete or corrupt file.
        assertEquals("Velikost balíčku neodpovídá. Stažení bylo zastavené.", prepare { put("length", apk.length() - 1) })
        assertEquals(
            "Stažený soubor není úplný nebo má chybný kontrolní součet. Zkuste to znovu.",
            prepare { put("length", apk.length() + 1) },
        )
        assertEquals(REFUSAL, prepare {})
    }

    @Test
    fun validateTakesTheChecksumInUpperCaseAsPrepareDoes() {
        // %02X gives upper-case hex.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02X".format(it) }
        val release = JSONObject().put("sha256", sha).put("length", apk.length()).put("version", 7).put("versionName", "2.0.1")
        // The hash matches, so the next check, the archive's, is what refuses this plain file.
        assertEquals("Neplatné APK", failure { PayloadDelivery.export(app, PreparedApk(apk, release)) })
    }
}
