/*
 * Builds the settings screen in Compose: a server address field with a save button, two switches,
 * a blocklist and sync status line, and a button that opens operator setup. SettingsSection reads
 * its starting values from Prefs once, through remember. Each switch updates its local state and
 * Prefs together. The server address reaches Prefs only when saving, and saving also starts an
 * immediate blocklist sync. ToggleRow is the shared title, subtitle and switch layout.
 */
package ai.decoy.app.ui.home

import ai.decoy.app.data.Prefs
import ai.decoy.app.sync.BlocklistSyncWorker
import ai.decoy.app.ui.BigField
import ai.decoy.app.ui.theme.DecoyColors
import android.text.format.DateUtils
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Settings: server, checking behavior, and the status/blocklist info. */
@Composable
fun SettingsSection(prefs: Prefs, onOpenOperatorSetup: () -> Unit = {}) {
    val ctx = LocalContext.current
    // Edits change only this local value, and Prefs keeps the old address until the save button
    // accepts the new one.
    var url by remember { mutableStateOf(prefs.baseUrl) }
    var skipContacts by remember { mutableStateOf(prefs.skipContacts) }
    var sendAll by remember { mutableStateOf(prefs.sendEverything) }
    // Remembered at first composition, so the counts shown keep that snapshot rather than
    // re-reading Prefs on each recomposition.
    val blocklist = remember { prefs.blocklist }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Trimming each edit drops pasted spaces before the prefix check below.
        BigField("Decoy server", url, { url = it.trim() }, keyboardType = KeyboardType.Uri)
        FilledTonalButton(onClick = {
            if (!url.startsWith("http")) {
                Toast.makeText(ctx, "Server must start with http:// or https://", Toast.LENGTH_LONG).show()
            } else {
                prefs.baseUrl = url
                BlocklistSyncWorker.syncNow(ctx)   // refresh blocklist from the new server
                Toast.makeText(ctx, "Saved — syncing blocklist", Toast.LENGTH_SHORT).show()
            }
        }) { Text("Save server address", fontSize = 18.sp) }

        // Writing Prefs inside the callback saves the change at once, with no separate save step.
        ToggleRow("Never check messages from contacts",
            "Privacy rule. Turn off only on demo phones with no contacts.",
            skipContacts) { skipContacts = it; prefs.skipContacts = it }

        ToggleRow("Send every message (demo)",
            "Skips the on-device filter so every message is checked by the server.",
            sendAll) { sendAll = it; prefs.sendEverything = it }

        // A timestamp of 0 or less shows "never"; one from five minutes ago renders as relative
        // text such as "5 minutes ago".
        val synced = prefs.lastSyncTs.takeIf { it > 0 }
            ?.let { DateUtils.getRelativeTimeSpanString(it).toString() } ?: "never"
        Text("Blocklist: ${blocklist.domains.size} sites, ${blocklist.numbers.size} numbers" +
                " · synced $synced\nDevice ${prefs.deviceId}",
            color = DecoyColors.InkSoft, fontSize = 13.sp)

        Text("ADVANCED", color = DecoyColors.InkSoft,
            style = MaterialTheme.typography.labelMedium)
        TextButton(onOpenOperatorSetup) { Text("Operator biometric setup") }
    }
}

@Composable
fun ToggleRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the text column all the leftover width, which pushes the Switch to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = DecoyColors.InkSoft, style = MaterialTheme.typography.bodyMedium)
        }
        Switch(checked, onChange)
    }
}
