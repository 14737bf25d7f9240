/*
 * Stand-in for the SPRT printer SDK's USB port: bulk OUT transfers to the first interface of a
 * printer whose vendor id is one of SPRT_VENDOR_IDS.
 */
package com.printer.sdk.usb

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import com.printer.sdk.BasePrinterPort

class USBPort(private val context: Context, private val device: UsbDevice, private val handler: Handler?) : BasePrinterPort() {
  private var connection: UsbDeviceConnection? = null
  private var claimed: Pair<UsbInterface, UsbEndpoint>? = null

  override fun open(): Boolean {
    close()
    val usbInterface = (0 until device.interfaceCount).map(device::getInterface).firstOrNull() ?: return false
    val endpoint = (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint).firstOrNull {
      it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT
    } ?: return false
    val opened = (context.getSystemService(Context.USB_SERVICE) as UsbManager).openDevice(device) ?: return false
    if (!opened.claimInterface(usbInterface, true)) {
      opened.close()
      return false
    }
    connection = opened
    claimed = usbInterface to endpoint
    return true
  }

  override fun write(data: ByteArray): Int {
    val (_, endpoint) = claimed ?: return -1
    return connection?.bulkTransfer(endpoint, data, data.size, timeout) ?: -1
  }

  override fun close() {
    claimed?.let { (usbInterface) -> connection?.releaseInterface(usbInterface) }
    connection?.close()
    connection = null
    claimed = null
  }

  companion object {
    /** USB vendor ids that this stand-in treats as SPRT printers. */
    val SPRT_VENDOR_IDS = setOf(0x0483, 0x0FE6)
    private var timeout = 3000

    @JvmStatic
    fun isUsbPrinter(device: UsbDevice): Boolean = device.vendorId in SPRT_VENDOR_IDS

    @JvmStatic
    fun setTimeOut(milliseconds: Int) { timeout = milliseconds }
  }
}
