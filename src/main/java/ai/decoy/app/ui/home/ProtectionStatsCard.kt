package ai.decoy.app.ui.home

import ai.decoy.app.data.Prefs
import ai.decoy.app.data.ProtectionStats
import ai.decoy.app.data.RecentCheck
import ai.decoy.app.data.StatsResult
import ai.decoy.app.net.DecoyApi
import ai.decoy.app.ui.theme.DecoyColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Built once with the locale current at first use, so a later locale change does not affect the
 * month names.
 */
private val SINCE_FORMAT = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.getDefault())

/**
 * The Home protection-stats card: how many times Decoy has protected the user and a breakdown
 * of what was done for them.
 *
 * Stats come from the backend via [DecoyApi.stats]. Every state degrades gracefully:
 *  - server up            → the full breakdown (+ a local call-reject line if any)
 *  - server unreachable   → only what the device can count: the recent non-simulated checks
 *                           and the on-device call-reject count.
 *  - loading / not available → only the on-device call-reject line (or nothing at all).
 *
 * Refetched on every ON_RESUME so it's fresh as the user returns to Home.
 */
@Composable
fun ProtectionStatsCard(prefs: Prefs, recent: List<RecentCheck>) {
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf<StatsResult?>(null) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Each resume replaces the result, and the previous one stays on screen until the new one
        // arrives. Only the first resume starts from the loading state.
        scope.launch { result = DecoyApi(prefs.baseUrl).stats(prefs.deviceId) }
    }

    val localCalls = prefs.callsBlockedLocal
    // Copied into a local val so the Ok branch can smart-cast. The delegated state property cannot
    // be smart-cast.
    when (val r = result) {
        // Still loading (or explicitly unavailable): show only the always-true local metric, if any.
        null, StatsResult.NotAvailable -> {
            // With no local rejects nothing is emitted, so the card is absent rather than empty.
            if (localCalls > 0) LocalOnly(localChecks = null, localCalls = localCalls)
        }
        // Unreachable: show only what we can actually count on this device.
        StatsResult.Unreachable -> LocalOnly(localChecks = recent.count { !it.simulated }, localCalls = localCalls)
        is StatsResult.Ok -> FromServer(r.stats, localCalls = localCalls)
    }
}

/* -- Full breakdown — server reachable ------------------------------------------------------ */

@Composable
private fun FromServer(s: ProtectionStats, localCalls: Int) {
    CardShell {
        Text(
            text = s.timesProtected.toString(),
            color = DecoyColors.Pine,
            fontSize = 56.sp,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Serif,
            lineHeight = 56.sp,
        )
        Text(
            text = buildString {
                append("Protected ")
                append(s.timesProtected)
                // Only exactly 1 is singular, so zero reads "0 times".
                append(if (s.timesProtected == 1) " time" else " times")
                val since = formatSince(s.since)
                if (since != null) append(" since ").append(since)
            },
            style = MaterialTheme.typography.titleMedium,
        )
        StatRow("Scam messages blocked", s.scamsBlocked)
        StatRow("Scam links blocked", s.linksBlocked)
        StatRow("Scam calls blocked", s.callsBlocked)
        StatRow("Decoy investigations", s.decoysDispatched)
        StatRow("Mule accounts found by decoys", s.muleAccountsFound)
        StatRow("Messages checked", s.messagesChecked)
        // Calls rejected on this phone, counted locally.
        if (localCalls > 0) StatRow("Calls rejected on this phone", localCalls)
    }
}

/* -- Only-what-we-can-count — server unreachable / not available ---------------------------- */

@Composable
private fun LocalOnly(localChecks: Int?, localCalls: Int) {
    CardShell {
        Text(
            text = "PROTECTION LOG",
            style = MaterialTheme.typography.labelMedium,
            color = DecoyColors.Pine,
        )
        // Only given when the server is unreachable; counts the real checks this phone still holds.
        if (localChecks != null) {
            Text(
                text = "Decoy's server is unreachable — showing this phone's own records only.",
                style = MaterialTheme.typography.bodyMedium,
                color = DecoyColors.InkSoft,
            )
            // Shown even when the count is zero, since it is the only figure available while the
            // server is unreachable.
            StatRow("Recent checks on this phone", localChecks)
        }
        if (localCalls > 0) StatRow("Calls rejected on this phone", localCalls)
    }
}

/* -- Shared pieces --------------------------------------------------------------------------- */

@Composable
private fun CardShell(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .background(DecoyColors.PineSoft, RoundedCornerShape(24.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { content() }
}

/** A label/value line. */
@Composable
private fun StatRow(label: String, value: Int) {
    Row(Modifier.fillMaxWidth()) {
        // The weighted label takes the free width, which pushes the value to the right edge.
        Text(text = label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(
            text = value.toString(),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Formats the ISO-8601 "protected since" date for "Protected N times since {date}".
 * Returns null when the date is missing or can't be parsed.
 */
private fun formatSince(iso: String?): String? {
    // Null or blank input returns null, so the " since …" suffix is dropped.
    if (iso.isNullOrBlank()) return null
    // Timestamps with an offset are converted to the device zone before the day is taken, so the
    // shown day can differ from the day written in the string.
    val date = runCatching {
        OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
    }.getOrNull()
        ?: runCatching { Instant.parse(iso).atZone(ZoneId.systemDefault()).toLocalDate() }.getOrNull()
        ?: runCatching { LocalDate.parse(iso.take(10)) }.getOrNull()
    return date?.format(SINCE_FORMAT)
}
