/*
 * Tests the test-bench path. TestBenchPoller.pollOnce fetches a queued item from the server and
 * posts it as a local notification tagged with NotificationParser.EXTRA_TESTBENCH_ID. postedItem
 * finds that notification among the shadow NotificationManager's posts. When the notification is
 * handed back to the listener, it gives a warning and a recent check marked simulated. The other
 * tests cover a repeated id, the settings that make pollOnce return false, and how TestBenchParser
 * sorts status codes and bodies into empty, item or invalid.
 */
package ai.decoy.app

import ai.decoy.app.data.Prefs
import ai.decoy.app.data.RecentChecks
import ai.decoy.app.detect.NotificationParser
import ai.decoy.app.testbench.PollResult
import ai.decoy.app.testbench.TestBenchItem
import ai.decoy.app.testbench.TestBenchParser
import ai.decoy.app.testbench.TestBenchPoller
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TestBenchTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = Prefs(app)
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun postedItem(id: String): Notification? =
        notifications.allNotifications.firstOrNull { it.extras.getString(NotificationParser.EXTRA_TESTBENCH_ID) == id }

    @Test fun queuedItemIsPostedCheckedAndWarnedAsTestBench() = Backend().use { backend ->
        prefs.baseUrl = backend.url
        val text = "Hi Grandma, it's me. I lost my phone, please send a gift card code urgently"
        // The id comes back from the backend's queue call, which numbers items tb-1, tb-2 and so
        // on.
        val id = backend.queue("Your grandson", "whatsapp", text)
        // The app's own poller may fetch it first; either way it is posted once.
        runBlocking { TestBenchPoller.pollOnce(app) }
        waitUntil { postedItem(id) != null }
        // Handed over under the app's own package, which the listener takes only from
        // notifications carrying the test-bench marker.
        deliver(posted(app.packageName, postedItem(id)!!, id = id.hashCode()))
        val warning = nextStarted(app)
        assertTrue(warning.getBooleanExtra("w_testbench", false))
        assertEquals("Your grandson", warning.getStringExtra("w_sender"))
        assertEquals("whatsapp", warning.getStringExtra("w_channel"))
        val check = RecentChecks.flow(app).value.first { it.preview == text }
        // The stored check is marked simulated, as a test-bench message.
        assertTrue(check.simulated)
    }

    @Test fun aRepeatedIdIsPostedOnce() {
        val server = MockWebServer()
        // A fresh id for each run, so only this test's polls can have seen it.
        val id = "tb-repeat-${System.nanoTime()}"
        val item = """{"id":"$id","senderName":"Bank","channel":"sms","text":"Your card is blocked"}"""
        // Twenty identical answers, so any poll, including one from the app's own scheduled work,
        // gets the same item.
        repeat(20) { server.enqueue(MockResponse().setBody(item)) }
        prefs.baseUrl = server.url("/").toString()
        runBlocking { TestBenchPoller.pollOnce(app) }
        waitUntil { postedItem(id) != null }
        // Clearing the posted notifications first makes a second posting of the same id visible
        // below.
        app.getSystemService(NotificationManager::class.java)?.cancelAll()
        // The repeated id makes pollOnce return false, and nothing is posted again.
        assertFalse(runBlocking { TestBenchPoller.pollOnce(app) })
        assertTrue(postedItem(id) == null)
        server.shutdown()
    }

    @Test fun operatorModeOrTheToggleOffStopsPolling() {
        prefs.testBench = false
        // With the test bench switched off, pollOnce returns false.
        assertFalse(runBlocking { TestBenchPoller.pollOnce(app) })
        prefs.testBench = true
        prefs.operatorMode = true
        // Operator mode stops polling too, even with the test bench switched on.
        assertFalse(runBlocking { TestBenchPoller.pollOnce(app) })
    }

    @Test fun parserReadsEmptyItemsAndRejectsTheRest() {
        // A 204, or a 200 whose body is only whitespace, means no item is waiting.
        assertEquals(PollResult.Empty, TestBenchParser.parseNext(204, ""))
        assertEquals(PollResult.Empty, TestBenchParser.parseNext(200, " "))
        // A missing senderName becomes "Unknown sender", and the text is trimmed from " hi " to
        // "hi".
        assertEquals(
            PollResult.Item(TestBenchItem("tb-1", "Unknown sender", "telegram", "hi")),
            TestBenchParser.parseNext(200, """{"id":"tb-1","channel":"telegram","text":" hi "}"""),
        )
        // Any non-2xx status is invalid, whatever the body; so are malformed JSON, empty text and
        // a missing id.
        assertTrue(TestBenchParser.parseNext(500, "{}") is PollResult.Invalid)
        assertTrue(TestBenchParser.parseNext(200, "{oops") is PollResult.Invalid)
        assertTrue(TestBenchParser.parseNext(200, """{"id":"tb-2","text":""}""") is PollResult.Invalid)
        assertTrue(TestBenchParser.parseNext(200, """{"text":"no id"}""") is PollResult.Invalid)
    }
}
