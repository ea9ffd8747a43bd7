// Stand-in for Expo's ExpoModulesPackage (host program, see README): creates the app's Expo modules
// from ExpoModulesPackageList with one app context, behind the proxy that JavaScript calls.
package expo.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import expo.modules.adapters.react.NativeModulesProxy
import expo.modules.kotlin.AppContext

class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    val appContext = AppContext(reactContext)
    val modules = ExpoModulesPackageList.getModulesList().map { moduleClass ->
      moduleClass.getDeclaredConstructor().newInstance().also { it.appContext = appContext }
    }
    return listOf(NativeModulesProxy(modules))
  }

  /**
   * Always empty here, unlike Expo's, which gives view managers for the modules' views.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*>> = emptyList()
}
