package life.phila.mobile.incomingcall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Handles the ring notification's Decline action. */
class RingRejectReceiver : BroadcastReceiver() {
    /**
     * Records the rejection as pending and cancels the ring.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val consultationId = intent.getStringExtra("consultationId")
        if (consultationId.isNullOrBlank()) return

        // Stored before cancelling. While the rejection stays pending, later waiting_room pushes
        // for this consultation are not rung.
        IncomingCallPrefs.addPendingRejection(context, consultationId)
        IncomingCallNotifier.cancelRing(context, consultationId)
    }
}
