/*
 * Waits up to ten minutes for pollPair and reports its failures on the DISCORD page, with its own
 * text for a timeout.
 */
package cz.talmeno.installer

import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

internal suspend fun MainActivity.awaitPair(pair: JSONObject) {
    try {
        withTimeout(600_000) { pollPair(pair) }
    } catch (cause: TimeoutCancellationException) {
        show(MainActivity.Page.DISCORD)
        status.text = "Ověření vypršelo. Zobrazte nový QR kód."
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        show(MainActivity.Page.DISCORD)
        status.text = friendly(cause)
    }
}
