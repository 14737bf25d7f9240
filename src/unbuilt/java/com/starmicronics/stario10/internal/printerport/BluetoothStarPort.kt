/*
 * Bluetooth port for the Star emulations. Setting the write timeout runs a FeedCommand through
 * this port, and a status read connects, sends a request and parses a reply primed with the Status
 * command bytes.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.command.Commands
import com.starmicronics.stario10.internal.commandparser.TerminatedCommandParser
import com.starmicronics.stario10.internal.printercontrol.FeedCommand
import com.starmicronics.stario10.internal.rawport.BluetoothRawPort
import com.starmicronics.stario10.internal.util.CommandSender

internal class BluetoothStarPort(
    override val rawPort: BluetoothRawPort
) : BasePrinterPort(rawPort) {

    override fun setWriteTimeout(timeout: Int) {
        // This runs on every setReadTimeout call, with the budget left after the read timeout was
        // set.
        applyControl(timeout)
    }

    private fun applyControl(timeout: Int) {
        val command = FeedCommand(this)
        command.execute(timeout)
    }

    override fun readStatusWithTimeout(timeout: Int): StarPrinterStatus {
        connect()

        val parser = TerminatedCommandParser()
        // The parser is given the Status command bytes before CommandSender sends and reads
        // through it.
        parser.expect(Commands.Status.bytes().toList())
        CommandSender.send(rawPort, parser, timeout)
        return parser.status()
    }

    override fun readStatus(timeout: Int): StarPrinterStatus {
        return readStatusWithTimeout(timeout)
    }
}
