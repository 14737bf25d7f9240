/*
 * USB serial port for Star emulations, which the factory picks for models with isFeatureG. Its
 * connect does not call the raw port's connect; it only drains pending replies through pollStatus.
 * A status read repeats that draining until a reply parses or the timeout passes. setWriteTimeout
 * sends a FeedCommand through this port.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.commandparser.TerminatedCommandParser
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printercontrol.FeedCommand
import com.starmicronics.stario10.internal.rawport.SerialRawPort
import com.starmicronics.stario10.internal.util.Stopwatch

internal class UsbStarPort(rawPort: SerialRawPort) : BasePrinterPort(rawPort) {

    // Drains pending responses and returns the last status parsed, or null if none was found.
    private fun pollStatus(): StarPrinterStatus? {
        // Counts successful parses, not bytes.
        var totalConsumed = 0
        var result: StarPrinterStatus? = null
        while (true) {
            val parser = TerminatedCommandParser()
            val response = this.readResponse(1024)
            val parseResult = parser.parse(response, response.size)
            // The width of the parsed range, compared with the read size to tell whether the reply
            // was parsed whole.
            val consumed = parseResult.range().upper - parseResult.range().lower
            if (parseResult.status() == ParseStatus.Success) {
                totalConsumed++
                result = parser.status()
            }

            // Stops on an empty read, or once a read is parsed whole after at least two successes;
            // for example, a first 10-byte reply parsed fully sets the count to 1, so reading goes
            // on.
            if (response.isEmpty() || (consumed == response.size && 2 <= totalConsumed)) {
                break
            }
        }

        return result
    }

    private fun applyControl(timeout: Int) {
        val command = FeedCommand(this)
        // Uses send rather than execute, unlike BluetoothStarPort.
        command.send(timeout)
    }

    override fun connect() {
        this.pollStatus()
    }

    override fun setWriteTimeout(timeout: Int) {
        applyControl(timeout)
    }

    override fun readStatusWithTimeout(timeout: Int): StarPrinterStatus {
        val stopwatch = Stopwatch()
        stopwatch.start()

        var result: StarPrinterStatus?
        while (true) {
            result = this.pollStatus()
            // Polls every 10 ms. The check follows the poll, so a zero timeout still polls once,
            // and reaching the timeout with no status raises RequestTimedOut.
            if (result != null || timeout <= stopwatch.elapsed()) {
                break
            }
            Thread.sleep(10)
        }

        if (result != null) {
            return result
        } else {
            val exception = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message())
            Logger.forObject(this).log { Logger.describe(exception) }
            throw exception
        }
    }

    override fun readStatus(timeout: Int): StarPrinterStatus {
        return this.readStatusWithTimeout(timeout)
    }
}
