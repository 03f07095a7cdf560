package ai.decoy.app.calls

object PhoneNumbers {

    /**
     * Reduces a phone number to bare digits for comparison, treating a bare 10-digit number as
     * having country code `1`.
     */
    fun normalize(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        // For example, "(555) 123-4567" becomes "15551234567".
        return if (digits.length == 10) "1$digits" else digits
    }

    fun isBlocked(incoming: String, blocklist: Set<String>): Boolean {
        val normalizedIncoming = normalize(incoming)
        // Numbers under seven digits never match.
        if (normalizedIncoming.length < 7) return false
        return blocklist.any { entry ->
            val normalizedEntry = normalize(entry)
            // Matching last ten digits also treats numbers that differ only in country code as the
            // same.
            normalizedEntry == normalizedIncoming ||
                (normalizedEntry.length >= 10 && normalizedIncoming.length >= 10 &&
                    normalizedEntry.takeLast(10) == normalizedIncoming.takeLast(10))
        }
    }
}
