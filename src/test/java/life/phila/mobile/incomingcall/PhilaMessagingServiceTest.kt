/*
 * Feeds FCM data messages into PhilaMessagingService and checks which ones ring. The fields can
 * come as top-level data keys or JSON-encoded in body, and ring_cancel overrides waiting_room.
 * There is no ring for a blank id, for an id already in the pending rejections, or when the app
 * process is in the foreground. Other messages are passed on and posted as ordinary notifications.
 * Before each test the app's process importance is set to cached, so it counts as not in the
 * foreground.
 */
package life.phila.mobile.incomingcall

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhilaMessagingServiceTest {
  private val context = RuntimeEnvironment.getApplication()
  private val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
  private lateinit var service: PhilaMessagingService

  @Before
  fun setUp() {
    // The manifest must declare exactly one MESSAGING_EVENT service in this package, and it must
    // be this one; single() throws otherwise.
    val declared = context.packageManager.queryIntentServices(
        Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName), 0).single()
    assertEquals(PhilaMessagingService::class.java.name, declared.serviceInfo.name)
    service = Robolectric.buildService(PhilaMessagingService::class.java).create().get()
    setAppImportance(RunningAppProcessInfo.IMPORTANCE_CACHED)
  }

  @After
  fun tearDown() = IncomingCallNotifier.stopRinging(context)

  private fun setAppImportance(importance: Int) {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Lists only this process, with the chosen importance, for the foreground check.
    shadowOf(activityManager).setProcesses(listOf(RunningAppProcessInfo().also {
      it.pid = android.os.Process.myPid()
      it.importance = importance
    }))
  }

  /**
   * Builds a message that carries only the given data pairs.
   */
  private fun push(vararg data: Pair<String, String>) =
      service.onMessageReceived(RemoteMessage.Builder("sender@fcm").setData(mapOf(*data)).build())

  /**
   * Gives null when no card exists for the id.
   */
  private fun ringText(consultationId: String): String? =
      notifications.getNotification(IncomingCallNotifier.RING_TAG, IncomingCallNotifier.notificationIdFor(consultationId))
          ?.extras?.getString(Notification.EXTRA_TEXT)

  @Test
  fun waitingRoomPushRings() {
    push("type" to "waiting_room", "consultationId" to "c1", "patientFirstName" to "Ana")
    assertEquals("Ana is waiting in the telehealth waiting room.", ringText("c1"))
  }

  @Test
  fun waitingRoomFieldsInAJsonBodyRingAsAPatientWithoutAName() {
    // With no patientFirstName, the text says "A patient".
    push("body" to """{"type":"waiting_room","consultationId":"c2"}""")
    assertEquals("A patient is waiting in the telehealth waiting room.", ringText("c2"))
  }

  @Test
  fun noRingForABlankIdADeclinedConsultationOrAnAppInTheForeground() {
    push("type" to "waiting_room", "consultationId" to " ")
    // c3 is already rejected on this device, so its push must not ring.
    IncomingCallPrefs.addPendingRejection(context, "c3")
    push("type" to "waiting_room", "consultationId" to "c3")
    // From here on the app counts as in the foreground, so c4 gets no ring.
    setAppImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
    push("type" to "waiting_room", "consultationId" to "c4")
    assertEquals(listOf(null, null, null), listOf(" ", "c3", "c4").map(::ringText))
  }

  @Test
  fun ringCancelInTheDataOrTheBodyCancelsTheRingAndWinsOverARing() {
    push("type" to "waiting_room", "consultationId" to "c5")
    // The type ring_cancel wins even though body names waiting_room.
    push("type" to "ring_cancel", "consultationId" to "c5",
        "body" to """{"type":"waiting_room","consultationId":"c5"}""")
    assertNull(ringText("c5"))
    // The cancel is also broadcast with the consultation id, which the open call screen listens
    // for.
    val cancelled = shadowOf(context).broadcastIntents.last()
    assertEquals(IncomingCallActivity.ACTION_RING_CANCELLED, cancelled.action)
    assertEquals("c5", cancelled.getStringExtra("consultationId"))

    push("type" to "waiting_room", "consultationId" to "c6")
    // A ring_cancel given only in body also cancels.
    push("body" to """{"type":"ring_cancel","consultationId":"c6"}""")
    assertNull(ringText("c6"))
  }

  @Test
  fun otherPushesGoToExposHandler() {
    // A message with neither type nor body falls through to Expo's handling, which posts a
    // notification from its title and message.
    push("title" to "Reminder", "message" to "Your consultation starts soon")
    val shown = notifications.allNotifications.single()
    assertEquals("Reminder", shown.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Your consultation starts soon", shown.extras.getString(Notification.EXTRA_TEXT))
  }
}
