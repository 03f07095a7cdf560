/*
 * Collects a family code, normalizes it and links this device to the family plan through DecoyApi,
 * saving a successful link with FamilyPlanStore. FamilyCodeStep wraps FamilyCodeScreen for
 * onboarding and adds a skip action. The screen keeps the typed text and a CodeState (Idle,
 * Working, Linked or Problem). That state sets the primary button's label and whether it is
 * enabled, and chooses what CodeStatus shows. Each press of the primary button moves the state on,
 * running link in a coroutine scope tied to the composition; link turns the server's LinkResult
 * into the next CodeState.
 */
package ai.decoy.app.ui.onboarding

import ai.decoy.app.billing.FamilyPlan
import ai.decoy.app.billing.FamilyPlanStore
import ai.decoy.app.billing.LinkResult
import ai.decoy.app.billing.PlanStatus
import ai.decoy.app.data.Prefs
import ai.decoy.app.net.DecoyApi
import ai.decoy.app.ui.BigField
import ai.decoy.app.ui.StepScaffold
import ai.decoy.app.ui.theme.DecoyColors

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardCapitalization

import kotlinx.coroutines.launch

const val CODE_HELPER = "You got this code after signing up at the Decoy website \u2014 ask the person who set this up."

/**
 * Onboarding step 4 — the family code. Skipping is allowed and starts the
 * local trial before moving on.
 */
@Composable
fun FamilyCodeStep(prefs: Prefs, onNext: () -> Unit, onBack: () -> Unit) {
    // Keyed on prefs and onNext so the lambda is rebuilt only when they change; the trial call
    // runs before onNext, so it happens before the step advances.
    val skip = remember(prefs, onNext) {
        {
            FamilyPlanStore.ensureTrialStarted(prefs)
            onNext()
        }
    }
    FamilyCodeScreen(
        prefs = prefs,
        eyebrow = "STEP 4 OF $ONBOARDING_STEPS",
        onDone = onNext,
        onBack = onBack,
        secondaryLabel = "Skip for now (7-day free trial)",
        onSecondary = skip,
    )
}

/**
 * Asks for a family code and links it. The secondary action is only offered
 * when [secondaryLabel] is given.
 */
@Composable
fun FamilyCodeScreen(
    prefs: Prefs,
    eyebrow: String = "FAMILY PLAN",
    onDone: () -> Unit,
    onBack: (() -> Unit)? = null,
    doneLabel: String = "Next",
    secondaryLabel: String? = null,
    onSecondary: () -> Unit = {},
) {
    // Seeded once from the saved code; remember has no key, so later changes to prefs don't
    // overwrite what the user has typed.
    var code by remember { mutableStateOf(prefs.familyCode) }
    var state by remember { mutableStateOf<CodeState>(CodeState.Idle) }
    val scope = rememberCoroutineScope()

    // Recomputed on every recomposition; null means the text isn't yet a usable code, which
    // disables linking and shows the format hint.
    val normalized = FamilyPlan.normalizeCode(code)

    val nextLabel = when (val current = state) {
        is CodeState.Linked -> doneLabel
        is CodeState.Problem -> if (current.canRetryOtherCode) "Try another code" else "Try again"
        CodeState.Working -> "Checking…"
        CodeState.Idle -> "Link family plan"
    }
    // Only an unfinished link attempt (or an incomplete code) holds the button back.
    val nextEnabled = when (state) {
        CodeState.Working -> false
        is CodeState.Linked, is CodeState.Problem -> true
        CodeState.Idle -> normalized != null
    }

    // A failed request retries the same code; a rejected code clears the field.
    val onNext: () -> Unit = remember(normalized, onDone, scope, prefs) {
        {
            when (val current = state) {
                is CodeState.Linked -> onDone()
                is CodeState.Problem -> {
                    // For example, a Failed result has canRetryOtherCode = false, so the same
                    // normalized code is sent again; Rejected and UnknownCode set it to true, so
                    // the field is cleared for a new code.
                    if (!current.canRetryOtherCode && normalized != null) {
                        // Set to Working before launching, so further taps hit the no-op branch
                        // below and the button is disabled until the request returns.
                        state = CodeState.Working
                        scope.launch { state = link(prefs, normalized) }
                    } else {
                        code = ""
                        state = CodeState.Idle
                    }
                }
                CodeState.Working -> Unit
                CodeState.Idle -> {
                    if (normalized != null) {
                        state = CodeState.Working
                        scope.launch { state = link(prefs, normalized) }
                    }
                }
            }
        }
    }

    StepScaffold(
        step = 0, totalSteps = ONBOARDING_STEPS, onBack = onBack,
        title = "Enter your family code", primaryLabel = nextLabel,
        primaryEnabled = nextEnabled, onPrimary = onNext, eyebrow = eyebrow,
    ) {
        Text(
            "Your family's Decoy plan covers this phone. It's $5 a month per person " +
                "protected, paid on the website.",
            style = MaterialTheme.typography.bodyLarge,
        )
        BigField(
            label = "Family code",
            value = code,
            onChange = { code = FamilyPlan.sanitizeInput(it); if (state !is CodeState.Working) state = CodeState.Idle },
            supporting = if (code.isNotBlank() && normalized == null)
                "Looks like DCY-ABCD-1234"
            else CODE_HELPER,
            capitalization = KeyboardCapitalization.Characters,
            isError = state is CodeState.Problem,
        )

        CodeStatus(state, normalized)
        if (secondaryLabel != null && state !is CodeState.Linked) {
            // Hidden once linked, since at that point the only remaining move is the primary button.
            TextButton(onClick = onSecondary, enabled = state !is CodeState.Working) {
                Text(secondaryLabel, color = DecoyColors.Pine)
            }
        }
    }
}

@Composable
private fun CodeStatus(state: CodeState, normalized: String?) {
    when (state) {
        CodeState.Idle -> {
            // Show the normalized form — what actually gets sent, not what was typed.
            if (normalized != null) {
                Text(
                    "Code: $normalized",
                    color = DecoyColors.Pine,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        CodeState.Working -> {
            CircularProgressIndicator()
        }
        is CodeState.Linked -> {
            // The count appears only when a limit exists; for example, used 2 and allowed 5 gives
            // " · 2 of 5 profiles used".
            val ofPhones = if (state.allowed > 0) " · ${state.used} of ${state.allowed} profiles used" else ""
            val trial = if (state.status == PlanStatus.TRIALING) " · trial" else ""
            Text(
                "✓ Linked to your family's plan$ofPhones$trial",
                color = DecoyColors.Good,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        is CodeState.Problem -> {
            Text(state.message, color = DecoyColors.Alert, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

/**
 * A new DecoyApi client is built for each attempt, and the request runs in the caller's scope, so
 * it is cancelled if the screen leaves composition.
 */
private suspend fun link(prefs: Prefs, code: String): CodeState {
    val api = DecoyApi(prefs.baseUrl)
    return when (
        val result = api.linkFamily(
            familyCode = code,
            deviceId = prefs.deviceId,
            parentName = prefs.parentName,
            guardianName = prefs.guardianName,
            guardianPhone = prefs.guardianPhone,
        )
    ) {
        is LinkResult.Linked -> {
            // The link is saved before the state is returned, so the stored plan already matches
            // what the screen then shows as linked.
            FamilyPlanStore.saveLinked(prefs, code, result)
            CodeState.Linked(result.status, result.profilesUsed, result.profilesAllowed)
        }
        is LinkResult.Rejected -> CodeState.Problem(result.message, canRetryOtherCode = true)
        LinkResult.UnknownCode -> CodeState.Problem(
            "We don't recognise that code. Check each letter and try again.",
            canRetryOtherCode = true,
        )
        is LinkResult.Failed -> CodeState.Problem(result.message, canRetryOtherCode = false)
    }
}
