package ai.decoy.app.data

/** A captured incoming message. */
data class IncomingMessage(
    val channel: String,
    val sender: String,
    val text: String,
    val ts: Long,
    val sourcePackage: String,
    val simulated: Boolean = false,
    val testbenchId: String? = null,
)
