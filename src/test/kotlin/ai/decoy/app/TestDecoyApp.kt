package ai.decoy.app

import ai.decoy.app.data.Prefs

/**
 * Robolectric starts this in place of [DecoyApp]. The server setting points at a closed port on
 * this machine before start-up polls, so no test reaches the addresses written in Prefs; a test
 * that needs a server points the setting at the backend stand-in or a MockWebServer.
 */
class TestDecoyApp : DecoyApp() {
    override fun onCreate() {
        Prefs(this).baseUrl = OFFLINE
        super.onCreate()
    }

    companion object {
        const val OFFLINE = "http://127.0.0.1:1"
    }
}
