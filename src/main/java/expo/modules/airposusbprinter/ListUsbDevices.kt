/*
 * Builds one combined device list. Each attached USB device becomes a map with its id, label, IDs,
 * serial, permission and printer support, followed by the Bluetooth entries and then the built-in
 * entries.
 */
package expo.modules.airposusbprinter

import android.util.Log

internal suspend fun listUsbDevices(module: AirposUsbPrinterModule): List<Map<String, Any?>> {
    val devices = module.manager.deviceList
    module.traceUsb("list:${module.usbSnapshot(devices)}")
    val usbDevices = devices.values.map { device ->
        val interfaceClasses = (0 until device.interfaceCount).map { device.getInterface(it).interfaceClass }
        // Supported is true whenever module.output returns non-null for the device.
        val supported = module.output(device) != null
        Log.i("AirposUsbPrinter", "USB device ${device.deviceId}: interface classes=$interfaceClasses, printerOutput=$supported")
        mapOf(
            "id" to device.deviceName,
            // SPRT printers use their trimmed product name when it is available
            "label" to if (module.isSprtPrinter(device)) {
                // A throwing or blank productName falls back to the generic label.
                runCatching { device.productName?.trim()?.takeIf { it.isNotEmpty() } }.getOrNull() ?: "SPRT USB printer"
            } else {
                "USB device ${device.deviceId}"
            },
            "vendorId" to device.vendorId,
            "productId" to device.productId,
            "serial" to if (module.manager.hasPermission(device)) {
                // The serial is read only with permission, and a throwing read gives null instead
                // of failing the whole list.
                try {
                    device.serialNumber
                } catch (e: Exception) {
                    null
                }
            } else null,
            "permitted" to module.manager.hasPermission(device),
            "supported" to supported,
            "interfaceClasses" to interfaceClasses.joinToString(", ")
        )
    }
    // If the Bluetooth listing fails, only the USB and built-in entries are returned.
    val bluetoothDevices = runCatching { module.bluetoothDevices(module.bluetooth.list()) }.getOrDefault(emptyList())
    return usbDevices + bluetoothDevices + module.builtIn.list()
}
