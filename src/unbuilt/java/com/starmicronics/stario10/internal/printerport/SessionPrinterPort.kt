/*
 * Uses a serial raw port for status reads. readStatus connects, sends one status request through a
 * terminated parser with the whole timeout and parses the reply. setWriteTimeout sends a feed
 * command instead of storing a timeout.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.command.StatusCommands
import com.starmicronics.stario10.internal.commandparser.CommandParser
import com.starmicronics.stario10.internal.commandparser.TerminatedCommandParser
import com.starmicronics.stario10.internal.printercontrol.FeedCommand
import com.starmicronics.stario10.internal.rawport.SerialRawPort
import com.starmicronics.stario10.internal.util.CommandSender

internal open class SessionPrinterPort(
  override val rawPort: SerialRawPort
) : BasePrinterPort(rawPort) {
  /**
   * The write timeout value becomes the timeout of a FeedCommand sent on this port.
   */
  override fun setWriteTimeout(writeTimeout: Int) {
    sendFeedCommand(writeTimeout)
  }

  private fun sendFeedCommand(timeout: Int) {
    FeedCommand(this).send(timeout)
  }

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
