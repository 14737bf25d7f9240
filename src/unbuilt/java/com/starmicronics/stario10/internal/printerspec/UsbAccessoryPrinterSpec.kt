/*
 * Resolves printer information and emulation for a USB accessory port. It takes the accessory from
 * the port or else searches for it by address, then matches the accessory's reported model as an
 * alias.
 */
package com.starmicronics.stario10.internal.printerspec

import android.content.Context
import com.starmicronics.stario10.StarIO10NotFoundException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.rawport.UsbRawPort
import com.starmicronics.stario10.internal.stardevicediscoverymanager.UsbAccessoryStarDeviceDiscoveryManager

class UsbAccessoryPrinterSpec(override val port: UsbRawPort, private val context: Context) : AbstractPrinterSpec(port) {
    override fun resolveInfo(retryCount: Int) {
        val accessory = port.accessory ?: run {
            UsbAccessoryStarDeviceDiscoveryManager.findAccessory(port.address, context)
        }
        // When no accessory is found, the method logs and throws StarIO10NotFoundException,
        // leaving printerInformation and emulation unchanged.
        if (accessory == null) {
            val e = StarIO10NotFoundException(StarIO10ErrorMessage.DeviceNotFound.message)
            Logger.getLogger(this).e { Logger.getStackTraceString(e) }
            throw e
        }

        val printerInformation = PrinterModel.lookupInfoByAlias(accessory.model)

        this.printerInformation = printerInformation

        // This is assigned after printerInformation because it is read from the model just stored.
        this.emulation = this.printerInformation.model.emulation
    }
}
