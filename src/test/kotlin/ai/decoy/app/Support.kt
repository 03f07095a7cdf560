package ai.decoy.app

import ai.decoy.app.detect.DecoyNotificationListener
import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.app.NotificationCompat
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The backend stand-in from stubs/, started as the README starts it, on a free loopback port. */
class Backend(val opsToken: String = "ops-secret") : AutoCloseable {
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path,
        "stubs/DecoyBackend.java", "--port", "0", "--ops-token", opsToken,
    ).redirectErrorStream(true).start()

    /** The address the app's server setting points at. */
    val url: String

    init {
        val out = process.inputStream.bufferedReader()
        val first = out.readLine() ?: error("backend stand-in did not start")
        url = first.substringAfter("listening on ").trim()
        // Keep draining, so the stand-in never blocks on a full pipe.
        Thread { out.forEachLine {} }.apply { isDaemon = true }.start()
    }

    /** Queues a test-bench item; returns its id. */
    fun queue(senderName: String, channel: String, text: String): String {
        val body = """{"senderName":"$senderName","channel":"$channel","text":"$text"}"""
        val req = Request.Builder().url("$url/v1/testbench/queue")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        return client.newCall(req).execute().use { it.body!!.string() }.substringAfter("\"id\":\"").substringBefore('"')
    }

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }

    private companion object {
        val client = OkHttpClient()
    }
}

/** Waits for work that the app runs off the main thread. */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}

/** A notification as Android hands it to a listener: posted by [pkg], now. */
fun posted(pkg: String, notification: Notification, id: Int = 1): StatusBarNotification =
    @Suppress("DEPRECATION")
    StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis())

/** A chat notification from [sender]; `when` is set here, since the platform's clock is emulated. */
fun chat(context: Context, sender: String, text: String): Notification =
    NotificationCompat.Builder(context, "chats").setSmallIcon(R.drawable.ic_stat_chat)
        .setContentTitle(sender).setContentText(text).setWhen(System.currentTimeMillis()).build()

/** Hands [sbn] to a freshly created notification listener, as Android delivers it. */
fun deliver(sbn: StatusBarNotification) =
    Robolectric.buildService(DecoyNotificationListener::class.java).create().get().onNotificationPosted(sbn)

/** The next activity the app started, waiting for one started off the main thread. */
fun nextStarted(app: Application): Intent {
    var started: Intent? = null
    waitUntil { shadowOf(app).nextStartedActivity.also { started = it } != null }
    return started!!
}

/** Waits until a node shows [text], for screens that fill in from a server. */
fun ComposeTestRule.waitForText(text: String) = waitUntil(15_000) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
