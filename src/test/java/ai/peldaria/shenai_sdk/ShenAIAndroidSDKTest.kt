/*
 * Exercises the SDK entry point and the static methods on ShenaiSdkAndroid under Robolectric.
 * initialize is expected to attach the activity even though every key yields INVALID_API_KEY, so
 * the static methods still reach that activity afterwards. The event callback comes from the
 * settings passed to initialize and can be cleared later with setEventCallback(null).
 */
package ai.peldaria.shenai_sdk

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShenAIAndroidSDKTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val sdk = ShenAIAndroidSDK()

  @Test
  fun initializeAttachesTheActivityAndRegistersTheCallbackButTheLicenceRefusesEveryKey() {
    val events = mutableListOf<ShenAIAndroidSDK.Event>()
    val settings = sdk.defaultInitializationSettings
    assertEquals(ShenAIAndroidSDK.CameraMode.FACING_USER, settings.cameraMode)
    assertEquals(6, settings.warningMeasurementConditions.size)
    settings.eventCallback = ShenAIAndroidSDK.EventCallback { events += it }

    // All three initialize overloads refuse this key, and the SDK stays uninitialized, yet the
    // activity remains attached.
    assertEquals(ShenAIAndroidSDK.InitializationResult.INVALID_API_KEY, sdk.initialize(activity, "key", "secret", settings))
    assertEquals(ShenAIAndroidSDK.InitializationResult.INVALID_API_KEY, sdk.initialize(activity, "key"))
    assertEquals(ShenAIAndroidSDK.InitializationResult.INVALID_API_KEY, sdk.initialize(activity, "key", "secret"))
    assertFalse(sdk.isInitialized)
    assertSame(activity, ShenaiSdkAndroid.GetActivity())

    // Event code 2 reaches the callback from the settings as MEASUREMENT_FINISHED.
    ShenaiSdkAndroid.HandleEvent(2)
    assertEquals(listOf(ShenAIAndroidSDK.Event.MEASUREMENT_FINISHED), events)
    sdk.setEventCallback(null)
    // Once the callback is cleared, a further event reaches no one, so the list still holds a
    // single entry.
    ShenaiSdkAndroid.HandleEvent(0)
    assertEquals(1, events.size)
  }

  @Test
  fun urlExitAndAppDirectoryGoThroughTheAttachedActivity() {
    sdk.initialize(activity, "key")
    // The URL opens as a browsable VIEW intent; flags equal NEW_TASK exactly, so no other flag is
    // added.
    ShenaiSdkAndroid.OpenUrl("https://example.org/results")
    val opened = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, opened.action)
    assertEquals("https://example.org/results", opened.dataString)
    assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.flags)

    assertEquals(activity.filesDir.absolutePath, ShenaiSdkAndroid.GetAppSpecificDirectory())
    // A negative and a large logging level are passed only to check that neither throws.
    ShenaiSdkAndroid.SetLoggingLevel(-3)
    ShenaiSdkAndroid.SetLoggingLevel(9)

    ShenaiSdkAndroid.ExitApp()
    assertTrue(activity.isFinishing)
  }
}
