/*
 * Shows a form for enabling honeypot operator mode and entering an ops token and server URL. It
 * copies the stored values into local state once and writes them back to Prefs only when Save
 * passes its URL check. Back and the "Not a honeypot" button both leave without saving.
 */
package ai.decoy.app.ui.operator

import ai.decoy.app.data.Prefs
import ai.decoy.app.ui.BigField
import ai.decoy.app.ui.theme.DecoyColors
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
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

/**
 * Setup screen for running this phone as a honeypot: operator mode,
 * ops token and server URL, saved to [Prefs] before calling onDone.
 */
@Composable
fun OperatorSetupScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current
    // The Prefs instance is remembered, so recompositions reuse it, and the three fields are read
    // from it only on first composition.
    val prefs = remember { Prefs(ctx) }

    // Edits to these values stay in local state until Save writes them, so leaving any other way
    // discards them.
    var enabled by remember { mutableStateOf(prefs.operatorMode) }
    var token by remember { mutableStateOf(prefs.opsToken) }
    var url by remember { mutableStateOf(prefs.baseUrl) }

    // Pressing Back calls onDone directly and persists nothing, just like the "Not a honeypot"
    // button.
    BackHandler(onBack = onDone)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .padding(horizontal = 20.dp, vertical = 0.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(16.dp))
        Text("DECOY OPERATOR", color = DecoyColors.Pine, style = MaterialTheme.typography.labelMedium)
        Text("Honeypot phone setup", style = MaterialTheme.typography.headlineMedium)
        Text(
            "This phone is a Decoy honeypot. Messages it receives are sent to Decoy investigators.",
            style = MaterialTheme.typography.bodyLarge,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                "Decoy operator mode (honeypot phone)",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            Switch(
                checked = enabled,
                onCheckedChange = { enabled = it },
            )
        }
        // Each change is trimmed, so a space typed at either end is dropped at once and the saved
        // values never carry surrounding whitespace.
        BigField("Ops token", token, { token = it.trim() })
        BigField("Decoy server", url, { url = it.trim() }, keyboardType = KeyboardType.Uri)
        Button(
            onClick = {
                if (!url.startsWith("http")) {
                    Toast.makeText(ctx, "Server must start with http:// or https://", Toast.LENGTH_LONG).show()
                    return@Button
                }
                if (enabled && token.isBlank()) {
                    Toast.makeText(ctx, "No ops token — messages won't be forwarded", Toast.LENGTH_LONG).show()
                }
                prefs.baseUrl = url
                prefs.opsToken = token
                prefs.operatorMode = enabled
                onDone()
            },
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) {
            Text("Save", style = MaterialTheme.typography.labelLarge)
        }
        // This button does not turn operator mode off, and any previously saved settings stay as
        // they were.
        TextButton(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Not a honeypot", style = MaterialTheme.typography.labelLarge)
        }
    }
}
