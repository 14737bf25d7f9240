/*
 * Polls a printer port and hands each result to up to four device monitors, each built from a
 * delegate and the printer model. Setting a delegate or the model rebuilds the matching monitors.
 * poll repeats one exchange under the shared mutex, then waits 500 ms, until the gate fires. A
 * StarIO10Exception is reported to every delegate and to the status listener, and then onStop is
 * called.
 */
package com.starmicronics.stario10.internal.monitor

import com.starmicronics.stario10.DisplayDelegate
import com.starmicronics.stario10.DrawerDelegate
import com.starmicronics.stario10.InputDeviceDelegate
import com.starmicronics.stario10.PrinterDelegate
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerport.PrinterPort
import com.starmicronics.stario10.internal.util.Monitor
import com.starmicronics.stario10.internal.util.Stopwatch
import com.starmicronics.stario10.internal.util.TimerGate
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PrinterMonitor(private val mutex: Mutex) : Monitor() {
    var printerDelegate: PrinterDelegate? = null
        set(value) {
            field = value
            printerMonitor = MonitorFactory.createPrinterMonitor(value)
        }
    var drawerDelegate: DrawerDelegate? = null
        set(value) {
            field = value
            drawerMonitor = MonitorFactory.createDrawerMonitor(value)
        }
    var inputDeviceDelegate: InputDeviceDelegate? = null
        set(value) {
            field = value
            inputDeviceMonitor = MonitorFactory.createInputDeviceMonitor(value, model)
        }
    var displayDelegate: DisplayDelegate? = null
        set(value) {
            field = value
            displayMonitor = MonitorFactory.createDisplayMonitor(value, model)
        }
    /**
     * Rebuilds all four monitors, not only the model-gated ones, so any state a monitor keeps,
     * such as the last status it saw, starts over; delegates set before the model are checked
     * again against the new model here.
     */
    var model: StarPrinterModel = StarPrinterModel.Unknown
        set(value) {
            field = value
            printerMonitor = MonitorFactory.createPrinterMonitor(printerDelegate)
            drawerMonitor = MonitorFactory.createDrawerMonitor(drawerDelegate)
            inputDeviceMonitor = MonitorFactory.createInputDeviceMonitor(inputDeviceDelegate, value)
            displayMonitor = MonitorFactory.createDisplayMonitor(displayDelegate, value)
        }
    var statusListener: StatusListener? = null
    var port: PrinterPort? = null

    /**
     * Each of these is null when its delegate is null or MonitorFactory rejects the model; only
     * non-null ones take part in an exchange.
     */
    private var printerMonitor: DeviceMonitor? = null
    private var drawerMonitor: DeviceMonitor? = null
    private var inputDeviceMonitor: DeviceMonitor? = null
    private var displayMonitor: DeviceMonitor? = null

    override fun onReset() {
    }

    fun start() {
        onStart()
    }

    fun stop() {
        onStop()
    }

    override suspend fun poll(gate: TimerGate) {
        val localPort = port ?: run {
            Logger.of(this).e { StarIO10ErrorMessage.MonitorPortIsNull }
            return
        }
        // This budget in milliseconds covers one whole exchange: the status read, the write and
        // the read loop together.
        val timeout = 10000
        while (true) {
            if (gate.isFired) {
                return
            }
            // Other holders of the same mutex cannot use the port during an exchange; the 500 ms
            // delay runs outside the lock.
            mutex.withLock {
                processResponses(localPort, timeout)
            }
            delay(500L)
        }
    }

    private fun processResponses(port: PrinterPort, timeout: Int) {
        val stopwatch = Stopwatch()
        stopwatch.start()

        val monitors = collectMonitors().takeUnless { it.isEmpty() } ?: return
        var isPolling = false
        // Non-empty requests are joined in collectMonitors order into one write, so a 3-byte and a
        // 5-byte request give one 8-byte write.
        val request = monitors.mapNotNull { monitor ->
            isPolling = isPolling or monitor.isActive()
            monitor.getRequest().takeIf { it.isNotEmpty() }
        }.flatten().toMutableList()
        try {
            port.connect()
            if (isPolling) {
                // Each step gets what is left of the budget: if 2500 ms have passed, the status
                // read gets 7500 ms.
                val status = port.getStatusWithTimeout(timeout - stopwatch.elapsedMilliseconds().toInt())
                monitors.onEach { monitor ->
                    if (isRunning && !isCancelled) {
                        monitor.onStatus(status)
                    } else {
                        // This non-local return leaves processResponses and skips the write.
                        return
                    }
                }
            }
            if (request.isNotEmpty()) {
                port.write(request, timeout - stopwatch.elapsedMilliseconds().toInt())
                val remainingMonitors = mutableListOf<DeviceMonitor>().apply { addAll(monitors) }
                val buffer = mutableListOf<Byte>()
                // Read until every monitor has taken its answer or the timeout has passed.
                do {
                    val response = port.readResponse(1024)
                    buffer += response
                    // Loops over a copy so that monitors can be removed inside the loop; each
                    // filter sees the whole buffer gathered so far, not only the latest chunk.
                    remainingMonitors.toTypedArray().onEach { monitor ->
                        if (!isRunning || isCancelled) {
                            return
                        }
                        if (monitor.filter(buffer)) {
                            remainingMonitors.remove(monitor)
                        }
                    }
                } while (remainingMonitors.isNotEmpty() && timeout >= stopwatch.elapsedMilliseconds())
            }
        } catch (ex: StarIO10Exception) {
            // Only StarIO10Exception is caught here; the four delegates are told first, then the
            // listener.
            notifyPrinterError(ex)
            notifyDrawerError(ex)
            notifyInputDeviceError(ex)
            notifyDisplayError(ex)
            statusListener?.onCommunicationError(ex)
            onStop()
        }
    }

    /**
     * The four notify helpers log only when a delegate is set, then pass the exception on to it.
     */
    private fun notifyDisplayError(ex: StarIO10Exception) {
        if (displayDelegate != null) {
            Logger.of(this).e { Logger.defaultMessage() }
        }
        displayDelegate?.onCommunicationError(ex)
    }

    private fun notifyDrawerError(ex: StarIO10Exception) {
        if (drawerDelegate != null) {
            Logger.of(this).e { Logger.defaultMessage() }
        }
        drawerDelegate?.onCommunicationError(ex)
    }

    private fun notifyInputDeviceError(ex: StarIO10Exception) {
        if (inputDeviceDelegate != null) {
            Logger.of(this).e { Logger.defaultMessage() }
        }
        inputDeviceDelegate?.onCommunicationError(ex)
    }

    private fun notifyPrinterError(ex: StarIO10Exception) {
        if (printerDelegate != null) {
            Logger.of(this).e { Logger.defaultMessage() }
        }
        printerDelegate?.onCommunicationError(ex)
    }

    /**
     * This fixed order sets both the order in which status is delivered and the order in which
     * requests are joined.
     */
    private fun collectMonitors() =
        listOf(printerMonitor, drawerMonitor, inputDeviceMonitor, displayMonitor).filterNotNull()
}
