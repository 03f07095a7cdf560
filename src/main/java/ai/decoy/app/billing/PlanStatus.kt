/*
 * Maps subscription status text to enum entries by their wire string.
 */
package ai.decoy.app.billing

/** Subscription states. Anything unrecognized maps to [UNKNOWN]. */
enum class PlanStatus(val wire: String) {
    ACTIVE("active"),
    TRIALING("trialing"),
    PAST_DUE("past_due"),
    CANCELED("canceled"),
    NONE("none"),
    UNKNOWN("unknown");

    companion object {
        /**
         * Trims and ignores case, so " Active " yields ACTIVE; null yields UNKNOWN.
         */
        fun fromWire(value: String?): PlanStatus =
            entries.firstOrNull { it.wire.equals(value?.trim(), ignoreCase = true) } ?: UNKNOWN
    }
}
