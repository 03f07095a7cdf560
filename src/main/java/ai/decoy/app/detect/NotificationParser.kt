package ai.decoy.app.detect

import ai.decoy.app.data.IncomingMessage
import ai.decoy.app.ops.OperatorInbound
import android.app.Notification
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat

/**
 * Reads "who sent it" + "what they said" out of messaging notifications.
 * Heuristic and best-effort: fields that can't be parsed are skipped,
 * never guessed.
 *
 * Simulated messages posted by Decoy itself (demo and test-bench triggers)
 * are recognized through marker extras and tagged as simulated.
 */
object NotificationParser {

    /** Packages whose notifications we treat as conversations, with channel label. */
    val WATCHED_PACKAGES = mapOf(
        "com.whatsapp" to "whatsapp",
        "com.whatsapp.w4b" to "whatsapp",
        "org.telegram.messenger" to "telegram",
        "com.google.android.apps.messaging" to "sms",
        "com.samsung.android.messaging" to "sms",
        "com.facebook.orca" to "messenger",
        // Decoy's own simulated-scam notifications (demo + testbench).
        OWN_PACKAGE to "sms",
    )

    /**
     * Channels a simulated notification from Decoy's own package may claim
     * via the test-bench channel extra. Anything else falls back to the
     * package's channel from [WATCHED_PACKAGES].
     */
    private val SIM_CHANNELS = setOf("whatsapp", "sms", "telegram", "messenger")

    /** The Decoy package — its notifications are simulated, not real messages. */
    const val OWN_PACKAGE = "ai.decoy.app"

    /** Marker that a notification is a simulated (non-real) scam trigger. */
    const val EXTRA_SIMULATED = "ai.decoy.app.SIMULATED"

    /** Same marker in the form used by the test-bench publisher. */
    const val EXTRA_SIMULATED_TB = "ai.decoy.SIMULATED"
    const val EXTRA_TESTBENCH_ID = "ai.decoy.TESTBENCH_ID"
    const val EXTRA_TESTBENCH_CHANNEL = "ai.decoy.TESTBENCH_CHANNEL"

    /**
     * Origin classification for one notification. [simulated] = a simulated
     * message (Demo button or test-bench trigger). [testbenchId] is the
     * test-bench case ID (null for the Demo button).
     */
    data class SimTag(val simulated: Boolean, val testbenchId: String?, val channel: String)

    /**
     * Pure classification so the marker scheme is unit-testable without a
     * StatusBarNotification. Returns null = not a conversation we ingest.
     *
     * Real messaging apps are always simulated=false; only Decoy's own
     * package may publish simulated messages, and only via the markers
     * (the Demo button sets [EXTRA_SIMULATED]; the test-bench sets the
     * testbench extras).
     */
    fun simTag(
        isOwnPackage: Boolean,
        simulatedFlag: Boolean,
        testbenchId: String?,
        channelExtra: String?,
        packageChannel: String,
    ): SimTag? {
        // Other watched apps are never tagged simulated, whatever marker extras they carry.
        if (!isOwnPackage) return SimTag(false, null, packageChannel)
        // Own-package notifications are ingested ONLY when simulated.
        if (!simulatedFlag) return null
        // " WhatsApp " normalizes to "whatsapp". An unknown value such as "email", or no extra at
        // all, falls back to the package channel, "sms" for Decoy's own package.
        val channel =
            channelExtra?.trim()?.lowercase()?.takeIf { it in SIM_CHANNELS }
                ?: packageChannel
        // A blank or whitespace-only ID becomes null, the same as the Demo button.
        val id = testbenchId?.trim()?.takeIf { it.isNotEmpty() }
        return SimTag(true, id, channel)
    }

    /**
     * Turn a status-bar notification into an [IncomingMessage] if it looks
     * like a chat message. Returns null for non-messaging or unparseable
     * notifications, and for Decoy's own notifications without the
     * simulated marker.
     */
    fun parse(sbn: StatusBarNotification): IncomingMessage? {
        // Unwatched packages are rejected before any extras are read.
        val packageChannel = WATCHED_PACKAGES[sbn.packageName] ?: return null
        val n = sbn.notification ?: return null
        // Skip group summaries + ongoing notifications.
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return null
        if (n.flags and Notification.FLAG_ONGOING_EVENT != 0) return null

        // Either marker spelling counts as simulated. A null result drops Decoy's own unmarked
        // notifications.
        val tag = simTag(
            isOwnPackage = sbn.packageName == OWN_PACKAGE,
            simulatedFlag = n.extras.getBoolean(EXTRA_SIMULATED, false) ||
                n.extras.getBoolean(EXTRA_SIMULATED_TB, false),
            testbenchId = n.extras.getString(EXTRA_TESTBENCH_ID),
            channelExtra = n.extras.getString(EXTRA_TESTBENCH_CHANNEL),
            packageChannel = packageChannel,
        ) ?: return null
        // Prefer the MessagingStyle body, then the big-text form, then the
        // plain text.
        val fromTemplate = fromMessagingStyle(n)
        val title = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        // The template body is already non-blank. A blank latest message yields no template, so
        // big text or plain text is used instead.
        val body = fromTemplate?.second
            ?: n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
            ?: n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

        // Sender: prefer the MessagingStyle last sender, fall back to the
        // notification title.
        val sender = fromTemplate?.first ?: title
        // Both fields must be non-blank, otherwise nothing is ingested. For example, a
        // MessagingStyle message with no person and no title is dropped.
        if (body.isNullOrBlank() || sender.isNullOrBlank()) return null

        // A `when` of zero or below means unset, so the post time is used instead.
        return IncomingMessage(
            channel = tag.channel,
            sender = sender.trim(),
            text = body.trim(),
            ts = if (n.`when` > 0) n.`when` else sbn.postTime,
            sourcePackage = sbn.packageName,
            simulated = tag.simulated,
            testbenchId = tag.testbenchId,
        )
    }

    /**
     * Best-effort structured snapshot of a notification for the operator
     * detection facts. Fields that can't be read stay null.
     *
     * Returns null for Decoy's own notifications, for packages that are not
     * watched, and for group summaries and ongoing notifications.
     */
    fun snapshot(sbn: StatusBarNotification): OperatorInbound.Snapshot? {
        // Decoy's own notifications are not conversations.
        if (sbn.packageName == OWN_PACKAGE) return null

        // Same eligibility as parse(): watched package, not a group summary
        // and not an ongoing notification.
        val channel = WATCHED_PACKAGES[sbn.packageName] ?: return null
        val n = sbn.notification ?: return null
        if (n.flags and Notification.FLAG_GROUP_SUMMARY != 0) return null
        if (n.flags and Notification.FLAG_ONGOING_EVENT != 0) return null

        // Unlike parse(), every style message is kept here, blank ones included, and the body
        // never comes from the style.
        val style = NotificationCompat.MessagingStyle
            .extractMessagingStyleFromNotification(n)
        val title = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        // Prefer the big-text body, then the plain text.
        val body = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)
            ?: n.extras.getCharSequence(Notification.EXTRA_TEXT)

        // List order is kept. Missing names or texts stay null rather than being skipped.
        val styleMessages = style?.messages?.map {
            OperatorInbound.StyleMessage(
                it.person?.name?.toString(),
                it.text?.toString(),
            )
        } ?: emptyList()

        // Without a MessagingStyle this is not a group conversation, the message list is empty and
        // the user name is null.
        return OperatorInbound.Snapshot(
            channel,
            title,
            body?.toString(),
            style?.isGroupConversation == true,
            styleMessages,
            style?.user?.name?.toString(),
            if (n.`when` > 0) n.`when` else sbn.postTime,
        )
    }

    /** Extract (sender, bodyOfLatestMessage) from a MessagingStyle notification. */
    private fun fromMessagingStyle(n: Notification): Pair<String?, String>? {
        val style = NotificationCompat.MessagingStyle
            .extractMessagingStyleFromNotification(n) ?: return null
        // The last entry is taken as the newest, and an empty list means no template.
        val latest = style.messages.lastOrNull() ?: return null
        val body = latest.text?.toString()?.takeIf { it.isNotBlank() } ?: return null
        // May be null. Callers then use the notification title.
        val sender = latest.person?.name?.toString()
        return sender to body
    }
}
