/*
 * Stand-in for the SPRT printer SDK's logger: only its level, which the app sets to NOTHING.
 */
package com.printer.sdk.utils

object XLog {
  const val NOTHING = 0
  @Volatile var level = NOTHING
    private set

  @JvmStatic
  fun setLEVEL(value: Int) { level = value }
}
