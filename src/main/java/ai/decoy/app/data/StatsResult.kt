package ai.decoy.app.data

/** Result of a protection-stats fetch. */
sealed interface StatsResult {
    /**
     * Unreachable and NotAvailable carry no data, so each is a single instance.
     */
    data class Ok(val stats: ProtectionStats) : StatsResult
    data object Unreachable : StatsResult
    data object NotAvailable : StatsResult
}
