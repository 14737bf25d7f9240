/*
 * Releases the SprtPrinter link for an address, then reports module.bluetooth status under
 * bluetoothWriteLock.
 */
package expo.modules.airposusbprinter

internal suspend fun bluetoothStatus(module: AirposUsbPrinterModule, address: String): Map<String, Any?> =
    synchronized(module.bluetoothWriteLock) {
        SprtPrinter.disconnectBluetooth(address)
        module.bluetooth.status(address)
    }
