package expo.modules.airposusbprinter

internal suspend fun closeBluetooth(module: AirposUsbPrinterModule, address: String) {
    // Holding bluetoothWriteLock keeps a close from cutting into a write in progress.
    synchronized(module.bluetoothWriteLock) {
        module.bluetooth.close(address)
        SprtPrinter.disconnectBluetooth(address)
    }
}
