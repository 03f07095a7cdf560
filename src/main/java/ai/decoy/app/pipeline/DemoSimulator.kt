package ai.decoy.app.pipeline

import ai.decoy.app.R
import ai.decoy.app.data.CheckResult
import ai.decoy.app.data.IncomingMessage
import ai.decoy.app.detect.NotificationParser

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

/**
 * Demo mode:
 *  - [simulateDirect] pushes an IncomingMessage straight through the
 *    [CheckPipeline].
 *  - [postFakeSms] posts a real system notification as if an SMS arrived.
 *
 * Demo content is flagged as simulated.
 */
object DemoSimulator {

    // A fake scam sample: numeric sender, urgency, suspicious domain.
    const val SAMPLE_SENDER = "+1 (888) 555-0142"
    const val SAMPLE_TEXT =
        "Chase Alert: Your account is locked. Verify now at chase-secure-verify.com or call 888-555-0142"

    private const val FAKE_SMS_CHANNEL = "decoy_demo_sms"
    /**
     * A fixed id means each new fake SMS replaces the previous one instead of stacking.
     */
    private const val FAKE_SMS_ID = 4242

    /** Route a simulated message straight through the warning pipeline. */
    suspend fun simulateDirect(context: Context): CheckResult? =
        CheckPipeline.process(
            context,
            IncomingMessage(
                channel = "sms",
                sender = SAMPLE_SENDER,
                text = SAMPLE_TEXT,
                ts = System.currentTimeMillis(),
                sourcePackage = NotificationParser.OWN_PACKAGE,
                simulated = true,
            )
        )

    /**
     * Post a real, MessagingStyle notification as if an SMS arrived.
     * @throws IllegalStateException when notification permission is missing.
     */
    fun postFakeSms(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists is allowed, so this can run on every call without
        // duplicating the channel.
        nm?.createNotificationChannel(
            NotificationChannel(
                FAKE_SMS_CHANNEL,
                "Demo messages",
                NotificationManager.IMPORTANCE_DEFAULT
            )
        )
        val sender = Person.Builder().setName(SAMPLE_SENDER).build()
        // The conversation's own user is "Me" and the sample sender is the other party, so the
        // message renders as incoming.
        val style = NotificationCompat.MessagingStyle(
            Person.Builder().setName("Me").build()
        ).addMessage(SAMPLE_TEXT, System.currentTimeMillis(), sender)

        val notif = NotificationCompat.Builder(context, FAKE_SMS_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle(SAMPLE_SENDER)
            .setContentText(SAMPLE_TEXT)
            .setStyle(style)
            .setAutoCancel(true)
            .addExtras(Bundle().apply { putBoolean(NotificationParser.EXTRA_SIMULATED, true) })
            .build()
        try {
            // Without notification permission this throws SecurityException, which is rethrown
            // below as the documented IllegalStateException.
            NotificationManagerCompat.from(context).notify(FAKE_SMS_ID, notif)
        } catch (e: SecurityException) {
            throw IllegalStateException("Notification permission is off", e)
        }
    }
}
