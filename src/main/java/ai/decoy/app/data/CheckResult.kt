package ai.decoy.app.data

/** A verdict returned by either the backend or the on-device offline fallback. */
data class CheckResult(
    val verdict: Verdict,
    val scamType: String?,
    val impersonated: String?,
    val nextStepWarning: String?,
    val confidence: Double,
    val caseId: String?,
    val reasons: List<String>,
    /** True when this result was computed on-device without reaching the backend. */
    val offline: Boolean = false,
)
