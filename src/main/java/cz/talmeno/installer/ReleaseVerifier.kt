/*
 * Checks a signed update envelope against an RSA public key read from the app's assets. It returns
 * the decoded manifest only when the key ID matches, the SHA256withRSA signature over the raw
 * payload bytes is valid, and the manifest's audience and channel match. Each failed check throws
 * IllegalArgumentException through require.
 */
package cz.talmeno.installer

import android.content.Context
import android.util.Base64

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

import org.json.JSONObject

class ReleaseVerifier(context: Context) {
    /**
     * Parsed on the first verify call and then reused. A missing asset, a missing "service" field
     * or a malformed key throws from that first call.
     */
    private val key by lazy {
        val text = context.assets.open("access-public.json")
            .use { it.bufferedReader().readText() }
        val encoded = JSONObject(text).getString("service")
        KeyFactory.getInstance("RSA").generatePublic(
            X509EncodedKeySpec(Base64.decode(encoded, Base64.DEFAULT)),
        )
    }

    fun verify(envelope: JSONObject): JSONObject {
        require(envelope.getString("keyID") == "service") {
            "Neznámý podpis aktualizace."
        }

        val payload = Base64.decode(envelope.getString("payload"), Base64.DEFAULT)
        val signature = Signature.getInstance("SHA256withRSA").apply {
            initVerify(key)
            // The signature is checked over the decoded payload bytes, and the same bytes are
            // later parsed as UTF-8 JSON.
            update(payload)
        }
        val valid = signature.verify(
            Base64.decode(envelope.getString("signature"), Base64.DEFAULT),
        )
        require(valid) { "Podpis aktualizace není platný." }

        val manifest = JSONObject(String(payload, Charsets.UTF_8))
        require(
            manifest.getString("audience") == "cz.talmeno.tv.update" &&
                manifest.getString("channel") == "tv-next",
        ) { "Balíček nepatří k Encore TV." }
        return manifest
    }
}
