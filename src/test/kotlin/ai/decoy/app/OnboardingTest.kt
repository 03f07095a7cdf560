/*
 * Drives MainActivity's onboarding screens through Compose by their visible text: consent, the
 * parent and family details form, the Connect step and the steps after it. Each test then checks
 * what Prefs holds. toConnectStep fills the details form and moves on to the Connect step. The
 * first test links through a local Backend and follows the free-trial path to the home screen. The
 * second test uses the OFFLINE address to show that a failed link still lets the user continue,
 * and that the mobile number needs ten digits.
 */
package ai.decoy.app

import ai.decoy.app.data.Prefs
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OnboardingTest {
    /**
     * The tests launch MainActivity themselves through ActivityScenario, so the rule starts no
     * activity of its own.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val prefs = Prefs(ApplicationProvider.getApplicationContext())

    /**
     * The default number has ten digits, enough for Next to enable; the second test shows seven
     * are not.
     */
    private fun toConnectStep(phone: String = "555 123 4567") {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("I agree").performClick()
        compose.onNodeWithText("Parent's first name").performTextInput("Rose")
        compose.onNodeWithText("Family member's name").performTextInput("Priya")
        compose.onNodeWithText("Family member's mobile").performTextInput(phone)
        compose.onNodeWithText("Next").performClick()
    }

    @Test fun onboardingLinksStartsTheTrialAndOpensHome() = Backend().use { backend ->
        prefs.baseUrl = backend.url
        toConnectStep()
        compose.onNodeWithText("Connect").performClick()
        // Connect finishes only after the server replies, so the test waits for the linked text
        // instead of asserting it at once.
        compose.waitForText("✓ Linked. Device")
        compose.onNodeWithText("Next").performClick()
        // The skip option is scrolled into view first, since a click needs the node on screen.
        compose.onNodeWithText("Skip for now (7-day free trial)").performScrollTo().performClick()
        compose.onNodeWithText("Turn on protection").assertExists()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Finish").performClick()
        compose.waitForText("Free trial · 7 days left")
        // A positive trialStartedAt shows that skipping payment recorded the start of the trial.
        assertTrue(prefs.consentGiven && prefs.onboarded && prefs.trialStartedAt > 0)
        assertEquals("Rose", prefs.parentName)
        // 36 characters is the canonical UUID string length (32 hex digits and 4 hyphens), the
        // form the backend's guardian-link endpoint hands out.
        assertEquals(36, prefs.deviceId.length)
    }

    @Test fun detailsNeedTenDigitsAndAnUnreachableServerStillLetsTheUserGoOn() {
        prefs.baseUrl = TestDecoyApp.OFFLINE
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("I agree").performClick()
        compose.onNodeWithText("Parent's first name").performTextInput("Rose")
        compose.onNodeWithText("Family member's name").performTextInput("Priya")
        compose.onNodeWithText("Family member's mobile").performTextInput("555-1234")
        compose.onNodeWithText("Next").assertIsNotEnabled()
        compose.onNodeWithText("Enter the full number with area code").assertExists()
        // The field is found by its current text, and the three typed digits are added to it,
        // giving ten digits in all.
        compose.onNodeWithText("555-1234").performTextInput("890")
        compose.onNodeWithText("Next").assertIsEnabled().performClick()
        compose.onNodeWithText("Connect").performClick()
        compose.waitForText("Couldn't reach the server")
        // Next stays enabled even though Connect failed.
        compose.onNodeWithText("Next").assertIsEnabled().performClick()
        compose.onNodeWithText("Enter your family code").assertExists()
        // The guardian name is kept even though linking failed.
        assertEquals("Priya", prefs.guardianName)
    }
}
