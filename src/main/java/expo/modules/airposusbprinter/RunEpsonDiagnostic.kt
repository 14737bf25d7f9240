/*
 * Frees the address from both other Bluetooth holders under bluetoothWriteLock, then returns
 * EpsonDiagnostic's result.
 */
package expo.modules.airposusbprinter

internal suspend fun runEpsonDiagnostic(
    module: AirposUsbPrinterModule,
    address: String
): String = synchronized(module.bluetoothWriteLock) {
    module.bluetooth.close(address)
    SprtPrinter.disconnectBluetooth(address)
    EpsonDiagnostic.run(module.context, address)
}
