package ai.decoy.app

import ai.decoy.app.sync.BlocklistSyncWorker
import ai.decoy.app.testbench.TestBenchPoller
import ai.decoy.app.testbench.TestBenchWorker
import ai.decoy.app.warn.WarningNotifier
import android.app.Application
import androidx.work.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Process start-up. It also hands WorkManager its configuration, since no manifest merger adds
 * androidx.startup's initializer here.
 */
open class DecoyApp : Application(), Configuration.Provider {

    /** Lives as long as the process; the test bench poller runs in it. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        WarningNotifier.createChannel(this)
        BlocklistSyncWorker.schedule(this)
        TestBenchWorker.schedule(this)
        TestBenchPoller.start(scope, this)
    }

    // Only emulated processes (tests) are terminated this way; a phone just kills the process.
    override fun onTerminate() {
        scope.cancel()
        super.onTerminate()
    }
}
