/*
 * Stand-in for the SPRT printer SDK's Bluetooth Classic port: an SPP socket to the device.
 */
package com.printer.sdk.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.os.Handler
import com.printer.sdk.BasePrinterPort
import java.util.UUID

class BluetoothPort(private val device: BluetoothDevice, private val handler: Handler?) : BasePrinterPort() {
  private var socket: BluetoothSocket? = null

  override fun open(): Boolean = runCatching {
    close()
    device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"))
      .also { socket = it }
      .connect()
  }.isSuccess

  override fun write(data: ByteArray): Int = runCatching {
    val output = requireNotNull(socket).outputStream
    output.write(data)
    output.flush()
    data.size
  }.getOrDefault(-1)

  override fun close() {
    socket?.let { runCatching { it.close() } }
    socket = null
  }
}
