// Stand-in for Expo's AppContext (host program, see README): what a module sees of React Native.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactContext

class AppContext(private val reactApplicationContext: ReactContext?) {
  val reactContext: Context?
    get() = reactApplicationContext

  val currentActivity: Activity?
    get() = reactApplicationContext?.currentActivity
}
