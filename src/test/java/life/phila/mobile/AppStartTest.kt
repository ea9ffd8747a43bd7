/*
 * Launches MainActivity under Robolectric and checks how startup is wired: the new architecture at
 * stable release level with Fabric enabled, the app theme, a React context bound to the activity,
 * and the exact native modules, view manager and Expo modules registered. The two back-button
 * tests pin the behaviour on each side of Android 11.
 */
package life.phila.mobile

import android.os.Build
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.adapters.react.NativeModulesProxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun launchCreatesTheAppAndRegistersThePackagesWithTheReactHost() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val application = activity.application as MainApplication

    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    val reactContext = application.reactHost.currentReactContext!!
    assertEquals(activity, reactContext.currentActivity)
    // These lists are exact and ordered, so adding a package or module changes what this test
    // expects.
    assertEquals(listOf("NativeUnimoduleProxy", "ShenaiSdk"), reactContext.nativeModules.map { it.name })
    assertEquals(listOf("ShenaiSdkView"), reactContext.viewManagers.map { it.name })
    val expo = reactContext.nativeModules.filterIsInstance<NativeModulesProxy>().single()
    assertEquals(setOf("IncomingCall"), expo.definitions.keys)
  }

  @Test
  fun backTakesTheDefaultHandlingAfterAndroid11() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // SDK_INT is left unchanged, and at that level the expected path is the default handling,
    // which finishes the activity.
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backMovesTheTaskToTheBackOnAndroid11AndBelow() {
    // SDK_INT is set by reflection to Android 11 before launch, the highest level expected to take
    // the move-to-back path.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    activity.onBackPressed()
    // The task went to the back, so the default handling, which finishes, did not run.
    assertFalse(activity.isFinishing)
  }
}
