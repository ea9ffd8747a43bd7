// Stand-in for Expo's ReactNativeHostWrapper (host program, see README): wraps the app's
// ReactNativeHost, and makes the app's one React host from it.
package expo.modules

import android.app.Application
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) :
    ReactNativeHost(application) {
  /**
   * Expo's wrapper also forwards the bundle and JS module settings, but this one forwards only
   * these two.
   */
  override fun getUseDeveloperSupport(): Boolean = host.useDeveloperSupport

  override fun getPackages(): List<ReactPackage> = host.packages

  companion object {
    private var reactHost: ReactHost? = null

    /** Hands back the one host made for [reactNativeHost]. */
    @JvmStatic
    fun createReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
        reactHost?.takeIf { it.reactNativeHost === reactNativeHost }
            ?: ReactHost(context, reactNativeHost).also { reactHost = it }
  }
}
