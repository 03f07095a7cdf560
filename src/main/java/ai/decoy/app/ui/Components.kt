/*
 * Composables for step-by-step screens. StepScaffold stacks an eyebrow line, a title and a
 * caller-supplied body in a scrolling column above a fixed action area, and uses BigButton for the
 * primary action. BigField is a single-line outlined text field with enlarged text. Field state is
 * hoisted: the field shows value and reports edits through onChange, so the caller must store the
 * new text and pass it back for typing to appear.
 */
package ai.decoy.app.ui

import ai.decoy.app.ui.theme.DecoyColors
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared layout for a step screen: large typography, generous padding and a
 * scrollable body, with a big primary action pinned to the bottom.
 */
@Composable
fun StepScaffold(
    step: Int,
    totalSteps: Int,
    title: String,
    primaryLabel: String,
    primaryEnabled: Boolean = true,
    onPrimary: () -> Unit,
    onBack: (() -> Unit)? = null,
    eyebrow: String = "STEP $step OF $totalSteps",
    body: @Composable ColumnScope.() -> Unit,
) {
    // safeDrawingPadding and imePadding keep content clear of system bars, cutouts and the
    // on-screen keyboard, so with the keyboard open the action area sits above it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .padding(horizontal = 24.dp),
    ) {
        // weight(1f) gives this column all the height left after the action column is measured, so
        // a long body scrolls while the buttons stay on screen; verticalScroll relies on that
        // bounded height.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Spacer(Modifier.height(24.dp))
            // By default eyebrow is built from step and totalSteps, e.g. step 2 and totalSteps 5
            // give "STEP 2 OF 5"; passing eyebrow replaces it, and step and totalSteps are used
            // nowhere else.
            Text(
                eyebrow,
                color = DecoyColors.Pine,
                style = MaterialTheme.typography.labelMedium,
            )
            Text(
                text = title,
                style = MaterialTheme.typography.displaySmall,
            )
            // body runs in this ColumnScope, so its children get the same 18.dp spacing as the
            // eyebrow and title.
            body()
            Spacer(Modifier.height(8.dp))
        }
        Column(
            modifier = Modifier.padding(vertical = 16.dp),
        ) {
            BigButton(label = primaryLabel, enabled = primaryEnabled, onClick = onPrimary)
            // Back appears only when onBack is given; the default null hides it, as on a first
            // step.
            if (onBack != null) {
                TextButton(
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Back", fontSize = 18.sp)
                }
            }
        }
    }
}

/**
 * Full-width button, 68.dp tall; with enabled false, Button draws its disabled look and does not
 * run onClick.
 */
@Composable
fun BigButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(68.dp),
        shape = RoundedCornerShape(20.dp),
    ) {
        Text(label, fontSize = 22.sp)
    }
}

@Composable
fun BigField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    supporting: String? = null,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    isError: Boolean = false,
) {
    // A null supporting yields null supportingText, so no supporting slot is drawn; singleLine
    // stops Enter from adding newlines.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(fontSize = 22.sp),
        label = { Text(label, fontSize = 17.sp) },
        supportingText = supporting?.let {
            { Text(it, fontSize = 15.sp) }
        },
        isError = isError,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            capitalization = capitalization,
        ),
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
    )
}
