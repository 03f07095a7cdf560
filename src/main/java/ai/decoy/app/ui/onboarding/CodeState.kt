package ai.decoy.app.ui.onboarding

import ai.decoy.app.billing.PlanStatus

sealed interface CodeState {
    data object Idle : CodeState
    data object Working : CodeState
    /**
     * Success state carrying a plan status alongside the used and allowed counts.
     */
    data class Linked(
        val status: PlanStatus,
        val used: Int,
        val allowed: Int,
    ) : CodeState

    /**
     * Failure state pairing a display message with a flag for retrying another code.
     */
    data class Problem(
        val message: String,
        val canRetryOtherCode: Boolean,
    ) : CodeState
}
