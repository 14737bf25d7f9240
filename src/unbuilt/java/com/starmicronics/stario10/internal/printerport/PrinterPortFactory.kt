/*
 * Builds the PrinterPort that fits a raw port's interface type, the printer's emulation and, in
 * some cases, model features. Selection goes by interface first and then by emulation, and each
 * branch casts the raw port to the concrete class that its port needs. Every unsupported
 * combination is logged and raised as StarIO10UnknownException. The chosen port has its emulation
 * assigned before it is returned.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.StarPrinterEmulation
import com.starmicronics.stario10.StarPrinterModel
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerspec.isFeatureG
import com.starmicronics.stario10.internal.printerspec.isFeatureR
import com.starmicronics.stario10.internal.rawport.BluetoothRawPort
import com.starmicronics.stario10.internal.rawport.RawPort
import com.starmicronics.stario10.internal.rawport.SerialRawPort
import com.starmicronics.stario10.internal.rawport.TcpRawPort
import com.starmicronics.stario10.internal.rawport.UsbRawPort

/**
 * The private constructor leaves create as the only entry point.
 */
internal class PrinterPortFactory private constructor() {

    companion object {

        /**
         * Each cast throws ClassCastException if port is not the expected raw-port class, for
         * example an EscPos LAN request whose port is not a TcpRawPort.
         */
        fun create(port: RawPort, emulation: StarPrinterEmulation, model: StarPrinterModel): PrinterPort {
            val result: BasePrinterPort
            when (port.interfaceType) {
                InterfaceType.Lan -> {
                    result = when (emulation) {
                        StarPrinterEmulation.StarLine, StarPrinterEmulation.StarDot, StarPrinterEmulation.StarGraphic, StarPrinterEmulation.StarPRNT -> {
                            // All four Star emulations share one port class on LAN, and the
                            // model's isFeatureR result is passed in as a flag.
                            BufferedPrinterPort(port as TcpRawPort, model.isFeatureR())
                        }
                        StarPrinterEmulation.EscPos -> {
                            LanEscPosPort(port as TcpRawPort)
                        }
                        else -> {
                            val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
                            Logger.forObject(this).log { Logger.describe(e) }
                            throw e
                        }
                    }
                }
                InterfaceType.Bluetooth -> {
                    // StarLine, StarDot, StarGraphic and StarPRNT share BluetoothStarPort, while
                    // EscPos and EscPosMobile each get their own port.
                    result = when (emulation) {
                        StarPrinterEmulation.StarLine, StarPrinterEmulation.StarDot, StarPrinterEmulation.StarGraphic, StarPrinterEmulation.StarPRNT -> {
                            BluetoothStarPort(port as BluetoothRawPort)
                        }
                        StarPrinterEmulation.EscPos -> {
                            BluetoothEscPosPort(port as BluetoothRawPort)
                        }
                        StarPrinterEmulation.EscPosMobile -> {
                            BluetoothEscPosMobilePort(port as BluetoothRawPort)
                        }
                        else -> {
                            val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
                            Logger.forObject(this).log { Logger.describe(e) }
                            throw e
                        }
                    }
                }
                InterfaceType.Usb -> {
                    // A UsbRawPort always gets DirectPrinterPort, whatever the emulation, Unknown
                    // included; other USB raw ports are cast to SerialRawPort and split by
                    // emulation.
                    if (port is UsbRawPort) {
                        result = DirectPrinterPort(port)
                    } else {
                        result = when (emulation) {
                            StarPrinterEmulation.StarLine, StarPrinterEmulation.StarDot, StarPrinterEmulation.StarGraphic, StarPrinterEmulation.StarPRNT -> {
                                // Models with isFeatureG use UsbStarPort, and other Star-emulation
                                // models use SessionPrinterPort.
                                if (model.isFeatureG()) {
                                    UsbStarPort(port as SerialRawPort)
                                } else {
                                    SessionPrinterPort(port as SerialRawPort)
                                }
                            }
                            StarPrinterEmulation.EscPos -> {
                                UsbEscPosPort(port as SerialRawPort)
                            }
                            else -> {
                                val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
                                Logger.forObject(this).log { Logger.describe(e) }
                                throw e
                            }
                        }
                    }
                }
                else -> {
                    // Any other interface type is rejected the same way as an unsupported
                    // emulation.
                    val e = StarIO10UnknownException(StarIO10ErrorMessage.unknownErrorMessage())
                    Logger.forObject(this).log { Logger.describe(e) }
                    throw e
                }
            }
            // This is needed because BasePrinterPort starts at Unknown; for example, Bluetooth
            // with EscPosMobile returns a BluetoothEscPosMobilePort whose emulation reads
            // EscPosMobile.
            result.emulation = emulation
            return result
        }
    }
}
