package ai.decoy.app.data

data class RecentCheck(
    val ts: Long,
    val channel: String,
    val sender: String,
    val preview: String,
    val verdict: Verdict,
    val scamType: String?,
    val note: String?,
    // true = a simulated test check rather than a real incoming message.
    val simulated: Boolean = false,
)
