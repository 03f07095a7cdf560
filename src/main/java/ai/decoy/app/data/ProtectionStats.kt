/*
 * Holds protection counters, and timesProtected combines three of them into one total.
 */
package ai.decoy.app.data

data class ProtectionStats(
    val messagesChecked: Int,
    val scamsBlocked: Int,
    val linksBlocked: Int,
    val callsBlocked: Int,
    val decoysDispatched: Int,
    val muleAccountsFound: Int,
    val since: String?
){
    /**
     * For example, 2 scams, 1 link and 3 calls give 6.
     */
    val timesProtected: Int get() = scamsBlocked + linksBlocked + callsBlocked
}
