package ai.decoy.app.testbench

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodically drains the test bench through [TestBenchPoller.drain] while a
 * network connection is available.
 */
class TestBenchWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        TestBenchPoller.drain(applicationContext)
        // Success even if nothing was posted or the fetch failed, so no retry is queued.
        return Result.success()
    }

    companion object {
        private const val PERIODIC = "decoy_testbench_periodic"

        fun schedule(context: Context) {
            // Fifteen minutes is the shortest period WorkManager allows.
            val request = PeriodicWorkRequestBuilder<TestBenchWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // KEEP leaves an existing request alone, so repeated calls don't restart the period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }
}
