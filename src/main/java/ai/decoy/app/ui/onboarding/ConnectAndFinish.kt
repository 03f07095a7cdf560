package ai.decoy.app.ui.onboarding

import ai.decoy.app.data.Prefs
import ai.decoy.app.net.DecoyApi
import ai.decoy.app.ui.BigField
import ai.decoy.app.ui.PermissionState
import ai.decoy.app.ui.PermissionsPanel
import ai.decoy.app.ui.StepScaffold
import ai.decoy.app.ui.theme.DecoyColors

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.runtime.rememberCoroutineScope

import java.io.IOException

import kotlinx.coroutines.launch

/** Onboarding step 3 of 6: links this phone to the guardian's alerts through the Decoy server.
 *  Once linked (or marked offline), the primary button moves on to the next step. */
@Composable
fun ConnectStep(prefs: Prefs, onNext: () -> Unit, onBack: () -> Unit) {
    var url by remember { mutableStateOf(prefs.baseUrl) }
    var state by remember { mutableStateOf<LinkState>(LinkState.Idle) }
    val scope = rememberCoroutineScope()

    // Both "Working" and the "http" prefix (which also admits "https") gate the button, so a
    // second tap can't start a parallel link while one is running.
    val linked = state is LinkState.Linked || state is LinkState.Offline
    // Offline counts as linked, so the user can move on even when the server is unreachable.
    val canLink = state !is LinkState.Working && url.startsWith("http")

    StepScaffold(
        step = 3, totalSteps = ONBOARDING_STEPS,
        title = "Connect to Decoy",
        primaryLabel = if (linked) "Next" else "Connect",
        primaryEnabled = canLink,
        onPrimary = {
            if (linked) onNext() else {
                // The edited address is saved before the request, so it is kept even if linking
                // fails.
                prefs.baseUrl = url
                state = LinkState.Working
                scope.launch {
                    // Only IOException is turned into Offline; any other exception from
                    // linkGuardian leaves the state at Working.
                    state = try {
                        val id = DecoyApi(prefs.baseUrl).linkGuardian(prefs.parentName, prefs.guardianPhone)
                        prefs.deviceId = id
                        LinkState.Linked(id)
                    } catch (e: IOException) {
                        prefs.deviceId
                        // Not a dead end: the message tells the user the app keeps working on-device.
                        LinkState.Offline(e.message ?: "unreachable")
                    }
                }
            }
        },
        onBack = onBack,
    ) {
        Text(
            "This links the phone to ${prefs.guardianName.ifBlank { "your family member" }}'s alerts.",
            style = MaterialTheme.typography.bodyLarge,
        )

        // An edit while a link is running is ignored; any other edit trims the text and resets the
        // state to Idle, so a Linked or Offline result never sits next to a different address and
        // the button returns to "Connect".
        BigField(
            label = "Decoy server",
            value = url,
            onChange = { if (state !is LinkState.Working) { url = it.trim(); state = LinkState.Idle } },
            keyboardType = KeyboardType.Uri,
            supporting = "Default for the emulator: https://server.example",
        )

        // Linked shows only the first 8 characters of the device id; shorter ids show whole.
        when (val s = state) {
            LinkState.Idle -> {}
            LinkState.Working -> CircularProgressIndicator()
            is LinkState.Linked -> Text(
                "✓ Linked. Device ${s.deviceId.take(8)}…",
                color = DecoyColors.Good, style = MaterialTheme.typography.titleMedium,
            )
            is LinkState.Offline -> Text(
                "Couldn't reach the server (${s.reason}). Decoy will keep working on-device and retry later.",
                color = DecoyColors.Amber, style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Onboarding step 5 of 6: turning on the permissions that protection needs. */
@Composable
fun PermissionsStep(onNext: () -> Unit, onBack: () -> Unit) {
    StepScaffold(
        step = 5, totalSteps = ONBOARDING_STEPS,
        title = "Turn on protection",
        primaryLabel = "Next",
        onPrimary = onNext,
        onBack = onBack,
    ) {
        PermissionsPanel()
    }
}

/** Onboarding step 6 of 6: the closing screen, which tells the user whether the core
 *  protections are ready and points at the fake-scam demo. */
@Composable
fun DoneStep(prefs: Prefs, onFinish: () -> Unit) {
    val context = LocalContext.current
    // Read once when the screen is first composed.
    val ready = remember { PermissionState.read(context).coreReady }
    StepScaffold(
        step = 6, totalSteps = ONBOARDING_STEPS,
        title = if (ready) "You're protected." else "Almost there.",
        primaryLabel = "Finish",
        onPrimary = onFinish,
    ) {
        // A blank parent name falls back to "You", which still reads as a sentence start.
        val name = prefs.parentName.ifBlank { "You" }
        Text(
            if (ready)
                "$name can use the phone exactly as before. If a scam message arrives, Decoy will step in."
            else
                "Some protections are still off. You can turn them on from the home screen any time.",
            style = MaterialTheme.typography.bodyLarge,
        )
        // A nudge toward the harmless demo on the next screen.
        Text(
            "Tip: on the next screen, tap “Try a fake scam” to see what a warning looks like.",
            style = MaterialTheme.typography.bodyMedium, color = DecoyColors.InkSoft,
        )
    }
}
