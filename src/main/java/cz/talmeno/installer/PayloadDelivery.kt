/*
 * Downloads a release package described by a JSON ticket and checks it against the ticket's
 * length, SHA-256 and version code and against one pinned signer digest. It then keeps the package
 * in app storage so it can be exported, copied or handed to an install session. prepare streams
 * the body into a partial file, verifies it, renames it into place and records the release JSON in
 * pending-installer.json, which restore reads back later. Every later action (export, copyTo,
 * launch) first calls validate, which rehashes the stored file and rechecks its signer. signatures
 * checks the archive's package name and version code and returns the SHA-256 of each signing
 * certificate.
 */
package cz.talmeno.installer

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import cz.talmeno.update.InstallSession
import cz.talmeno.update.Ipv4FirstDns
import cz.talmeno.update.PublicApkExport
import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object PayloadDelivery : InstallerDelivery {
    /**
     * Hex SHA-256 of the accepted signing certificate; signatures must return a set equal to
     * exactly this single entry, so an APK carrying an extra signer also fails.
     */
    private const val SIGNER = "5fac837dcc3ad2830822254dd583496b9a13d22f3b71ca439621764635ffa516"

    override suspend fun prepare(
        context: Context,
        ticket: DownloadTicket,
        status: (String) -> Unit,
        progress: (Int) -> Unit,
    ): PreparedApk {
        val release = ticket.release
        require(release.getInt("version") > 0)
        val endpoint = URI(release.getString("url"))
        val publicHost = URI(SERVICE_URL).host
        // The package URL must use HTTPS on the same host as SERVICE_URL, carry no user info and
        // use the exact package path; any other endpoint is rejected before a connection is made.
        require(endpoint.scheme == "https" && endpoint.host == publicHost &&
            endpoint.userInfo == null && endpoint.path == "/api/apk") { "Neplatná adresa balíčku." }
        val expectedSha = release.getString("sha256").lowercase()
        require(expectedSha.matches(Regex("[a-f0-9]{64}"))) { "Chybí kontrolní součet balíčku." }
        val expectedBytes = release.getLong("length")
        // The length caps the download and is the divisor for the percentage, so this range also
        // rules out a division by zero.
        require(expectedBytes in 1..250_000_000) { "Neplatná velikost balíčku." }
        val directory = File(context.filesDir, "updates").apply {
            if (!isDirectory && !mkdirs()) error("Úložiště není dostupné.")
        }
        val destination = File(directory, "Encore-TV.apk")
        val partial = File(directory, "Encore-TV.downloading.apk")
        // Clears leftovers from an interrupted earlier download so writing starts from an empty
        // file.
        partial.delete()
        // Requires the package size plus 16 MB of headroom; the message asks for 20 MB plus the
        // size in whole megabytes, e.g. 45,500,000 bytes gives 65 MB.
        if (directory.usableSpace <= expectedBytes + 16_000_000L) {
            error("V zařízení není dost místa. Uvolněte alespoň ${20 + expectedBytes / 1_000_000} MB.")
        }

        status("Stahuji Encore TV…")
        progress(0)
        withContext(Dispatchers.IO) {
            // Redirects are not followed, so the body can only come from the endpoint host checked
            // above.
            val client = OkHttpClient.Builder()
                .dns(Ipv4FirstDns)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build()
            try {
                val request = Request.Builder().url(endpoint.toString()).apply {
                    // Ticket headers are sent as given; a 401 or 403 answer maps to a message
                    // asking the user to verify access again.
                    ticket.headers.forEach { (name, value) -> header(name, value) }
                }.build()
                client.newCall(request).execute().use { answer ->
                    if (!answer.isSuccessful) {
                        error(if (answer.code == 401 || answer.code == 403) {
                            "Platnost ověření vypršela. Ověřte přístup znovu."
                        } else {
                            "Stažení selhalo (HTTP ${answer.code}). Zkuste to znovu."
                        })
                    }
                    val digest = MessageDigest.getInstance("SHA-256")
                    var done = 0L
                    var lastPercent = -1
                    answer.body?.byteStream()?.use { input ->
                        partial.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                coroutineContext.ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                done += read
                                // Stops as soon as the body passes the announced length, so an
                                // oversized response never fills storage.
                                if (done > expectedBytes) {
                                    error("Velikost balíčku neodpovídá. Stažení bylo zastavené.")
                                }
                                digest.update(buffer, 0, read)
                                output.write(buffer, 0, read)
                                // Integer percent, e.g. 1,250,000 of 50,000,000 bytes gives 2;
                                // progress is posted on Main only when this value changes, so at
                                // most 101 callbacks.
                                val percent = (done * 100 / expectedBytes).toInt()
                                if (percent != lastPercent) {
                                    lastPercent = percent
                                    withContext(Dispatchers.Main) { progress(percent) }
                                }
                            }
                        }
                    } ?: error("Server neposlal soubor.")
                    val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
                    // A short body ends the loop without error, so both the exact byte count and
                    // the hash are checked after the stream ends.
                    if (done != expectedBytes || actualSha != expectedSha) {
                        error("Stažený soubor není úplný nebo má chybný kontrolní součet. Zkuste to znovu.")
                    }
                }
                withContext(Dispatchers.Main) { status("Ověřuji balíček…") }
                // The archive must carry the ticket's version code and the expected package name
                // and be signed by SIGNER alone before it may replace destination.
                if (signatures(context, partial.path, release.getLong("version")) != setOf(SIGNER)) {
                    error("Podpis APK neodpovídá Encore TV. Instalace byla zastavená.")
                }
                if (destination.exists() && !destination.delete()) {
                    error("Starý pracovní soubor nelze nahradit.")
                }
                if (!partial.renameTo(destination)) error("Balíček nelze uložit.")
            } finally {
                partial.delete()
                client.connectionPool.evictAll()
                client.dispatcher.executorService.shutdown()
            }
        }
        withContext(Dispatchers.IO) {
            // Written only after the rename succeeded, so restore can find a record only for a
            // file that passed verification.
            File(context.filesDir, "pending-installer.json").writeText(release.toString())
        }
        return PreparedApk(destination, JSONObject(release.toString()))
    }

    /**
     * Any failure, such as a missing record, a changed URL or a missing or altered file, yields
     * null, while cancellation is rethrown so the coroutine still stops.
     */
    override suspend fun restore(context: Context): PreparedApk? = withContext(Dispatchers.IO) {
        try {
            val release = JSONObject(File(context.filesDir, "pending-installer.json").readText())
            check(release.getString("url") == "$SERVICE_URL/api/apk" &&
                release.getInt("version") > 0)
            val pending = PreparedApk(File(context.filesDir, "updates/Encore-TV.apk"), release)
            validate(context, pending)
            pending
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }

    private suspend fun validate(context: Context, pending: PreparedApk) {
        withContext(Dispatchers.IO) {
            // The cheap size check comes first, so a file that is already wrong is not hashed.
            if (!pending.file.isFile || pending.file.length() != pending.release.getLong("length")) {
                error("Stažený balíček už není dostupný. Stáhněte ho znovu.")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            pending.file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    coroutineContext.ensureActive()
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            // The hash is compared in lowercase, matching the lowercase hex built above.
            if (hash != pending.release.getString("sha256").lowercase() ||
                signatures(context, pending.file.path, pending.release.getLong("version")) != setOf(SIGNER)
            ) {
                error("Ověření balíčku selhalo. Stáhněte ho znovu.")
            }
        }
    }

    override suspend fun export(context: Context, apk: PreparedApk): String {
        // Revalidates because the stored file may have changed since prepare or restore.
        validate(context, apk)
        // The exported name embeds the release's versionName, e.g. version name 2.1 gives a file
        // name ending in -2.1.apk.
        val fileName = "Encore-TV-${apk.release.getString("versionName")}.apk"
        return withContext(Dispatchers.IO) { exportDownloads(context, apk.file, fileName) }
    }

    override suspend fun copyTo(context: Context, apk: PreparedApk, uri: Uri) {
        validate(context, apk)
        withContext(Dispatchers.IO) {
            // A null stream from the resolver becomes an error rather than a silently skipped
            // copy.
            context.contentResolver.openOutputStream(uri, "w")?.use { output ->
                apk.file.inputStream().use { input -> input.copyTo(output) }
            } ?: error("Do vybraného umístění nelze zapsat.")
        }
    }

    override suspend fun launch(context: Context, apk: PreparedApk) {
        validate(context, apk)
        InstallSession.submit(context, apk.file, apk.release.getLong("version"))
    }

    private fun exportDownloads(context: Context, file: File, fileName: String): String =
        PublicApkExport.save(context, file, fileName)

    @Suppress("DEPRECATION")
    private fun signatures(context: Context, path: String?, expectedVersion: Long): Set<String> {
        val manager = context.packageManager
        val signatureFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else PackageManager.GET_SIGNATURES
        // A null path reads the app's own installed package; otherwise the archive at path is
        // parsed, and an unparsable file raises an error.
        val info = if (path == null) {
            manager.getPackageInfo(context.packageName, signatureFlag)
        } else {
            manager.getPackageArchiveInfo(path, signatureFlag) ?: error("Neplatné APK")
        }
        // Package name and version code are checked only for archives, not for the installed app.
        if (path != null) {
            require(info.packageName == "cz.talmeno.tv")
            val version = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                info.versionCode.toLong()
            }
            require(version == expectedVersion)
        }
        val array = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On P and later the current signers are used; if signingInfo is missing, the legacy
            // signatures array is read with a second lookup.
            info.signingInfo?.apkContentsSigners ?: if (path == null) {
                manager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            } else {
                manager.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES)
            }?.signatures
        } else {
            info.signatures
        } ?: error("Chybí podpis APK")
        // Each certificate's encoded bytes are hashed into lowercase hex, the same form as SIGNER.
        return array.map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }
        }.toSet()
    }
}
