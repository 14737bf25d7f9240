/*
 * Writes raw bytes through SprtPrinter, over Bluetooth for "bt:" ids and over USB for all other
 * ids. Before writing, each path closes the module's own link to the target while holding the
 * matching write lock.
 */
package expo.modules.airposusbprinter

class WriteToDeviceAction(
    private val id: String,
    private val module: AirposUsbPrinterModule,
    private val bytes: List<Int>,
) {
    suspend operator fun invoke() = if (id.startsWith("bt:")) synchronized(module.bluetoothWriteLock) {
        val address = id.removePrefix("bt:")
        module.bluetooth.close(address)
        SprtPrinter.writeBluetooth(module.context, address, bytes)
    } else
            synchronized(module.usbWriteLock) {
                // If no device matches the name, or more than one does, this fails with the
                // [USB_NOT_SENT] tag before anything is sent.
                val device =
                        module.manager.deviceList.values.singleOrNull { it.deviceName == id }
                                ?: error(
                                        "[USB_NOT_SENT] SPRT printer disconnected. Nothing sent."
                                )
                module.closeUsb(id)
                SprtPrinter.writeUsb(module.context, device, bytes)
            }
}
