package ai.decoy.app.data

/** Three-level verdict with its wire name; unknown wire values map to [SAFE]. */
enum class Verdict(val wire: String) {
    SAFE("safe"), SUSPICIOUS("suspicious"), SCAM("scam");

    companion object {
        /**
         * Case-insensitive, so "SCAM" gives SCAM; null also gives SAFE.
         */
        fun fromWire(value: String?): Verdict = entries.firstOrNull { it.wire.equals(value, true) } ?: SAFE
    }
}
