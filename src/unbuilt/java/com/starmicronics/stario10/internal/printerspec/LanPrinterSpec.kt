/*
 * Resolves printer information and emulation for a TCP port, using the port's cached device
 * details or else network discovery with the given retry count.
 */
package com.starmicronics.stario10.internal.printerspec

import com.starmicronics.stario10.internal.rawport.TcpRawPort
import com.starmicronics.stario10.internal.stardevicediscoverymanager.TcpStarDeviceDiscoveryManager

internal class LanPrinterSpec(override val port: TcpRawPort) : AbstractPrinterSpec(port) {
    override fun resolveInfo(retryCount: Int) {
        val deviceInfo = port.deviceInfo ?: run {
            TcpStarDeviceDiscoveryManager.findDeviceInformation(port.address, retryCount)
        }

        var printerInformation = PrinterModel.byModelName(deviceInfo.model)

        // For models flagged isFeatureB, the model-name match is replaced by a match on the
        // device's firmware key.
        if (printerInformation.model.isFeatureB) {
            printerInformation = PrinterModel.byFirmwareKey(deviceInfo.firmwareKey ?: "")
        }

        this.printerInformation = printerInformation

        this.emulation = this.printerInformation.model.emulation
    }
}
