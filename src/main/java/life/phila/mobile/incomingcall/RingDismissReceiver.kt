package life.phila.mobile.incomingcall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Delete intent of the ring notification: stops the ring when the notification is dismissed.
 */
class RingDismissReceiver : BroadcastReceiver() {
    /**
     * Stops the ring of the given consultation, or any ring when no consultationId is present.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val consultationId = intent.getStringExtra("consultationId")
        if (consultationId != null) {
            // Stop only if this consultation's ring is still the live one — a stale dismiss must not kill a newer ring.
            IncomingCallNotifier.stopRingingFor(context, consultationId)
        } else {
            // With no consultationId, whatever ring is playing is stopped.
            IncomingCallNotifier.stopRingVibration(context)
        }
    }
}
