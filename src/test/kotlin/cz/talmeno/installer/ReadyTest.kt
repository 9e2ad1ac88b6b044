/*
 * Checks the READY page with BehindPin as the delivery: restoring a prepared APK, installing with
 * its confirmation and result broadcasts, saving to Download and to a picked uri, and a missing
 * install permission. Result intents carry the token and session id that InstallSession stored.
 * InstallSession is also checked directly for ignored results, and PublicApkExport for a refused
 * name.
 */
package cz.talmeno.installer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import cz.talmeno.standin.screen
import cz.talmeno.standin.tap
import cz.talmeno.update.InstallSession
import cz.talmeno.update.InstallStatusReceiver
import cz.talmeno.update.PublicApkExport
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Behind the signer pin: PayloadDelivery hands on a file only after validate(), which no APK here
 * passes, so this delivery hands MainActivity a file and runs the steps that come after validate().
 */
class BehindPin(private val prepared: PreparedApk) : InstallerDelivery {
    /**
     * Always fails, so a download never reaches ready(); these tests start from restore() instead.
     */
    override suspend fun prepare(context: Context, ticket: DownloadTicket, status: (String) -> Unit, progress: (Int) -> Unit) =
        error("Stahování je za podpisem.")

    /**
     * Returns the same file on every start, so onCreate goes straight to READY.
     */
    override suspend fun restore(context: Context) = prepared

    /**
     * Submits the file with the release's version as a long; getLong throws if version is missing.
     */
    override suspend fun launch(context: Context, apk: PreparedApk) =
        InstallSession.submit(context, apk.file, apk.release.getLong("version"))

    /**
     * The name is built from versionName, so 2.0.1 gives the file name that savesTheApkToDownload
     * expects.
     */
    override suspend fun export(context: Context, apk: PreparedApk) =
        PublicApkExport.save(context, apk.file, "Encore-TV-${apk.release.getString("versionName")}.apk")

    override suspend fun copyTo(context: Context, apk: PreparedApk, uri: Uri) {
        // Mode w writes from the start of the target; use closes the output stream after the copy.
        context.contentResolver.openOutputStream(uri, "w")!!.use { apk.file.inputStream().copyTo(it) }
    }
}

class ReadyTest : AppTest() {
    /**
     * The preferences where InstallSession keeps its token, session and phase, as the values
     * seeded in the last test show.
     */
    private val prefs get() = app.getSharedPreferences("encore-install-session", Context.MODE_PRIVATE)

    /**
     * Sets both hooks before start(), since onCreate reads them, then waits until restore() has
     * shown READY.
     */
    private fun ready(canInstall: Boolean = true): MainActivity {
        val release = JSONObject().put("version", 7).put("versionName", "2.0.1")
        InstallerDependencies.deliveryFactory = { BehindPin(PreparedApk(apk, release)) }
        InstallerDependencies.canInstallPackages = { canInstall }
        return start().also { activity -> until { activity.page == MainActivity.Page.READY } }
    }

    /**
     * Defaults to the stored token and session id, so a result matches the current submission
     * unless a test overrides one of them.
     */
    private fun result(status: Int, token: String? = prefs.getString("token", null), session: Int = prefs.getInt("session", -1)) =
        Intent(app, InstallStatusReceiver::class.java).putExtra("encoreSessionToken", token)
            .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(PackageInstaller.EXTRA_STATUS, status)

    @Test
    fun bringsBackAnApkPreparedEarlier() {
        assertTrue("Připravená verze: 2.0.1" in ready().screen())
    }

    @Test
    fun installSubmitsConfirmsAndShowsTheResult() {
        val activity = ready()
        activity.tap("Instalovat")
        // Submission is done and the install loop is still polling.
        until { InstallSession.state(app).phase == "submitted" }
        val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A pending-user-action result that carries Android's confirmation intent ends the loop;
        // install() then starts that intent and the job ends.
        app.sendBroadcast(result(PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirmation))
        until { !activity.busy }
        assertEquals(confirmation.action, shadowOf(activity).nextStartedActivity.action)
        app.sendBroadcast(result(PackageInstaller.STATUS_SUCCESS))
        until { InstallSession.state(app).phase == "success" }
        // The final result is shown only in onResume, so the test pauses and resumes the activity.
        controller.pause().resume()
        assertEquals("Instalace byla dokončena.", activity.status.text.toString())
    }

    @Test
    fun savesTheApkToDownload() {
        val activity = ready()
        // Android's media provider answers the first new Download entry with this uri.
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1"), written)
        activity.tap("Uložit do Download")
        until { !activity.busy }
        assertEquals("APK je uložené v Download jako Encore-TV-2.0.1.apk.", activity.status.text.toString())
        assertArrayEquals(apk.readBytes(), written.toByteArray())
    }

    @Test
    fun savesTheApkWhereThePickerPoints() {
        val activity = ready()
        activity.tap("Uložit jinam")
        // The save-elsewhere button bypasses start(), so the picker starts at once.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.action)
        assertEquals("Encore-TV-2.0.1.apk", pick.intent.getStringExtra(Intent.EXTRA_TITLE))
        val target = Uri.parse("content://documents/apk")
        val written = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(target, written)
        // Feeds the picker result back. onActivityResult copies through start(), hence the wait
        // for busy.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(target))
        until { !activity.busy }
        assertArrayEquals(apk.readBytes(), written.toByteArray())
    }

    @Test
    fun withoutInstallPermissionTheSettingsOpenAndNothingIsSubmitted() {
        val activity = ready(canInstall = false)
        activity.tap("Instalovat")
        until { !activity.busy }
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:cz.talmeno.installer", settings.dataString)
        // No PackageInstaller session exists.
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun aResultOfAnotherSubmissionIsIgnoredAndAFailureIsNamed() {
        // Seeds a submission with token t and session 5, in phase submitted.
        prefs.edit().putString("token", "t").putInt("session", 5).putString("phase", "submitted").commit()
        InstallSession.receive(app, result(PackageInstaller.STATUS_SUCCESS, token = "jiny"))
        InstallSession.receive(app, result(PackageInstaller.STATUS_SUCCESS, session = 6))
        // A wrong token or a wrong session id leaves the phase unchanged.
        assertEquals("submitted", InstallSession.state(app).phase)
        InstallSession.receive(app, result(PackageInstaller.STATUS_FAILURE_STORAGE))
        // The default token and session now match, so the storage failure is recorded with its own
        // text.
        assertEquals("Android nemá dost volného místa pro instalaci.", InstallSession.state(app).message)
    }

    @Test
    fun exportRefusesANameOutsideItsPattern() {
        // A name with a path step is refused with IllegalArgumentException, and no x.apk appears
        // in filesDir.
        assertThrows(IllegalArgumentException::class.java) { PublicApkExport.save(app, apk, "Encore-TV-../x.apk") }
        assertTrue(!File(app.filesDir, "x.apk").exists())
    }
}
