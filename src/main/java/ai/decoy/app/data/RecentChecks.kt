package ai.decoy.app.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the last [MAX] checks, newest first, as a JSON array in
 * [Prefs.recentChecksJson]. Writes are synchronized and happen immediately.
 *
 * [state] lets observers follow the list reactively as checks accumulate;
 * the list is bounded to [MAX] entries.
 */
object RecentChecks {
    private const val MAX = 20
    private val lock = Any()
    private val state = MutableStateFlow<List<RecentCheck>>(emptyList())
    /**
     * Read outside the lock in ensureLoaded, so it must be volatile for the unlocked check to see
     * the write.
     */
    @Volatile private var loaded = false

    /** Reactive read of recent checks, newest first. Loads once on first call. */
    fun flow(context: Context): StateFlow<List<RecentCheck>> {
        ensureLoaded(context)
        return state.asStateFlow()
    }

    /** Persist a new check and refresh [flow]. */
    fun add(context: Context, check: RecentCheck) = synchronized(lock) {
        ensureLoaded(context)
        // The newest check goes first and take drops the oldest; with 20 stored, adding one keeps
        // 20 and discards the last.
        val next = (listOf(check) + state.value).take(MAX)
        state.value = next
        // The state change and the write happen under the same lock, so stored order always
        // follows the order of calls.
        Prefs(context).recentChecksJson = encode(next)
    }

    private fun ensureLoaded(context: Context) {
        if (!loaded) synchronized(lock) {
            if (!loaded) {
                // Any decode failure yields an empty list, and loaded is still set, so a bad
                // stored value is not retried.
                state.value = runCatching { decode(Prefs(context).recentChecksJson) }.getOrDefault(emptyList())
                loaded = true
            }
        }
    }

    private fun encode(list: List<RecentCheck>): String {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject().apply {
                    put("ts", it.ts)
                    put("channel", it.channel)
                    put("sender", it.sender)
                    put("preview", it.preview)
                    put("verdict", it.verdict.wire)
                    // JSONObject.NULL keeps the key present; putting a plain null would remove the
                    // key.
                    put("scamType", it.scamType ?: JSONObject.NULL)
                    put("note", it.note ?: JSONObject.NULL)
                    put("simulated", it.simulated)
                },
            )
        }
        return arr.toString()
    }

    private fun decode(json: String): List<RecentCheck> {
        val arr = JSONArray(json)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            RecentCheck(
                ts = o.optLong("ts"),
                channel = o.optString("channel"),
                sender = o.optString("sender"),
                preview = o.optString("preview"),
                verdict = Verdict.fromWire(o.optString("verdict")),
                scamType = o.optStringOrNull("scamType"),
                note = o.optStringOrNull("note"),
                simulated = o.optBoolean("simulated", false),
            )
        }
    }
}

/** Returns the string at [key], or null when it is missing, JSON null or blank. */
fun JSONObject.optStringOrNull(key: String): String? {
    if (isNull(key) || !has(key)) return null
    // A blank string is returned as null, so "" and absence read the same.
    return optString(key).takeIf { it.isNotBlank() }
}
