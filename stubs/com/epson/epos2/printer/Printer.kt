/*
 * Stand-in for the Epson ePOS2 SDK's Printer over Bluetooth: connect("BT:address") opens an SPP
 * socket to the bonded device, the add* calls buffer ESC/POS bytes, sendData writes them, asks the
 * printer for its status (DLE EOT 1 to 4) and reports a code (0, or ERR_TIMEOUT when it does not
 * answer) and that status to the listener on another thread; disconnect closes the socket.
 */
package com.epson.epos2.printer

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import com.epson.epos2.Epos2Exception
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID

fun interface ReceiveListener {
  fun onPtrReceive(printer: Printer, code: Int, status: PrinterStatusInfo?, printJobId: String?)
}

class PrinterStatusInfo(val online: Boolean, val coverOpen: Boolean, val paper: String, val errorStatus: String)

class Printer(val series: Int, val lang: Int, private val context: Context) {
  private val buffer = ByteArrayOutputStream()
  private var socket: BluetoothSocket? = null
  private var listener: ReceiveListener? = null

  fun setReceiveEventListener(listener: ReceiveListener?) { this.listener = listener }

  fun connect(target: String, timeout: Int) {
    if (socket != null) throw Epos2Exception(Epos2Exception.ERR_ILLEGAL)
    if (!target.startsWith("BT:") || timeout <= 0) throw Epos2Exception(Epos2Exception.ERR_PARAM)
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device = adapter?.bondedDevices?.firstOrNull { it.address == target.removePrefix("BT:") }
      ?: throw Epos2Exception(Epos2Exception.ERR_CONNECT)
    val candidate = device.createRfcommSocketToServiceRecord(SPP)
    try {
      candidate.connect()
    } catch (error: IOException) {
      runCatching { candidate.close() }
      throw Epos2Exception(Epos2Exception.ERR_CONNECT)
    }
    socket = candidate
  }

  fun addCommand(data: ByteArray) = buffer.write(data)
  fun addText(text: String) = buffer.write(text.toByteArray(Charsets.US_ASCII))
  fun addFeedLine(lines: Int) = buffer.write(byteArrayOf(0x1B, 0x64, lines.toByte()))
  fun clearCommandBuffer() = buffer.reset()

  fun sendData(timeout: Int) {
    val open = socket ?: throw Epos2Exception(Epos2Exception.ERR_ILLEGAL)
    val replies = try {
      open.outputStream.write(buffer.toByteArray() + STATUS_QUERIES)
      open.outputStream.flush()
      open.inputStream
    } catch (error: IOException) {
      throw Epos2Exception(Epos2Exception.ERR_DISCONNECT)
    }
    Thread {
      val status = runCatching {
        val deadline = System.currentTimeMillis() + timeout
        val bytes = ArrayList<Int>()
        while (bytes.size < 4 && System.currentTimeMillis() < deadline) {
          if (replies.available() > 0) bytes.add(replies.read()) else Thread.sleep(10)
        }
        bytes.takeIf { it.size == 4 }
      }.getOrNull()
      listener?.onPtrReceive(
        this,
        if (status == null) Epos2Exception.ERR_TIMEOUT else 0,
        status?.let {
          // ESC/POS real-time status bits: offline, cover open, paper end, (un)recoverable error.
          PrinterStatusInfo(
            online = it[0] and 0x08 == 0,
            coverOpen = it[1] and 0x04 != 0,
            paper = if (it[3] and 0x60 != 0) "empty" else if (it[3] and 0x0C != 0) "nearEnd" else "ok",
            errorStatus = if (it[2] and 0x68 != 0) "error" else "none",
          )
        },
        null,
      )
    }.start()
  }

  fun disconnect() {
    val open = socket ?: throw Epos2Exception(Epos2Exception.ERR_ILLEGAL)
    socket = null
    runCatching { open.close() }
  }

  private companion object {
    val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    val STATUS_QUERIES = byteArrayOf(0x10, 0x04, 0x01, 0x10, 0x04, 0x02, 0x10, 0x04, 0x03, 0x10, 0x04, 0x04)
  }
}
