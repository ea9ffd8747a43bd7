/*
 * Launches MainActivity under Robolectric the way Android starts the app and prints the
 * application class, the resumed activity with its theme name, the registered native modules and
 * view managers, and the Expo module names. It asserts nothing, but the !! fails if no React
 * context exists once setup has finished.
 */
package life.phila.mobile

import expo.modules.adapters.react.NativeModulesProxy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start, as Android launches it: not a test (run it with -Dtest=AppStart). Prints what
 * came up.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val application = activity.application as MainApplication
    val reactContext = application.reactHost.currentReactContext!!
    println("Application: ${application.javaClass.name}")
    println("Resumed activity: ${activity.javaClass.name}, theme ${activity.resources.getResourceEntryName(activity.applicationInfo.theme)}")
    println("Native modules: ${reactContext.nativeModules.map { it.name }}")
    println("View managers: ${reactContext.viewManagers.map { it.name }}")
    // single() fails if the Expo proxy is missing or registered more than once.
    val expo = reactContext.nativeModules.filterIsInstance<NativeModulesProxy>().single()
    println("Expo modules: ${expo.definitions.keys}")
  }
}
