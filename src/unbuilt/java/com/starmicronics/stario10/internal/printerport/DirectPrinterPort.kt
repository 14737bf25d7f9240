/*
 * Uses a USB raw port for status reads: readStatus connects, sends a status request through
 * CommandSender with the caller's full timeout and parses the terminated reply, and
 * readStatusWithTimeout does the same.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.command.StatusCommands
import com.starmicronics.stario10.internal.commandparser.CommandParser
import com.starmicronics.stario10.internal.commandparser.TerminatedCommandParser
import com.starmicronics.stario10.internal.rawport.UsbRawPort
import com.starmicronics.stario10.internal.util.CommandSender

internal open class DirectPrinterPort(
  override val rawPort: UsbRawPort
) : BasePrinterPort(rawPort) {
  /**
   * Write timeouts have no effect on this port.
   */
  override fun setWriteTimeout(writeTimeout: Int) {}

  override fun readStatus(timeout: Int): StarPrinterStatus {
    connect()

    val commandParser: CommandParser = TerminatedCommandParser()

    commandParser.input = StatusCommands.StatusRequest.create().toList()

    CommandSender.send(rawPort, commandParser, timeout)

    return commandParser.parseStatus()
  }

  override fun readStatusWithTimeout(timeout: Int): StarPrinterStatus {
    return readStatus(timeout)
  }
}
