/*
 * Stand-in for the Expo runtime's module definition DSL (expo-modules-core), which can't be had
 * here: its Android packages come from Google's repository, which these machines don't reach, and
 * it needs a device. It records the module's name and functions so that the host can call them.
 */
package expo.modules.kotlin.modules

/** A module's name and its functions, as the host sees them. */
class ModuleDefinitionData(
  val name: String,
  private val functions: Map<String, (Array<out Any?>) -> Any?>
) {
  /** Runs the function as JavaScript would: returns what it resolves with, throws what rejects it. */
  fun call(function: String, vararg args: Any?): Any? =
    (functions[function] ?: throw NoSuchMethodException("$name.$function"))(args)
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = LinkedHashMap<String, (Array<out Any?>) -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P> AsyncFunction(name: String, body: (P) -> Any?) {
    functions[name] = { args -> body(args[0] as P) }
  }

  fun build() = ModuleDefinitionData(name, functions)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) =
  ModuleDefinitionBuilder().apply(block).build()
