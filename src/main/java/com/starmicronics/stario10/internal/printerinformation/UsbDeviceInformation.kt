/*
 * Holds one Android UsbDevice as a data class, so equality follows that device.
 */
package com.starmicronics.stario10.internal.printerinformation

import android.hardware.usb.UsbDevice

internal data class UsbDeviceInformation(val device: UsbDevice)
