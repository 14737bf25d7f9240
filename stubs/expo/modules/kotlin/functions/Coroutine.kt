/*
 * Stand-in for Expo modules core's suspending async functions (`AsyncFunction("x") Coroutine
 * { a: String -> ... }`; the form without arguments is AsyncFunctionBuilder's member) and its
 * queues. Written without inlining, so the compiler names no class after it.
 */
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder
import expo.modules.kotlin.modules.arity

enum class Queues { MAIN, DEFAULT }

@Suppress("FunctionName", "UNCHECKED_CAST")
infix fun <R, P0> AsyncFunctionBuilder.Coroutine(body: suspend (P0) -> R) =
  add { arity(it, 1); body(it[0] as P0) }

@Suppress("FunctionName", "UNCHECKED_CAST")
infix fun <R, P0, P1> AsyncFunctionBuilder.Coroutine(body: suspend (P0, P1) -> R) =
  add { arity(it, 2); body(it[0] as P0, it[1] as P1) }
