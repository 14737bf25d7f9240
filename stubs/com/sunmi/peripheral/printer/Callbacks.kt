/*
 * Stand-ins for the Sunmi printer library's callbacks: the binding's, and each command's result.
 */
package com.sunmi.peripheral.printer

abstract class InnerPrinterCallback {
  abstract fun onConnected(value: SunmiPrinterService)
  abstract fun onDisconnected()
}

abstract class InnerResultCallback {
  abstract fun onRunResult(success: Boolean)
  abstract fun onReturnString(value: String?)
  abstract fun onRaiseException(code: Int, message: String?)
  abstract fun onPrintResult(code: Int, message: String?)
}
