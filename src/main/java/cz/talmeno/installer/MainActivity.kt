/*
 * Runs the whole install flow on one screen: sign-in by password, invitation code or QR pairing,
 * then download, then install or save the APK. onCreate builds every page from the
 * InstallerDependencies factories, which must already be set. show() switches which page is
 * visible, while the status line and the spinner stay below all pages. Button jobs go through
 * start(), which keeps busy set until work() ends the job, so only one job runs at a time. The QR
 * wait runs beside that job. apk must be set by ready() before the save and install actions can be
 * reached.
 */
package cz.talmeno.installer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.zxing.common.BitMatrix
import cz.talmeno.update.InstallSession
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * The installer's only screen. Its views are built in code; each page is a group of them that
 * show() makes visible. Buttons run their job through work(), one job at a time.
 */
class MainActivity : Activity(), CoroutineScope by MainScope() {
    /**
     * The pages in the order they are added to pages, which is also their order on screen.
     */
    enum class Page { ACCESS, DISCORD, PROGRESS, READY }

    /**
     * Passed unchanged with workerToken to gateway.ticket() by accessReady(); either may be null
     * there.
     */
    var grant: JSONObject? = null
    var workerToken: String? = null
    /**
     * True from start() until work() ends the job. The guard for every button and for the save
     * picker.
     */
    var busy = false
    /**
     * The last page passed to show(). onResume shows install results only while it is READY.
     */
    var page = Page.ACCESS
    /**
     * Assigned in onCreate before any button exists, so the !! reads in the button handlers hold.
     */
    var password: EditText? = null
    var code: EditText? = null
    lateinit var gateway: InstallerGateway
    lateinit var delivery: InstallerDelivery
    lateinit var status: TextView
    lateinit var spinner: ProgressBar

    private lateinit var email: EditText
    private lateinit var latest: TextView
    private lateinit var qr: ImageView
    private lateinit var bar: ProgressBar
    private lateinit var percent: TextView
    private lateinit var release: TextView
    private lateinit var actions: LinearLayout
    /**
     * Insertion order fixes the stacking order on screen, because onCreate passes pages.values to
     * group() in that order.
     */
    private val pages = LinkedHashMap<Page, LinearLayout>()
    /**
     * Set only by ready(). The save and install handlers read it with !!, which holds because
     * show() hides the actions while it is null.
     */
    private var apk: PreparedApk? = null
    /**
     * The running QR wait, kept so that pair() can cancel it before starting another.
     */
    private var pairing: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both factories are read with !!, so InstallerApplication or a test must assign them
        // before the activity is created.
        gateway = InstallerDependencies.gatewayFactory!!(this)
        delivery = InstallerDependencies.deliveryFactory!!()
        latest = TextView(this)
        email = field("E-mail", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        password = field("Heslo", InputType.TYPE_TEXT_VARIATION_PASSWORD)
        code = field("Pozvánkový kód", InputType.TYPE_TEXT_VARIATION_NORMAL)
        // The e-mail is trimmed, but the password and the code are passed exactly as typed.
        pages[Page.ACCESS] = group(
            latest, email, password!!,
            button("Přihlásit heslem") { start { login(email.text.toString().trim(), password!!.text.toString()) } },
            code!!,
            button("Použít pozvánku") { start { invite(email.text.toString().trim(), code!!.text.toString()) } },
            button("Ověřit QR kódem") { start { pair() } },
        )
        qr = ImageView(this)
        pages[Page.DISCORD] = group(qr, button("Nový QR kód") { start { pair() } })
        bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        percent = TextView(this)
        pages[Page.PROGRESS] = group(bar, percent)
        release = TextView(this)
        // Kept out of the page map: show() toggles it by whether an APK is prepared, not by page.
        actions = group(
            button("Instalovat") { start { install() } },
            button("Uložit do Download") { start { status.text = "APK je uložené v Download jako ${delivery.export(this, apk!!)}." } },
            button("Uložit jinam") { if (!busy) pick() },
        )
        pages[Page.READY] = group(release, actions)
        status = TextView(this)
        spinner = ProgressBar(this).apply { visibility = View.GONE }
        // Pages first, then status and spinner, so the status line stays visible whichever page is
        // shown.
        setContentView(group(*pages.values.toTypedArray(), status, spinner).apply { setPadding(48, 32, 48, 32) })
        show(Page.ACCESS)
        // Runs outside start(), so it neither sets busy nor blocks the buttons while the latest
        // version loads.
        launch {
            try {
                latest.text = "Nejnovější verze: ${gateway.latest().getString("versionName")}"
            } catch (cause: Exception) {
                // Rethrown so that cancelling the scope in onDestroy is not shown as a failure.
                if (cause is CancellationException) throw cause
                status.text = friendly(cause)
            }
        }
        // If delivery restores an APK prepared earlier, the screen goes straight to READY without
        // any sign-in, which ReadyTest relies on.
        launch { delivery.restore(this@MainActivity)?.let { ready(it) } }
    }

    override fun onResume() {
        super.onResume()
        // The install result may have arrived while Android's own window was in front.
        val message = InstallSession.state(this).message
        if (page == Page.READY && message.isNotEmpty()) status.text = message
    }

    override fun onDestroy() {
        // Cancels every coroutine of this scope, including a running QR wait, before the gateway
        // they use is closed.
        cancel()
        gateway.close()
        super.onDestroy()
    }

    fun show(target: Page) {
        page = target
        pages.forEach { (key, view) -> view.visibility = if (key == target) View.VISIBLE else View.GONE }
        // Runs on every page change, so the save and install buttons appear as soon as apk is set.
        actions.visibility = if (apk == null) View.GONE else View.VISIBLE
    }

    /**
     * All network-level failures share one text. Any other exception shows its own message, and a
     * blank or missing message falls back to the general retry text. For example, a pairing reply
     * without a url ends as the invalid-response text, as PairingTest checks.
     */
    fun friendly(cause: Throwable): String = when (cause) {
        is UnknownHostException, is SocketException, is InterruptedIOException, is SSLException ->
            "Služba není dostupná. Zkontrolujte připojení k internetu."
        is JSONException -> "Služba poslala neplatnou odpověď."
        else -> cause.message?.takeIf { it.isNotBlank() } ?: "Něco se nepovedlo. Zkuste to znovu."
    }

    /**
     * Asks for a ticket with the current grant and workerToken, shows PROGRESS only once that
     * succeeds, and hands the prepared file to ready(). The status callback writes the status
     * line; the progress callback writes both the bar and its text, so 42 gives bar 42 and "42 %".
     * If prepare throws, ready() is not reached.
     */
    suspend fun accessReady() {
        val ticket = gateway.ticket(grant, workerToken)
        show(Page.PROGRESS)
        ready(delivery.prepare(this, ticket, { status.text = it }) { bar.progress = it; percent.text = "$it %" })
    }

    /**
     * The retry goes through start(), so it obeys busy and runs the whole ticket and download
     * again; the close button only dismisses the dialog.
     */
    fun showRetryDialog(message: String) {
        AlertDialog.Builder(this)
            .setTitle("Stažení se nezdařilo")
            .setMessage(message)
            .setPositiveButton("Zkusit znovu") { _, _ -> start { accessReady() } }
            .setNegativeButton("Zavřít", null)
            .show()
    }

    /**
     * Acts only on the save picker's own request code, with a chosen uri; a cancelled picker
     * changes nothing. apk is set here, because the picker can only be opened from the visible
     * actions.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val target = data?.data
        if (requestCode == SAVE && resultCode == RESULT_OK && target != null) start {
            delivery.copyTo(this, apk!!, target)
            status.text = "APK je uložené."
        }
    }

    private fun start(job: suspend () -> Unit) {
        // A tap while another job runs is ignored; work() clears busy when the job ends.
        if (busy) return
        busy = true
        spinner.visibility = View.VISIBLE
        launch { work(job) }
    }

    private fun ready(prepared: PreparedApk) {
        // Set before show(), so the actions become visible on the READY page.
        apk = prepared
        // optString gives an empty name instead of throwing when versionName is missing.
        release.text = "Připravená verze: ${prepared.release.optString("versionName")}"
        show(Page.READY)
        status.text = "Balíček je stažený a ověřený."
    }

    private suspend fun pair() {
        // Stops the previous wait first, so an old wait never keeps polling beside the new one,
        // even if the new request fails.
        pairing?.cancel()
        val pair = gateway.pair(email.text.toString().trim())
        // The image is set before the page changes, so a failing request or image leaves the
        // previous page in place with no code shown.
        qr.setImageBitmap(image(pairMatrix(pair)))
        show(Page.DISCORD)
        status.text = "Naskenujte QR kód telefonem a potvrďte přístup."
        // The wait runs beside work(), so the button for a new QR code stays usable.
        pairing = launch { awaitPair(pair) }
    }

    private suspend fun install() {
        val prepared = apk!!
        // Without install permission, opens this package's unknown-sources settings and returns
        // before anything is submitted. The user taps again after granting it.
        if (!InstallerDependencies.canInstallPackages!!(this)) {
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            status.text = "Povolte instalaci aplikací z tohoto instalátoru a zkuste to znovu."
            return
        }
        // The loop that follows polls the shared state every 500 ms while the session is being
        // prepared or awaits Android, keeping busy set meanwhile. A pending-user-action result
        // moves the phase to confirm, and confirm() then opens Android's confirmation, as
        // ReadyTest shows.
        delivery.launch(this, prepared)
        var state = InstallSession.state(this)
        while (state.phase == "preparing" || state.phase == "submitted") {
            status.text = state.message
            delay(500)
            state = InstallSession.state(this)
        }
        if (state.phase == "confirm") InstallSession.confirm(this)
        // A fresh read, so the message matches the phase the session ended in.
        status.text = InstallSession.state(this).message
    }

    private fun pick() {
        // getString throws if versionName is missing. With 2.0.1 the suggested name ends in
        // -2.0.1.apk.
        val name = "Encore-TV-${apk!!.release.getString("versionName")}.apk"
        // Not run through start(): the picker runs as its own activity, and its result comes back
        // to onActivityResult under SAVE.
        startActivityForResult(
            Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/vnd.android.package-archive").putExtra(Intent.EXTRA_TITLE, name),
            SAVE,
        )
    }

    private fun image(matrix: BitMatrix): Bitmap {
        // Row-major indexing: index it maps to column it % width and row it / width, so in a
        // 3-wide matrix index 4 is cell (1, 1). Set cells become black pixels.
        val pixels = IntArray(matrix.width * matrix.height) {
            if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    private fun group(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it) }
    }

    private fun field(hint: String, variation: Int) = EditText(this).apply {
        this.hint = hint
        // The class flag is combined with the variation, so the password field masks its text.
        inputType = InputType.TYPE_CLASS_TEXT or variation
        setSingleLine()
    }

    private fun button(label: String, click: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { click() }
    }

    private companion object {
        /**
         * The request code that ties the picker's result to onActivityResult.
         */
        const val SAVE = 1
    }
}
