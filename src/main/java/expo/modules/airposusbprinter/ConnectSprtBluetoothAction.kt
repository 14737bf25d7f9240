/*
 * Holding the Bluetooth write lock, closes the module's own Bluetooth link to the address before
 * SprtPrinter connects to that same address.
 */
package expo.modules.airposusbprinter

class ConnectSprtBluetoothAction(
    private val module: AirposUsbPrinterModule,
    private val address: String,
) {
    suspend operator fun invoke() = synchronized(module.bluetoothWriteLock) {
        module.bluetooth.close(address)
        SprtPrinter.connectBluetooth(module.context, address)
    }
}
