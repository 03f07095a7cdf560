/*
 * Feeds calls to a DecoyCallScreeningService built by Robolectric and reads back the response
 * recorded by its shadow. The blocklist holds one number. The first test shows that the same
 * number written as "(888) 555-0142" is rejected, logged, counted and later reported in the
 * server's stats. The second shows that other numbers, a bare "0142" and outgoing calls all go
 * through.
 */
package ai.decoy.app

import ai.decoy.app.calls.DecoyCallScreeningService
import ai.decoy.app.data.Blocklist
import ai.decoy.app.data.Prefs
import ai.decoy.app.data.RecentChecks
import ai.decoy.app.data.StatsResult
import ai.decoy.app.net.DecoyApi
import android.app.Application
import android.net.Uri
import android.telecom.Call
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallScreeningTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Every test starts with this one-number blocklist and no blocked domains.
     */
    private val prefs = Prefs(app).apply { blocklist = Blocklist(emptySet(), setOf("+1 888 555 0142"), null) }
    private val service = Robolectric.buildService(DecoyCallScreeningService::class.java).create().get()

    /**
     * Only the tel: handle and the direction vary between calls; the other constructor arguments
     * are the same for every call.
     */
    private fun call(number: String, direction: Int) = Call.Details(
        0, "call-1", Uri.fromParts("tel", number, null), 1, null, 1, null, 0, 0, null, 0L, null, 0, null,
        null, null, 0L, null, direction, 0, null,
    )

    /**
     * Returns the response that the service last passed to respondToCall, as Robolectric's shadow
     * records it.
     */
    private fun screen(number: String, direction: Int = Call.Details.DIRECTION_INCOMING) =
        service.also { it.onScreenCall(call(number, direction)) }
            .let { shadowOf(it).lastRespondToCallInput.get().callResponse }

    @Test fun blocklistedCallerIsRejectedLoggedCountedAndReported() = Backend().use { backend ->
        prefs.baseUrl = backend.url
        val response = screen("(888) 555-0142")
        assertTrue(response.disallowCall && response.rejectCall)
        assertEquals(1, prefs.callsBlockedLocal)
        val logged = RecentChecks.flow(app).value.first()
        assertEquals("call" to "(888) 555-0142", logged.channel to logged.sender)
        // The report to the server completes on its own time, so the test polls the stats until
        // callsBlocked reaches 1.
        waitUntil {
            val stats = runBlocking { DecoyApi(backend.url).stats(prefs.deviceId) }
            stats is StatsResult.Ok && stats.stats.callsBlocked == 1
        }
    }

    @Test fun otherCallsGoThrough() {
        assertFalse(screen("+1 202 555 0100").disallowCall)
        // The same blocklisted number is allowed when the call is outgoing, so direction is part
        // of the check.
        assertFalse(screen("+1 888 555 0142", Call.Details.DIRECTION_OUTGOING).disallowCall)
        assertFalse(screen("0142").disallowCall)
        assertEquals(0, prefs.callsBlockedLocal)
    }
}
