// Stand-in for React Native's application entry point (host program, see README): loading React
// Native loads the new architecture entry point.
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {
    // context is unused here, while React Native's version first initialises SoLoader with it.
    DefaultNewArchitectureEntryPoint.load()
  }
}
