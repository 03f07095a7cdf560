package ai.decoy.app.billing

import ai.decoy.app.data.optStringOrNull
import org.json.JSONException
import org.json.JSONObject

/**
 * Family codes and the family-plan responses. The code's canonical form is `DCY-ABCD-1234`:
 * the DCY prefix, then eight letters or digits in two groups of four.
 */
object FamilyPlan {
    private const val PREFIX = "DCY"
    private const val BODY_LENGTH = 8
    /** Room for the canonical 13 characters plus a stray dash or two. */
    private const val MAX_INPUT = 16

    /** The canonical code, or null while what was typed is incomplete or malformed. */
    fun normalizeCode(input: String): String? {
        val clean = input.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }
        // The prefix may be left off; with it the code is 11 characters, without it 8.
        val body = when {
            clean.length == PREFIX.length + BODY_LENGTH && clean.startsWith(PREFIX) -> clean.drop(PREFIX.length)
            clean.length == BODY_LENGTH -> clean
            else -> return null
        }
        return "$PREFIX-${body.take(4)}-${body.drop(4)}"
    }

    /** What the code field keeps of a keystroke: upper-case letters, digits and dashes. */
    fun sanitizeInput(input: String): String =
        input.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' || it == '-' }.take(MAX_INPUT)

    /**
     * POST /v1/family/link: 2xx is linked, 404 an unknown code, any other 4xx a refusal with the
     * server's message, anything else a failure to retry.
     */
    fun parseLink(httpCode: Int, body: String): LinkResult {
        val o = json(body)
        return when (httpCode) {
            in 200..299 -> if (o == null) {
                LinkResult.Failed("Decoy sent an answer we couldn't read. Try again.")
            } else {
                LinkResult.Linked(
                    deviceId = o.optStringOrNull("deviceId"),
                    status = PlanStatus.fromWire(o.optString("status")),
                    profilesUsed = o.optInt("profilesUsed", 0),
                    profilesAllowed = o.optInt("profilesAllowed", 0),
                )
            }
            404 -> LinkResult.UnknownCode
            in 400..499 -> LinkResult.Rejected(
                o?.optStringOrNull("message") ?: o?.optStringOrNull("error")
                    ?: "That code can't be used on this phone.",
            )
            else -> LinkResult.Failed("Decoy couldn't link the code right now (error $httpCode). Try again.")
        }
    }

    /** GET /v1/family/status: 2xx is the plan, 404 no linked plan, anything else unavailable. */
    fun parseStatus(httpCode: Int, body: String): StatusResult = when (httpCode) {
        in 200..299 -> json(body)?.let { o ->
            StatusResult.Ok(
                active = o.optBoolean("active", false),
                status = PlanStatus.fromWire(o.optString("status")),
                profilesUsed = o.optInt("profilesUsed", 0),
                profilesAllowed = o.optInt("profilesAllowed", 0),
            )
        } ?: StatusResult.Unavailable
        404 -> StatusResult.NotLinked
        else -> StatusResult.Unavailable
    }

    /** Bad JSON reads as null rather than throwing. */
    private fun json(body: String): JSONObject? =
        try {
            JSONObject(body)
        } catch (_: JSONException) {
            null
        }
}
