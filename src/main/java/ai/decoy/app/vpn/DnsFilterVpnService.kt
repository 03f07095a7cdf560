package ai.decoy.app.vpn

/**
 * Placeholder; has no behavior yet.
 */
object DnsFilterVpnService
