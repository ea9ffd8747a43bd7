/*
 * Sends the card's decline and delete PendingIntents and checks the receivers they reach. Decline
 * stores the id as a pending rejection and cancels the ring, and a blank id is ignored. A delete
 * only stops the ring of its own consultation, and a delete with no id stops any ring. tearDown
 * stops the ring after every test.
 */
package life.phila.mobile.incomingcall

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.VibratorManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RingReceiversTest {
  private val context = RuntimeEnvironment.getApplication()
  private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val vibrator = shadowOf((context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator)

  @After
  fun tearDown() = IncomingCallNotifier.stopRinging(context)

  private fun card(consultationId: String): Notification? =
      shadowOf(manager).getNotification(IncomingCallNotifier.RING_TAG, IncomingCallNotifier.notificationIdFor(consultationId))

  /**
   * send() queues the broadcast, and idling the main looper delivers it to the receiver.
   */
  private fun send(intent: PendingIntent) {
    intent.send()
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun declineRecordsThePendingRejectionAndCancelsTheRing() {
    IncomingCallNotifier.show(context, "c1", "Ana")
    send(card("c1")!!.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!)
    assertEquals(setOf("c1"), IncomingCallPrefs.readPendingRejections(context))
    assertNull(card("c1"))
    assertFalse(vibrator.isVibrating)

    // A blank id adds nothing to the pending rejections.
    RingRejectReceiver().onReceive(context, Intent().putExtra("consultationId", " "))
    assertEquals(setOf("c1"), IncomingCallPrefs.readPendingRejections(context))
  }

  @Test
  fun dismissingACardStopsItsOwnRingAndNoIdStopsAnyRing() {
    IncomingCallNotifier.show(context, "c1", "Ana")
    // Taken from c1's card before c2 rings and turns that card into the still-waiting notice.
    val staleDismiss = card("c1")!!.deleteIntent
    IncomingCallNotifier.show(context, "c2", "Bo")
    send(staleDismiss)
    // c1's old delete leaves c2 ringing.
    assertTrue(vibrator.isVibrating)
    send(card("c2")!!.deleteIntent)
    assertFalse(vibrator.isVibrating)

    IncomingCallNotifier.show(context, "c3", "Cy")
    // With no consultationId, the delete stops whatever is ringing.
    RingDismissReceiver().onReceive(context, Intent())
    assertFalse(vibrator.isVibrating)
  }
}
