/*
 * Checks the access page against the test service started by serve(). It covers the application's
 * factories, the latest version shown, sign-in by password and by invitation running on to the
 * download's signature refusal, the retry dialog, refused credentials and the busy guard. Each
 * test types into fields found by hint, taps buttons by label, then waits with until().
 */
package cz.talmeno.installer

import cz.talmeno.standin.dialog
import cz.talmeno.standin.screen
import cz.talmeno.standin.tap
import cz.talmeno.standin.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AccessTest : AppTest() {
    @Test
    fun startsOnTheAccessPageWithTheApplicationsFactories() {
        val activity = start()
        assertEquals(MainActivity.Page.ACCESS, activity.page)
        assertTrue(activity.gateway is ProductionGateway)
        assertSame(PayloadDelivery, activity.delivery)
        // screen() renders fields as [hint: text] and buttons as (label).
        assertTrue("[E-mail: ]" in activity.screen() && "(Přihlásit heslem)" in activity.screen())
    }

    @Test
    fun showsTheLatestRelease() {
        serve()
        val activity = start()
        // The version name comes from serve().
        until { "Nejnovější verze: 2.0.1" in activity.screen() }
    }

    /**
     * The served APK's signer is not the pinned one, so a successful sign-in ends on READY with
     * the signature refusal as status.
     */
    private fun downloadsUpToTheSignerPin(field: String, value: String, button: String) {
        serve()
        val activity = start()
        activity.type("E-mail", EMAIL)
        activity.type(field, value)
        activity.tap(button)
        until { !activity.busy }
        assertEquals(MainActivity.Page.READY, activity.page)
        assertEquals(REFUSAL, activity.status.text.toString())
    }

    @Test
    fun passwordSignInDownloadsUpToTheSignerPin() = downloadsUpToTheSignerPin("Heslo", PASSWORD, "Přihlásit heslem")

    @Test
    fun invitationCodeDownloadsUpToTheSignerPin() = downloadsUpToTheSignerPin("Pozvánkový kód", CODE, "Použít pozvánku")

    @Test
    fun aFailedDownloadOffersARetryThatDownloadsAgain() {
        serve()
        val activity = start()
        // No e-mail is typed, yet the invitation still reaches the download, whose refusal appears
        // as the retry dialog's message.
        activity.type("Pozvánkový kód", CODE)
        activity.tap("Použít pozvánku")
        until { !activity.busy }
        val first = dialog()!!
        assertEquals(REFUSAL, shadowOf(first).message)
        activity.tap("Zkusit znovu")
        // Waits for a dialog other than the first, which shows that the retry ran the download
        // again.
        until { dialog().let { it != null && it !== first } }
        assertEquals(REFUSAL, shadowOf(dialog()).message)
    }

    @Test
    fun refusedAccessStaysOnTheAccessPageWithItsText() {
        serve()
        val activity = start()
        activity.type("E-mail", EMAIL)
        activity.type("Heslo", "jine-heslo")
        activity.tap("Přihlásit heslem")
        until { !activity.busy }
        assertEquals("Přístup nebyl povolen. Zkontrolujte údaje.", activity.status.text.toString())
        // The code field is still empty, so the invitation is refused with its own text.
        activity.tap("Použít pozvánku")
        until { !activity.busy }
        assertEquals("Zadejte pozvánkový kód.", activity.status.text.toString())
        assertEquals(MainActivity.Page.ACCESS, activity.page)
    }

    @Test
    fun aTapWhileBusyStartsNothing() {
        serve()
        val activity = start()
        // start() sets busy before it launches, so the second tap, made at once, is ignored and
        // the QR page never appears.
        activity.tap("Použít pozvánku")
        activity.tap("Ověřit QR kódem")
        until { !activity.busy }
        assertEquals(MainActivity.Page.ACCESS, activity.page)
        assertEquals("Zadejte pozvánkový kód.", activity.status.text.toString())
    }
}
