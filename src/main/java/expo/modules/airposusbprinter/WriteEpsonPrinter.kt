package expo.modules.airposusbprinter

internal suspend fun writeEpsonPrinter(
    module: AirposUsbPrinterModule,
    address: String,
    bytes: List<Int>
): Map<String, Any?> = synchronized(module.bluetoothWriteLock) {
    // Both other Bluetooth holders of this address are released under bluetoothWriteLock
    // before EpsonPrinter writes.
    module.bluetooth.close(address)
    SprtPrinter.disconnectBluetooth(address)
    EpsonPrinter.write(module.context, address, bytes)
}
