/*
 * Asks the built-in printer to open its drawer while holding the USB write lock.
 */
package expo.modules.airposusbprinter

class OpenDrawerAction(private val module: AirposUsbPrinterModule) {
    suspend operator fun invoke() = synchronized(module.usbWriteLock) {
        module.builtIn.openDrawer()
    }
}
