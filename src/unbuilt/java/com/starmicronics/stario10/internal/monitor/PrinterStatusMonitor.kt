/*
 * Turns successive printer statuses into change callbacks on the delegate by comparing each field
 * with the previous status. It sends no request, counts as always active and accepts any reply, so
 * it takes part only through the status read. The first status after creation has nothing to
 * compare with, so the current state of every field is reported.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.log.Logger

class PrinterStatusMonitor(private val printerDelegate: PrinterDelegate?) : DeviceMonitor {
    /**
     * Set only after all four checks have run, so every check compares against the same previous
     * status.
     */
    private var lastStatus: StarPrinterStatus? = null
    private val emptyRequest: List<Byte> = emptyList()

    override fun getRequest() = emptyRequest

    override fun isActive() = true

    /**
     * Returning true lets PrinterMonitor drop this monitor from its read loop at the first check.
     */
    override fun filter(response: List<Byte>) = true

    override fun onStatus(status: StarPrinterStatus) {
        val lastStatus = this.lastStatus
        notifyErrorChange(lastStatus, status)
        notifyPaperEmptyChange(lastStatus, status)
        notifyPaperNearEmptyChange(lastStatus, status)
        notifyCoverChange(lastStatus, status)
        this.lastStatus = status
    }

    private fun notifyErrorChange(lastStatus: StarPrinterStatus?, current: StarPrinterStatus) {
        // Example: a previous hasError of false and a current one of true calls onError; receiving
        // the same status again calls nothing.
        if (lastStatus != null && lastStatus.hasError == current.hasError) {
            return
        }

        when (current.hasError) {
            true -> notifyError()
            else -> notifyReady()
        }
    }

    private fun notifyPaperEmptyChange(lastStatus: StarPrinterStatus?, current: StarPrinterStatus) {
        if (lastStatus != null && lastStatus.paperEmpty == current.paperEmpty) {
            return
        }

        when (current.paperEmpty) {
            true -> notifyPaperEmpty()
            else -> notifyPaperReady()
        }
    }

    private fun notifyPaperNearEmptyChange(lastStatus: StarPrinterStatus?, current: StarPrinterStatus) {
        if (lastStatus != null && lastStatus.paperNearEmpty == current.paperNearEmpty) {
            return
        }

        // Only the change to near-empty is reported; going back to not near-empty produces no
        // callback.
        when (current.paperNearEmpty) {
            true -> notifyPaperNearEmpty()
            else -> Unit
        }
    }

    private fun notifyCoverChange(lastStatus: StarPrinterStatus?, current: StarPrinterStatus) {
        if (lastStatus != null && lastStatus.coverOpen == current.coverOpen) {
            return
        }

        when (current.coverOpen) {
            true -> notifyCoverOpened()
            else -> notifyCoverClosed()
        }
    }

    /**
     * Each notify helper logs at error level when a delegate is set and then calls the matching
     * delegate method; with a null delegate nothing happens.
     */
    private fun notifyCoverClosed() {
        if (printerDelegate != null) {
            Logger.of(this).e { Logger.defaultMessage() }
        }
        printerDelegate?.onCoverClosed()
    }

    private fun notifyCoverOpened() {
        if (printerDelegate != null) {
            Logger.of(this).e { Logger.defaultMessage() }
        }
        printerDelegate?.onCoverOpened()
    }

    private fun notifyError() {
        if (printerDelegate != null) {
            Logger.of(this).e { Logger.defaultMessage() }
        }
        printerDelegate?.onError()
    }

    private fun notifyPaperEmpty() {
        if (printerDelegate != null) {
            Logger.of(this).e { Logger.defaultMessage() }
        }
        printerDelegate?.onPaperEmpty()
    }

    private fun notifyPaperNearEmpty() {
        if (printerDelegate != null) {
            Logger.of(this).e { Logger.defaultMessage() }
        }
        printerDelegate?.onPaperNearEmpty()
    }

    private fun notifyPaperReady() {
        if (printerDelegate != null) {
            Logger.of(this).e { Logger.defaultMessage() }
        }
        printerDelegate?.onPaperReady()
    }

    private fun notifyReady() {
        if (printerDelegate != null) {
            Logger.of(this).e { Logger.defaultMessage() }
        }
        printerDelegate?.onReady()
    }
}
