/*
 * Runs block, shows a friendly message for any non-cancellation failure, and always clears busy
 * and hides the spinner.
 */
package cz.talmeno.installer

import android.view.View

import java.util.concurrent.CancellationException

internal suspend fun MainActivity.work(block: suspend () -> Unit) {
    try {
        block()
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        // A failure on the PROGRESS page returns to READY and offers a retry dialog.
        if (page == MainActivity.Page.PROGRESS) {
            show(MainActivity.Page.READY)
            status.text = friendly(cause)
            showRetryDialog(friendly(cause))
        } else status.text = friendly(cause)
    } finally {
        busy = false
        spinner.visibility = View.GONE
    }
}
