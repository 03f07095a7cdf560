/*
 * Runs the app's single Compose UI and routes between pages with two pieces of saveable state. One
 * says whether onboarding is finished and the other names the page. The main page shows onboarding
 * or Home depending on the first. The operator-setup and family-code pages are side pages, and
 * each returns to the main page through the same callback.
 */
package ai.decoy.app

import ai.decoy.app.data.Prefs
import ai.decoy.app.ui.home.HomeScreen
import ai.decoy.app.ui.onboarding.FamilyCodeScreen
import ai.decoy.app.ui.onboarding.OnboardingFlow
import ai.decoy.app.ui.operator.OperatorSetupScreen
import ai.decoy.app.ui.theme.DecoyTheme
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/** The launcher: onboarding until it is finished, then Home; the side screens return to it. */
class MainActivity : ComponentActivity() {

    /**
     * An enum is Serializable, so rememberSaveable can store the current page in the saved-state
     * Bundle and restore it after recreation.
     */
    private enum class Page { MAIN, OPERATOR_SETUP, FAMILY_CODE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val prefs = Prefs(this)
        setContent {
            DecoyTheme {
                Surface(Modifier.fillMaxSize()) {
                    // The stored flag is read only when no saved value exists. After that the
                    // in-memory value decides, so onFinished switches to Home at once without
                    // reading Prefs again.
                    var onboarded by rememberSaveable { mutableStateOf(prefs.onboarded) }
                    var page by rememberSaveable { mutableStateOf(Page.MAIN) }
                    // Going back always lands on MAIN, which reopens onboarding if it is still
                    // unfinished and Home otherwise.
                    val back = { page = Page.MAIN }
                    when (page) {
                        Page.OPERATOR_SETUP -> OperatorSetupScreen(onDone = back)
                        Page.FAMILY_CODE -> FamilyCodeScreen(prefs, onDone = back, onBack = back)
                        Page.MAIN -> if (onboarded) {
                            HomeScreen(
                                onOpenOperatorSetup = { page = Page.OPERATOR_SETUP },
                                onOpenFamilyCode = { page = Page.FAMILY_CODE },
                            )
                        } else {
                            OnboardingFlow(
                                onFinished = { onboarded = true },
                                onOperatorSetup = { page = Page.OPERATOR_SETUP },
                            )
                        }
                    }
                }
            }
        }
    }
}
