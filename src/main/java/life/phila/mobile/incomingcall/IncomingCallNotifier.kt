package life.phila.mobile.incomingcall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import androidx.core.app.Person

/**
 * Posts and dismisses the incoming-consultation ring notification. Its full-screen intent launches
 * [IncomingCallActivity]; the call style adds Decline/Accept actions. The ring tone and vibration are played
 * here as well.
 */
object IncomingCallNotifier {
    /**
     * HIGH importance channel for the ring notification. Sound and vibration are disabled on the channel itself;
     * they are played by [startRinging].
     */
    const val CHANNEL_ID = "incoming-consultation-call"
    /**
     * Tag shared by the ring and still-waiting notifications. Together with notificationIdFor it
     * names one slot per consultation, so posting or cancelling with both replaces or removes
     * whichever of the two is showing.
     */
    const val RING_TAG = "incoming-call-ring"

    // How long a ring lasts before it is stopped and replaced by a "still waiting" notification.
    private const val RING_VIBRATION_TIMEOUT_MS = 60_000L

    // Vibration waveform (alternating off/on durations in ms), repeated from the start while ringing.
    private val RING_VIBRATION =
        longArrayOf(0, 400, 200, 400, 1600)

    // Consultation whose ring is currently playing, so a stop for another consultation leaves it alone.
    private var ringingConsultationId: String? = null

    /**
     * Looping ring tone player. It is null when nothing plays: in silent or vibrate mode, or when
     * the clip could not be created.
     */
    private var ringPlayer: MediaPlayer? = null

    // Pending timeout runnable of the current ring; removed when the ring stops or is replaced.
    private var vibrationStop: Runnable? = null
    /**
     * Main-looper handler, so the ring timeout always runs on the main thread, whichever thread
     * started the ring.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Generates a new audio session id for the ring player. */
    private fun newAudioSessionId(context: Context): Int {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.generateAudioSessionId()
    }

    /** Registers (idempotently) the incoming-call ring channel. */
    private fun ensureCallChannel(context: Context) {
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                "Incoming consultation calls",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                // The channel stays silent; the ring tone and vibration are played by startRinging.
                setSound(null, null)
                enableVibration(false)
                // Lock screens show only the public version of notifications on this channel.
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
        // Creating a channel whose id already exists keeps the user's changed settings, so calling
        // this on every show does not reset them.
        notificationManager(context).createNotificationChannel(channel)
    }

    /**
     * Posted when a ring times out: a silent notification that the patient is still waiting, which opens the
     * waiting room on tap.
     */
    private fun postStillWaitingNotification(context: Context, consultationId: String, patientFirstName: String) {
        // Same id and tag as the ring notification, so posting this replaces the ring card rather
        // than adding a second one.
        val notificationId = notificationIdFor(consultationId)
        val waitingRoomIntent =
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("phila://incoming-consultation?consultationId=${Uri.encode(consultationId)}"),
            ).apply {
                setPackage(context.packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        // Request code notificationId + 1 with an equal intent matches the PendingIntent built in
        // show, so FLAG_UPDATE_CURRENT reuses that one.
        val waitingRoomPendingIntent =
            PendingIntent.getActivity(
                context,
                notificationId + 1,
                waitingRoomIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // A blank or empty name is shown as "A patient".
        val safeName = patientFirstName.ifBlank { "A patient" }
        val smallIcon = resolveSmallIcon(context)
        // The lock screen shows the public version, which leaves out the patient's name.
        val stillWaitingNotification =
            NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle("Patient still waiting")
                .setContentText("$safeName is still in the telehealth waiting room.")
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(
                    NotificationCompat
                        .Builder(context, CHANNEL_ID)
                        .setSmallIcon(smallIcon)
                        .setContentTitle("Patient still waiting")
                        .setContentText("A patient is still in the telehealth waiting room.")
                        .build(),
                ).setContentIntent(waitingRoomPendingIntent)
                .setAutoCancel(true)
                .setSilent(true)
                .build()
        // Posted on CHANNEL_ID without ensureCallChannel. This only runs from a timeout armed by
        // show, which has already created the channel.
        notificationManager(context).notify(RING_TAG, notificationId, stillWaitingNotification)
    }

    /** Plays the bundled ring clip on a ringtone-usage stream, looping until the ring is stopped. */
    private fun startRingSound(context: Context) {
        val ringAudioAttributes =
            AudioAttributes
                .Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        // MediaPlayer.create returns null when the clip cannot be prepared. In that case no tone
        // plays, but any vibration started before keeps going.
        val player = MediaPlayer.create(context, R.raw.phila_ring, ringAudioAttributes, newAudioSessionId(context)) ?: return
        player.isLooping = true
        player.start()
        // Stored only after start, so stopRinging finds and releases the playing instance.
        ringPlayer = player
    }

    /** Starts the ring vibration pattern, repeating until the vibrator is cancelled. */
    private fun startRingVibrationLoop(context: Context) {
        // Repeat index 0 restarts at the first entry: 0 ms off, 400 on, 200 off, 400 on, 1600 off.
        // That is 2600 ms per cycle until cancelled.
        val effect = VibrationEffect.createWaveform(RING_VIBRATION, /* repeat = */ 0)
        // VibrationAttributes exist from API 33. Older releases take AudioAttributes with the
        // ringtone usage instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            vibrator(context).vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_RINGTONE))
        } else {
            @Suppress("DEPRECATION")
            vibrator(context).vibrate(
                effect,
                AudioAttributes
                    .Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build(),
            )
        }
    }

    /**
     * Starts the ring for [consultationId] according to the ringer mode: silent plays nothing, vibrate only
     * vibrates, normal vibrates and plays the looping `phila_ring` tone. The ring is bounded by a timeout.
     */
    private fun startRinging(context: Context, consultationId: String, patientFirstName: String) {
        // A new call supersedes a pending timeout belonging to a different call: run that timeout now.
        vibrationStop?.let {
            // Runs the old call's timeout at once, so that call gets its still-waiting
            // notification instead of being dropped by stopRinging below. A repeat show for the
            // same consultation drops its pending timeout and starts a fresh one.
            if (ringingConsultationId != null && ringingConsultationId != consultationId) {
                mainHandler.removeCallbacks(it)
                it.run()
                vibrationStop = null
            }
        }
        // Tear down any current ring first so a ring is never doubled.
        stopRinging(context)
        // Record the consultation now ringing so a later stop for this call can tear it down via stopRingingFor.
        ringingConsultationId = consultationId
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The timeout below is armed in every mode, silent included, so a still-waiting
        // notification follows after 60 s even when nothing was heard.
        when (audioManager.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> Unit // Silent stays silent: no tone, no vibration.
            AudioManager.RINGER_MODE_VIBRATE -> {
                startRingVibrationLoop(context) // Vibrate only.
            }
            AudioManager.RINGER_MODE_NORMAL -> {
                startRingVibrationLoop(context)
                startRingSound(context)
            }
        }
        // On timeout the ring stops and a silent "still waiting" notification is posted for this call.
        val stopAndPostStillWaiting =
            Runnable {
                stopRinging(context)
                postStillWaitingNotification(context, consultationId, patientFirstName)
            }
        vibrationStop = stopAndPostStillWaiting
        // RING_VIBRATION_TIMEOUT_MS is 60_000 ms, which is 60 s after the ring starts.
        mainHandler.postDelayed(stopAndPostStillWaiting, RING_VIBRATION_TIMEOUT_MS)
    }

    private fun vibrator(context: Context): Vibrator {
        // Falls back to the given context when applicationContext is null.
        val appContext = context.applicationContext ?: context
        // VibratorManager exists from API 31. Earlier releases fetch the Vibrator directly.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager =
                appContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)
                    as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    /**
     * Dismisses the ring for [consultationId] and sends an in-app RING_CANCELLED broadcast so an open call screen
     * can close.
     */
    fun cancelRing(context: Context, consultationId: String) {
        dismiss(context, consultationId)
        val ringCancelledIntent =
            Intent(IncomingCallActivity.ACTION_RING_CANCELLED).apply {
                // Restricted to this app's package, so only its own receivers get the cancel.
                setPackage(context.packageName)
                putExtra("consultationId", consultationId)
            }
        context.sendBroadcast(ringCancelledIntent)
    }

    /** Cancels the ring notification of the consultation and stops the tone/vibration if it is ringing. */
    fun dismiss(context: Context, consultationId: String) {
        // The notification for this consultation is always cancelled. stopRingingFor leaves a
        // ring belonging to another consultation playing.
        notificationManager(context).cancel(RING_TAG, notificationIdFor(consultationId))
        stopRingingFor(context, consultationId)
    }

    /**
     * Clearing the sign bit keeps ids non-negative; for example, a hash of -5 becomes 2147483643.
     * Consultations with equal hashes share one notification slot. The request codes add 1 to 4,
     * which wraps to negative values near Int.MAX_VALUE.
     */
    fun notificationIdFor(consultationId: String): Int = consultationId.hashCode() and 0x7fffffff

    fun notificationManager(context: Context): NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Resolves the app's monochrome status-bar small icon. */
    @Suppress("DEPRECATION")
    fun resolveSmallIcon(context: Context): Int {
        val resources = context.resources
        // getIdentifier returns 0 when no drawable of that name exists. The lookup order is:
        // bundled drawable, then the Expo meta-data icon, then the app icon.
        val bundledIcon = resources.getIdentifier("notification_icon", "drawable", context.packageName)
        if (bundledIcon != 0) {
            return bundledIcon
        }
        val metaDataIcon =
            context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData
                ?.getInt("expo.modules.notifications.default_notification_icon", 0)
                ?: 0
        return if (metaDataIcon != 0) metaDataIcon else context.applicationInfo.icon
    }

    /**
     * Posts the ring notification with a full-screen intent to [IncomingCallActivity] and Decline/Accept actions,
     * then starts ringing.
     */
    fun show(context: Context, consultationId: String, patientFirstName: String) {
        // The channel must exist before notify; on Android 8 and later, a notification posted to a
        // missing channel is not shown.
        ensureCallChannel(context)
        val notificationId = notificationIdFor(consultationId)
        val safeName = patientFirstName.ifBlank { "A patient" }

        // Full-screen intent: opens the ringing screen.
        val fullScreenIntent =
            Intent(context, IncomingCallActivity::class.java).apply {
                putExtra("consultationId", consultationId)
                putExtra("patientFirstName", patientFirstName)
                // NEW_TASK is needed because the activity starts from a notification, outside any
                // Activity task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        // Request codes per consultation: notificationId for full-screen, +1 for content, +2 for
        // delete, +3 for decline, +4 for accept. Android 12 and later require a mutability flag
        // such as FLAG_IMMUTABLE.
        val fullScreenPendingIntent =
            PendingIntent.getActivity(
                context,
                notificationId,
                fullScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        // Content tap opens the waiting room for this consultation via deep link. Each PendingIntent uses its own
        // request code so they don't collide.
        val waitingRoomIntent =
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("phila://incoming-consultation?consultationId=${Uri.encode(consultationId)}"),
            ).apply {
                setPackage(context.packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        val waitingRoomPendingIntent =
            PendingIntent.getActivity(
                context,
                notificationId + 1,
                waitingRoomIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        val declineIntent =
            Intent(context, RingRejectReceiver::class.java).apply {
                putExtra("consultationId", consultationId)
            }
        val declinePendingIntent =
            PendingIntent.getBroadcast(
                context,
                notificationId + 3,
                declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        val acceptIntent =
            Intent(context, IncomingCallActivity::class.java).apply {
                putExtra("consultationId", consultationId)
                putExtra("patientFirstName", patientFirstName)
                putExtra("instantAccept", true)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        // Accept and full-screen target the same activity and differ only in extras, which
        // PendingIntent matching ignores. Their distinct request codes keep FLAG_UPDATE_CURRENT
        // from merging them into one.
        val acceptPendingIntent =
            PendingIntent.getActivity(
                context,
                notificationId + 4,
                acceptIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        val callerPerson =
            Person.Builder()
                .setName(safeName)
                .setImportant(true)
                .build()
        val smallIcon = resolveSmallIcon(context)
        val notification =
            NotificationCompat
                .Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle("Incoming consultation")
                .setContentText("$safeName is waiting in the telehealth waiting room.")
                // Call style adds the Decline/Accept actions and shows the caller.
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(callerPerson, declinePendingIntent, acceptPendingIntent))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                // The lock screen shows the public version, which leaves out the patient's name.
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(
                    NotificationCompat
                        .Builder(context, CHANNEL_ID)
                        .setSmallIcon(smallIcon)
                        .setContentTitle("Incoming consultation")
                        .setContentText("A patient is waiting in the telehealth waiting room.")
                        .build(),
                ).setContentIntent(waitingRoomPendingIntent)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setAutoCancel(true)
                // Dismissing the notification stops the ring for this consultation.
                .setDeleteIntent(
                    PendingIntent.getBroadcast(
                        context,
                        notificationId + 2,
                        Intent(context, RingDismissReceiver::class.java).apply {
                            putExtra("consultationId", consultationId)
                        },
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                ).build()

        // Same tag and id as any earlier post for this consultation, so a repeat push replaces the
        // card instead of stacking.
        notificationManager(context).notify(RING_TAG, notificationId, notification)
        // Starts tone and vibration and arms the timeout that swaps this card for the
        // still-waiting one.
        startRinging(context, consultationId, patientFirstName)
    }

    /** Stops the ring tone + vibration. */
    fun stopRingVibration(context: Context) {
        // Stops whatever is ringing, regardless of consultation.
        stopRinging(context)
    }

    /**
     * Unconditionally stops the ring tone and vibration and removes the pending timeout; use [stopRingingFor] when
     * only a specific consultation's ring should stop.
     */
    fun stopRinging(context: Context) {
        ringingConsultationId = null
        vibrationStop?.let { mainHandler.removeCallbacks(it) }
        vibrationStop = null
        // Cancels all vibration from this app, not only the ring pattern.
        vibrator(context).cancel()

        // runCatching swallows exceptions from stop and release. The reference is cleared either
        // way.
        ringPlayer?.runCatching {
            stop()
            release()
        }
        ringPlayer = null
    }

    /**
     * Stops the ring unless a different consultation is the one ringing, so a stale stop leaves a newer ring alone.
     */
    fun stopRingingFor(context: Context, consultationId: String) {
        // With no consultation recorded as ringing, a full stop still runs to clear any leftover
        // vibration or tone.
        if (ringingConsultationId == null || ringingConsultationId == consultationId) {
            stopRinging(context)
        }
    }
}
