/*
 * Robolectric tests for the full-screen incoming-consultation screen. Each test rings through
 * IncomingCallNotifier, takes a PendingIntent off the posted card and launches
 * IncomingCallActivity with the Intent it wraps, so the screen gets the extras the system would
 * deliver. Helpers walk the content view tree to find texts, and to find the Accept and Reject
 * image buttons by content description. The tests read results from shadows: the posted card, the
 * vibrator, the next activity the screen started, the saved rejections and isFinishing. tearDown
 * stops the ring after every test, so no ring carries over into the next test.
 */
package life.phila.mobile.incomingcall

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.VibratorManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import life.phila.mobile.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowKeyguardManager
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IncomingCallActivityTest {
  private val context = RuntimeEnvironment.getApplication()
  private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  @After
  fun tearDown() = IncomingCallNotifier.stopRinging(context)

  /**
   * Looks up a card by the ring tag and the id derived from the consultation. It gives null once
   * that card has been cancelled.
   */
  private fun card(consultationId: String): Notification? =
      shadowOf(manager).getNotification(IncomingCallNotifier.RING_TAG, IncomingCallNotifier.notificationIdFor(consultationId))

  /** Rings, and returns the intent that the notification's full-screen intent starts. */
  private fun ring(consultationId: String, name: String, instantAccept: Boolean = false): Intent {
    IncomingCallNotifier.show(context, consultationId, name)
    // With instantAccept the card's answer action is used instead of its full-screen intent, so
    // the screen starts as if Accept had been tapped on the card.
    val pending = if (instantAccept) card(consultationId)!!.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java)
        else card(consultationId)!!.fullScreenIntent
    // savedIntent is the Intent the PendingIntent was built from, with the same component and
    // extras.
    return shadowOf(pending).savedIntent
  }

  /**
   * setup runs create, start, postCreate, resume and visible, so the views are bound and any work
   * done on resume has run before the test looks.
   */
  private fun launch(intent: Intent): ActivityController<IncomingCallActivity> =
      Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup()

  private fun views(activity: IncomingCallActivity): List<View> {
    val all = mutableListOf<View>()
    // Walks depth-first with each parent before its children, so first() in text and button picks
    // the earliest match in layout order.
    fun walk(view: View) {
      all += view
      if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
    }
    // android.R.id.content is the frame that holds the activity's own layout.
    walk(activity.findViewById<View>(android.R.id.content)!!)
    return all
  }

  /**
   * first throws NoSuchElementException when no TextView shows exactly this text, so a bare call
   * to text() asserts that the text is present.
   */
  private fun text(activity: IncomingCallActivity, text: String) =
      views(activity).filterIsInstance<TextView>().first { it.text == text }

  private fun button(activity: IncomingCallActivity, label: String) =
      views(activity).filterIsInstance<ImageButton>().first { it.contentDescription == label }

  /**
   * The screen must start one deep link carrying autoAccept=1 that the package manager resolves to
   * MainActivity, and then finish.
   */
  private fun assertOpensTheConsultation(activity: IncomingCallActivity, consultationId: String) {
    // nextStartedActivity removes the intent it returns and gives null when nothing was started,
    // which the locked-device tests rely on.
    val deepLink = shadowOf(activity).nextStartedActivity
    assertEquals("phila://incoming-consultation?consultationId=$consultationId&autoAccept=1", deepLink.dataString)
    val target = context.packageManager.resolveActivity(deepLink, 0)!!.activityInfo
    assertEquals(MainActivity::class.java.name, target.name)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun showsTheCallerOnTheRingThemeWithTheAccentOnlyWhereItContrasts() {
    // Black background, white text and green accent. Green contrasts with black, so the label
    // takes the accent colour.
    IncomingCallPrefs.saveRingTheme(context, 0xFF000000.toInt(), 0xFFFFFFFF.toInt(), 0xFF00FF00.toInt())
    val dark = launch(ring("c1", "Ana")).get()
    assertEquals(0xFFFFFFFF.toInt(), text(dark, "Ana").currentTextColor)
    assertEquals(0xFF00FF00.toInt(), text(dark, "INCOMING CONSULTATION").currentTextColor)
    // The status bar is painted in the background colour.
    assertEquals(0xFF000000.toInt(), dark.window.statusBarColor)
    // The results are unused; these calls only assert that both buttons exist, since button()
    // throws when there is no match.
    button(dark, "Reject")
    button(dark, "Accept")

    // White background, black text and an accent of 0xFFEEEEEE, which hardly differs from white.
    // The label therefore falls back to the text colour.
    IncomingCallPrefs.saveRingTheme(context, 0xFFFFFFFF.toInt(), 0xFF000000.toInt(), 0xFFEEEEEE.toInt())
    // A blank name is shown as "A patient".
    val light = launch(ring("c2", " ")).get()
    // The first child of the content frame is the screen's root view, painted in the background
    // colour.
    assertEquals(0xFFFFFFFF.toInt(), (light.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).background as ColorDrawable).color)
    assertEquals(0xFF000000.toInt(), text(light, "A patient").currentTextColor)
    assertEquals(0xFF000000.toInt(), text(light, "INCOMING CONSULTATION").currentTextColor)
  }

  @Test
  fun acceptStopsTheRingAndOpensTheConsultationInThisApp() {
    val activity = launch(ring("c1", "Ana")).get()
    button(activity, "Accept").performClick()
    // Accept cancels the card and stops the vibration before it opens the deep link.
    assertNull(card("c1"))
    assertFalse(shadowOf((context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator).isVibrating)
    assertOpensTheConsultation(activity, "c1")
  }

  @Test
  fun acceptOnALockedDeviceOpensTheConsultationOnceTheKeyguardIsGoneOrFailsToGo() {
    val keyguard = shadowOf(context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
    // The device is locked before launch, so the screen has to get past the keyguard after Accept.
    keyguard.setKeyguardLocked(true)
    val unlocked = launch(ring("c1", "Ana")).get()
    button(unlocked, "Accept").performClick()
    // While the keyguard is up, Accept starts nothing yet.
    assertNull(shadowOf(unlocked).nextStartedActivity)
    // Unlocking in the shadow completes the pending dismiss request, and the deep link is started
    // at that point.
    keyguard.setKeyguardLocked(false)
    assertOpensTheConsultation(unlocked, "c1")

    keyguard.setKeyguardLocked(true)
    val failed = launch(ring("c2", "Bo")).get()
    button(failed, "Accept").performClick()
    // The shadow keeps the last dismiss callback in a static field. Calling onDismissError on it
    // acts as a failed unlock, and the consultation still opens.
    ReflectionHelpers.getStaticField<KeyguardManager.KeyguardDismissCallback>(ShadowKeyguardManager::class.java, "callback").onDismissError()
    assertOpensTheConsultation(failed, "c2")
  }

  @Test
  fun rejectQueuesTheRejectionAndCloses() {
    val activity = launch(ring("c1", "Ana")).get()
    button(activity, "Reject").performClick()
    assertNull(card("c1"))
    // The rejected id goes into the pending-rejection set, which IncomingCallModule later hands
    // out through getPendingRejections.
    assertEquals(setOf("c1"), IncomingCallPrefs.readPendingRejections(context))
    assertTrue(activity.isFinishing)
  }

  @Test
  fun instantAcceptAcceptsAtOnceAlsoOnARunningScreen() {
    // An instant-accept launch opens the consultation with no tap.
    assertOpensTheConsultation(launch(ring("c1", "Ana", instantAccept = true)).get(), "c1")

    val controller = launch(ring("c2", "Bo"))
    // A screen that is already ringing and gets the answer intent through onNewIntent also accepts
    // at once.
    controller.newIntent(ring("c2", "Bo", instantAccept = true))
    assertOpensTheConsultation(controller.get(), "c2")
  }

  @Test
  fun aCancelledUnlockClosesTheInstantAcceptScreenButKeepsTheRingingScreen() {
    val keyguard = shadowOf(context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
    keyguard.setKeyguardLocked(true)
    val instant = launch(ring("c1", "Ana", instantAccept = true)).get()
    // Locking again while the unlock prompt is up stands for the user cancelling it.
    keyguard.setKeyguardLocked(true)
    // The cancelled unlock starts nothing and closes the instant-accept screen.
    assertNull(shadowOf(instant).nextStartedActivity)
    assertTrue(instant.isFinishing)

    val ringing = launch(ring("c2", "Bo")).get()
    button(ringing, "Accept").performClick()
    keyguard.setKeyguardLocked(true)
    // The same cancel after a tap on Accept leaves the ringing screen open.
    assertFalse(ringing.isFinishing)
  }

  @Test
  fun aNewIntentRebindsAndRestartsTheSeventyFiveSecondTimer() {
    val controller = launch(ring("c1", "Ana"))
    // 60 seconds in, which is still short of the 75-second timeout.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
    controller.newIntent(ring("c2", "Bo"))
    text(controller.get(), "Bo")
    // At this point 134 seconds have passed since launch and 74 since the new intent. The screen
    // is still open, so the timer restarted on the new intent.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(74))
    assertFalse(controller.get().isFinishing)
    // The 75th second after the new intent closes the screen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertTrue(controller.get().isFinishing)
  }

  @Test
  fun ringCancelledClosesTheScreenOfItsOwnConsultationOnly() {
    val activity = launch(ring("c1", "Ana")).get()
    IncomingCallNotifier.cancelRing(context, "c2")
    // cancelRing broadcasts, and idling the main looper delivers the broadcast to the screen.
    shadowOf(Looper.getMainLooper()).idle()
    // A cancel for another consultation is ignored.
    assertFalse(activity.isFinishing)
    IncomingCallNotifier.cancelRing(context, "c1")
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(activity.isFinishing)
  }
}
