/*
 * Carries a warning's details from a checked message to the warning screen as intent extras. from
 * builds it from an IncomingMessage, its CheckResult and the notification id, writeTo stores each
 * field under a private key, and read restores them on the screen's side, so both methods must use
 * the same keys. channelLabel turns a channel code into display text.
 */
package ai.decoy.app.warn

import ai.decoy.app.data.CheckResult
import ai.decoy.app.data.IncomingMessage
import ai.decoy.app.data.Verdict
import android.content.Intent

/** Everything the warning screen needs, as plain extras on its intent. */
data class WarningData(
    val verdict: Verdict,
    val sender: String,
    val channel: String,
    val text: String,
    val impersonated: String?,
    val nextStepWarning: String?,
    val scamType: String?,
    val offline: Boolean,
    /** Id of the warning notification posted for this message. */
    val notificationId: Int,
    /** True for a Practice message. */
    val simulated: Boolean = false,
    /** True when the message came from the test bench. */
    val testbench: Boolean = false,
) {
    /**
     * Returns the same intent so calls can chain. Null optional fields are stored as null string
     * extras, which read gives back as null.
     */
    fun writeTo(intent: Intent): Intent = intent
        .putExtra(K_VERDICT, verdict.wire)
        .putExtra(K_SENDER, sender)
        .putExtra(K_CHANNEL, channel)
        .putExtra(K_TEXT, text)
        .putExtra(K_IMPERSONATED, impersonated)
        .putExtra(K_NEXT, nextStepWarning)
        .putExtra(K_TYPE, scamType)
        .putExtra(K_OFFLINE, offline)
        .putExtra(K_NOTIF_ID, notificationId)
        .putExtra(K_SIMULATED, simulated)
        .putExtra(K_TESTBENCH, testbench)

    companion object {
        // These keys are shared by writeTo and read. Changing one on only one side makes read fall
        // back to its default for that field.
        private const val K_VERDICT = "w_verdict"
        private const val K_SENDER = "w_sender"
        private const val K_CHANNEL = "w_channel"
        private const val K_TEXT = "w_text"
        private const val K_IMPERSONATED = "w_impersonated"
        private const val K_NEXT = "w_next"
        private const val K_TYPE = "w_type"
        private const val K_OFFLINE = "w_offline"
        private const val K_NOTIF_ID = "w_notif_id"
        private const val K_SIMULATED = "w_simulated"
        private const val K_TESTBENCH = "w_testbench"

        fun from(
            msg: IncomingMessage,
            r: CheckResult,
            notificationId: Int,
        ) = WarningData(
            verdict = r.verdict,
            sender = msg.sender,
            channel = msg.channel,
            text = msg.text,
            impersonated = r.impersonated,
            nextStepWarning = r.nextStepWarning,
            scamType = r.scamType,
            offline = r.offline,
            notificationId = notificationId,
            simulated = msg.simulated,
            // A test bench id on the message marks it as a test bench drill.
            testbench = msg.testbenchId != null,
        )

        // Missing extras fall back to defaults: verdict to SCAM, text fields to empty strings,
        // flags to false and notification id to 0. So an intent with no extras yields a scam
        // warning with blank sender and text.
        fun read(intent: Intent) = WarningData(
            verdict = Verdict.fromWire(intent.getStringExtra(K_VERDICT) ?: Verdict.SCAM.wire),
            sender = intent.getStringExtra(K_SENDER) ?: "",
            channel = intent.getStringExtra(K_CHANNEL) ?: "",
            text = intent.getStringExtra(K_TEXT) ?: "",
            impersonated = intent.getStringExtra(K_IMPERSONATED),
            nextStepWarning = intent.getStringExtra(K_NEXT),
            scamType = intent.getStringExtra(K_TYPE),
            offline = intent.getBooleanExtra(K_OFFLINE, false),
            notificationId = intent.getIntExtra(K_NOTIF_ID, 0),
            simulated = intent.getBooleanExtra(K_SIMULATED, false),
            testbench = intent.getBooleanExtra(K_TESTBENCH, false),
        )
    }
}

/**
 * Matching is exact and case-sensitive, so "sms" or "WhatsApp" both fall through to "text
 * message".
 */
fun channelLabel(channel: String): String = when (channel) {
    "messenger" -> "Messenger"
    "whatsapp" -> "WhatsApp"
    "telegram" -> "Telegram"
    else -> "text message"
}
