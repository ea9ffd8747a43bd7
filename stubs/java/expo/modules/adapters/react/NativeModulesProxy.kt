// Stand-in for Expo's NativeModulesProxy (host program, see README): the native module through
// which JavaScript calls an Expo module's function by name with its arguments.
package expo.modules.adapters.react

import com.facebook.react.bridge.NativeModule
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class NativeModulesProxy(modules: List<Module>) : NativeModule {
  val definitions: Map<String, ModuleDefinitionData> =
      modules.map { it.definition() }.associateBy { it.name }

  override fun getName(): String = "NativeUnimoduleProxy"

  /**
   * Expo's resolves or rejects a promise, but this stub returns the result or throws.
   */
  fun callMethod(moduleName: String, methodName: String, vararg arguments: Any?): Any? {
    val module = requireNotNull(definitions[moduleName]) { "No Expo module $moduleName" }
    val function = requireNotNull(module.functions[methodName]) { "No function $methodName in $moduleName" }
    return function(arguments.toList())
  }
}
