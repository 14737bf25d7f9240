/*
 * Forwards a PrinterPort's connection, read and write calls to the wrapped RawPort, and adds a
 * timed read loop and logged status reads. Subclasses supply readStatus and readStatusWithTimeout,
 * which getStatus and getStatusWithTimeout call and then log. They also supply the setWriteTimeout
 * hook, which setReadTimeout calls after it sets the raw read timeout. emulation starts as Unknown
 * and is assigned from outside, as PrinterPortFactory does after it builds a port.
 */
package com.starmicronics.stario10.internal.printerport

import android.util.Range
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.util.Stopwatch

/**
 * Base for ports that pass I/O straight to a RawPort. Subclasses supply the status reads and
 * decide how a write timeout is applied.
 */
internal abstract class BasePrinterPort(
    override val rawPort: RawPort
) : PrinterPort {

    override var emulation: StarPrinterEmulation
        = StarPrinterEmulation.Unknown

    override fun connect() {
        this.rawPort.connect()
    }

    override fun disconnect() {
        this.rawPort.disconnect()
    }

    override fun isOpen(): Boolean {
        return this.rawPort.isOpen
    }

    override fun readBytesInRange(range: Range<Int>): List<Byte> {
        return this.rawPort.readBytesInRange(range)
    }

    override fun readResponse(count: Int): List<Byte> {
        return this.rawPort.readResponse(count);
    }

    override fun setReadTimeout(timeout: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()
        // Each call gets the timeout minus the time already spent here, so a slow raw
        // setReadTimeout shortens what setWriteTimeout receives; for example, 5000 ms with 30 ms
        // spent passes 4970.
        this.rawPort.setReadTimeout(timeout - stopwatch.elapsed().toInt())
        this.setWriteTimeout(timeout - stopwatch.elapsed().toInt())
    }
    
    override fun getStatus(timeout: Int): StarPrinterStatus {
        val status = readStatus(timeout)
        Logger.forObject(this).log { Logger.describe(status) }
        return status
    }

    override fun readBytes(count: Int): List<Byte> {
        return rawPort.readBytes(count)
    }

    /**
     * Collects exactly count bytes across several reads, or fails with RequestTimedOut.
     */
    override fun readBytesRange(count: Int, timeout: Int): List<Byte> {
        val response = ArrayList<Byte>()

        val stopwatch = Stopwatch()
        stopwatch.start()

        while (true) {
            // Asks only for the bytes still missing: with count 8 and 5 already held, it requests
            // 3.
            response.addAll(readResponse(count - response.size))

            if (response.size == count) {
                return response
            }
            else if (timeout < stopwatch.elapsed()) {
                val exception = StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message())
                Logger.forObject(this).log { Logger.describe(exception) }
                throw exception
            }
            else {
                Thread.sleep(10)
            }
        }
    }

    override fun write(data: List<Byte>, timeout: Int) {
        rawPort.write(data, timeout)
    }

    override fun getStatusWithTimeout(timeout: Int): StarPrinterStatus {
        val status = readStatusWithTimeout(timeout)
        Logger.forObject(this).log { Logger.describe(status) }
        return status
    }

    /**
     * Implemented per transport; the public wrappers log whatever these return, and exceptions
     * pass through them unlogged.
     */
    protected abstract fun readStatusWithTimeout(timeout: Int): StarPrinterStatus
    protected abstract fun readStatus(timeout: Int): StarPrinterStatus
}
