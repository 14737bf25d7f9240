/*
 * Closes every open USB session while holding the USB write lock, then disconnects SprtPrinter's
 * Bluetooth link while holding the Bluetooth write lock.
 */
package expo.modules.airposusbprinter

class CloseAllRunnable(private val module: AirposUsbPrinterModule) : Runnable {
    override fun run() {
        synchronized(module.usbWriteLock) {
            // Iterates over a copy of the keys, so changes closeUsb makes to the map cannot
            // disturb the loop.
            module.usbSessions.keys.toList().forEach(module::closeUsb)
        }
        synchronized(module.bluetoothWriteLock) {
            SprtPrinter.disconnectBluetooth()
        }
    }
}
