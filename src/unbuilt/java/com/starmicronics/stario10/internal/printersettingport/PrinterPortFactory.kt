/*
 * Builds the printer setting port for a raw port from its interface type. Only Bluetooth LE is
 * supported; any other type is logged and raised as an unknown-error exception.
 */
package com.starmicronics.stario10.internal.printersettingport

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.BluetoothLeRawPort
import com.starmicronics.stario10.internal.rawport.RawPort

internal class PrinterPortFactory private constructor() {
  companion object {
    fun create(port: RawPort): PrinterSettingPort {
      return when (port.interfaceType) {
        // The cast relies on a BluetoothLE interface type coming with a BluetoothLeRawPort.
        InterfaceType.BluetoothLE -> BluetoothLePrinterPort(port as BluetoothLeRawPort)
        else -> {
          val exception = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())

          Logger.forClass(this).log { Logger.describe(exception) }

          throw exception
        }
      }
    }
  }
}
