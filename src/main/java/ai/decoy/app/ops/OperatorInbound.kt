package ai.decoy.app.ops

import org.json.JSONObject

/**
 * What a honeypot phone forwards to the backend: the notification as read ([Snapshot]) and the
 * message taken from it ([Payload]), the body of POST /v1/decoy/inbound.
 */
object OperatorInbound {

    /** One MessagingStyle entry; a null name is the phone's own user. */
    data class StyleMessage(val name: String?, val text: String?)

    data class Snapshot(
        val channel: String,
        val title: String?,
        val body: String?,
        val isGroupConversation: Boolean,
        val styleMessages: List<StyleMessage>,
        val userName: String?,
        val ts: Long,
    ) {
        /**
         * The newest message from someone other than the phone's own user: in a group its sender
         * is the handle, in a one-to-one chat the title is. Null when there is no sender or no text,
         * or when every style message is the user's own.
         */
        fun toPayload(): Payload? {
            // Style messages are oldest first; the user's own replies carry no name or the user's.
            val latest = styleMessages.lastOrNull { it.name != null && it.name != userName }
            if (styleMessages.isNotEmpty() && latest == null) return null
            val handle = (if (isGroupConversation) latest?.name else title)?.trim()
            val text = (latest?.text?.takeIf { it.isNotBlank() } ?: body)?.trim()
            if (handle.isNullOrBlank() || text.isNullOrBlank()) return null
            return Payload(handle, channel, text, ts)
        }
    }

    data class Payload(
        val handle: String,
        val channel: String,
        val text: String,
        val ts: Long,
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("handle", handle)
            .put("channel", channel)
            .put("text", text)
            .put("ts", ts)
    }
}
