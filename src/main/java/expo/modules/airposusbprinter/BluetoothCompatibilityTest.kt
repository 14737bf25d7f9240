/*
 * Prints a fixed test text to a Bluetooth address under bluetoothWriteLock, after dropping any
 * open link from either holder. It returns bytesSent and the status read before closing.
 */
package expo.modules.airposusbprinter

internal suspend fun bluetoothCompatibilityTest(
    module: AirposUsbPrinterModule,
    address: String
): Map<String, Any?> = synchronized(module.bluetoothWriteLock) {
    module.bluetooth.close(address)
    SprtPrinter.disconnectBluetooth(address)
    try {
        module.bluetooth.connect(address, true)
        val text = "\u001b@AIRPOS BLUETOOTH COMPATIBILITY TEST\n\nUnauthenticated RFCOMM connection\nEND OF COMPATIBILITY TEST\n\n\n\n\n\n\n\n"
        val result = module.bluetooth.write(address, text.map { it.code })
        mapOf(
            "bytesSent" to result["bytesSent"],
            "status" to module.bluetooth.status(address)
        )
    } finally {
        // Closes even when connect or write throws.
        module.bluetooth.close(address)
    }
}
