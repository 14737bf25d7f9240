/*
 * Stand-in for the Sunmi printer library's service interface, as the built-in printer service
 * hands it over its binder (queryLocalInterface(DESCRIPTOR)). updatePrinterState gives 1 when the
 * printer is ready.
 */
package com.sunmi.peripheral.printer

import android.graphics.Bitmap

interface SunmiPrinterService {
  val printerSerialNo: String
  fun updatePrinterState(): Int
  fun sendRAWData(data: ByteArray, callback: InnerResultCallback?)
  fun printBitmap(bitmap: Bitmap, callback: InnerResultCallback?)
  fun cutPaper(callback: InnerResultCallback?)
  fun openDrawer(callback: InnerResultCallback?)

  companion object {
    const val DESCRIPTOR = "com.sunmi.peripheral.printer.SunmiPrinterService"
  }
}
