/*
 * Turns a download ticket into a PreparedApk, reporting text status and integer progress through
 * callbacks; that apk can then be launched, copied to a Uri or exported, giving a string.
 */
package cz.talmeno.installer

import android.content.Context
import android.net.Uri

interface InstallerDelivery {
    suspend fun prepare(context: Context, ticket: DownloadTicket, status: (String) -> Unit, progress: (Int) -> Unit): PreparedApk
    /**
     * Defaults to null, so implementations that don't override it have nothing to restore.
     */
    suspend fun restore(context: Context): PreparedApk? = null
    suspend fun launch(context: Context, apk: PreparedApk)
    suspend fun copyTo(context: Context, apk: PreparedApk, uri: Uri)
    suspend fun export(context: Context, apk: PreparedApk): String
}
