/*
 * Sets up the app process for React Native under Expo: an Expo wrapper around the default host
 * supplies the JS entry module, the autolinked packages and fixed flags, and reactHost is built
 * from that host. On create, the release level is set, React Native is loaded and Expo modules are
 * notified; configuration changes are forwarded to them as well.
 */
package life.phila.mobile

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost

import com.facebook.react.common.ReleaseLevel

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = ReactNativeHostWrapper(
      this,
      object : DefaultReactNativeHost(this) {
        override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              // Packages that cannot be autolinked yet can be added manually here.
            }

        override val isNewArchEnabled: Boolean = true

        // Developer support is off, so the host does not use React Native's developer tooling.
        override fun getUseDeveloperSupport(): Boolean = false

      }
  )

  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // "stable" uppercases to "STABLE", which valueOf resolves; if no constant has that name, the
    // catch falls back to ReleaseLevel.STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    loadReactNative(this)
    // Expo modules are notified only after loadReactNative has run.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
