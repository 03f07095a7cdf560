package ai.decoy.app.billing

/** Result of linking this phone to a purchase. */
sealed interface LinkResult {
    /**
     * deviceId is nullable, so a successful link may come back without one.
     */
    data class Linked(val deviceId: String?, val status: PlanStatus, val profilesUsed: Int, val profilesAllowed: Int) : LinkResult
    /** The code didn't match any purchase. */
    data object UnknownCode : LinkResult
    /** The claim was refused. */
    data class Rejected(val message: String) : LinkResult
    data class Failed(val message: String) : LinkResult
}
