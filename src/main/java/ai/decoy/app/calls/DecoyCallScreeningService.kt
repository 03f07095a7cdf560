/*
 * Decides for each call whether to reject it by checking the caller's number against the stored
 * blocklist numbers through PhoneNumbers.isBlocked, and always ends by passing a response to
 * respondToCall. Only inbound calls with a non-blank number can be blocked; all other calls get a
 * default response that allows them. A blocked call increments a local counter under a shared
 * lock, adds a SCAM entry to RecentChecks, and launches a background report to the backend before
 * the response is sent, but nothing waits for that report.
 */
package ai.decoy.app.calls

import ai.decoy.app.data.Prefs
import ai.decoy.app.data.RecentCheck
import ai.decoy.app.data.RecentChecks
import ai.decoy.app.data.Verdict
import ai.decoy.app.net.DecoyApi
import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Screens incoming calls against the locally synced phone blocklist.
 *
 * The lookup itself is purely local; blocked calls are reported to the backend in the
 * background without holding up the screening response.
 */
class DecoyCallScreeningService : CallScreeningService() {

    private companion object {
        const val TAG = "DecoyCalls"
        /**
         * Shared through the companion, so one lock guards the counter's read-increment-write for
         * every service instance.
         */
        val LOCK = Any()
        /**
         * The SupervisorJob keeps one failed report from cancelling the scope for later reports,
         * and the scope outlives any single screening call.
         */
        val reportScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    override fun onScreenCall(details: Call.Details) {
        // A handle such as tel:+15551234567 yields +15551234567, and a missing handle yields an
        // empty string, which is never blocked.
        val incoming = details.handle?.schemeSpecificPart.orEmpty()
        val isInbound = details.callDirection == Call.Details.DIRECTION_INCOMING

        val shouldBlock = isInbound &&
            incoming.isNotBlank() &&
            PhoneNumbers.isBlocked(incoming, Prefs(this).blocklist.numbers)

        val response = if (shouldBlock) {
            Log.i(TAG, "blocking known scam number")
            recordBlockedCall(incoming)
            RecentChecks.add(
                this,
                RecentCheck(
                    ts = System.currentTimeMillis(),
                    channel = "call",
                    sender = incoming,
                    preview = "Blocked a call from a known scam number",
                    verdict = Verdict.SCAM,
                    scamType = "scam_call",
                    note = "call rejected",
                )
            )
            // Rejects and silences the call, but still logs it and shows a notification.
            CallResponse.Builder()
                .setDisallowCall(true)
                .setRejectCall(true)
                .setSilenceCall(true)
                .setSkipCallLog(false)
                .setSkipNotification(false)
                .build()
        } else {
            // An unconfigured builder lets the call through.
            CallResponse.Builder().build()
        }

        respondToCall(details, response)
    }

    private fun recordBlockedCall(incoming: String) {
        val prefs = Prefs(this)
        synchronized(LOCK) { prefs.callsBlockedLocal = prefs.callsBlockedLocal + 1 }
        val deviceId = prefs.deviceId
        val api = DecoyApi(prefs.baseUrl)
        // The prefs values are read on the calling thread, and only the network call runs on the
        // IO dispatcher.
        reportScope.launch {
            try {
                api.reportBlocked(deviceId, domain = "call:$incoming")
            } catch (e: IOException) {
                // A failed report is only logged and is not retried.
                Log.w(TAG, "couldn't report blocked call: ${e.message}")
            }
        }
    }
}
