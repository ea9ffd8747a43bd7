// Stand-in for React Native's React host (host program, see README): on the first resume it makes
// the React context and creates the native modules and view managers of the host's packages.
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

class ReactHost(private val context: Context, val reactNativeHost: ReactNativeHost) {
  var currentReactContext: ReactContext? = null
    private set

  fun onHostResume(activity: Activity?) {
    // The context is made synchronously on the calling thread here, whereas React Native's host
    // builds it in the background.
    val reactContext = currentReactContext ?: ReactApplicationContext(context).also { created ->
      currentReactContext = created
      val packages = reactNativeHost.packages
      created.nativeModules = packages.flatMap { it.createNativeModules(created) }
      created.viewManagers = packages.flatMap { it.createViewManagers(created) }
    }
    reactContext.currentActivity = activity
  }
}
