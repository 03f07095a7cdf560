/*
 * Keeps a newest-first list of at most 30 forward records in memory as a StateFlow and mirrors
 * every change to a JSON string in Prefs. The first call to flow or add loads that string once;
 * later calls reuse the in-memory list. add prepends, trims, publishes and writes back while
 * holding the object's lock, so two concurrent adds cannot drop each other's entry.
 */
package ai.decoy.app.ops

import ai.decoy.app.data.Prefs
import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Small list of recent operator-inbound forwards, persisted as JSON in [Prefs] and exposed
 * as a [StateFlow]. Newest first, capped at [MAX].
 */
object ForwardLog {
    private const val MAX = 30

    @Volatile
    private var loaded = false
    private val state = MutableStateFlow<List<ForwardEntry>>(emptyList())

    fun flow(context: Context): StateFlow<List<ForwardEntry>> {
        ensureLoaded(context)
        return state.asStateFlow()
    }

    @Synchronized
    fun add(context: Context, entry: ForwardEntry) {
        ensureLoaded(context)
        // With 30 entries already held, prepending gives 31 and take drops the oldest, leaving 30.
        val next = (listOf(entry) + state.value).take(MAX)
        state.value = next
        Prefs(context).forwardLogJson = encode(next)
    }

    @Synchronized
    private fun ensureLoaded(context: Context) {
        if (loaded) return
        // Any decoding exception, such as malformed JSON, leaves an empty list instead of failing
        // the caller.
        state.value = runCatching { decode(Prefs(context).forwardLogJson) }.getOrDefault(emptyList())
        loaded = true
    }

    private fun encode(list: List<ForwardEntry>): String {
        val arr = JSONArray()
        for (e in list) {
            arr.put(
                JSONObject().apply {
                    put("ts", e.ts)
                    put("handle", e.handle)
                    put("channel", e.channel)
                    put("preview", e.preview)
                    // A missing status is stored as JSON null so decode can tell it apart from a
                    // number.
                    put("code", e.httpCode ?: JSONObject.NULL)
                    put("result", e.result)
                }
            )
        }
        return arr.toString()
    }

    private fun decode(json: String): List<ForwardEntry> {
        val arr = JSONArray(json)
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // isNull is true for a JSON null or an absent key, both mapping back to a null
            // httpCode; the other fields fall back to 0 or an empty string when absent.
            ForwardEntry(
                ts = o.optLong("ts"),
                handle = o.optString("handle"),
                channel = o.optString("channel"),
                preview = o.optString("preview"),
                httpCode = o.takeUnless { it.isNull("code") }?.optInt("code"),
                result = o.optString("result"),
            )
        }
    }
}
