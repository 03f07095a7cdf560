/*
 * Turns a PlanView into home-screen plan UI: a banner that appears only when the view needs
 * attention, and a status row shown for every view. readPlanView produces that view from Prefs. If
 * no family code is saved, it asks FamilyPlanStore to start the trial before reading the current
 * plan. Neither composable keeps state; each maps its view to text and colours and passes taps to
 * the caller's onClick.
 */
package ai.decoy.app.ui.home

import ai.decoy.app.billing.FamilyPlanStore
import ai.decoy.app.billing.PlanStatus
import ai.decoy.app.billing.PlanView
import ai.decoy.app.data.Prefs
import ai.decoy.app.ui.theme.DecoyColors

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The home family-plan banner. Renders only when the plan view needs
 * attention. Informational — it asks the family to sort out the plan while
 * protection keeps running.
 */
@Composable
fun FamilyPlanBanner(view: PlanView, onClick: () -> Unit) {
    // Returning early means the composable emits nothing, so the caller can always call it and
    // only attention-needing views take up space.
    if (!view.needsAttention) return
    // The Active and Trial branches exist only to make the `when` exhaustive; they yield an empty
    // detail and are shown only if such a view reports needsAttention.
    val detail = when (view) {
        PlanView.TrialExpired ->
            "The free trial has ended. Decoy is still protecting this phone — " +
                "enter your family code to keep it that way."
        is PlanView.NeedsAttention -> when (view.status) {
            // Only PAST_DUE and CANCELED get their own wording; every other status falls through
            // to the generic sentence.
            PlanStatus.PAST_DUE ->
                "The last payment didn't go through. Decoy is still protecting this phone for now."
            PlanStatus.CANCELED ->
                "The plan was canceled. Decoy is still protecting this phone for now."
            else ->
                "This phone isn't on an active family plan. Decoy is still protecting it for now."
        }
        is PlanView.Active, is PlanView.Trial -> ""
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(DecoyColors.Amber.copy(alpha = 0.15f), RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Your family's plan needs attention",
            color = DecoyColors.Amber,
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            detail,
            color = DecoyColors.Ink,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * One-line plan status row. Tappable unless the plan is active.
 */
@Composable
fun FamilyPlanRow(view: PlanView, onClick: () -> Unit) {
    // Each branch builds a text-to-colour Pair that is destructured here. For example, a Trial
    // with daysLeft 1 gives "Free trial · 1 day left — enter family code" in Pine, while daysLeft
    // 0 gives "0 days". For NeedsAttention, underscores in the status wire value are shown as
    // spaces.
    val (text, color) = when (view) {
        is PlanView.Active ->
            "Protected by your family's Decoy plan · " +
                (if (view.status == PlanStatus.TRIALING) "trial" else "active") to DecoyColors.Good
        is PlanView.Trial ->
            "Free trial · ${view.daysLeft} ${if (view.daysLeft == 1) "day" else "days"} left — enter family code" to
                DecoyColors.Pine
        PlanView.TrialExpired ->
            "Free trial ended — enter family code" to DecoyColors.Amber
        is PlanView.NeedsAttention ->
            "Family plan ${view.status.wire.replace('_', ' ')} — tap to update code" to DecoyColors.Amber
    }
    // Only Active is inert, even when its status is TRIALING; Trial, TrialExpired and
    // NeedsAttention all accept taps.
    val clickable = view !is PlanView.Active
    // The clickable modifier comes before padding, so the whole padded rounded area responds to
    // taps, not just the text.
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .background(DecoyColors.PaperDeep, RoundedCornerShape(16.dp))
            .then(if (clickable) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = color,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Reads the current plan view: a blank family code starts the local trial
 * (once); the view is then read from the store.
 */
fun readPlanView(prefs: Prefs): PlanView {
    // The trial start runs before current() so that the view returned reflects any trial it has
    // just begun.
    if (prefs.familyCode.isBlank()) FamilyPlanStore.ensureTrialStarted(prefs)
    return FamilyPlanStore.current(prefs)
}
