/*
 * Scores a message on the device by matching its lowercased text against a fixed brand list, a
 * pressure-word list and the caller's blocked domains, with links pulled out by Prefilter.domains.
 * The matches pick a verdict, which sets the remaining CheckResult fields and reasons; confidence
 * is 0.7 for SCAM and 0.4 otherwise.
 */
package ai.decoy.app.detect

import ai.decoy.app.data.CheckResult
import ai.decoy.app.data.Verdict

/**
 * Same-phone scam check for when the Decoy server is unreachable. Results
 * are labeled as on-device fallback ([CheckResult]).
 */
object LocalHeuristic {

    private val BRANDS = listOf(
        "Chase", "Wells Fargo", "Bank of America", "Citi", "Capital One",
        "USPS", "FedEx", "UPS", "Amazon", "PayPal", "Apple", "Microsoft",
        "Netflix", "IRS", "Medicare", "Social Security", "Venmo", "Zelle",
        "Coinbase", "E-ZPass"
    )
    private val HIGH_RISK = listOf(
        "verify", "locked", "suspended", "urgent", "gift card", "bitcoin",
        "anydesk", "teamviewer", "refund", "toll", "bail", "arrest",
        "warrant", "password", "unpaid", "final notice"
    )

    fun evaluate(text: String, blockedDomains: Set<String>): CheckResult {
        val lower = text.lowercase()
        val domains = Prefilter.domains(text)
        // A domain is blocked if it equals an entry or is a subdomain of one: "login.evil.com"
        // hits "evil.com", but "notevil.com" does not.
        val blockedHit = domains.firstOrNull { d ->
            blockedDomains.any { d == it || d.endsWith(".$it") }
        }
        val brand = BRANDS.firstOrNull { lower.contains(it.lowercase()) }
        // Substring matching, so "toll" also hits inside "tollway".
        val riskHits = HIGH_RISK.filter { lower.contains(it) }

        // The first true branch wins: a link plus "urgent" and "verify" is SCAM, while the same
        // words without a link are only SUSPICIOUS.
        val verdict = when {
            blockedHit != null -> Verdict.SCAM
            domains.isNotEmpty() && riskHits.size >= 2 -> Verdict.SCAM
            domains.isNotEmpty() && (riskHits.isNotEmpty() || brand != null) -> Verdict.SUSPICIOUS
            riskHits.size >= 2 -> Verdict.SUSPICIOUS
            else -> Verdict.SAFE
        }
        val reasons = mutableListOf<String>()
        blockedHit?.let { reasons += "Link goes to a known scam site: $it" }
        if (domains.isNotEmpty()) reasons += "Contains a link"
        if (riskHits.isNotEmpty()) reasons += "Pressure words: ${riskHits.joinToString()}"
        // Always appended, so reasons is never empty, even for SAFE.
        reasons += "Checked on this phone (Decoy server unreachable)"

        return CheckResult(
            verdict,
            if (verdict == Verdict.SAFE) null else "phishing",
            brand,
            if (verdict == Verdict.SAFE) null
                else "Don't tap the link or call the number. Real companies never ask you to verify like this.",
            if (verdict == Verdict.SCAM) 0.7 else 0.4,
            null,
            reasons,
            true,
        )
    }
}
