/*
 * Posts an operator inbound payload to the backend with the stored ops token and appends one
 * ForwardEntry to ForwardLog whether the post was made or skipped. A blank token skips the request
 * and records a null status with "no ops token". send makes at most two attempts, retrying only on
 * IOException after 1.5 s, and turns the final status into a "code label" string. Exceptions other
 * than IOException propagate out of forward before anything is recorded.
 */
package ai.decoy.app.ops

import ai.decoy.app.data.Prefs
import ai.decoy.app.net.DecoyApi
import android.content.Context
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.delay

/**
 * Forwards an operator inbound to the Decoy backend, then records
 * the outcome in [ForwardLog].
 */
object OperatorForwarder {
    private const val TAG = "DecoyOps"
    private const val PREVIEW_CHARS = 140
    private const val RETRY_DELAY_MS = 1_500L

    suspend fun forward(context: Context, payload: OperatorInbound.Payload) {
        val prefs = Prefs(context)
        val token = prefs.opsToken
        val result: Pair<Int?, String> = if (token.isBlank()) {
            Log.w(TAG, "operator mode on but no ops token set; not forwarding")
            null to "no ops token"
        } else {
            send(DecoyApi(prefs.baseUrl), token, payload)
        }
        // The timestamp is taken after send returns, so it includes any retry delay.
        ForwardLog.add(
            context,
            ForwardEntry(
                ts = System.currentTimeMillis(),
                handle = payload.handle,
                channel = payload.channel,
                preview = payload.text.take(PREVIEW_CHARS),
                httpCode = result.first,
                result = result.second,
            ),
        )
    }

    /** HTTP attempt with one retry on a network error; maps status to a reason label. */
    private suspend fun send(
        api: DecoyApi,
        token: String,
        payload: OperatorInbound.Payload,
    ): Pair<Int?, String> {
        val code = try {
            api.decoyInbound(token, payload.toJson())
        } catch (e: IOException) {
            Log.w(TAG, "inbound post failed, retrying once: ${e.message}")
            delay(RETRY_DELAY_MS)
            try {
                api.decoyInbound(token, payload.toJson())
            } catch (e2: IOException) {
                Log.w(TAG, "inbound post failed twice: ${e2.message}")
                // Both attempts failed, so no status exists and the entry records a null code.
                return null to "network error"
            }
        }
        // For example 403 gives "403 bad ops token", and a 500 falls to else and gives "500
        // error".
        val label = when (code) {
            202, 200 -> "accepted"
            401, 403 -> "bad ops token"
            404 -> "unknown handle"
            else -> "error"
        }
        Log.i(TAG, "inbound ${payload.channel} → HTTP $code ($label)")
        return code to "$code $label"
    }
}
