/*
 * Holding the Bluetooth write lock, drops SprtPrinter's connection to the address, reconnects
 * through the module's own Bluetooth link, and returns true.
 */
package expo.modules.airposusbprinter

class ReconnectBluetoothAction(
    private val module: AirposUsbPrinterModule,
    private val address: String,
) {
    suspend operator fun invoke() = synchronized(module.bluetoothWriteLock) {
        SprtPrinter.disconnectBluetooth(address)
        module.bluetooth.connect(address)
        true
    }
}
