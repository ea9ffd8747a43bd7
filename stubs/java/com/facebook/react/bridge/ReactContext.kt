// Stand-in for React Native's ReactContext (host program, see README): the context that the React
// host makes, with the current activity and what the host created from the app's packages.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.uimanager.ViewManager

open class ReactContext(base: Context) : ContextWrapper(base) {
  /**
   * The activity is held strongly here, while React Native's context keeps it through a weak
   * reference.
   */
  var currentActivity: Activity? = null
  var nativeModules: List<NativeModule> = emptyList()
  var viewManagers: List<ViewManager<*>> = emptyList()
}
