/*
 * Launches WarningActivity with the intent that WarningActivity.intent builds from WarningData,
 * then checks what the screen shows and does. It checks the verdict headline, the practice or
 * test-bench banner, the impersonated name and next-step text, and the sender and channel. It also
 * checks the family call button and the button that closes the screen. show sets up the clock and
 * launches the screen, and scam builds the same scam data with only the simulated and test-bench
 * flags varied.
 */
package ai.decoy.app

import ai.decoy.app.data.Prefs
import ai.decoy.app.data.Verdict
import ai.decoy.app.warn.WarningActivity
import ai.decoy.app.warn.WarningData
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
class WarningScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun show(data: WarningData): ActivityScenario<WarningActivity> {
        // The stop sign breathes forever, so the clock is stepped by hand instead of run to idle.
        compose.mainClock.autoAdvance = false
        // 500 ms of stepped time lets the first frames settle before any assertion.
        return ActivityScenario.launch<WarningActivity>(WarningActivity.intent(app, data)).also { compose.mainClock.advanceTimeBy(500) }
    }

    /**
     * Fields go in by position; the tests below match the given strings against the text shown on
     * screen.
     */
    private fun scam(simulated: Boolean, testbench: Boolean) = WarningData(
        Verdict.SCAM, "+1 888 555 0142", "whatsapp", "Your account is locked", "Chase",
        "They will ask for the code we text you.", "phishing", false, 7, simulated, testbench,
    )

    @Test fun warningShowsTheScamCallsFamilyAndCloses() {
        // Saved before launch, since the banner shows the parent's name in capitals and the call
        // button uses the guardian's name and phone.
        Prefs(app).apply { parentName = "Rose"; guardianName = "Priya"; guardianPhone = "555 123 4567" }
        val scenario = show(scam(simulated = true, testbench = false))
        compose.onNodeWithText("STOP.").assertExists()
        compose.onNodeWithText("DECOY  ·  WATCHING OUT FOR ROSE").assertExists()
        // A simulated warning without the test-bench flag shows the practice banner.
        compose.onNodeWithText("PRACTICE", substring = true).assertExists()
        compose.onNodeWithText("Chase").assertExists()
        // Scrolled to first, because these lines sit lower on the screen.
        compose.onNodeWithText("They will ask for the code we text you.").performScrollTo().assertExists()
        compose.onNodeWithText("From +1 888 555 0142").performScrollTo().assertExists()
        compose.onNodeWithText("on WhatsApp").assertExists()
        compose.onNodeWithText("Call Priya").performClick()
        val dial = shadowOf(app).nextStartedActivity
        // The button opens the dialer (ACTION_DIAL) with the saved phone rather than placing the
        // call.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The spaces in the saved phone number come out percent-encoded in the tel: URI.
        assertEquals("tel:555%20123%204567", dial.dataString)
        compose.onNodeWithText("This was actually fine").performClick()
        // The dismiss button finishes the activity.
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test fun testBenchTagReplacesThePracticeBannerAndNoPhoneMeansNoCallButton() {
        // This test saves no family phone in Prefs, so no call button is expected; the suspicious
        // verdict changes the headline from STOP. to WAIT.
        show(scam(simulated = true, testbench = true).copy(verdict = Verdict.SUSPICIOUS, impersonated = null))
        compose.onNodeWithText("TEST BENCH  ·  simulated sender").assertExists()
        compose.onNodeWithText("PRACTICE", substring = true).assertDoesNotExist()
        compose.onNodeWithText("WAIT.").assertExists()
        compose.onNodeWithText("Call family").assertDoesNotExist()
        compose.onNodeWithText("This was actually fine").assertExists()
    }
}
