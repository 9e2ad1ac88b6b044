/*
 * Checks ReleaseVerifier on signed envelopes, ProductionGateway's texts for a server refusal and
 * an HTTP error, and the private passwordProof. envelope() signs a release so that verify()
 * accepts it, as the first assertion shows; only the edits made here decide each refusal.
 */
package cz.talmeno.installer

import cz.talmeno.standin.GatewayStandIn.Companion.envelope
import cz.talmeno.standin.prepareDevice
import java.lang.reflect.InvocationTargetException
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class GatewayTest : AppTest() {
    /**
     * The refusal's message, or null when verify() accepts.
     */
    private fun refusal(envelope: JSONObject) = runCatching { ReleaseVerifier(app).verify(envelope) }.exceptionOrNull()?.message

    @Test
    fun releaseVerifierRefusesAChangedPayloadAndAnotherAudienceOrChannel() {
        val release = JSONObject().put("audience", "cz.talmeno.tv.update").put("channel", "tv-next").put("version", 7)
        val signed = envelope(release)
        assertEquals(7, ReleaseVerifier(app).verify(signed).getInt("version"))
        // Re-encodes the release with version 8 but keeps the old signature, so the payload no
        // longer matches it.
        val changed = Base64.getEncoder().encodeToString(JSONObject(release.toString()).put("version", 8).toString().toByteArray())
        assertEquals("Podpis aktualizace není platný.", refusal(JSONObject(signed.toString()).put("payload", changed)))
        // A correctly signed release for another audience or channel is still refused.
        assertEquals("Balíček nepatří k Encore TV.", refusal(envelope(JSONObject(release.toString()).put("audience", "cz.talmeno.tv"))))
        assertEquals("Balíček nepatří k Encore TV.", refusal(envelope(JSONObject(release.toString()).put("channel", "tv"))))
    }

    @Test
    fun theServersRefusalAndAnHttpErrorBecomeTheirTexts() {
        serve()
        prepareDevice(7)
        val gateway = ProductionGateway(app)
        assertEquals("Přístup nebyl povolen. Zkontrolujte údaje.", failure { gateway.login(EMAIL, "jine-heslo") })
        // An unknown pairing id gets HTTP 404, which becomes the unavailable text with its status
        // code.
        assertEquals("Služba není dostupná (HTTP 404). Zkuste to znovu.", failure { gateway.poll("neznamy", "s") })
    }

    @Test
    fun passwordProofIsTheFirstPbkdf2BlockWithinItsBounds() {
        // passwordProof is private, so it is reached by reflection.
        val method = ProductionGateway::class.java.getDeclaredMethod(
            "passwordProof", String::class.java, String::class.java, Int::class.javaPrimitiveType,
        ).apply { isAccessible = true }
        fun proof(salt: String, iterations: Int) = try {
            method.invoke(ProductionGateway(app), "heslo", salt, iterations) as String
        } catch (error: InvocationTargetException) {
            error.cause!!.message!!
        }
        val salt = "00112233445566778899aabbccddeeff"
        // PBKDF2 with SHA-256 for 256 bits is exactly one 32-byte block, written as 64 lower-case
        // hex characters. The salt is decoded from hex first.
        val expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec("heslo".toCharArray(), salt.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), 100_000, 256))
            .encoded.joinToString("") { "%02x".format(it) }
        assertEquals(expected, proof(salt, 100_000))
        // Each of these is refused: 99,999 iterations, 1,000,001 iterations, a 19-character
        // odd-length salt, a 14-character short salt, and a salt with non-hex characters.
        for ((badSalt, iterations) in listOf(salt to 99_999, salt to 1_000_001, "0011223344556677889" to 100_000, "00112233445566" to 100_000, "zz112233445566778899" to 100_000)) {
            assertEquals("Neplatné údaje pro ověření hesla.", proof(badSalt, iterations))
        }
    }
}
