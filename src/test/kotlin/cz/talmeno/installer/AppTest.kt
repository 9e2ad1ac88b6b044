package cz.talmeno.installer

import android.app.Activity
import android.app.Application
import cz.talmeno.standin.GatewayStandIn
import cz.talmeno.standin.launch
import cz.talmeno.standin.prepareDevice
import cz.talmeno.standin.pump
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The device as the start command prepares it, and the service stand-in with a made-up APK. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * 300 000 bytes repeating 0 to 250: it matches its checksum, but it is not a valid APK
     * archive.
     */
    val apk by lazy { File(app.cacheDir, "served.apk").apply { writeBytes(ByteArray(300_000) { (it % 251).toByte() }) } }
    private var service: GatewayStandIn? = null
    lateinit var controller: ActivityController<Activity>

    fun serve() {
        // Version 7 matches the prepareDevice(7) that start() runs.
        service = GatewayStandIn(EMAIL, PASSWORD, setOf(CODE), 7, "2.0.1", apk)
    }

    fun start(): MainActivity {
        // Runs before launch, so the ANDROID_ID and signer entry exist when onCreate's jobs run.
        prepareDevice(7)
        controller = launch()
        return controller.get() as MainActivity
    }

    @After
    fun stop() {
        service?.close()
    }

    /** Runs the main looper, its clock 100 ms on each round, until the condition holds. */
    fun until(condition: () -> Boolean) {
        // A wall-clock limit; the looper clock moves 100 ms per round, so a delay(500) passes in
        // five rounds.
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            pump(100)
            Thread.sleep(5)
        }
    }

    /** Runs the block on the main thread's dispatcher; the message it fails with, or null. */
    fun failure(block: suspend () -> Unit): String? {
        val job = MainScope().async { block() }
        until { job.isCompleted }
        // The job has already completed, so await returns at once; success gives null.
        return runCatching { runBlocking { job.await() } }.exceptionOrNull()?.message
    }

    companion object {
        const val EMAIL = "divak@example.cz"
        const val PASSWORD = "tajne-heslo"
        const val CODE = "POZVANKA-1"
        const val REFUSAL = "Podpis APK neodpovídá Encore TV. Instalace byla zastavená."
    }
}
