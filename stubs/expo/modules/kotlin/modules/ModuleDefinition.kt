/*
 * Stand-in for Expo modules core's definition DSL: Name, Events, lifecycle blocks and async
 * functions. Arguments arrive already converted from JavaScript values (numbers as Int where
 * whole, arrays as lists) and are handed to the body with the types it declares.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.Queues
import kotlinx.coroutines.runBlocking

class AsyncFunction(val name: String, private val body: suspend (List<Any?>) -> Any?) {
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  /** Runs the body on the calling thread; a wrong argument count or type throws. */
  fun call(args: List<Any?>): Any? = runBlocking { body(args) }
}

class AsyncFunctionBuilder(val name: String, private val functions: MutableMap<String, AsyncFunction>) {
  fun add(body: suspend (List<Any?>) -> Any?) = AsyncFunction(name, body).also { functions[name] = it }

  /** As a member, it is chosen before the imported forms with arguments whenever it fits. */
  @Suppress("FunctionName")
  infix fun <R> Coroutine(body: suspend () -> R) = add { arity(it, 0); body() }
}

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, AsyncFunction>,
  private val lifecycle: Map<String, List<() -> Unit>>,
) {
  /** Runs the blocks of one lifecycle event: create, destroy, foreground or activityDestroyed. */
  fun emit(event: String) = lifecycle[event].orEmpty().forEach { it() }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = linkedMapOf<String, AsyncFunction>()
  private val lifecycle = linkedMapOf<String, MutableList<() -> Unit>>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) = on("create", body)
  fun OnDestroy(body: () -> Unit) = on("destroy", body)
  fun OnActivityEntersForeground(body: () -> Unit) = on("foreground", body)
  fun OnActivityDestroys(body: () -> Unit) = on("activityDestroyed", body)
  private fun on(event: String, body: () -> Unit) { lifecycle.getOrPut(event) { mutableListOf() } += body }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(name, functions)
  fun <R> AsyncFunction(name: String, body: () -> R) = AsyncFunction(name).add { arity(it, 0); body() }

  fun build() = ModuleDefinitionData(name, events, functions, lifecycle)
}

fun arity(args: List<Any?>, count: Int) =
  require(args.size == count) { "Expected $count arguments, received ${args.size}" }

@Suppress("FunctionName", "UnusedReceiverParameter")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
