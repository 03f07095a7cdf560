/*
 * Exercises Home through MainActivity. It covers both demo buttons ending in a practice warning
 * with a server verdict, the stats card reading the server or falling back offline, saving the
 * server address only for http addresses, and permission rows that open their settings and are
 * read again on resume.
 */
package ai.decoy.app

import ai.decoy.app.data.Prefs
import ai.decoy.app.data.RecentChecks
import ai.decoy.app.pipeline.DemoSimulator
import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.provider.Settings
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Marked onboarded so MainActivity opens straight on Home.
     */
    private val prefs = Prefs(app).apply { onboarded = true }

    private fun home() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Counts only checks from the demo's sample sender that are flagged simulated.
     */
    private fun practiceChecks() = RecentChecks.flow(app).value.count { it.sender == DemoSimulator.SAMPLE_SENDER && it.simulated }

    @Test fun bothDemoButtonsEndInAPracticeWarning() = Backend().use { backend ->
        prefs.baseUrl = backend.url
        home()
        // Takes a baseline so the later wait expects exactly two new practice checks, one per
        // button.
        val before = practiceChecks()
        compose.onNodeWithText("Try a fake scam").performScrollTo().performClick()
        // The warning arrives as a started activity, and its extras carry the verdict and flags.
        val warning = nextStarted(app)
        assertTrue(warning.getBooleanExtra("w_simulated", false))
        assertEquals("scam", warning.getStringExtra("w_verdict"))
        // The verdict came from the server, not from the on-device fallback.
        assertTrue(!warning.getBooleanExtra("w_offline", true))

        compose.onNodeWithText("Send a fake scam text").performScrollTo().performClick()
        // The fake text is posted under notification id 4242 and read back from the shadow
        // NotificationManager.
        val sms = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4242)
        deliver(posted(app.packageName, sms, id = 4242))
        assertTrue(nextStarted(app).getBooleanExtra("w_simulated", false))
        // The checks are recorded in the background, so the test polls until both have been
        // logged.
        waitUntil { practiceChecks() == before + 2 }
        compose.waitForText("PRACTICE")
    }

    @Test fun statsCardShowsTheServersCountsOrThisPhonesOwn() {
        Backend().use { backend ->
            prefs.baseUrl = backend.url
            runBlocking { DemoSimulator.simulateDirect(app) }
            home()
            // One direct demo check earlier gives the server count of 1 shown here.
            compose.waitForText("Protected 1 time since")
            compose.onNodeWithText("Scam messages blocked").assertExists()
        }
        // With the offline address, the stats card falls back to this phone's own records.
        prefs.baseUrl = TestDecoyApp.OFFLINE
        home()
        compose.waitForText("Decoy's server is unreachable — showing this phone's own records only.")
    }

    @Test fun serverAddressIsSavedOnlyWhenItStartsWithHttp() {
        home()
        val field = compose.onNodeWithText("Decoy server").performScrollTo()
        field.performTextClearance()
        // An ftp address is refused, so baseUrl keeps its previous value, which this test expects
        // to be TestDecoyApp.OFFLINE.
        field.performTextInput("ftp://127.0.0.1:9")
        compose.onNodeWithText("Save server address").performScrollTo().performClick()
        assertEquals(TestDecoyApp.OFFLINE, prefs.baseUrl)
        field.performTextClearance()
        field.performTextInput("http://127.0.0.1:9/")
        compose.onNodeWithText("Save server address").performClick()
        // The trailing slash is dropped before the address is stored.
        assertEquals("http://127.0.0.1:9", prefs.baseUrl)
        // The third switch on Home: test bench, contacts, then "Send every message (demo)".
        compose.onAllNodes(isToggleable())[2].performScrollTo().performClick()
        // A single click turns it off, so the switch must have been on before.
        assertEquals(false, prefs.sendEverything)
    }

    @Test fun permissionRowsOpenTheirSettingsAndAreReadAgainOnResume() {
        val scenario = home()
        val rows = { label: String -> compose.onAllNodesWithText(label).fetchSemanticsNodes().size }
        // Each of the six permission rows shows either "Turn on" or "On".
        assertEquals(6, rows("Turn on") + rows("On"))
        val on = rows("On")
        compose.onAllNodesWithText("Turn on").onFirst().performScrollTo().performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Moving back through STARTED to RESUMED runs onResume, where the rows are read again. The
        // newly granted contacts permission turns one more row to "On".
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        assertEquals(on + 1, rows("On"))
    }
}
