// STAND-IN: the remote service at https://gateway.example, which cannot be had here. A small HTTPS
// server written from the calls that ProductionGateway and PayloadDelivery make; not the real service.
package cz.talmeno.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.Certificate
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Serves one account (e-mail and password), the given invitation codes and one release: the APK
 * file with its version and versionName. Envelopes, grants and the release are signed with the key
 * in stubs/gateway-keystore.p12, whose public half is the app's assets/access-public.json.
 * Opening a pairing's url approves it, as the phone that scans the QR code would; with "?deny"
 * it denies it.
 */
class GatewayStandIn(
    private val email: String,
    private val password: String,
    private val codes: Set<String>,
    version: Long,
    versionName: String,
    private val apk: File,
) : Closeable {
    private val base = "https://gateway.example"
    private val random = SecureRandom()
    private val salt = token(16)
    private val pairs = HashMap<String, JSONObject>()
    private val workerTokens = HashSet<String>()
    private val tickets = HashMap<String, String>()
    private val release = JSONObject()
        .put("audience", "cz.talmeno.tv.update")
        .put("channel", "tv-next")
        .put("version", version)
        .put("versionName", versionName)
        .put("url", "$base/api/apk")
        .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).hex())
        .put("length", apk.length())
    private val server = HttpsServer.create(InetSocketAddress(443), 0).apply {
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(store, SECRET)
            init(keys.keyManagers, null, null)
        })
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            try { answer(exchange) } finally { exchange.close() }
        }
        start()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifEmpty { "{}" }.let(::JSONObject)
        if (path == "/api/apk") {
            val device = tickets[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            if (device == null || device != exchange.requestHeaders.getFirst("X-Encore-Device")) {
                return send(exchange, 401, JSONObject().put("message", "Neplatný lístek ke stažení."))
            }
            exchange.sendResponseHeaders(200, apk.length())
            apk.inputStream().use { it.copyTo(exchange.responseBody) }
            return
        }
        val reply = synchronized(this) {
            when {
                path == "/api/latest" -> envelope(release)
                path == "/api/account" -> account(body)
                path == "/api/pair" -> token(16).let { id ->
                    val pair = JSONObject().put("id", id).put("secret", token(16)).put("url", "$base/pair/$id")
                    pairs[id] = JSONObject().put("secret", pair.getString("secret")).put("state", "pending")
                    pair
                }
                path.startsWith("/pair/") -> pairs[path.removePrefix("/pair/")]?.let { pair ->
                    if (exchange.requestURI.query == "deny") pair.put("state", "denied")
                    else pair.put("state", "approved").put("proof", token(32).also { workerTokens.add(it) })
                    JSONObject().put("state", pair.getString("state"))
                }
                path == "/api/pair/poll" -> pairs[body.optString("id")]
                    ?.takeIf { it.getString("secret") == body.optString("secret") }
                    ?.let { JSONObject(it.toString()).apply { remove("secret") } }
                path == "/api/download-ticket" -> ticket(body)
                else -> null
            }
        } ?: return exchange.sendResponseHeaders(404, -1)
        send(exchange, if (reply.has("ok") || !reply.has("message")) 200 else 401, reply)
    }

    private fun account(body: JSONObject): JSONObject {
        val granted = when (body.optString("action")) {
            "salt" -> return JSONObject().put("ok", true)
                .put("result", JSONObject().put("salt", salt).put("iterations", ITERATIONS))
            "downloadAuthorize" -> body.optString("email") == email && body.optString("proof") == proof()
            "inviteReserve" -> body.optString("code") in codes
            else -> false
        }
        if (!granted) {
            return JSONObject().put("ok", false).put("message", "Přístup nebyl povolen. Zkontrolujte údaje.")
        }
        val grant = JSONObject().put("email", body.optString("email")).put("device", body.optString("device"))
        return JSONObject().put("ok", true).put("result", envelope(grant))
    }

    private fun ticket(body: JSONObject): JSONObject {
        val device = body.optString("device")
        val grant = body.optJSONObject("envelope")?.let(::opened)
        val allowed = if (grant != null) grant.optString("device") == device
        else workerTokens.contains(body.optString("workerToken"))
        if (!allowed || device.isEmpty()) return JSONObject().put("message", "Přístup nebyl ověřen.")
        val ticket = token(32).also { tickets[it] = device }
        return JSONObject().put("release", envelope(release)).put("downloadURL", "$base/api/apk").put("ticket", ticket)
    }

    // The payload of an envelope this service signed, or null.
    private fun opened(envelope: JSONObject): JSONObject? = runCatching {
        val bytes = Base64.getDecoder().decode(envelope.getString("payload"))
        val verifier = Signature.getInstance("SHA256withRSA").apply {
            initVerify(certificate)
            update(bytes)
        }
        if (verifier.verify(Base64.getDecoder().decode(envelope.getString("signature")))) JSONObject(String(bytes)) else null
    }.getOrNull()

    // PBKDF2-HMAC-SHA256 of the account's password, one 32-byte block, hex.
    private fun proof(): String {
        val spec = PBEKeySpec(password.toCharArray(), salt.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), ITERATIONS, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded.hex()
    }

    private fun send(exchange: HttpExchange, code: Int, reply: JSONObject) {
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun token(size: Int) = ByteArray(size).also(random::nextBytes).hex()

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    companion object {
        private val SECRET = "stand-in".toCharArray()
        private const val ITERATIONS = 100_000
        private val store by lazy {
            KeyStore.getInstance("PKCS12").apply { File("stubs/gateway-keystore.p12").inputStream().use { load(it, SECRET) } }
        }

        /** The service's certificate, which holds the public half of its signing key. */
        val certificate: Certificate get() = store.getCertificate("gateway")

        /** The payload signed with the service's key, as the app's ReleaseVerifier reads it. */
        fun envelope(payload: JSONObject): JSONObject {
            val bytes = payload.toString().toByteArray()
            val key = store.getKey("gateway", SECRET) as PrivateKey
            val signature = Signature.getInstance("SHA256withRSA").apply { initSign(key); update(bytes) }.sign()
            return JSONObject().put("keyID", "service")
                .put("payload", Base64.getEncoder().encodeToString(bytes))
                .put("signature", Base64.getEncoder().encodeToString(signature))
        }
    }
}
