// Stand-in for Expo's Module and its definition DSL (host program, see README): a module names
// itself and its functions; a function is called with the list of its arguments.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val functions: Map<String, (List<Any?>) -> Any?>)

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  /** [body] is a lambda of up to three parameters, called with that many arguments. */
  @Suppress("UNCHECKED_CAST")
  fun <R> Function(name: String, body: kotlin.Function<R>) {
    // Expo's converts arguments to declared types and allows more parameters, but this one only
    // casts and passes at most three.
    functions[name] = { args ->
      when (body) {
        is Function0<*> -> body()
        is Function1<*, *> -> (body as (Any?) -> R)(args[0])
        is Function2<*, *, *> -> (body as (Any?, Any?) -> R)(args[0], args[1])
        else -> (body as (Any?, Any?, Any?) -> R)(args[0], args[1], args[2])
      }
    }
  }

  fun build() = ModuleDefinitionData(name, functions)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()
