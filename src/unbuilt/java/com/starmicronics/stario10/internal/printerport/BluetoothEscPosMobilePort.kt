/*
 * Bluetooth port for the EscPosMobile emulation that reads status with a basic status request and
 * applies no write timeout.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.BasicStatusParser
import com.starmicronics.stario10.internal.rawport.BluetoothRawPort
import com.starmicronics.stario10.internal.util.CommandSender

internal class BluetoothEscPosMobilePort(
    override val rawPort: BluetoothRawPort
) : BasePrinterPort(rawPort) {

    override fun setWriteTimeout(timeout: Int) {
        // do nothing
    }

    /**
     * Connects first, then lets CommandSender send and feed replies into BasicStatusParser within
     * the timeout; readStatus uses this same path.
     */
    override fun readStatusWithTimeout(timeout: Int): StarPrinterStatus {
        connect()
        val parser = BasicStatusParser()
        CommandSender.send(rawPort, parser, timeout)
        return parser.status()
    }

    override fun readStatus(timeout: Int): StarPrinterStatus {
        return readStatusWithTimeout(timeout)
    }
}
