// STAND-IN for the Android TV device: runs the app's MainActivity under Robolectric, started from its
// launcher intent, with the service stand-in in the same JVM, and takes typed commands.
package cz.talmeno.standin

import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Commands, one a line: `type <hint> = <text>` (no text clears the field), `tap <button text>`,
 * `scan` (decodes the QR code on screen and opens its url, as a phone would), `screen`,
 * `shot <file.png>`, `wait <seconds>`, `quit`.
 * The service stand-in's input comes as system properties: account (e-mail:password), codes
 * (comma-separated), version, versionName, apk (path of the APK file it serves).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class Device {
    @Test
    fun run() {
        val (email, password) = System.getProperty("account").split(":", limit = 2)
        val version = System.getProperty("version").toLong()
        GatewayStandIn(
            email, password, System.getProperty("codes").split(",").toSet(), version,
            System.getProperty("versionName"), File(System.getProperty("apk")),
        ).use {
            prepareDevice(version)
            val activity = launch().get()
            val commands = LinkedBlockingQueue<String>()
            Thread { generateSequence(::readLine).forEach(commands::put); commands.put("quit") }
                .apply { isDaemon = true }.start()
            while (true) {
                val line = commands.poll(50, TimeUnit.MILLISECONDS)?.trim()
                if (line == "quit") break
                if (!line.isNullOrEmpty()) runCatching { command(activity, line) }.onFailure { println("! ${it.message}") }
                pump(50)
            }
        }
    }

    private fun command(activity: Activity, line: String) {
        val (verb, rest) = (line.split(" ", limit = 2) + "").let { it[0] to it[1] }
        when (verb) {
            "type" -> rest.split("=", limit = 2).let { activity.type(it[0].trim(), it.getOrElse(1) { "" }.trim()) }
            "tap" -> activity.tap(rest)
            "scan" -> println(URL(activity.scan()).readText())
            "screen" -> activity.screen().forEach(::println)
            "shot" -> File(rest).outputStream().use { activity.shot().compress(Bitmap.CompressFormat.PNG, 100, it) }
            "wait" -> repeat((rest.toDouble() * 20).toInt()) { pump(50); Thread.sleep(50) }
            else -> println("! type, tap, scan, screen, shot, wait, quit")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Device::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/**
 * Gives the device what a real one has: an ANDROID_ID, and a signer for the downloaded APK, which
 * Robolectric cannot read (the stand-in's certificate, not the pinned one).
 */
fun prepareDevice(version: Long) {
    val context = RuntimeEnvironment.getApplication()
    // A fixed ANDROID_ID, the same on every run, unlike a real device's own value.
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "standin-device")
    shadowOf(context.packageManager).setPackageArchiveInfo(
        File(context.filesDir, "updates/Encore-TV.downloading.apk").path,
        PackageInfo().apply {
            packageName = "cz.talmeno.tv"
            longVersionCode = version
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(GatewayStandIn.certificate.encoded))
        },
    )
}

/** Starts the activity that the launcher intent names. */
fun launch(): ActivityController<Activity> {
    val context = RuntimeEnvironment.getApplication()
    val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(launcher.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(type, launcher).setup().also { pump(50) }
}

/** Runs the main looper, whose clock moves on by the given time. */
fun pump(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

/** The views on screen: the activity's, then those of a dialog in front of it. */
fun Activity.views(): List<View> {
    fun walk(view: View): List<View> = if (!view.isShown) emptyList()
    else listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { walk(group.getChildAt(it)) } } ?: emptyList())
    return walk(window.decorView) + (dialog()?.window?.decorView?.let(::walk) ?: emptyList())
}

fun Activity.type(hint: String, text: String) =
    views().filterIsInstance<EditText>().first { it.hint == hint }.setText(text)

fun Activity.tap(label: String) =
    check(views().filterIsInstance<Button>().first { it.text.toString().equals(label, true) }.performClick())

/** The url that the QR code on screen holds. */
fun Activity.scan(): String {
    // Reads the bitmap set on the ImageView instead of a camera image.
    val image = (views().filterIsInstance<ImageView>().first { it.drawable is BitmapDrawable }.drawable as BitmapDrawable).bitmap
    val pixels = IntArray(image.width * image.height).also { image.getPixels(it, 0, image.width, 0, 0, image.width, image.height) }
    val source = RGBLuminanceSource(image.width, image.height, pixels)
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
}

fun Activity.screen(): List<String> = views().mapNotNull { view ->
    when (view) {
        is EditText -> "[${view.hint}: ${view.text}]"
        is Button -> "(${view.text})"
        is TextView -> view.text.toString().takeIf { it.isNotEmpty() }
        is ImageView -> view.drawable?.let { "[QR kód]" }
        else -> null
    }
}

fun Activity.shot(): Bitmap {
    val view = window.decorView
    return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
}
