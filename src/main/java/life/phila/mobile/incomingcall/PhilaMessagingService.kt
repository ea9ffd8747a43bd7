package life.phila.mobile.incomingcall

import android.app.ActivityManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import org.json.JSONException
import org.json.JSONObject

/**
 * Extends `ExpoFirebaseMessagingService` so all other pushes keep going to Expo. Two push types are handled here:
 *
 * `type:"waiting_room"`: shows the ring notification via [IncomingCallNotifier.show], but only when the app is not
 * in the foreground and the consultation has no pending rejection.
 *
 * `type:"ring_cancel"`: tears down the ring via [IncomingCallNotifier.cancelRing].
 *
 * The fields are read from the `data` map, or from a JSON `body` string inside it.
 */
class PhilaMessagingService : ExpoFirebaseMessagingService() {
    /** Returns (consultationId, patientFirstName) for a `type:"waiting_room"` push, else null. */
    private fun extractRing(data: Map<String, String>?): Pair<String, String>? {
        if (data == null) return null
        val interruptible = data["type"] == "waiting_room"
        val id = data["consultationId"]
        // A missing or blank consultationId yields null. A missing patientFirstName becomes empty
        // and is later shown as "A patient".
        return if (!interruptible || id.isNullOrBlank()) null else Pair(id, data["patientFirstName"].orEmpty())
    }

    /** Nonnull only for a `type:"ring_cancel"` push with a consultationId. */
    private fun extractCancel(data: Map<String, String>?): String? =
        if (data?.get("type") == "ring_cancel") data["consultationId"]?.takeIf { it.isNotBlank() } else null

    /** True when this process has foreground importance. */
    private fun isAppInForeground(): Boolean {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val myPid = android.os.Process.myPid()
        // A null process list counts as not in the foreground.
        return activityManager.runningAppProcesses
            ?.any { it.pid == myPid && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
            ?: false
    }

    /** Parses a JSON `body` string into a flat string map; null when blank or not valid JSON. */
    private fun parseJsonBody(body: String?): Map<String, String>? {
        if (body.isNullOrBlank()) return null
        return try {
            val json = JSONObject(body)
            val map = HashMap<String, String>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // optString stores non-string values, such as numbers or nested objects, as their
                // JSON text.
                map[key] = json.optString(key, "")
            }
            map
        } catch (e: JSONException) {
            null
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // The push fields come either directly in the `data` map or as a JSON `body` string inside it.
        val dataMap = remoteMessage.data

        // A cancel is checked first and wins over a ring.
        dataMap?.let { map -> extractCancel(map)?.let { IncomingCallNotifier.cancelRing(applicationContext, it); return } }
        // Same cancel check on the JSON body, used when the data map itself holds no cancel. A
        // missing body parses to null and matches nothing.
        extractCancel(parseJsonBody(dataMap["body"]))?.let { IncomingCallNotifier.cancelRing(applicationContext, it); return }

        // Fields in the data map itself win over those in the body.
        val ring = extractRing(dataMap) ?: extractRing(parseJsonBody(dataMap["body"]))
        if (ring != null) {
            // A consultation already declined is not rung again, and no ring is shown while the app is in the
            // foreground.
            val alreadyDeclined =
                IncomingCallPrefs.readPendingRejections(applicationContext).contains(ring.first)
            if (!alreadyDeclined && !isAppInForeground()) {
                IncomingCallNotifier.show(applicationContext, ring.first, ring.second)
            }
            // Every ring push returns here, even when suppressed, so it never reaches the Expo
            // handler.
            return
        }

        // Any other message goes to the Expo handler.
        super.onMessageReceived(remoteMessage)
    }
}
