// Stand-in for React Native's DefaultNewArchitectureEntryPoint (host program, see README): Fabric
// counts as enabled once the entry point is loaded.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  @JvmStatic
  var fabricEnabled: Boolean = false
    private set

  @JvmStatic
  fun load() {
    // Only this flag changes here, while React Native's load also sets the new architecture's
    // feature flags.
    fabricEnabled = true
  }
}
