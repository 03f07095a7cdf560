package ai.decoy.app.detect

import ai.decoy.app.data.Prefs
import ai.decoy.app.ops.OperatorForwarder
import ai.decoy.app.pipeline.CheckPipeline
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Receives every posted notification once notification access is on. A honeypot phone forwards
 * watched conversations to the backend; any other phone checks them for scams.
 */
class DecoyNotificationListener : NotificationListenerService() {

    private val seen = Dedupe()

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val prefs = Prefs(this)
        if (prefs.operatorMode) {
            val payload = NotificationParser.snapshot(sbn)?.toPayload() ?: return
            scope.launch { OperatorForwarder.forward(this@DecoyNotificationListener, payload) }
            return
        }
        val msg = NotificationParser.parse(sbn) ?: return
        // Contact lookups and the check are I/O, so they leave the main thread.
        scope.launch {
            if (!msg.simulated && prefs.skipContacts && ContactChecker.isContact(this@DecoyNotificationListener, msg.sender)) {
                return@launch
            }
            if (!seen.firstTime(msg.sourcePackage, msg.sender, msg.text)) return@launch
            CheckPipeline.process(this@DecoyNotificationListener, msg)
        }
    }

    private companion object {
        /** Outlives a listener instance, so a check in flight finishes after an unbind. */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
