package ai.decoy.app.ops

/**
 * One operator inbound forward attempt: when, handle, channel, a short
 * content preview, the HTTP status, and a short reason label.
 */
data class ForwardEntry(
    val ts: Long,
    val handle: String,
    val channel: String,
    val preview: String,
    val httpCode: Int?,
    val result: String,
)
