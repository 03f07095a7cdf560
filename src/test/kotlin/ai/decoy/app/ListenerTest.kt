/*
 * Feeds hand-built chat notifications straight into the notification-listener service. It then
 * checks the recent check stored for each message and the warning activity the app starts. Each
 * test points the server setting in Prefs at a local Backend process or at the OFFLINE address, so
 * the stored note shows which path answered. The work runs off the main thread, so results are
 * polled with waitUntil, and fixed sleeps give unwanted work time to appear before its absence is
 * asserted.
 */
package ai.decoy.app

import ai.decoy.app.data.Prefs
import ai.decoy.app.data.RecentChecks
import ai.decoy.app.data.Verdict
import ai.decoy.app.detect.DecoyNotificationListener
import ai.decoy.app.warn.WarningActivity
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ListenerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = Prefs(app)
    /**
     * JUnit builds a new ListenerTest for each test, so each test gets a freshly created service,
     * and both posts in the first test reach the same instance.
     */
    private val listener = Robolectric.buildService(DecoyNotificationListener::class.java).create().get()

    private fun checksOf(text: String) = RecentChecks.flow(app).value.filter { it.preview == text }

    @Test fun strangersWhatsAppMessageIsCheckedOnceStoredAndWarned() = Backend().use { backend ->
        prefs.baseUrl = backend.url
        // The link domain carries the brand's name but is not under the brand's real domain, and
        // "locked" is one pressure signal; on the backend a fake brand plus one signal gives scam.
        val text = "Chase Alert: your account is locked. Verify at chase-secure-verify.com"
        val sbn = posted("com.whatsapp", chat(app, "+1 202 555 0199", text))
        listener.onNotificationPosted(sbn)
        listener.onNotificationPosted(sbn)
        waitUntil { checksOf(text).isNotEmpty() }
        // Gives a duplicate check from the second post time to be stored, so that single() would
        // catch it.
        Thread.sleep(500)
        val check = checksOf(text).single()
        assertEquals(Verdict.SCAM, check.verdict)
        assertEquals("whatsapp", check.channel)
        assertTrue(check.note!!.startsWith("case "))
        val warning = nextStarted(app)
        assertEquals(WarningActivity::class.java.name, warning.component!!.className)
        assertEquals("+1 202 555 0199", warning.getStringExtra("w_sender"))
        // Only one warning was started, so the repeated post was not checked again.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun unreachableServerFallsBackToTheOnDeviceCheck() {
        prefs.baseUrl = TestDecoyApp.OFFLINE
        val text = "URGENT: your toll is unpaid, pay now at ezpass-toll-pay.com"
        listener.onNotificationPosted(posted("org.telegram.messenger", chat(app, "Toll Office", text)))
        waitUntil { checksOf(text).isNotEmpty() }
        val check = checksOf(text).single()
        assertEquals(Verdict.SCAM, check.verdict)
        assertEquals("checked on-device (server offline)", check.note)
        assertTrue(nextStarted(app).getBooleanExtra("w_offline", false))
    }

    @Test fun prefilterAndUnwatchedAppsSkipMessages() {
        prefs.sendEverything = false
        val plain = "See you at dinner tonight"
        listener.onNotificationPosted(posted("com.whatsapp", chat(app, "Ann", plain)))
        val other = "Your package is held, pay the fee at usps-redelivery.com"
        listener.onNotificationPosted(posted("com.example.mail", chat(app, "USPS", other)))
        // Decoy's own notifications count only with the simulated marker.
        listener.onNotificationPosted(posted(app.packageName, chat(app, "USPS", other)))
        // A fixed wait, since there is nothing to wait for when no check should appear.
        Thread.sleep(1_000)
        assertTrue(checksOf(plain).isEmpty())
        assertTrue(checksOf(other).isEmpty())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
