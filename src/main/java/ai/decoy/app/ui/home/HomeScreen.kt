/*
 * Builds the home dashboard as one scrolling Compose column that stacks the title, plan banner and
 * row, stats card, status card, permissions, demo controls, recent checks and settings. HomeScreen
 * owns the shared state: one Prefs instance, the recent-checks flow collected as state, and
 * snapshots of permission and plan state. refreshState re-reads those snapshots on every resume,
 * then refreshes the family plan in a coroutine and reads the plan again. Children receive this
 * state as arguments. The demo section runs simulator calls and reports their outcome through
 * toasts.
 */
package ai.decoy.app.ui.home

import ai.decoy.app.billing.FamilyPlanStore
import ai.decoy.app.data.Prefs
import ai.decoy.app.data.RecentChecks
import ai.decoy.app.data.Verdict
import ai.decoy.app.pipeline.DemoSimulator
import ai.decoy.app.ui.PermissionState
import ai.decoy.app.ui.PermissionsPanel
import ai.decoy.app.ui.theme.DecoyColors

import android.widget.Toast

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

import kotlinx.coroutines.launch

/**
 * The dashboard. Non-technical language only: status, recent checks, one primary
 * demo button, permission status. No model or threshold details on screen.
 */
@Composable
fun HomeScreen(
    onOpenOperatorSetup: () -> Unit = {},
    onOpenFamilyCode: () -> Unit = {},
) {
    val context = LocalContext.current
    // remember keeps a single Prefs for the life of this composition, so every child and
    // refreshState share the same instance.
    val prefs = remember { Prefs(context) }
    val recent by RecentChecks.flow(context).collectAsState()
    // perms and plan are read once at first composition and change only when refreshState assigns
    // them, so changes made elsewhere show up after the next resume.
    var perms by remember { mutableStateOf(PermissionState.read(context)) }
    var plan by remember { mutableStateOf(readPlanView(prefs)) }
    val scope = rememberCoroutineScope()
    // Keyed on context, prefs and scope, so the lambda is rebuilt only when one of them changes,
    // and LifecycleEventEffect always calls a lambda holding current references.
    val refreshState: () -> Unit = remember(context, prefs, scope) {
        {
            // The synchronous reads give the screen up-to-date values at once, before the
            // background refresh finishes and overwrites plan a second time.
            perms = PermissionState.read(context)
            plan = readPlanView(prefs)
            // Refresh the entitlement, then re-read the plan so the badge updates.
            scope.launch {
                // Launched in the composition's scope, so this refresh is cancelled if HomeScreen
                // leaves the composition before it returns.
                FamilyPlanStore.refresh(prefs)
                plan = readPlanView(prefs)
            }
        }
    }
    // Re-read permissions + plan whenever the screen resumes, and refresh the plan
    // in the background too.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { refreshState() }

    // safeDrawingPadding comes before verticalScroll, so the insets stay fixed while the content
    // scrolls inside them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        // The same long-press callback also goes to SettingsSection, giving two ways into operator
        // setup.
        AppTitle(onLongPress = onOpenOperatorSetup)
        FamilyPlanBanner(plan, onOpenFamilyCode)
        ProtectionStatsCard(prefs, recent)
        // ready comes from the perms snapshot, so this card changes state only after perms is
        // re-read on resume.
        StatusHero(parentName = prefs.parentName, ready = perms.coreReady)
        FamilyPlanRow(plan, onOpenFamilyCode)

        SectionLabel("PROTECTION")
        PermissionsPanel()

        SectionLabel("DEMO")
        TestBenchToggle(prefs)
        DemoButtons()

        SectionLabel("RECENT CHECKS")
        RecentChecksList(recent)

        SectionLabel("SETTINGS")
        SettingsSection(prefs, onOpenOperatorSetup)

        Spacer(Modifier.height(32.dp))
    }
}

/**
 * App title. Long-press opens the hidden operator setup.
 * No visual affordance — a normal user never sees the operator config.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AppTitle(onLongPress: () -> Unit) {
    // combinedClickable requires an onClick, so an empty lambda is passed and only a long press
    // does anything.
    Text(
        text = "Decoy",
        modifier = Modifier.combinedClickable(onClick = {}, onLongClick = onLongPress),
        color = DecoyColors.Pine,
        style = MaterialTheme.typography.headlineMedium,
    )
}

@Composable
private fun StatusHero(parentName: String, ready: Boolean) {
    // The two text colours are white in both cases, so only the background changes between the two
    // states.
    val bg = if (ready) DecoyColors.Pine else DecoyColors.Amber
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(28.dp))
            .padding(24.dp),
    ) {
        Text(
            text = if (ready) "PROTECTED" else "NEEDS ATTENTION",
            color = Color.White.copy(alpha = 0.75f),
            style = MaterialTheme.typography.labelMedium,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = if (ready) "Decoy is watching out for ${parentName.ifBlank { "you" }}."
            else "Turn on the red items below to finish protection.",
            color = Color.White,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}

@Composable
fun SectionLabel(text: String) {
    // This top padding adds to the parent column's 16dp spacing, putting each label 24dp below the
    // item above it.
    Text(text, color = DecoyColors.Pine, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun TestBenchToggle(prefs: Prefs) {
    // The value is seeded from prefs once, and toggle writes both this state and prefs, so the
    // switch redraws without reading prefs again.
    var on by remember { mutableStateOf(prefs.testBench) }
    val toggle: (Boolean) -> Unit = remember(prefs) { { checked -> on = checked; prefs.testBench = checked } }
    ToggleRow(
        title = "Live test bench (demo)",
        subtitle = "Shows messages from the test bench\u2019s AI senders as chat notifications and checks them like real ones.",
        checked = on,
        onChange = toggle,
    )
}

@Composable
private fun DemoButtons() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // busy disables the primary button and swaps its label to "Checking…" while a simulation runs.
    var busy by remember { mutableStateOf(false) }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val tryScam: () -> Unit = remember(scope, context) {
            {
                // busy is set before the launch, so enabled = !busy blocks a second tap before the
                // coroutine starts.
                busy = true
                scope.launch {
                    val result = DemoSimulator.simulateDirect(context)
                    // busy is cleared before the result is examined, so the button is enabled
                    // again whichever toast, if any, follows.
                    busy = false
                    // A null result means the prefilter skipped the message.
                    when (result) {
                        null -> Toast.makeText(context, "Prefilter skipped it", Toast.LENGTH_SHORT).show()
                        else -> if (result.verdict == Verdict.SAFE) {
                            // Only a safe verdict gets a toast here.
                            Toast.makeText(context, "Backend said: safe", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
        Button(
            onClick = tryScam,
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp),
            enabled = !busy,
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.buttonColors(DecoyColors.Alert),
        ) {
            Text(if (busy) "Checking…" else "Try a fake scam", fontSize = 20.sp)
        }

        // Posts a fake scam SMS meant to trigger the warning.
        val fakeSms: () -> Unit = remember(this, context) {
            {
                runCatching { DemoSimulator.postFakeSms(context) }
                    .onSuccess {
                        Toast.makeText(context, "Fake text sent — watch for the warning", Toast.LENGTH_SHORT).show()
                    }
                    .onFailure { t ->
                        Toast.makeText(context, t.message ?: "Couldn't post", Toast.LENGTH_LONG).show()
                    }
            }
        }
        OutlinedButton(
            onClick = fakeSms,
            modifier = Modifier.fillMaxWidth().height(56.dp),
            shape = RoundedCornerShape(20.dp),
        ) {
            Text("Send a fake scam text", fontSize = 18.sp)
        }
        // DemoSimulator.SAMPLE_TEXT is shown in curly quotes under the buttons, so the user can
        // read the sample message text.
        Text(
            text = "“${DemoSimulator.SAMPLE_TEXT}”",
            color = DecoyColors.InkSoft,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
