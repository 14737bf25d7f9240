/*
 * Stand-in for Expo modules core's Module: a native module declares its definition and sends
 * events to JavaScript through its AppContext.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(this, name, body)

  // The forms with arguments are extensions, so that the builder's member without arguments is
  // chosen first for a lambda that declares none.
  @Suppress("FunctionName", "UNCHECKED_CAST")
  fun <R, P0> ModuleDefinitionBuilder.AsyncFunction(name: String, body: (P0) -> R) =
    AsyncFunction(name).add { arity(it, 1); body(it[0] as P0) }

  @Suppress("FunctionName", "UNCHECKED_CAST")
  fun <R, P0, P1, P2> ModuleDefinitionBuilder.AsyncFunction(name: String, body: (P0, P1, P2) -> R) =
    AsyncFunction(name).add { arity(it, 3); body(it[0] as P0, it[1] as P1, it[2] as P2) }
}
