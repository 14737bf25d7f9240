/*
 * Keeps the open or closed state and the guard checks for a raw byte port, and leaves device
 * access to subclasses through abstract hooks. Every connect, disconnect, write and read call logs
 * and throws StarIO10InvalidOperationException unless isOpen is true, and the opening path throws
 * if it is already true. Opening runs through setReadTimeout, which calls setWriteTimeout to
 * prepare and open the device, then calls setTimeout, and only then sets isOpen. Reads go to
 * readFromDevice, readRangeFromDevice or readNonBlocking, and readBytesRange loops over
 * readResponse until it has the requested count.
 */
package com.starmicronics.stario10.internal.rawport

import android.util.Range
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10InvalidOperationException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.util.AddressUtil
import com.starmicronics.stario10.internal.util.Stopwatch

internal abstract class BaseRawPort(private val identifier: String) : RawPort {
    abstract override val addresses: List<String>
    /**
     * Ports match only when their interface types are equal and at least one address appears in
     * both lists, so an empty list on this side always gives false.
     */
    override fun isSamePort(port: RawPort): Boolean {
        if (interfaceType != port.interfaceType) {
            return false
        }
        for (address in addresses) {
            if (port.addresses.contains(
                    address
                )
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the constructor identifier as given, without normalization, and name returns this
     * same value.
     */
    override val address: String
        get() = identifier
    override var isOpen: Boolean = false

    private fun convertIdentifier(identifier: String): String {
        return AddressUtil.normalize(identifier)
    }

    /**
     * Returns true only for the exact marker string, and a null identifier is compared as empty,
     * which gives false.
     */
    protected fun isFirstFoundDevice(identifier: String?): Boolean {
        return "FirstFoundDevice__DefinedByStar" == (identifier ?: "")
    }

    // Discards any data still waiting to be read.
    override fun connect() {
        if (!isOpen) {
            val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
            Logger.forObject(this).log { Logger.message(e) }
            throw e
        }
        // Each pass asks readResponse for up to 1024 bytes and stops at the first empty result, so
        // the loop runs for as long as the device keeps returning data.
        while (true) {
            val response = readResponse(1024)
            if (response.isEmpty()) {
                break
            }
        }
    }

    override fun disconnect() {
        if (!isOpen) {
            val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
            Logger.forObject(this).log { Logger.message(e) }
            throw e
        }
        // If release throws, isOpen stays true.
        release()
        isOpen = false
    }

    /**
     * Prepares and opens the device but does not set isOpen, which setReadTimeout sets once its
     * second step succeeds.
     */
    final override fun setWriteTimeout(timeoutMilliseconds: Int) {
        if (isOpen) {
            val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.AlreadyOpened.message)
            Logger.forObject(this).log { Logger.message(e) }
            throw e
        }
        prepare()
        openDevice(timeoutMilliseconds)
    }

    // Opens the port; both steps share the given time budget.
    final override fun setReadTimeout(timeoutMilliseconds: Int) {
        // The watch starts before the checks so that time spent opening is taken off the budget:
        // with 5000 ms, if opening takes 1200 ms, setTimeout receives 3800.
        val opentimer = Stopwatch()
        opentimer.start()
        if (isOpen) {
            val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.AlreadyOpened.message)
            Logger.forObject(this).log { Logger.message(e) }
            throw e
        }
        setWriteTimeout(timeoutMilliseconds - opentimer.elapsedMillis().toInt())
        try {
            setTimeout(timeoutMilliseconds - opentimer.elapsedMillis().toInt())
        } catch (e: Exception) {
            // The device opened by the first step is released, as disconnect can't do it for a
            // port marked closed.
            release()
            throw e
        }
        // This is set only after both steps succeed, so a failure leaves the port closed and the
        // guarded calls keep throwing.
        isOpen = true
    }

    override fun write(data: List<Byte?>, timeoutMilliseconds: Int) {
        if (!isOpen) {
            val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
            Logger.forObject(this).log { Logger.message(e) }
            throw e
        }
        // prepare runs before every write, just as it does before opening and ranged reads.
        prepare()
        writeToDevice(data, timeoutMilliseconds)
    }

    override fun readResponse(size: Int): List<Byte?> {
        if (!isOpen) {
            val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
            Logger.forObject(this).log { Logger.message(e) }
            throw e
        }
        return readFromDevice(size)
    }

    override fun readBytesInRange(range: Range<Int?>): List<Byte?> {
        if (!isOpen) {
            val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
            Logger.forObject(this).log { Logger.message(e) }
            throw e
        }
        return readRangeFromDevice(range)
    }

    override val name: String
        get() = address

    override fun readBytes(length: Int): List<Byte?> {
        if (!isOpen) {
            val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
            Logger.forObject(this).log { Logger.message(e) }
            throw e
        }
        return readNonBlocking(length)
    }

    /**
     * Each read asks only for the bytes still missing, so for a length of 8, a first read of 5
     * bytes makes the next request 3.
     */
    override fun readBytesRange(length: Int, timeoutMilliseconds: Int): List<Byte?> {
        if (!isOpen) {
            val e = StarIO10InvalidOperationException(StarIO10ErrorMessage.NotOpened.message)
            Logger.forObject(this).log { Logger.message(e) }
            throw e
        }
        prepare()
        val data: MutableList<Byte?> = ArrayList()
        val stopWatch = Stopwatch()
        stopWatch.start()
        do {
            data.addAll(readResponse(length - data.size))
            if (data.size == length) {
                return data
            }
            // The check comes after each read, so a read that completes the count is returned even
            // past the deadline, and the exception is thrown only once elapsed time strictly
            // exceeds the timeout, with the collected bytes dropped.
            if (timeoutMilliseconds < stopWatch.elapsedMillis()) {
                val e =
                    StarIO10CommunicationException(StarIO10ErrorMessage.RequestTimedOut.message)
                Logger.forObject(this).log { Logger.message(e) }
                throw e
            }
            Thread.sleep(10)
        } while (true)
    }

    /**
     * These are the subclass hooks: prepare is called before opening, writing and ranged reads,
     * and release is called on disconnect and when setTimeout fails during opening.
     */
    abstract fun prepare()
    abstract fun release()
    abstract fun openDevice(timeoutMilliseconds: Int)
    abstract fun setTimeout(timeoutMilliseconds: Int)
    abstract fun readFromDevice(size: Int): List<Byte?>
    abstract fun readRangeFromDevice(range: Range<Int?>): List<Byte?>
    abstract fun readNonBlocking(length: Int): List<Byte?>
    abstract fun writeToDevice(data: List<Byte?>, timeoutMilliseconds: Int)
}
