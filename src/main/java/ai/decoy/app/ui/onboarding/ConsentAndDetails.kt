/*
 * Builds the first two onboarding screens in Jetpack Compose. ConsentStep shows fixed text and
 * Promise rows, and leaves agreement and the operator-setup link to caller callbacks. DetailsStep
 * seeds three local text states from Prefs, filters them as the user types, and enables Next only
 * when both names are non-blank and the phone holds at least 10 digits. The edits are written to
 * Prefs just before onNext runs, so going back leaves Prefs unchanged.
 */
package ai.decoy.app.ui.onboarding

import ai.decoy.app.data.Prefs
import ai.decoy.app.ui.BigField
import ai.decoy.app.ui.StepScaffold
import ai.decoy.app.ui.theme.DecoyColors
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Step 1: Consent ───────────────────────────────────────────────────────

@Composable
fun ConsentStep(onAgree: () -> Unit, onOperatorSetup: () -> Unit = {}) {
    // Passes step 1 of ONBOARDING_STEPS, and DetailsStep passes 2 with the same constant.
    StepScaffold(
        1,
        ONBOARDING_STEPS,
        title = "Decoy watches for scams, so you don't have to.",
        primaryLabel = "I agree",
        onPrimary = onAgree,
    ) {
        Text(
            "Here's exactly what Decoy does on this phone. Please read it together.",
            style = MaterialTheme.typography.bodyLarge,
        )
        Column(
            Modifier
                .fillMaxWidth()
                .background(DecoyColors.PineSoft, RoundedCornerShape(22.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Promise("It reads the alerts for new messages",
                "from texts, WhatsApp, Telegram and Messenger — only from people who are NOT in your contacts.")
            Promise("It only sends the suspicious ones",
                "to Decoy to double-check. Never photos, never your contacts' messages.")
            Promise("It never replies for you",
                "and never deletes, sends or changes anything.")
            Promise("If something looks like a scam",
                "you'll see a big warning, and your family will get a heads-up.")
        }
        Text(
            "You can turn Decoy off at any time in your phone's settings.",
            style = MaterialTheme.typography.bodyMedium,
            color = DecoyColors.InkSoft,
        )
        // onOperatorSetup defaults to an empty lambda, so this button does nothing unless the
        // caller supplies a handler.
        TextButton(onClick = onOperatorSetup) {
            Text("Setting this up for someone else?\nTap here →", fontSize = 18.sp)
        }
    }
}

@Composable
private fun Promise(lead: String, rest: String) {
    // Top alignment keeps the check mark level with the lead line when the rest text wraps onto
    // several lines.
    Row(verticalAlignment = Alignment.Top) {
        Text("✓", fontSize = 22.sp, color = DecoyColors.Pine, fontWeight = FontWeight.Black)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(lead, style = MaterialTheme.typography.titleMedium, color = DecoyColors.Pine)
            Text(rest, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// ── Step 2: Details ───────────────────────────────────────────────────────

@Composable
fun DetailsStep(prefs: Prefs, onNext: () -> Unit, onBack: () -> Unit) {
    // remember has no keys, so Prefs is read only on first composition, and later Prefs changes
    // don't overwrite what the user has typed.
    var parent by remember { mutableStateOf(prefs.parentName) }
    var guardian by remember { mutableStateOf(prefs.guardianName) }
    var phone by remember { mutableStateOf(prefs.guardianPhone) }
    // Anything under 10 digits is treated as an incomplete number.
    val phoneDigits = phone.count { it.isDigit() }
    // For example, "(555) 123-4567" has 10 digits and passes, while "555-1234" has 7 and keeps
    // Next disabled; a name needs only one non-space character.
    val valid = parent.isNotBlank() && guardian.isNotBlank() && phoneDigits >= 10
    // Commit the edits only when advancing, not on every keystroke.
    val onNextClick = remember(prefs, onNext) {
        {
            prefs.parentName = parent
            prefs.guardianName = guardian
            prefs.guardianPhone = phone
            onNext()
        }
    }
    StepScaffold(
        2,
        ONBOARDING_STEPS,
        title = "Who's who",
        primaryLabel = "Next",
        primaryEnabled = valid,
        onPrimary = onNextClick,
        onBack = onBack,
    ) {
        Text(
            "The warning screen will offer a one-tap call to the family member below.",
            style = MaterialTheme.typography.bodyLarge,
        )
        BigField(
            label = "Parent's first name",
            value = parent,
            onChange = { parent = it.take(40) },
        )
        BigField(
            label = "Family member's name",
            value = guardian,
            onChange = { guardian = it.take(40) },
            supporting = "e.g. \"Priya\" — shown as “Call Priya”",
        )
        BigField(
            label = "Family member's mobile",
            value = phone,
            // Lenient while typing; strict on Next via the digit count above.
            onChange = { phone = it.filter { c -> c.isDigit() || c in "+-() " }.take(20) },
            keyboardType = KeyboardType.Phone,
            supporting = when {
                // A blank number and a complete one show the same hint; only a partial number
                // under 10 digits switches to the area-code prompt.
                phone.isBlank() -> "Gets an iMessage when a scam is caught"
                phoneDigits < 10 -> "Enter the full number with area code"
                else -> "Gets an iMessage when a scam is caught"
            },
        )
    }
}
