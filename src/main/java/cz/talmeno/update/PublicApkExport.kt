/*
 * Copies an APK file into the public Downloads folder and returns the name it was saved under. On
 * Android 10 and later it inserts a MediaStore entry marked pending, streams the bytes into it and
 * then clears the pending flag, trying the Downloads collection before the generic external files
 * collection. On older versions it requires the legacy write permission and writes a uniquely
 * named file directly into the Downloads directory.
 */
package cz.talmeno.update

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import java.io.File
import java.util.UUID

object PublicApkExport {
    fun save(context: Context, file: File, name: String): String {
        // The name must look like Encore-TV-<version>.apk, using only letters, digits, dots and
        // hyphens in the version, so no path separator can reach the display name or file path;
        // any other name throws IllegalArgumentException.
        require(name.matches(Regex("""Encore-TV-[0-9A-Za-z.\-]+\.apk""")))
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Try the Downloads collection first, then fall back to the generic files collection.
            val collections = listOf(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                MediaStore.Files.getContentUri("external"),
            )
            // Only the most recent collection's failure is kept, and it becomes the cause of the
            // final exception.
            var lastError: Exception? = null
            for (collection in collections) {
                var item: Uri? = null
                try {
                    item = context.contentResolver.insert(
                        collection,
                        ContentValues().apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                            put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.android.package-archive")
                            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                            // While IS_PENDING is 1, other apps do not see the entry; the update
                            // below clears the flag only after the copy has finished.
                            put(MediaStore.MediaColumns.IS_PENDING, 1)
                        },
                    ) ?: error("Úložiště Download není dostupné.")
                    val output = context.contentResolver.openOutputStream(item, "w")
                        ?: error("Do Download nelze zapisovat.")
                    output.use { destination ->
                        file.inputStream().use { source -> source.copyTo(destination, 65536) }
                    }
                    // The update must report exactly one changed row; any other count throws, and
                    // the catch below removes the partly written entry.
                    check(context.contentResolver.update(
                        item,
                        ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                        null,
                        null,
                    ) == 1)
                    // The provider may store the file under a different display name than
                    // requested, so the name is read back; the requested name is used if the query
                    // returns no cursor or no row.
                    return context.contentResolver.query(
                        item,
                        arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
                        null,
                        null,
                        null,
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) cursor.getString(0) else name
                    } ?: name
                } catch (error: Exception) {
                    lastError = error
                    // The half-written entry is removed before the next collection is tried, and a
                    // failed delete is ignored so that the copy error is kept.
                    if (item != null) runCatching { context.contentResolver.delete(item, null, null) }
                }
            }
            throw IllegalStateException(
                "Toto zařízení nepovolilo zápis do Download. Vyberte jiné umístění ve správci souborů.",
                lastError,
            )
        } else {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                throw IllegalStateException("Povolte přístup k úložišti pro uložení APK.")
            }
            @Suppress("DEPRECATION")
            val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!directory.isDirectory && !directory.mkdirs()) error("Složka Download není dostupná.")
            // A random UUID suffix keeps earlier exports from being overwritten, so
            // Encore-TV-1.2.apk is saved as Encore-TV-1.2-<uuid>.apk.
            val destination = File(directory, "${name.removeSuffix(".apk")}-${UUID.randomUUID()}.apk")
            try {
                destination.outputStream().use { output ->
                    file.inputStream().use { input -> input.copyTo(output, 65536) }
                }
            } catch (error: Exception) {
                // The partial file is removed before the original error is rethrown.
                destination.delete()
                throw error
            }
            // The returned name includes the UUID suffix, not just the requested name.
            destination.name
        }
    }
}
