package ai.decoy.app.detect

/**
 * Cheap local pre-filter. Decides whether an incoming message is even
 * worth a server check. A first-pass heuristic; expected to be noisy.
 */
object Prefilter {
    private val URL = Regex(
        """(https?://|www\.)\S+|\b[a-z0-9-]+(\.[a-z0-9-]+)*\.(com|net|org|info|xyz|top|co|io|me|us|ly|link|site|online|app|biz|click|vip|shop)\b""",
        RegexOption.IGNORE_CASE
    )
    /**
     * At least 10 characters, starting and ending with a digit: "555-123-4567" matches, "12345678"
     * does not.
     */
    private val PHONE = Regex("""\+?\d[\d\s().-]{7,}\d""")
    /**
     * Matches "$5", "€ 20" or "19.99 USD".
     */
    private val MONEY = Regex("""[$€£]\s?\d|\b\d+(\.\d{2})?\s?(usd|dollars)\b""", RegexOption.IGNORE_CASE)

    /**
     * Matched as whole words, ignoring case: "ups" does not hit "groups", and "code" does not hit
     * "barcode".
     */
    val KEYWORDS = listOf(
        // institutions / accounts
        "bank", "account", "verify", "verification", "suspended", "locked",
        // delivery
        "toll", "package", "delivery", "usps", "fedex", "ups",
        // payments / gift cards
        "gift card", "giftcard", "bitcoin", "crypto", "zelle", "venmo",
        "cash app", "wire", "refund",
        // urgency / prizes
        "urgent", "prize", "winner", "lottery",
        // tech support
        "anydesk", "teamviewer", "remote access", "wrong number",
        // work, investment, government
        "job", "investment", "irs", "medicare", "social security",
        // family imposters
        "grandson", "granddaughter", "grandma", "grandpa",
        // legal threats
        "bail", "lawyer", "arrest", "warrant",
        // credentials, codes, brands
        "password", "otp", "code", "click", "fraud", "amazon", "paypal"
    )

    /**
     * Precompiled whole-word, case-insensitive matchers, one per keyword.
     */
    private val KEYWORD_RES =
        KEYWORDS.map { Regex("""\b${Regex.escape(it)}\b""", RegexOption.IGNORE_CASE) }

    /**
     * Any single signal is enough to send the message for a check.
     */
    fun matches(text: String): Boolean {
        return URL.containsMatchIn(text) ||
            PHONE.containsMatchIn(text) ||
            MONEY.containsMatchIn(text) ||
            KEYWORD_RES.any { it.containsMatchIn(text) }
    }

    /** Domains extracted from the text, lowercased, scheme stripped. */
    fun domains(text: String): Set<String> {
        return URL.findAll(text).map { m ->
            m.value.lowercase()
                .removePrefix("https://").removePrefix("http://").removePrefix("www.")
                .substringBefore('/').substringBefore('?').trimEnd('.', ',', ')')
        }.filter { '.' in it }.toSet()
    }
}
