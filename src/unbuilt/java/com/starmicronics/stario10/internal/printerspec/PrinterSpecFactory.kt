/*
 * Picks the PrinterSpec implementation that matches the runtime class of a raw port, handing the
 * Android Context only to the two USB-based specs.
 */
package com.starmicronics.stario10.internal.printerspec

import android.content.Context
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.BluetoothLeRawPort
import com.starmicronics.stario10.internal.rawport.BluetoothRawPort
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.rawport.SerialRawPort
import com.starmicronics.stario10.internal.rawport.TcpRawPort
import com.starmicronics.stario10.internal.rawport.UsbRawPort

/**
 * The private constructor leaves the companion's create as the only entry point.
 */
class PrinterSpecFactory private constructor() {
    companion object {
        fun create(port: RawPort, context: Context): PrinterSpec {
            // The checks run in order and the first matching port class wins; a SerialRawPort maps
            // to UsbDevicePrinterSpec and a UsbRawPort to UsbAccessoryPrinterSpec.
            return if (port is TcpRawPort) {
                LanPrinterSpec(port)
            } else if (port is BluetoothRawPort) {
                BluetoothClassicPrinterSpec(port)
            } else if (port is BluetoothLeRawPort) {
                BluetoothLePrinterSpec(port)
            } else if (port is SerialRawPort) {
                UsbDevicePrinterSpec(port, context)
            } else if (port is UsbRawPort) {
                UsbAccessoryPrinterSpec(port, context)
            } else {
                // Any other RawPort subtype is logged with its stack trace and then thrown as
                // StarIO10UnknownException.
                val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownMessage())
                Logger.getLogger(this).e { Logger.getStackTraceString(e) }
                throw e
            }
        }
    }
}
