/*
 * Runs a six-step onboarding wizard as one Compose screen, keeping the current step in a saveable
 * integer so it survives recreation. Each step composable gets a callback that advances the
 * counter, and steps 2 through 5 also share one back action that the system back button uses.
 * Agreeing on step 1 records consent before moving on. Finishing the last step marks onboarding
 * done, starts a blocklist sync and then calls onFinished.
 */
package ai.decoy.app.ui.onboarding

import ai.decoy.app.data.Prefs
import ai.decoy.app.sync.BlocklistSyncWorker
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

/**
 * Matches the six branches of the step switch below: steps 1 to 5 plus the Done branch.
 */
const val ONBOARDING_STEPS = 6

@Composable
fun OnboardingFlow(
    onFinished: () -> Unit,
    onOperatorSetup: () -> Unit = {},
) {
    val context = LocalContext.current
    val prefs = Prefs(context)
    var step by rememberSaveable { mutableIntStateOf(1) }
    // The guard keeps step at 1 or above, so going back from step 1 does nothing.
    val goBack = { if (step > 1) step -= 1 }
    // At step 1 this handler is disabled, so system back goes to whatever encloses this screen.
    BackHandler(enabled = step > 1) { goBack() }
    // For a 400 px wide screen, new content starts 100 px to the right as it slides in and fades
    // in, while the old content fades out.
    AnimatedContent(
        targetState = step,
        transitionSpec = {
            slideInHorizontally { it / 4 } + fadeIn() togetherWith fadeOut()
        },
        label = "onboarding",
    ) { s ->
        when (s) {
            // The switch uses s rather than step, so the outgoing screen keeps drawing its own
            // step during the animation.
            1 -> ConsentStep(
                onAgree = { prefs.consentGiven = true; step = 2 },
                onOperatorSetup = onOperatorSetup,
            )
            2 -> DetailsStep(prefs, onNext = { step = 3 }, onBack = goBack)
            3 -> ConnectStep(prefs, onNext = { step = 4 }, onBack = goBack)
            4 -> FamilyCodeStep(prefs, onNext = { step = 5 }, onBack = goBack)
            // Step 6, and any value outside 1 to 5, falls to DoneStep.
            5 -> PermissionsStep(onNext = { step = 6 }, onBack = goBack)
            else -> DoneStep(
                prefs,
                onFinish = {
                    prefs.onboarded = true
                    BlocklistSyncWorker.syncNow(context)
                    onFinished()
                },
            )
        }
    }
}
