package ai.decoy.app.warn

import ai.decoy.app.R
import ai.decoy.app.data.CheckResult
import ai.decoy.app.data.IncomingMessage
import ai.decoy.app.data.Verdict
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Posts a high-priority notification whose full-screen intent launches
 * [WarningActivity] — so the warning can interrupt whatever the user is doing.
 */
object WarningNotifier {

    const val CHANNEL_ID = "decoy_scam_warnings"
    private const val TAG = "DecoyWarn"

    /** The warning currently shown: (message timestamp, notification id). */
    private var current: Pair<Long, Int>? = null

    /**
     * Android keeps a channel's importance once the channel exists, so later changes here do not
     * reach devices that already created it.
     */
    fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Scam warnings",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Full-screen warnings when a message looks like a scam"
            enableVibration(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /**
     * Synchronized because show reads and then updates current. Without it, two concurrent calls
     * could both treat themselves as the newest.
     */
    @Synchronized
    fun show(context: Context, msg: IncomingMessage, result: CheckResult) {
        // Same channel, sender and text always map to the same notification id.
        val notificationId = (msg.channel + msg.sender + msg.text).hashCode()

        // Only the NEWEST warning owns the screen. A message older than the current
        // warning must neither take the full-screen slot nor cancel the live warning.
        val previous = current
        // The comparison is strict, so a message with the same timestamp as the current one counts
        // as newer and takes the screen.
        val stale = previous != null && msg.ts < previous.first
        if (!stale) {
            // A repeat of the current message keeps its id and is not cancelled. The notify call
            // below replaces it in place.
            if (previous != null && previous.second != notificationId) {
                // One warning on screen at a time — replace the previous one.
                NotificationManagerCompat.from(context).cancel(previous.second)
            }
            current = msg.ts to notificationId
        }

        val intent = WarningActivity.intent(context, WarningData.from(msg, result, notificationId))
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The notification id doubles as the request code, so each message gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when a message repeats.
        val contentIntent = PendingIntent.getActivity(context, notificationId, intent, piFlags)

        val scam = result.verdict == Verdict.SCAM
        val baseTitle = if (scam) "STOP — this message is a scam" else "Careful — this message looks suspicious"
        val title = if (msg.simulated) "Practice: $baseTitle" else baseTitle
        val who = result.impersonated?.let { "Pretending to be $it. Don't reply or tap links." }
            ?: "From ${msg.sender}. Don't reply or tap links."

        // A stale warning keeps its notification; only the full-screen slot and the
        // direct launch below are withheld.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle(title)
            .setContentText(who)
            .setStyle(NotificationCompat.BigTextStyle().bigText(who))
            .setColor(if (scam) 0xFFB3261E.toInt() else 0xFFE8A317.toInt())
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(contentIntent)
        if (!stale) builder.setFullScreenIntent(contentIntent, true)
        val notification = builder
            .setAutoCancel(true)
            .build()

        // Posting throws SecurityException when notification permission is missing. Catching it
        // lets the direct launch below still run.
        try {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        } catch (se: SecurityException) {
            Log.w(TAG, "POST_NOTIFICATIONS not granted; relying on direct activity launch", se)
        }

        if (stale) {
            Log.i(TAG, "older warning arrived after a newer one; not replacing the screen")
            return
        }
        // Also launch the warning screen outright.
        try {
            context.startActivity(intent)
        } catch (e: RuntimeException) {
            Log.w(TAG, "direct warning launch blocked", e)
        }
    }
}
