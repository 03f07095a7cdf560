/*
 * Drives BlocklistSyncWorker directly and checks what it leaves in Prefs. The first test syncs
 * against Backend and confirms that Home shows the stored counts. The second queues three
 * MockWebServer responses in order: a first pull, a pull from the returned cursor that merges, and
 * a 500 that must ask for a retry and leave the stored list untouched.
 */
package ai.decoy.app

import ai.decoy.app.data.Prefs
import ai.decoy.app.sync.BlocklistSyncWorker
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BlocklistSyncTest {
    /**
     * The empty rule launches no activity; ActivityScenario starts MainActivity only when a test
     * needs the UI.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = Prefs(app)

    /**
     * Calls doWork inside runBlocking, so the test gets the Result synchronously without
     * WorkManager scheduling anything.
     */
    private fun sync(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<BlocklistSyncWorker>(app).build().doWork() }

    @Test fun syncStoresTheServersBlocklistAndSettingsShowsIt() { Backend().use { backend ->
        prefs.baseUrl = backend.url
        assertEquals(ListenableWorker.Result.success(), sync())
        val stored = prefs.blocklist
        assertTrue("chase-secure-verify.com" in stored.domains)
        assertTrue("+1 888 555 0142" in stored.numbers)
        assertTrue(prefs.lastSyncTs > 0)
        // Set after the sync so MainActivity opens on Home, where the blocklist line is shown.
        prefs.onboarded = true
        ActivityScenario.launch(MainActivity::class.java)
        // The expected text is built from the stored sizes, so it checks that Home reports
        // whatever the sync saved.
        compose.onNodeWithText(
            "Blocklist: ${stored.domains.size} sites, ${stored.numbers.size} numbers · synced",
            substring = true,
        ).performScrollTo().assertExists()
    } }

    @Test fun laterPullsAskFromTheCursorAndMergeAndFailuresRetry() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"domains":["Evil.EXAMPLE"],"numbers":["+15550001111"],"cursor":"c1"}"""))
        server.enqueue(MockResponse().setBody("""{"domains":["b.example"],"numbers":[]}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        prefs.baseUrl = server.url("/").toString()
        sync()
        // The first pull has no cursor yet, so it sends no since parameter.
        assertEquals(null, server.takeRequest().requestUrl!!.queryParameter("since"))
        sync()
        assertEquals("c1", server.takeRequest().requestUrl!!.queryParameter("since"))
        val merged = prefs.blocklist
        // "Evil.EXAMPLE" comes back lower-cased and is joined with the second pull's domain. The
        // second pull's empty numbers list and missing cursor leave the first pull's number and
        // "c1" in place.
        assertEquals(setOf("evil.example", "b.example"), merged.domains)
        assertEquals(setOf("+15550001111"), merged.numbers)
        assertEquals("c1", merged.cursor)
        assertEquals(ListenableWorker.Result.retry(), sync())
        // The failed pull changes nothing that is stored.
        assertEquals(merged, prefs.blocklist)
        server.shutdown()
    }
}
