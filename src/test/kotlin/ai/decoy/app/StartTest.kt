/*
 * Checks what a first launch of MainActivity leaves behind: the consent screen, the warning
 * notification channel, and one entry under each of two unique periodic work names. It also checks
 * that resource ids resolve to names under the app's package. The second test sets only onboarded
 * and expects the home screen in its needs-attention state.
 */
package ai.decoy.app

import ai.decoy.app.data.Prefs
import ai.decoy.app.warn.WarningNotifier
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DecoyApp>()

    @Test fun firstStartShowsConsentAndWiresStartUp() {
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("I agree").assertExists()
        assertNotNull(app.getSystemService(NotificationManager::class.java)?.getNotificationChannel(WarningNotifier.CHANNEL_ID))
        val wm = WorkManager.getInstance(app)
        // The list holds every work entry under the name, so a size of one shows that start-up
        // enqueued each periodic job once.
        assertEquals(1, wm.getWorkInfosForUniqueWork("decoy_blocklist_periodic").get().size)
        assertEquals(1, wm.getWorkInfosForUniqueWork("decoy_testbench_periodic").get().size)
        // The resources carry the ids that R.java pins.
        assertEquals("Decoy", app.getString(R.string.app_name))
        assertNotNull(app.getDrawable(R.drawable.ic_stat_shield))
        // getResourceName maps each id back to package:type/name, tying the ids to the resources
        // they should name.
        val names = listOf(R.drawable.ic_decoy, R.drawable.ic_stat_chat, R.style.Theme_Decoy).map(app.resources::getResourceName)
        assertEquals(listOf("ai.decoy.app:drawable/ic_decoy", "ai.decoy.app:drawable/ic_stat_chat", "ai.decoy.app:style/Theme.Decoy"), names)
    }

    @Test fun startAfterOnboardingShowsHome() {
        Prefs(app).onboarded = true
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("NEEDS ATTENTION").assertExists()
        compose.onNodeWithText("Turn on the red items below to finish protection.").assertExists()
    }
}
