/*
 * Forwards the connection, read and write calls of a printer setting port straight to its raw
 * port, leaving setWriteTimeout to subclasses. readBytesRange builds exact-length reads by polling
 * readResponse.
 */
package com.starmicronics.stario10.internal.printersettingport

import android.util.Range
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.util.Stopwatch

internal abstract class BasePrinterPort(override val rawPort: RawPort) : PrinterSettingPort {
  override fun connect() {
    rawPort.connect()
  }

  override fun isOpen(): Boolean {
    return rawPort.isOpen()
  }

  override fun disconnect() {
    rawPort.disconnect()
  }

  override fun readBytes(byteCount: Int): List<Byte> {
    return rawPort.readBytes(byteCount)
  }

  override fun readBytesInRange(range: Range<Int>): List<Byte> {
    return rawPort.readBytesInRange(range)
  }

  override fun readResponse(byteCount: Int): List<Byte> {
    return rawPort.readResponse(byteCount)
  }

  override fun write(data: List<Byte>, timeout: Int) {
    rawPort.write(data, timeout)
  }

  override fun setReadTimeout(readTimeout: Int) {
    // Both timeouts come from one budget, so the write timeout is reduced by the time spent
    // setting the read timeout.
    val stopwatch = Stopwatch().apply { start() }

    rawPort.setReadTimeout(readTimeout - stopwatch.elapsed().toInt())
    setWriteTimeout(readTimeout - stopwatch.elapsed().toInt())
  }

  override fun readBytesRange(byteCount: Int, timeout: Int): List<Byte> {
    val bytes = mutableListOf<Byte>()

    val elapsedTime = Stopwatch().apply { start() }

    do {
      // Asks only for what is still missing: for byteCount 8, a first reply of 3 bytes makes the
      // next request 5.
      bytes += readResponse(byteCount - bytes.size)

      if (bytes.size == byteCount) {
        break
      } else if (timeout < elapsedTime.elapsed()) {
        val exception = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message)

        Logger.forClass(this@BasePrinterPort).log { Logger.describe(exception) }

        throw exception
      }

      // Pauses 10 ms between partial reads instead of polling continuously.
      Thread.sleep(10)
    } while (true)

    return bytes
  }
}
