/*
 * Resolves printer information and emulation for a serial USB device port, finding the device by
 * address when the port holds none and matching its product name as an alias.
 */
package com.starmicronics.stario10.internal.printerspec

import android.content.Context
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.SerialRawPort
import com.starmicronics.stario10.internal.stardevicediscoverymanager.UsbDeviceStarDeviceDiscoveryManager

class UsbDevicePrinterSpec(override val port: SerialRawPort, private val context: Context) : AbstractPrinterSpec(port) {
    override fun resolveInfo(retryCount: Int) {
        val device = port.device ?: run {
            UsbDeviceStarDeviceDiscoveryManager.findDevice(port.address, context)
        }
        // A missing device and a null product name both end here; the let block always throws, so
        // productName is non-null below.
        val productName = device?.productName ?: let {
            val e = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.message)
            Logger.getLogger(this).e { Logger.getStackTraceString(e) }
            throw e
        }

        val printerInformation = PrinterModel.lookupInfoByAlias(productName)

        this.printerInformation = printerInformation

        this.emulation = this.printerInformation.model.emulation
    }
}
