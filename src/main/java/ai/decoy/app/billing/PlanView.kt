/*
 * Models the user-facing billing states as a closed set.
 */
package ai.decoy.app.billing

/** Billing state as shown to the user. */
sealed interface PlanView {
    data class Trial(val daysLeft: Int) : PlanView
    data class Active(val status: PlanStatus) : PlanView
    data object TrialExpired : PlanView
    data class NeedsAttention(val status: PlanStatus) : PlanView

    /**
     * True only for TrialExpired and NeedsAttention; Trial and Active report false.
     */
    val needsAttention: Boolean get() = this is TrialExpired || this is NeedsAttention
}
