/*
 * Sends a byte payload to a target chosen by its id: a Bluetooth address, the built-in printer, or
 * a USB device matched by device name. Every branch checks the payload inside its lock before
 * writing. On USB, SPRT printers are written through SprtPrinter, and other devices get chunked
 * bulk transfers over a session the module keeps. Any USB failure closes that session. It is then
 * rethrown as-is or wrapped by usbFailure with the phase reached, whether transfer began and a
 * device snapshot.
 */
package expo.modules.airposusbprinter

class PrintBytesAction(
    private val id: String,
    private val module: AirposUsbPrinterModule,
    private val bytes: List<Int>,
) {
    /**
     * Ids prefixed "bt:" go to Bluetooth under bluetoothWriteLock. All other ids use usbWriteLock,
     * so Bluetooth and USB writes never block each other.
     */
    suspend operator fun invoke() = if (id.startsWith("bt:")) synchronized(module.bluetoothWriteLock) {
        requireValidPayload()
        module.bluetooth.write(id.removePrefix("bt:"), bytes)
    } else if (id == SunmiBuiltInPrinter.ID)
            synchronized(module.usbWriteLock) {
                requireValidPayload()
                module.builtIn.write(bytes)
            }
    else synchronized(module.usbWriteLock) {
        requireValidPayload()
        // Set once the bulk transfer loop has begun, so a failure may have printed partially.
        var usbPhaseStarted = false
        // These defaults are what usbFailure receives if an earlier step throws. For example, a
        // failing deviceList reports phase "lookup" with snapshot "unavailable".
        var snapshot = "unavailable"
        var usbPhaseName = "lookup"
        module.traceUsb("write:selected=${id.take(80)}")
        try {
            val devices = module.manager.deviceList
            snapshot = module.usbSnapshot(devices)
            val candidates = devices.values.filter { it.deviceName == id }
            // Null both when no device matches and when several do, so a duplicate name is treated
            // as disconnected.
            val device = candidates.singleOrNull()
            if (device == null) {
                module.closeUsb(id)
                error("Printer disconnected. Nothing sent.")
            }
            if (module.isSprtPrinter(device)) {
                module.closeUsb(id)
                SprtPrinter.writeUsb(module.context, device, bytes)
            } else {
                usbPhaseName = "open-interface"
                val session = module.usbSession(device)
                usbPhaseName = "transfer"
                val payload = bytes.map(Int::toByte).toByteArray()
                var offset = 0
                // Each call sends at most 4096 bytes with a 3000 ms timeout, and the offset
                // advances by the count actually sent. For example, 10,000 bytes sent in full go
                // as 4096, 4096 and 1808.
                while (offset < payload.size) {
                    usbPhaseStarted = true
                    val sent =
                            session.connection.bulkTransfer(
                                    session.endpoint,
                                    payload,
                                    offset,
                                    minOf(4096, payload.size - offset),
                                    3000
                            )
                    // A zero or negative count stops the loop. By then usbPhaseStarted is true, so
                    // part of the payload may already have printed.
                    if (sent <= 0)
                            error(
                                    "USB transfer interrupted. Printing outcome unknown; check the paper before printing again."
                            )
                    offset += sent
                }
                mapOf("state" to "sent", "bytesSent" to offset)
            }
        } catch (error: Exception) {
            module.closeUsb(id)
            // Messages that already carry an outcome tag are rethrown unchanged rather than
            // wrapped a second time.
            if (error.message?.contains("[USB_OUTCOME_UNKNOWN]") == true ||
                            error.message?.contains("[USB_NOT_SENT]") == true
            )
                    throw error
            throw module.usbFailure(
                    usbPhaseName,
                    id,
                    error,
                    usbPhaseStarted,
                    snapshot
            )
        }
    }

    // Payload must be non-empty, at most 2,000,000 entries, each in 0..255.
    private fun requireValidPayload() {
        require(bytes.isNotEmpty() && bytes.size <= 2_000_000 && bytes.all { it in 0..255 }) {
            "Invalid print payload."
        }
    }
}
