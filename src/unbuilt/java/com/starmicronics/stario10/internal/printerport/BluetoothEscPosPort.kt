/*
 * Reads printer status and applies a write timeout over a Bluetooth raw port. Both public status
 * reads end in the private readStatus overload, which runs one CommandSender exchange with a fresh
 * StatusParser and returns that parser's status. Only readStatusWithTimeout connects first.
 * Setting the write timeout runs a ControlCommand built on this port, within the given time.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.StatusParser
import com.starmicronics.stario10.internal.printercontrol.ControlCommand
import com.starmicronics.stario10.internal.rawport.BluetoothRawPort
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.util.CommandSender

internal class BluetoothEscPosPort(
    override val rawPort: BluetoothRawPort
) : BasePrinterPort(rawPort) {

    /**
     * Here the write timeout is applied by running a ControlCommand within that time.
     */
    override fun setWriteTimeout(timeout: Int) {
        applyControl(timeout)
    }

    private fun readStatus(port: RawPort, timeout: Int): StarPrinterStatus {
        // Built anew on each call, so no parser state carries over between status reads.
        val parser = StatusParser()
        CommandSender.send(port, parser, timeout)
        return parser.status()
    }

    private fun applyControl(timeout: Int) {
        val command = ControlCommand(this)
        command.execute(timeout)
    }

    /**
     * Connects first, unlike readStatus, which expects the port to be open already.
     */
    override fun readStatusWithTimeout(timeout: Int): StarPrinterStatus {
        connect()
        return readStatus(rawPort, timeout)
    }

    /**
     * Does not connect here, so an unopened port is the caller's concern.
     */
    override fun readStatus(timeout: Int): StarPrinterStatus {
        return readStatus(rawPort, timeout)
    }
}
