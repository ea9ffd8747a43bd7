/*
 * Calls the IncomingCall Expo module the way JavaScript would. Setting up a MainActivity makes the
 * React host build its context and native modules, and the single NativeModulesProxy among them
 * dispatches each call by module and function name. The tests check that calls reach the ring
 * notifier, the pending-rejection store, the ring theme and the system settings screens. The last
 * test runs the module's function table directly, with an AppContext that has no React context or
 * activity behind it, to check the fallback answers.
 */
package life.phila.mobile.incomingcall

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import expo.modules.adapters.react.NativeModulesProxy
import expo.modules.kotlin.AppContext
import life.phila.mobile.MainActivity
import life.phila.mobile.MainApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class IncomingCallModuleTest {
  private val context = RuntimeEnvironment.getApplication()
  /**
   * Setting up the activity resumes the React host, which creates the React context and the native
   * modules that proxy is taken from.
   */
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val proxy = (activity.application as MainApplication).reactHost.currentReactContext!!
      .nativeModules.filterIsInstance<NativeModulesProxy>().single()

  @After
  fun tearDown() = IncomingCallNotifier.stopRinging(context)

  /**
   * Arguments are passed positionally, in the order the module functions declare them.
   */
  private fun call(function: String, vararg arguments: Any?) = proxy.callMethod("IncomingCall", function, *arguments)

  @Test
  fun showAndDismissReachTheRing() {
    val manager = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    val id = IncomingCallNotifier.notificationIdFor("c1")
    call("show", "c1", "Ana")
    assertNotNull(manager.getNotification(IncomingCallNotifier.RING_TAG, id))
    call("dismiss", "c1")
    assertNull(manager.getNotification(IncomingCallNotifier.RING_TAG, id))
  }

  @Test
  fun pendingRejectionsAreReadRemovedAndCleared() {
    listOf("c1", "c2", "c3").forEach { IncomingCallPrefs.addPendingRejection(context, it) }
    // Compared as a set, so the test does not depend on the order in which rejections are stored.
    assertEquals(setOf("c1", "c2", "c3"), (call("getPendingRejections") as List<*>).toSet())
    call("removePendingRejections", listOf("c1", "c2"))
    // Removing c1 and c2 leaves only c3.
    assertEquals(listOf("c3"), call("getPendingRejections"))
    call("clearPendingRejections")
    assertEquals(emptyList<String>(), call("getPendingRejections"))
  }

  @Test
  fun setRingThemeColoursTheCallScreen() {
    // The arguments are background, text and accent colours, and the status bar takes the
    // background.
    call("setRingTheme", 0xFF102030.toInt(), 0xFFFFFFFF.toInt(), 0xFF00FF00.toInt())
    val screen = Robolectric.buildActivity(IncomingCallActivity::class.java,
        Intent(context, IncomingCallActivity::class.java).putExtra("consultationId", "c1")).setup().get()
    assertEquals(0xFF102030.toInt(), screen.window.statusBarColor)
  }

  @Test
  fun fullScreenIntentAndBatteryOptimizationAccess() {
    // Under the default SDK the module's answer matches
    // NotificationManager.canUseFullScreenIntent.
    assertEquals((context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent(),
        call("canUseFullScreenIntent"))
    call("requestFullScreenIntentAccess")
    // The settings screen is started from the current activity, with the app's package URI as its
    // data.
    val fullScreenSettings = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, fullScreenSettings.action)
    assertEquals("package:${context.packageName}", fullScreenSettings.dataString)

    assertEquals(false, call("isExemptFromBatteryOptimizations"))
    // The shadow PowerManager flips the exemption, and the module reads it back.
    shadowOf(context.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(context.packageName, true)
    assertEquals(true, call("isExemptFromBatteryOptimizations"))
    call("requestBatteryOptimizationExemption")
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)

    // On API 33 there is no full-screen-intent permission to check, because canUseFullScreenIntent
    // arrived in API 34. The module therefore answers true and opens no settings screen.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.TIRAMISU)
    assertEquals(true, call("canUseFullScreenIntent"))
    call("requestFullScreenIntentAccess")
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  @Test
  fun withoutAReactContextOrActivityTheFunctionsFallBack() {
    // The AppContext is built from null, so the module has no React context or activity to reach.
    val module = IncomingCallModule().apply { appContext = AppContext(null) }
    val functions = module.definition().functions
    // The fallbacks are an empty rejection list, true for full-screen intents and false for the
    // battery exemption.
    assertEquals(emptyList<String>(), functions.getValue("getPendingRejections")(emptyList()))
    assertEquals(true, functions.getValue("canUseFullScreenIntent")(emptyList()))
    assertEquals(false, functions.getValue("isExemptFromBatteryOptimizations")(emptyList()))
    functions.getValue("requestBatteryOptimizationExemption")(emptyList())
    functions.getValue("show")(listOf("c1", "Ana"))
    assertNull(shadowOf(context).nextStartedActivity)
    // show and the battery request do nothing here: no activity is started and no notification is
    // posted.
    assertEquals(0, shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).size())
  }
}
