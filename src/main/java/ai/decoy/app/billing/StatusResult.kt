/*
 * Models status-check outcomes: plan state with profile usage, not linked, or unavailable.
 */
package ai.decoy.app.billing

/** Result of a status check. */
sealed interface StatusResult {
    data class Ok(val active: Boolean, val status: PlanStatus, val profilesUsed: Int, val profilesAllowed: Int) : StatusResult
    data object NotLinked : StatusResult
    data object Unavailable : StatusResult
}
