package ai.decoy.app.pipeline

import ai.decoy.app.data.CheckResult
import ai.decoy.app.data.IncomingMessage
import ai.decoy.app.data.Prefs
import ai.decoy.app.data.RecentCheck
import ai.decoy.app.data.RecentChecks
import ai.decoy.app.data.Verdict
import ai.decoy.app.detect.LocalHeuristic
import ai.decoy.app.detect.Prefilter
import ai.decoy.app.net.DecoyApi
import ai.decoy.app.warn.WarningNotifier

import android.content.Context
import android.util.Log

import java.io.IOException

/**
 * On-device pipeline every intercepted message goes through:
 *
 *   incoming text → prefilter (unless "send everything" is on) → backend check
 *                 → on failure: on-device fallback heuristic
 *                 → store recent check → show warning notification if not SAFE
 */
object CheckPipeline {

    private const val TAG = "DecoyPipeline"

    /**
     * @return the verdict, or null if the message was skipped by the prefilter.
     */
    suspend fun process(context: Context, msg: IncomingMessage): CheckResult? {
        val prefs = Prefs(context)
        // With "send everything" off, text the prefilter doesn't match returns null before any
        // network call, stored record or notification.
        if (!prefs.sendEverything && !Prefilter.matches(msg.text)) {
            Log.d(TAG, "prefilter skipped message from ${msg.channel}")
            return null
        }
        val result = try {
            // Only IOException falls back to the on-device heuristic; any other exception from the
            // backend check propagates to the caller.
            DecoyApi(prefs.baseUrl).check(prefs.deviceId, msg)
        } catch (e: IOException) {
            Log.w(TAG, "backend check failed, using on-device fallback: ${e.message}")
            LocalHeuristic.evaluate(msg.text, blockedDomains = prefs.blocklist.domains)
        }
        return finish(context, msg, result)
    }

    private fun finish(context: Context, msg: IncomingMessage, result: CheckResult): CheckResult {
        RecentChecks.add(
            context,
            RecentCheck(
                ts = System.currentTimeMillis(),
                channel = msg.channel,
                sender = msg.sender,
                preview = msg.text.take(140),
                verdict = result.verdict,
                scamType = result.scamType,
                note = if (result.offline) "checked on-device (server offline)"
                         else if (msg.simulated) null else result.caseId?.let { "case $it" },
                simulated = msg.simulated,
            )
        )
        // SAFE results are still recorded; only the notification is skipped.
        if (result.verdict != Verdict.SAFE) {
            WarningNotifier.show(context, msg, result)
        }
        return result
    }
}
