package cz.talmeno.installer

import cz.talmeno.standin.prepareDevice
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
        val ticket = runBlocking { gateway.ticket(gateway.login(EMAIL, PASSWORD), null) }
        fun prepare(change: JSONObject.() -> Unit) = failure {
            PayloadDelivery.prepare(app, DownloadTicket(JSONObject(ticket.release.toString()).apply(change), ticket.headers), {}, {})
        }
        assertEquals("Neplatná adresa balíčku.", prepare { put("url", "https://elsewhere.example/api/apk") })
        assertEquals("Velikost balíčku neodpovídá. Stažení bylo zastavené.", prepare { put("length", apk.length() - 1) })
        assertEquals(
            "Stažený soubor není úplný nebo má chybný kontrolní součet. Zkuste to znovu.",
            prepare { put("length", apk.length() + 1) },
        )
        assertEquals(REFUSAL, prepare {})
    }
}
