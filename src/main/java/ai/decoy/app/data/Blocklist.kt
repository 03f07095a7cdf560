package ai.decoy.app.data

/** The synced blocklist: domains and phone numbers. */
data class Blocklist(
    val domains: Set<String>,
    val numbers: Set<String>,
    val cursor: String?,
)
