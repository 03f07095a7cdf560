/*
 * Keeps the stored blocklist current by fetching only what changed since the saved cursor and
 * merging it in. schedule registers a recurring job and then queues a one-shot pull through
 * syncNow, and both run doWork. doWork reads the blocklist from Prefs, requests the delta, and
 * writes back the merged list and the sync time.
 */
package ai.decoy.app.sync

import ai.decoy.app.data.Blocklist
import ai.decoy.app.data.Prefs
import ai.decoy.app.net.DecoyApi

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Pulls the blocklist delta from the DECOY backend and merges it into the
 * stored blocklist.
 *
 *  - Periodic (every 15 min, network required) + one immediate pull.
 *  - Incremental, starting from the stored cursor.
 *  - Retries up to 3 attempts on network failure.
 */
class BlocklistSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val prefs = Prefs(applicationContext)
        val current = prefs.blocklist
        return try {
            val api = DecoyApi(prefs.baseUrl)
            val delta = api.blocklist(since = current.cursor)
            // Only incoming domains are lowercased; stored ones are kept as they are. A delta
            // without a cursor keeps the old one, so the next pull starts from the same point.
            val merged = Blocklist(
                domains = current.domains + delta.domains.map { it.lowercase() },
                numbers = current.numbers + delta.numbers,
                cursor = delta.cursor ?: current.cursor,
            )
            prefs.blocklist = merged
            // This runs only after the merged list is saved, so a failed pull leaves both the list
            // and the timestamp unchanged.
            prefs.lastSyncTs = System.currentTimeMillis()
            Log.i(TAG, "blocklist synced: +${delta.domains.size} domains, +${delta.numbers.size} numbers")
            Result.success()
        } catch (e: IOException) {
            Log.w(TAG, "blocklist sync failed: ${e.message}")
            // Counting runAttemptCount from 0, attempts 0, 1 and 2 ask to retry, and attempt 3
            // fails.
            if (runAttemptCount < 3) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val TAG = "DecoySync"
        private const val PERIODIC = "decoy_blocklist_periodic"
        private const val ONCE = "decoy_blocklist_once"

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // KEEP means repeated calls leave an already queued periodic job and its timing alone.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<BlocklistSyncWorker>(15, TimeUnit.MINUTES)
                    .setConstraints(constraints)
                    .build(),
            )
            syncNow(context)
        }

        /** Kick an immediate one-shot pull, replacing any pending one. */
        fun syncNow(context: Context) {
            // REPLACE cancels a pending one-shot pull and queues this one in its place.
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONCE,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<BlocklistSyncWorker>().build(),
            )
        }
    }
}
