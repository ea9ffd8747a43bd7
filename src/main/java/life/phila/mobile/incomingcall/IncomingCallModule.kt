/*
 * Exposes a native module named "IncomingCall" to JavaScript, passing each call on to
 * IncomingCallNotifier or IncomingCallPrefs. Every function first fetches the React context or the
 * current activity and quietly does nothing when it is missing, so JavaScript never sees an error
 * for that case. getPendingRejections does not clear what it reads, so a caller reads the ids,
 * handles them, then removes them with removePendingRejections or clearPendingRejections.
 */
package life.phila.mobile.incomingcall

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class IncomingCallModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("IncomingCall")

        // With no React context the notification is not shown and the call still returns normally.
        Function("show") { callId: String, callerName: String ->
            val context = appContext.reactContext
            if (context != null) IncomingCallNotifier.show(context, callId, callerName)
        }

        Function("dismiss") { callId: String ->
            val context = appContext.reactContext
            if (context != null) IncomingCallNotifier.dismiss(context, callId)
        }

        // Reads the stored pending rejections without clearing them.
        Function("getPendingRejections") {
            // Falls back to an empty list when there is no React context, so JavaScript always
            // gets a list.
            appContext.reactContext
                ?.let { IncomingCallPrefs.readPendingRejections(it).toList() }
                ?: emptyList<String>()
        }

        // Takes explicit ids so a caller can drop only the ids it has handled after reading them.
        Function("removePendingRejections") { callIds: List<String> ->
            val context = appContext.reactContext
            if (context != null) IncomingCallPrefs.removePendingRejections(context, callIds)
        }

        Function("clearPendingRejections") {
            val context = appContext.reactContext
            if (context != null) IncomingCallPrefs.clearPendingRejections(context)
        }

        // Persists the ring theme colors used by the incoming-call notification.
        Function("setRingTheme") { primary: Int, secondary: Int, avatarBg: Int ->
            val context = appContext.reactContext
            if (context != null) IncomingCallPrefs.saveRingTheme(context, primary, secondary, avatarBg)
        }

        // Android 14+ gates full-screen intents behind a per-app special-access
        // setting; returns whether it is granted (always true on older versions).
        Function("canUseFullScreenIntent") {
            val context = appContext.reactContext
            // A missing context also yields true, even on Android 14 or later.
            if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                IncomingCallNotifier.notificationManager(context).canUseFullScreenIntent()
            } else {
                true
            }
        }

        Function("requestFullScreenIntentAccess") {
            val activity = appContext.currentActivity
            // Needs a foreground activity to start the settings screen, and below Android 14 the
            // call does nothing; the package URI opens the page for this app.
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
            }
        }

        // Whether the app is exempt from battery optimizations.
        Function("isExemptFromBatteryOptimizations") {
            // Reports not exempt when there is no React context.
            val ctx = appContext.reactContext ?: return@Function false
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(ctx.packageName)
        }

        // Opens the system dialog asking to exempt the app from battery optimizations.
        Function("requestBatteryOptimizationExemption") {
            val activity = appContext.currentActivity
            // Without a current activity no dialog opens and the call returns silently.
            if (activity != null) {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
            }
        }
    }
}
