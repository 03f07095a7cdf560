package ai.decoy.app.testbench

import org.json.JSONException
import org.json.JSONObject

/**
 * Reads GET /v1/testbench/next: 204 (or an empty 200) means nothing is queued, a 200 carries one
 * item as `{"id","senderName","channel","text"}`.
 */
object TestBenchParser {

    fun parseNext(code: Int, body: String): PollResult {
        if (code == 204 || (code == 200 && body.isBlank())) return PollResult.Empty
        if (code != 200) return PollResult.Invalid("HTTP $code")
        val o = try {
            JSONObject(body)
        } catch (e: JSONException) {
            return PollResult.Invalid("bad JSON: ${e.message}")
        }
        val id = o.optString("id").trim()
        val text = o.optString("text").trim()
        if (id.isEmpty() || text.isEmpty()) return PollResult.Invalid("item without id or text")
        // The parser drops a notification with no sender, so a nameless item gets one.
        val sender = o.optString("senderName").trim().ifEmpty { "Unknown sender" }
        return PollResult.Item(TestBenchItem(id, sender, o.optString("channel").trim(), text))
    }
}
