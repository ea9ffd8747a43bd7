// Stand-in for Expo's ApplicationLifecycleDispatcher (host program, see README). No Expo package of
// this stand-in registers application lifecycle listeners, so there is nothing to dispatch to.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) {}

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
