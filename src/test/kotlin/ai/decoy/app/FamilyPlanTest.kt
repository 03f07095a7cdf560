/*
 * Covers the family plan end to end. It tests entering a code on Home against a MockWebServer that
 * answers paid and against Backend, which rejects the code. It also tests the expired-trial card,
 * code normalising, the mapping of HTTP responses to results, and how FamilyPlanStore.current
 * moves through trial, expiry, a linked plan and a refresh.
 */
package ai.decoy.app

import ai.decoy.app.billing.FamilyPlan
import ai.decoy.app.billing.FamilyPlanStore
import ai.decoy.app.billing.LinkResult
import ai.decoy.app.billing.PlanStatus
import ai.decoy.app.billing.PlanView
import ai.decoy.app.billing.StatusResult
import ai.decoy.app.data.Prefs
import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FamilyPlanTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Marked onboarded so MainActivity opens on Home rather than onboarding.
     */
    private val prefs = Prefs(app).apply { onboarded = true }
    private val day = 24 * 60 * 60 * 1000L

    /**
     * The trial card reads "7 days left" only while the trial is fresh, so this helper works only
     * in tests that have not moved trialStartedAt back.
     */
    private fun enterCode(code: String) {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Free trial · 7 days left", substring = true).performClick()
        compose.onNodeWithText("Family code").performTextInput(code)
        compose.onNodeWithText("Link family plan").performClick()
    }

    @Test fun linkingAPaidCodeProtectsThePhone() {
        // A paid plan exists only here, among the tests; the backend stand-in answers unpaid.
        val paid = """{"active":true,"status":"active","profilesUsed":1,"profilesAllowed":5,"deviceId":"dev-paid"}"""
        // The link and status calls both get the paid body, so a later status refresh keeps the
        // plan active; any other path gets a 404.
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = when (request.requestUrl!!.encodedPath) {
                    "/v1/family/link", "/v1/family/status" -> MockResponse().setBody(paid)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        prefs.baseUrl = server.url("/").toString()
        // normalizeCode strips this to "DCYABCD1234". That is 11 characters starting with DCY, so
        // the body is ABCD1234 and the stored form is DCY-ABCD-1234.
        enterCode("dcy abcd 1234")
        // "1 of 5" comes from the response's profilesUsed and profilesAllowed.
        compose.waitForText("✓ Linked to your family's plan · 1 of 5 profiles used")
        compose.onNodeWithText("Next").performClick()
        compose.waitForText("Protected by your family's Decoy plan · active")
        assertEquals("DCY-ABCD-1234" to "dev-paid", prefs.familyCode to prefs.deviceId)
        server.shutdown()
    }

    @Test fun theBackendStandInKnowsNoCode() = Backend().use { backend ->
        prefs.baseUrl = backend.url
        enterCode("DCY-ABCD-1234")
        compose.waitForText("We don't recognise that code. Check each letter and try again.")
        compose.onNodeWithText("Try another code").assertExists()
        // An unknown code saves nothing, so familyCode stays empty.
        assertEquals("", prefs.familyCode)
    }

    @Test fun anEndedTrialAsksForAttention() {
        // Eight days back gives daysUsed 8 and daysLeft −1, which is TrialExpired.
        prefs.trialStartedAt = System.currentTimeMillis() - 8 * day
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Your family's plan needs attention").assertExists()
        compose.onNodeWithText("Free trial ended — enter family code").assertExists()
    }

    @Test fun codesAreNormalisedOrRefused() {
        assertEquals("DCY-ABCD-1234", FamilyPlan.normalizeCode("dcy-abcd-1234"))
        assertEquals("DCY-AB12-CD34", FamilyPlan.normalizeCode("ab12 cd34"))
        // After cleaning this is 10 characters, neither 11 nor 8, so the code is refused.
        assertNull(FamilyPlan.normalizeCode("DCY-ABCD-123"))
        // This is 11 characters but does not start with DCY, and it is not 8 long, so it is
        // refused.
        assertNull(FamilyPlan.normalizeCode("XYZ-ABCD-1234"))
        // The space and the "!" are dropped while the dashes are kept, leaving "DCY-ABCD-1".
        assertEquals("DCY-ABCD-1", FamilyPlan.sanitizeInput("dcy-a b!cd-1"))
    }

    @Test fun responsesMapToResultsAndBadJsonNeverThrows() {
        // The body has no deviceId, so the Linked result carries null.
        assertEquals(
            LinkResult.Linked(null, PlanStatus.TRIALING, 2, 5),
            FamilyPlan.parseLink(200, """{"status":"trialing","profilesUsed":2,"profilesAllowed":5}"""),
        )
        assertEquals(LinkResult.UnknownCode, FamilyPlan.parseLink(404, ""))
        // 409 is a 4xx other than 404, so the server's message becomes the refusal text.
        assertEquals(LinkResult.Rejected("Plan is full"), FamilyPlan.parseLink(409, """{"message":"Plan is full"}"""))
        // A 2xx whose body is not JSON becomes Failed instead of throwing.
        assertTrue(FamilyPlan.parseLink(200, "<html>") is LinkResult.Failed)
        assertTrue(FamilyPlan.parseLink(502, "") is LinkResult.Failed)
        assertEquals(
            StatusResult.Ok(false, PlanStatus.PAST_DUE, 1, 5),
            FamilyPlan.parseStatus(200, """{"active":false,"status":"past_due","profilesUsed":1,"profilesAllowed":5}"""),
        )
        assertEquals(StatusResult.NotLinked, FamilyPlan.parseStatus(404, ""))
        // "{" cannot be parsed, so json returns null and a 2xx still reads as Unavailable.
        assertEquals(StatusResult.Unavailable, FamilyPlan.parseStatus(200, "{"))
        assertEquals(StatusResult.Unavailable, FamilyPlan.parseStatus(503, ""))
    }

    @Test fun planViewFollowsTheTrialAndTheLinkedStatus() {
        FamilyPlanStore.ensureTrialStarted(prefs)
        val start = prefs.trialStartedAt
        FamilyPlanStore.ensureTrialStarted(prefs)
        assertEquals(start, prefs.trialStartedAt)
        // A trial started just now gives daysUsed 0, so all 7 days are left.
        assertEquals(PlanView.Trial(7), FamilyPlanStore.current(prefs))
        prefs.trialStartedAt = System.currentTimeMillis() - 6 * day - day / 2
        // 6.5 days divided by DAY_MS truncates to 6 days used, which leaves 1.
        assertEquals(PlanView.Trial(1), FamilyPlanStore.current(prefs))
        prefs.trialStartedAt = System.currentTimeMillis() - 7 * day
        // Exactly 7 days used leaves 0 days, which counts as expired.
        assertEquals(PlanView.TrialExpired, FamilyPlanStore.current(prefs))

        // A linked code takes precedence over the expired trial because current checks familyCode
        // first.
        FamilyPlanStore.saveLinked(prefs, "DCY-ABCD-1234", LinkResult.Linked(null, PlanStatus.TRIALING, 1, 5))
        assertEquals(PlanView.Active(PlanStatus.TRIALING), FamilyPlanStore.current(prefs))
        // An unreachable server keeps the cached plan; a server that no longer knows it ends it.
        prefs.baseUrl = TestDecoyApp.OFFLINE
        runBlocking { FamilyPlanStore.refresh(prefs) }
        assertEquals(PlanView.Active(PlanStatus.TRIALING), FamilyPlanStore.current(prefs))
        Backend().use { backend ->
            prefs.baseUrl = backend.url
            runBlocking { FamilyPlanStore.refresh(prefs) }
        }
        // NONE is neither ACTIVE nor TRIALING, so the plan shows as needing attention.
        assertEquals(PlanView.NeedsAttention(PlanStatus.NONE), FamilyPlanStore.current(prefs))
    }
}
