package expo.modules.airposusbprinter

internal suspend fun closeBluetooth(module: AirposUsbPrinterModule, address: String) {
    // Holding writeLock keeps a close from cutting into a write in progress.
    synchronized(module.writeLock) {
        module.bluetooth.close(address)
        SprtPrinter.disconnectBluetooth(address)
    }
}
