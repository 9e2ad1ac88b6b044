/*
 * Talks to one HTTPS JSON service for an installer. It fetches and verifies the latest release,
 * signs a user in with a password-derived proof or an invitation code, pairs a device, and issues
 * a download ticket that carries auth headers. Every call goes through request, which sends JSON
 * on the IO dispatcher, caps the body size and turns error replies into exceptions. account adds a
 * check of the ok/result envelope on top of request. A hashed device identifier is computed lazily
 * once and attached to the account, pairing and ticket calls.
 */
package cz.talmeno.installer

import android.content.Context
import android.provider.Settings
import cz.talmeno.update.Ipv4FirstDns
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal const val SERVICE_URL = "https://gateway.example"

class ProductionGateway(context: Context) : InstallerGateway {
    private val app = context.applicationContext

    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful and ends in the HTTP error
     * message from request. Connecting may take at most 15 s, and a whole call at most 45 s.
     */
    val client =
        OkHttpClient.Builder()
            .dns(Ipv4FirstDns)
            .connectTimeout(15, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

    /**
     * Only the lowercase hex SHA-256 of ANDROID_ID (64 characters) is ever sent. Because it is
     * lazy, a missing id throws on first use rather than at construction.
     */
    private val device by lazy {
        val raw =
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
                ?: error("Chybí identita zařízení.")
        sha(raw.toByteArray())
    }

    private val verifier = ReleaseVerifier(app)

    /**
     * Sent without a body, so it goes out as a GET. Only what the verifier returns reaches the
     * caller.
     */
    override suspend fun latest(): JSONObject = verifier.verify(request("/api/latest"))

    override suspend fun login(
        email: String,
        password: String,
    ): JSONObject {
        require(password.isNotEmpty()) { "Zadejte heslo Encore." }
        // Login takes two round trips: this one fetches the salt and iteration count, and the
        // second sends the derived proof.
        val challenge = account(JSONObject().put("action", "salt").put("email", email))
        val proof =
            withContext(Dispatchers.Default) {
                passwordProof(
                    password,
                    challenge.getString("salt"),
                    challenge.getInt("iterations"),
                )
            }
        return account(
            JSONObject()
                .put("action", "downloadAuthorize")
                .put("email", email)
                .put("proof", proof)
                .put("device", device),
        )
    }

    override suspend fun invitation(
        email: String,
        code: String,
    ): JSONObject {
        // The blank check runs before trim, so surrounding spaces are still accepted and stripped.
        require(code.isNotBlank()) { "Zadejte pozvánkový kód." }
        return account(
            JSONObject()
                .put("action", "inviteReserve")
                .put("email", email)
                .put("code", code.trim())
                .put("device", device),
        )
    }

    override suspend fun pair(email: String): JSONObject =
        request(
            "/api/pair",
            JSONObject()
                .put("email", email)
                .put("device", device)
                .put("purpose", "install"),
        )

    override suspend fun poll(
        id: String,
        secret: String,
    ): JSONObject =
        request(
            "/api/pair/poll",
            JSONObject()
                .put("id", id)
                .put("secret", secret),
        )

    override suspend fun ticket(
        grant: JSONObject?,
        workerToken: String?,
    ): DownloadTicket {
        check(grant != null || workerToken != null) { "Nejprve ověřte přístup." }
        val body =
            JSONObject()
                .put("purpose", "install")
                .put("device", device)
        // Exactly one credential is sent; grant wins when both are present.
        if (grant != null) body.put("envelope", grant) else body.put("workerToken", workerToken)
        val response = request("/api/download-ticket", body)
        val release = verifier.verify(response.getJSONObject("release"))
        // The ticket URL must equal the fixed APK endpoint, and the verified release must name
        // that same URL. This keeps the download pinned to this service.
        require(
            response.getString("downloadURL") == "$SERVICE_URL/api/apk" &&
                release.getString("url") == response.getString("downloadURL"),
        ) { "Neplatná adresa balíčku." }
        return DownloadTicket(
            release,
            mapOf(
                "Authorization" to "Bearer ${response.getString("ticket")}",
                "X-Encore-Device" to device,
            ),
        )
    }

    private suspend fun account(
        body: JSONObject,
    ): JSONObject =
        request("/api/account", body).let {
            // Any reply without ok=true fails with the server's message, or a fallback when it has
            // none.
            check(it.optBoolean("ok")) { it.optString("message", "Ověření se nezdařilo.") }
            it.getJSONObject("result")
        }

    private suspend fun request(
        path: String,
        body: JSONObject? = null,
    ): JSONObject =
        withContext(Dispatchers.IO) {
            require(SERVICE_URL.startsWith("https://")) { "Instalátor nemá připojenou službu." }
            val builder = Request.Builder().url(SERVICE_URL + path)
            if (body != null) {
                builder.post(body.toString().toRequestBody("application/json".toMediaType()))
            }
            client.newCall(builder.build()).execute().use { response ->
                val source = response.body ?: throw IOException("Prázdná odpověď služby.")
                val output = ByteArrayOutputStream()
                // Response bodies are capped at 64 KiB.
                source.byteStream().use { input ->
                    val chunk = ByteArray(4096)
                    while (true) {
                        val read = input.read(chunk)
                        if (read < 0) break
                        // The limit is checked before writing, so exactly 65536 bytes pass. For
                        // example, after sixteen full 4096-byte reads the output holds 65536, and
                        // any further byte throws.
                        check(output.size() + read <= 65536) { "Odpověď služby je příliš velká." }
                        output.write(chunk, 0, read)
                    }
                }
                // An unparseable body becomes null instead of throwing, so an error status still
                // produces its HTTP-code message.
                val parsed = runCatching { JSONObject(output.toString("UTF-8")) }.getOrNull()
                if (!response.isSuccessful) {
                    throw IllegalStateException(
                        parsed?.optString("message")?.takeIf { it.isNotBlank() }
                            ?: "Služba není dostupná (HTTP ${response.code}). Zkuste to znovu.",
                    )
                }
                parsed ?: throw IOException("Služba poslala neplatnou odpověď.")
            }
        }

    override fun close() {
        // Shutdown runs on its own thread, so close does not block its caller.
        Thread({
            client.dispatcher.cancelAll()
            client.connectionPool.evictAll()
            client.dispatcher.executorService.shutdown()
        }, "installer-network-close").start()
    }

    private fun sha(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
            "%02x".format(
                it,
            )
        }

    // PBKDF2-HMAC-SHA256 limited to the first output block, hex encoded.
    private fun passwordProof(
        password: String,
        saltHex: String,
        iterations: Int,
    ): String {
        require(
            iterations in 100_000..1_000_000 &&
                saltHex.matches(Regex("[a-fA-F0-9]{16,128}")) && saltHex.length % 2 == 0,
        ) {
            "Neplatné údaje pro ověření hesla."
        }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(password.toByteArray(), "HmacSHA256"))
        // Hex pairs decode to bytes, for example "0aff" gives 0x0A, 0xFF. The regex and
        // even-length check ensure every pair is valid.
        val salt = saltHex.chunked(2).map { it.toInt(16).toByte() }
        // The first block is HMAC(salt followed by a big-endian 1). Each later round MACs the
        // previous block and XORs it into output, which gives a 32-byte result of 64 hex
        // characters.
        var block = mac.doFinal(salt.toByteArray() + byteArrayOf(0, 0, 0, 1))
        val output = block.copyOf()
        repeat(iterations - 1) {
            block = mac.doFinal(block)
            output.indices.forEach { output[it] = (output[it].toInt() xor block[it].toInt()).toByte() }
        }
        return output.joinToString("") { "%02x".format(it) }
    }
}
