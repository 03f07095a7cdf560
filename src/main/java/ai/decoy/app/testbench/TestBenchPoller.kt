package ai.decoy.app.testbench

import ai.decoy.app.data.Prefs
import ai.decoy.app.detect.Dedupe
import ai.decoy.app.net.DecoyApi
import android.content.Context
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Polls the device test bench while it is enabled and operator mode is off,
 * posting each new item through [TestBenchNotifier].
 */
object TestBenchPoller {

    private const val TAG = "DecoyTestBench"
    const val INTERVAL_MS = 4_000L

    /** After a message was posted, poll again sooner. */
    private const val BURST_DELAY_MS = 1_000L

    private const val DRAIN_MAX = 10

    /**
     * Serializes polls from the start loop, drain and the worker, so two fetches never race on the
     * dedupe check and post one item twice.
     */
    private val mutex = Mutex()
    private val seen = Dedupe(200)

    /**
     * Only changes of state are logged, so a long outage gives one warning and one recovery line.
     */
    @Volatile
    private var failing = false

    fun start(scope: CoroutineScope, context: Context): Job = scope.launch {
        Log.i(TAG, "test bench poller started")
        while (isActive) {
            val recentlyDelivered = pollOnce(context)
            // After a post, poll again in 1 s instead of 4 s so queued items arrive quickly.
            delay(if (recentlyDelivered) BURST_DELAY_MS else INTERVAL_MS)
        }
    }

    /**
     * Polls until a poll posts nothing, at most [DRAIN_MAX] times.
     * Returns the number of messages posted.
     */
    suspend fun drain(context: Context): Int {
        var delivered = 0
        for (i in 0 until DRAIN_MAX) {
            // A poll that posts nothing (empty, invalid, duplicate or failed) ends the drain
            // early.
            if (!pollOnce(context)) break
            delivered++
        }
        return delivered
    }

    /** Performs one fetch. Returns true if a message was posted. */
    suspend fun pollOnce(context: Context): Boolean = mutex.withLock {
        // Prefs are read on each poll, so toggling the test bench or operator mode applies at the
        // next poll.
        val prefs = Prefs(context)
        if (!prefs.testBench || prefs.operatorMode) return@withLock false

        return@withLock try {
            val api = DecoyApi(prefs.baseUrl)
            val (code, body) = api.testbenchNext(prefs.deviceId)
            val result = TestBenchParser.parseNext(code, body)
            if (failing) Log.i(TAG, "test bench poll recovered")
            failing = false
            handle(context, result)
        } catch (e: IOException) {
            if (!failing) Log.w(TAG, "test bench poll failed: ${e.message}")
            failing = true
            false
        }
    }

    private fun handle(context: Context, result: PollResult): Boolean = when (result) {
        PollResult.Empty -> false
        is PollResult.Invalid -> {
            Log.w(TAG, "test bench poll: ${result.reason}")
            false
        }
        is PollResult.Item -> {
            val item = result.item
            // An item seen before is not posted again.
            if (!seen.firstTime("testbench", item.id, "")) {
                Log.d(TAG, "duplicate test bench item ${item.id} ignored")
                false
            } else {
                Log.i(TAG, "test bench message ${item.id} from ${item.senderName} (${item.channel})")
                TestBenchNotifier.post(context, item)
            }
        }
    }
}
