/*
 * Renders the home screen's list of recent message checks in Compose. RecentChecksList shows a
 * placeholder sentence when there are no items. Otherwise it stacks one RecentRow per item, in
 * list order, with 8dp gaps. Each row shows a colored verdict badge, an extra practice badge for
 * simulated checks, and sender plus channel on one line. Below that come a two-line preview and a
 * metadata line.
 */
package ai.decoy.app.ui.home

import ai.decoy.app.data.RecentCheck
import ai.decoy.app.data.Verdict
import ai.decoy.app.ui.theme.DecoyColors
import ai.decoy.app.warn.channelLabel
import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RecentChecksList(items: List<RecentCheck>) {
    if (items.isEmpty()) {
        Text(
            "Nothing checked yet. Suspicious messages will show up here.",
            color = DecoyColors.InkSoft,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Returning early keeps the empty-state text from also being followed by an empty Column.
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEach { RecentRow(it) }
    }
}

@Composable
private fun RecentRow(check: RecentCheck) {
    // Because this when is used as a value, it must cover every Verdict, so a new verdict will not
    // compile until it gets a label and badge color here.
    val (label, color) = when (check.verdict) {
        Verdict.SCAM -> "SCAM" to DecoyColors.Alert
        Verdict.SUSPICIOUS -> "SUSPICIOUS" to DecoyColors.Amber
        Verdict.SAFE -> "SAFE" to DecoyColors.Good
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(16.dp),
            )
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                modifier = Modifier
                    .background(color, RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.sp,
            )
            // Only simulated checks get the second badge, so real and practice results can be told
            // apart at a glance.
            if (check.simulated) {
                Spacer(Modifier.width(6.dp))
                Text(
                    "PRACTICE",
                    modifier = Modifier
                        .background(DecoyColors.PineSoft, RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    color = DecoyColors.InkSoft,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp,
                )
            }
            Spacer(Modifier.width(10.dp))
            // A channel of exactly "call" is shown as is, and every other channel goes through
            // channelLabel. The weight lets this text take the width left after the badges and
            // ellipsize, instead of pushing the badges off the row.
            Text(
                check.sender + " · " +
                    (if (check.channel != "call") channelLabel(check.channel) else "call"),
                modifier = Modifier.weight(1f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Text(
            check.preview,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
        )
        // listOfNotNull drops a null scamType or note so no dangling separator appears. For
        // example, with scamType null and note "x", this becomes "<relative time>  ·  x".
        val meta = listOfNotNull(
            DateUtils.getRelativeTimeSpanString(check.ts).toString(),
            check.scamType,
            check.note,
        ).joinToString("  ·  ")
        Text(meta, color = DecoyColors.InkSoft, fontSize = 13.sp)
    }
}
