package ai.decoy.app.testbench

import ai.decoy.app.R
import ai.decoy.app.detect.NotificationParser
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person

/**
 * Posts a test-bench item as a chat notification from Decoy's own package. Its marker extras make
 * [NotificationParser.parse] read it as a simulated message with the item's channel and id.
 */
object TestBenchNotifier {
    private const val TAG = "DecoyTestBench"
    private const val CHANNEL_ID = "decoy_testbench"

    /** @return false when the notification could not be posted (notifications off). */
    fun post(context: Context, item: TestBenchItem): Boolean {
        val nmc = NotificationManagerCompat.from(context)
        if (!nmc.areNotificationsEnabled()) {
            Log.w(TAG, "notifications are off; test bench item ${item.id} not posted")
            return false
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Test bench messages", NotificationManager.IMPORTANCE_DEFAULT),
        )
        val sender = Person.Builder().setName(item.senderName).build()
        val style = NotificationCompat.MessagingStyle(Person.Builder().setName("Me").build())
            .addMessage(item.text, System.currentTimeMillis(), sender)
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_chat)
            .setContentTitle(item.senderName)
            .setContentText(item.text)
            .setStyle(style)
            .setAutoCancel(true)
            .addExtras(
                Bundle().apply {
                    putBoolean(NotificationParser.EXTRA_SIMULATED_TB, true)
                    putString(NotificationParser.EXTRA_TESTBENCH_ID, item.id)
                    putString(NotificationParser.EXTRA_TESTBENCH_CHANNEL, item.channel)
                },
            )
            .build()
        return try {
            // Each item gets its own notification id, so items don't replace each other.
            nmc.notify(item.id.hashCode(), notif)
            true
        } catch (e: SecurityException) {
            Log.w(TAG, "notification permission missing; test bench item ${item.id} not posted", e)
            false
        }
    }
}
