/*
 * Adapts a TCP raw port so reads return only complete terminated responses. Every read first calls
 * fillBuffers, which drains pending bytes into rawBuffer and moves each fully parsed response into
 * parsedBuffer; the read then takes or peeks from parsedBuffer. An incomplete tail stays in
 * rawBuffer for the next read. Status comes either over a separate status connection with retries
 * or, when retryEnabled is set, from a request on the main port. Both paths share one stopwatch,
 * so each step gets only what remains of the caller's timeout.
 */
package com.starmicronics.stario10.internal.printerport

import android.util.Range
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.command.StatusCommands
import com.starmicronics.stario10.internal.commandparser.CommandParser
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.commandparser.TerminatedCommandParser
import com.starmicronics.stario10.internal.printercontrol.FeedCommand
import com.starmicronics.stario10.internal.rawport.TcpRawPort
import com.starmicronics.stario10.internal.util.ByteQueue
import com.starmicronics.stario10.internal.util.CommandSender
import com.starmicronics.stario10.internal.util.ControlByte
import com.starmicronics.stario10.internal.util.Stopwatch

internal class BufferedPrinterPort(
  override val rawPort: TcpRawPort,
  private val retryEnabled: Boolean
) : BasePrinterPort(rawPort) {
  /**
   * Holds received bytes that are not yet parsed; fillBuffers removes them from the front as each
   * prefix parses or fails.
   */
  private val rawBuffer = ByteQueue<Byte>()
  private val parsedBuffer = ByteQueue<Byte>()

  override fun readBytesInRange(range: Range<Int>): List<Byte> {
    fillBuffers()

    return parsedBuffer.takeRange(range).toList()
  }

  override fun readBytes(byteCount: Int): List<Byte> {
    fillBuffers()

    return parsedBuffer.take(byteCount).toList()
  }

  /**
   * Uses peek where readBytes uses take.
   */
  override fun readResponse(byteCount: Int): List<Byte> {
    fillBuffers()

    return parsedBuffer.peek(byteCount).toList()
  }

  override fun disconnect() {
    super.disconnect()

    // Clearing both buffers keeps bytes from the old connection out of reads after a reconnect.
    rawBuffer.clear()
    parsedBuffer.clear()
  }

  override fun setWriteTimeout(writeTimeout: Int) {
    // Sends a FeedCommand with the value as its timeout rather than storing a write timeout.
    sendFeedCommand(writeTimeout)
  }

  override fun readStatus(timeout: Int): StarPrinterStatus {
    // The stopwatch turns timeout into a shared budget: with timeout 3000 and 1200 ms elapsed, the
    // next step gets 1800.
    val stopwatch = Stopwatch().apply { start() }

    connect()

    val commandParser: CommandParser = TerminatedCommandParser()

    if (!retryEnabled) {
      while (true) {
        try {
          // The status is requested over a separate connection on port 9101.
          TcpRawPort(rawPort.host, 9101).let {
            it.opened = rawPort.opened
            it.setReadTimeout(timeout - stopwatch.elapsed().toInt())

            commandParser.input = StatusCommands.StatusPortRequest.create().toList()

            // The status connection is closed whether or not the request succeeds.
            try {
              CommandSender.send(it, commandParser, timeout - stopwatch.elapsed().toInt())
            } finally {
              it.disconnect()
            }
          }

          break
        } catch (e: StarIO10Exception) {
          // Retries every 100 ms until the remaining budget is negative, then rethrows the last
          // failure; a remaining budget of exactly zero still retries.
          if (timeout - stopwatch.elapsed().toInt() < 0) {
            throw e
          }

          Thread.sleep(100)
        }
      }

      // After the status connection succeeds, a single NULL byte is written on the main port
      // within the remaining budget.
      rawPort.write(listOf(ControlByte.NULL.value), timeout - stopwatch.elapsed().toInt())
    } else {
      commandParser.input = StatusCommands.StatusRequest.create().toList()

      CommandSender.send(rawPort, commandParser, timeout - stopwatch.elapsed().toInt())
    }

    return commandParser.parseStatus()
  }

  override fun readStatusWithTimeout(timeout: Int): StarPrinterStatus {
    return readStatus(timeout)
  }

  // Reads all pending bytes and moves every completely parsed response into the parsed buffer.
  private fun fillBuffers() {
    while (true) {
      val bytes = super.readResponse(1024)

      if (bytes.isEmpty()) {
        val rawBufferBytes = rawBuffer.readAll().toByteArray()

        val rawBufferList = mutableListOf<Byte>()

        var index = 0

        // A fresh parser re-checks the growing prefix after each byte. For example, if bytes 0..2
        // form one response, Success at index 2 moves it out and the scan goes on at index 3 with
        // an empty prefix. A prefix that ends as neither Success nor Failure is left in rawBuffer.
        while (index < rawBufferBytes.size) {
          val byte = rawBufferBytes[index]
          rawBufferList.add(byte)
          val commandParser: CommandParser = TerminatedCommandParser()
          val commandParseResult = commandParser.parse(rawBufferList, rawBufferList.size)

          val parseStatus = commandParseResult.status

          if (parseStatus == ParseStatus.Success) {
            val parsed = commandParser.parsed()

            parsedBuffer.addAll(parsed)
            rawBuffer.removeRange(Range<Int>(0, rawBufferList.size))

            rawBufferList.clear()
          } else if (parseStatus == ParseStatus.Failure) {
            // The rejected bytes leave the front of rawBuffer too, so it stays aligned with
            // rawBufferList.
            rawBuffer.removeRange(Range<Int>(0, rawBufferList.size))

            rawBufferList.clear()
          }

          index++
        }

        break
      } else {
        rawBuffer.addAll(bytes)
      }
    }
  }

  private fun sendFeedCommand(timeout: Int) {
    FeedCommand(this).send(timeout)
  }
}
