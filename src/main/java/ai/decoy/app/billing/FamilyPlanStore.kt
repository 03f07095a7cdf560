package ai.decoy.app.billing

import ai.decoy.app.data.Prefs
import ai.decoy.app.net.DecoyApi

/**
 * The plan as this phone knows it, kept in [Prefs]: the 7-day local trial while no family code is
 * linked, else the linked plan's last known status.
 */
object FamilyPlanStore {
    private const val TRIAL_DAYS = 7
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    /** Starts the trial the first time only; later calls never move its start. */
    fun ensureTrialStarted(prefs: Prefs) {
        if (prefs.trialStartedAt == 0L) prefs.trialStartedAt = System.currentTimeMillis()
    }

    fun current(prefs: Prefs): PlanView {
        if (prefs.familyCode.isNotBlank()) {
            val status = PlanStatus.fromWire(prefs.planStatus)
            return if (status == PlanStatus.ACTIVE || status == PlanStatus.TRIALING) {
                PlanView.Active(status)
            } else {
                PlanView.NeedsAttention(status)
            }
        }
        // Whole days used so far; on the 7th day after the start the trial is over.
        val daysUsed = ((System.currentTimeMillis() - prefs.trialStartedAt) / DAY_MS).toInt()
        val daysLeft = TRIAL_DAYS - daysUsed
        // A clock set back before the start still shows no more than the trial's length.
        return if (daysLeft <= 0) PlanView.TrialExpired else PlanView.Trial(minOf(daysLeft, TRIAL_DAYS))
    }

    fun saveLinked(prefs: Prefs, code: String, linked: LinkResult.Linked) {
        prefs.familyCode = code
        prefs.planStatus = linked.status.wire
        prefs.profilesUsed = linked.profilesUsed
        prefs.profilesAllowed = linked.profilesAllowed
        linked.deviceId?.let { prefs.deviceId = it }
    }

    /** Asks the server about a linked code; an unavailable server leaves the cached plan. */
    suspend fun refresh(prefs: Prefs) {
        if (prefs.familyCode.isBlank()) return
        when (val r = DecoyApi(prefs.baseUrl).familyStatus(prefs.deviceId)) {
            is StatusResult.Ok -> {
                prefs.planStatus = r.status.wire
                prefs.profilesUsed = r.profilesUsed
                prefs.profilesAllowed = r.profilesAllowed
            }
            // The server no longer knows this phone's plan.
            StatusResult.NotLinked -> prefs.planStatus = PlanStatus.NONE.wire
            StatusResult.Unavailable -> Unit
        }
    }
}
