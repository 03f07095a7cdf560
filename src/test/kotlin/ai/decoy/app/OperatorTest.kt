/*
 * Tests operator mode. A long press on the title opens settings for the mode, ops token and server
 * address. After Save, WhatsApp chat notifications are forwarded and each outcome is logged in
 * ForwardLog. forward delivers one message and reads that outcome back, checked here for a good, a
 * wrong and an empty token. The second test needs no UI: it shows which message Snapshot.toPayload
 * picks to forward and how the payload renders as JSON.
 */
package ai.decoy.app

import ai.decoy.app.data.Prefs
import ai.decoy.app.ops.ForwardLog
import ai.decoy.app.ops.OperatorInbound.Snapshot
import ai.decoy.app.ops.OperatorInbound.StyleMessage
import android.app.Application
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
class OperatorTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val prefs = Prefs(app)

    /** Hands the listener a WhatsApp message and returns the forward log's outcome for it. */
    private fun forward(text: String): String {
        deliver(posted("com.whatsapp", chat(app, "Scammer Sam", text)))
        // Forwarding runs off the main thread, so the test waits; the unique text tells this
        // message's log entry from the others.
        waitUntil { ForwardLog.flow(app).value.any { it.preview == text } }
        return ForwardLog.flow(app).value.first { it.preview == text }.result
    }

    @Test fun honeypotForwardsWatchedMessagesWithTheOpsToken() = Backend().use { backend ->
        prefs.onboarded = true
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Decoy").performTouchInput { longClick() }
        // onNode fails unless exactly one toggleable node is on screen, and that switch sets
        // operatorMode, as the assert below confirms.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Ops token").performTextInput(backend.opsToken)
        // Cleared first, since typed text is added to what the field already holds.
        compose.onNodeWithText("Decoy server").performTextClearance()
        compose.onNodeWithText("Decoy server").performTextInput(backend.url)
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("PROTECTION").assertExists()
        assertTrue(prefs.operatorMode)

        // Each message differs, so each forward call reads back only its own log entry.
        assertEquals("202 accepted", forward("Hello, is this Margaret? I have a parcel for you"))
        prefs.opsToken = "wrong"
        // The backend rejects a bearer token that does not match its ops token with 401 and the
        // message "bad ops token", which the log records with the status.
        assertEquals("401 bad ops token", forward("Margaret, please reply, the parcel is waiting"))
        prefs.opsToken = ""
        // With an empty token the logged result carries no status code, unlike the two results
        // above.
        assertEquals("no ops token", forward("Last chance to claim the parcel"))
    }

    @Test fun payloadIsTheNewestMessageFromSomeoneElse() {
        // The helper fixes the channel, the chat title, the user's own name ("Me") and the
        // timestamp 42, so only grouping, messages and body vary.
        fun snap(group: Boolean, vararg messages: StyleMessage, body: String? = "body") =
            Snapshot("whatsapp", "Family chat", body, group, messages.toList(), "Me", 42L)
        val fromAnn = StyleMessage("Ann", "Send the code")
        val mine = StyleMessage(null, "Why?")

        // In this group chat the newest message is the user's own (null sender), so Ann's earlier
        // message is the payload.
        val group = snap(true, fromAnn, mine).toPayload()!!
        assertEquals(listOf("Ann", "Send the code", "whatsapp", 42L), listOf(group.handle, group.text, group.channel, group.ts))
        // Outside a group chat the handle is the chat title, not the message sender.
        assertEquals("Family chat", snap(false, fromAnn).toPayload()!!.handle)
        // A blank message text falls back to the notification body.
        assertEquals("body", snap(false, StyleMessage("Ann", " ")).toPayload()!!.text)
        assertEquals("Family chat" to "body", snap(false).toPayload()!!.let { it.handle to it.text })
        // A null sender and a sender equal to the user's own name both count as the user's own, so
        // nothing is left to forward.
        assertNull(snap(true, mine, StyleMessage("Me", "hi")).toPayload())
        assertNull(snap(false, body = null).toPayload())
        // Keys come out in the order handle, channel, text, ts, and ts as a bare number.
        assertEquals(
            """{"handle":"Ann","channel":"whatsapp","text":"Send the code","ts":42}""",
            group.toJson().toString(),
        )
    }
}
