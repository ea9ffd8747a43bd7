/*
 * Tests the ring itself. IncomingCallNotifier.show posts a high-importance call card and starts
 * vibration and a looping tone according to the ringer mode. After a timeout, or when another
 * consultation rings, the card becomes a still-waiting notice. The tests read the vibrator through
 * its shadow and read the notifier's private ringPlayer by reflection. Stops, dismissals and
 * cancels that name a consultation other than the ringing one leave the ring alone, while
 * cancelRing stops it and broadcasts the id. tearDown stops the ring after every test.
 */
package life.phila.mobile.incomingcall

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.VibratorManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IncomingCallNotifierTest {
  private val context = RuntimeEnvironment.getApplication()
  private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val vibrator = shadowOf((context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator)
  /**
   * Reads the notifier's private ringPlayer field by reflection; it is null when no tone player
   * was made.
   */
  private val ringPlayer get() = ReflectionHelpers.getField<MediaPlayer?>(IncomingCallNotifier, "ringPlayer")

  @After
  fun tearDown() = IncomingCallNotifier.stopRinging(context)

  private fun card(consultationId: String): Notification? =
      shadowOf(manager).getNotification(IncomingCallNotifier.RING_TAG, IncomingCallNotifier.notificationIdFor(consultationId))

  private fun setRingerMode(mode: Int) {
    (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode = mode
  }

  @Test
  fun showPostsTheCallNotificationAndRings() {
    // Every clip is reported as 400 ms long with no preparation delay, so MediaPlayer.create
    // succeeds and the tone starts.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
    IncomingCallNotifier.show(context, "c1", "Ana")

    // The channel must be high importance.
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(IncomingCallNotifier.CHANNEL_ID).importance)
    val card = card("c1")!!
    assertEquals(Notification.CATEGORY_CALL, card.category)
    val fullScreen = shadowOf(card.fullScreenIntent).savedIntent
    assertEquals(IncomingCallActivity::class.java.name, fullScreen.component!!.className)
    assertEquals("c1", fullScreen.getStringExtra("consultationId"))
    // The decline action goes to RingRejectReceiver.
    val decline = shadowOf(card.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)).savedIntent
    assertEquals(RingRejectReceiver::class.java.name, decline.component!!.className)
    val accept = shadowOf(card.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)).savedIntent
    // The answer action carries instantAccept=true, which makes the screen accept at once.
    assertTrue(accept.getBooleanExtra("instantAccept", false))
    // Tapping the card body opens the deep link without autoAccept.
    assertEquals("phila://incoming-consultation?consultationId=c1", shadowOf(card.contentIntent).savedIntent.dataString)
    // Swiping the card away goes to RingDismissReceiver.
    assertEquals(RingDismissReceiver::class.java.name, shadowOf(card.deleteIntent).savedIntent.component!!.className)

    // The pattern is in milliseconds: wait 0, buzz 400, pause 200, buzz 400, pause 1600, so one
    // pass lasts 2600 ms.
    assertArrayEquals(longArrayOf(0, 400, 200, 400, 1600), vibrator.pattern)
    assertTrue(ringPlayer!!.isLooping && ringPlayer!!.isPlaying)

    IncomingCallNotifier.show(context, "c1", "Ana")
    // Showing the same consultation again keeps one card, because the tag and the id are
    // unchanged.
    assertEquals(1, shadowOf(manager).size())
  }

  @Test
  fun theRingerModeDecidesToneAndVibration() {
    // In silent mode there is neither vibration nor a tone player.
    setRingerMode(AudioManager.RINGER_MODE_SILENT)
    IncomingCallNotifier.show(context, "c1", "Ana")
    assertFalse(vibrator.isVibrating)
    assertNull(ringPlayer)

    // Vibrate mode gives vibration only.
    setRingerMode(AudioManager.RINGER_MODE_VIBRATE)
    IncomingCallNotifier.show(context, "c1", "Ana")
    assertTrue(vibrator.isVibrating)
    assertNull(ringPlayer)

    // The media player refuses the clip here: MediaPlayer.create answers null, and only the tone is missing.
    setRingerMode(AudioManager.RINGER_MODE_NORMAL)
    IncomingCallNotifier.show(context, "c1", "Ana")
    assertTrue(vibrator.isVibrating)
    assertNull(ringPlayer)
  }

  @Test
  fun aRingTimesOutIntoTheStillWaitingNotification() {
    IncomingCallNotifier.show(context, "c1", "")
    // After 59 seconds it is still the call card.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
    assertEquals(Notification.CATEGORY_CALL, card("c1")!!.category)
    // At 60 seconds the card under the same tag and id is replaced by the still-waiting notice,
    // and the vibration stops.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    val stillWaiting = card("c1")!!
    assertEquals("Patient still waiting", stillWaiting.extras.getString(Notification.EXTRA_TITLE))
    // The empty name falls back to "A patient" in the text.
    assertEquals("A patient is still in the telehealth waiting room.", stillWaiting.extras.getString(Notification.EXTRA_TEXT))
    assertFalse(vibrator.isVibrating)
  }

  @Test
  fun aSecondConsultationRunsTheFirstOnesTimeoutAtOnceAndStaleStopsLeaveItAlone() {
    IncomingCallNotifier.show(context, "c1", "Ana")
    IncomingCallNotifier.show(context, "c2", "Bo")
    // The second show turns c1's card into the still-waiting notice at once, and c2 rings.
    assertEquals("Patient still waiting", card("c1")!!.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(Notification.CATEGORY_CALL, card("c2")!!.category)

    IncomingCallNotifier.stopRingingFor(context, "c1")
    IncomingCallNotifier.dismiss(context, "c1")
    // A stop and a dismiss for c1, which no longer rings, leave c2 vibrating.
    assertTrue(vibrator.isVibrating)

    IncomingCallNotifier.cancelRing(context, "c2")
    assertFalse(vibrator.isVibrating)
    assertNull(card("c2"))
    // cancelRing for the ringing consultation stops the vibration, removes its card and broadcasts
    // an intent carrying its id.
    assertEquals("c2", shadowOf(context).broadcastIntents.last().getStringExtra("consultationId"))
  }
}
