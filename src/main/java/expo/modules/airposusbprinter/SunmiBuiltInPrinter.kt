/*
 * Drives the device's built-in printer through its bound printer service, turning a raw byte
 * payload into service calls. Each public call goes through withService, which binds under one
 * lock, waits for a connection and unbinds afterward, so no service reference outlives a call.
 * write first splits the payload with SunmiRawCommands.commands and checks every image and cut
 * command before anything is sent. It then sends images as bitmaps, sends cuts through cutPaper,
 * and batches all other bytes into raw-data calls. Every service call is awaited through
 * awaitCommand, which turns callback failures and timeouts into exceptions.
 */
package expo.modules.airposusbprinter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class SunmiBuiltInPrinter(private val context: Context) {
  companion object {
    const val ID = "builtin:sunmi"
  }

  /**
   * Serialises withService so that binds and unbinds from different threads never overlap.
   */
  private val lock = Any()

  /** True when the built-in printer service binds and reports a printer. */
  val available: Boolean get() = list().isNotEmpty()

  /**
   * Binds the service only to read the serial number. Any failure, including a missing printer or
   * a timeout, yields an empty list rather than an exception, and available relies on that.
   */
  fun list(): List<Map<String, Any>> = try {
    withService { service ->
      listOf(
        mapOf(
          "id" to ID,
          "label" to "SUNMI built-in printer",
          "transport" to "builtin",
          "address" to "sunmi",
          "vendorId" to 0,
          "productId" to 0,
          "serial" to service.printerSerialNo,
          "permitted" to true,
          "supported" to true,
          "connected" to true,
          "interfaceClasses" to "AIDL"
        )
      )
    }
  } catch (_: Exception) {
    emptyList()
  }

  /**
   * Returns only after the service reports the drawer command as run. A rejection or timeout
   * throws with a message saying the outcome is unknown.
   */
  fun openDrawer(): Map<String, Any> = withService { service ->
    awaitCommand(recovery = "Drawer outcome unknown; check the drawer before trying again.") {
      service.openDrawer(it)
    }
    mapOf("state" to "sent")
  }

  /**
   * The whole payload is parsed and checked before any byte is sent, so a rejected command leaves
   * the printer untouched.
   */
  fun write(bytes: List<Int>): Map<String, Any> = withService { service ->
    val status = service.updatePrinterState()
    // 1 means the printer is ready
    if (status != 1) {
      throw IllegalStateException(
        "Built-in printer is not ready (status $status). Check paper, cover and temperature. Nothing sent."
      )
    }
    // toByte keeps only the low eight bits, so 255 and -1 become the same byte.
    val payload = bytes.map { it.toByte() }.toByteArray()
    val commands = SunmiRawCommands.commands(payload)
    commands.forEach { c ->
      if (payload[c.offset] == 0x1D.toByte() && payload[c.offset + 1] == 0x76.toByte()) {
        // Bytes four and five give the image row width in bytes, low byte first; 48 gives 384
        // pixels and 72 gives 576.
        val width = payload.unsigned(c.offset + 4) + payload.unsigned(c.offset + 5) * 256
        if (width != 48 && width != 72) {
          throw IllegalArgumentException("Unsupported SUNMI receipt width. Nothing sent.")
        }
      }
      if (payload[c.offset] == 0x1D.toByte() && payload[c.offset + 1] == 0x56.toByte()) {
        // A cut passes only if it ends the payload and its fourth byte is zero.
        val final = c.offset + c.length == payload.size &&
          payload[c.offset + 3] == 0.toByte()
        if (!final) {
          throw IllegalArgumentException("SUNMI receipts may only cut once, at the end. Nothing sent.")
        }
      }
    }

    val pending = ByteArrayOutputStream()
    commands.forEach { c ->
      if (payload[c.offset] == 0x1D.toByte() && payload[c.offset + 1] == 0x76.toByte()) {
        // Buffered bytes are sent before the image so the output keeps payload order.
        pending.flush(service)
        printRaster(service, payload, c.offset)
      } else if (payload[c.offset] == 0x1D.toByte() && payload[c.offset + 1] == 0x56.toByte()) {
        pending.flush(service)
        awaitCommand { service.cutPaper(it) }
      } else {
        // Ordinary commands are batched, with a flush first whenever adding one would pass
        // MAX_CALL_BYTES, so a command is never split across calls.
        if (pending.size() + c.length > SunmiRawCommands.MAX_CALL_BYTES) pending.flush(service)
        pending.write(payload, c.offset, c.length)
      }
    }
    pending.flush(service)
    mapOf("state" to "sent", "bytesSent" to payload.size)
  }

  /**
   * Binds a fresh connection for each call and waits up to five seconds for onConnected or
   * onDisconnected. A failed bind, timeout, disconnect or missing printer throws before block
   * runs. The unbind in finally runs even when block throws, and its own failures are ignored so
   * they cannot replace block's result or error.
   */
  private fun <T> withService(block: (SunmiPrinterService) -> T): T = synchronized(lock) {
    val latch = CountDownLatch(1)
    val serviceRef = AtomicReference<SunmiPrinterService?>()
    val callback = object : InnerPrinterCallback() {
      override fun onConnected(value: SunmiPrinterService) {
        serviceRef.set(value)
        latch.countDown()
      }

      override fun onDisconnected() {
        serviceRef.set(null)
        latch.countDown()
      }
    }
    val manager = InnerPrinterManager.getInstance()
    if (!manager.bindService(context, callback)) {
      throw IllegalStateException("SUNMI built-in printer service is unavailable. Nothing sent.")
    }
    try {
      if (!latch.await(5, TimeUnit.SECONDS)) {
        throw IllegalStateException("Built-in printer connection timed out. Nothing sent.")
      }
      val service = serviceRef.get()
        ?: throw IllegalStateException("Built-in printer disconnected. Nothing sent.")
      if (!manager.hasPrinter(service)) {
        throw IllegalStateException("This device has no SUNMI built-in printer. Nothing sent.")
      }
      block(service)
    } finally {
      runCatching { manager.unBindService(context, callback) }
    }
  }

  /**
   * Sends an image as bitmaps of at most 128 rows, one print call each. With 48 bytes per row and
   * a height of 300, the width is 384 pixels and the three calls carry 128, 128 and 44 rows.
   */
  private fun printRaster(service: SunmiPrinterService, payload: ByteArray, offset: Int) {
    val bytesPerRow = payload.unsigned(offset + 4) + payload.unsigned(offset + 5) * 256
    val width = bytesPerRow * 8
    val totalHeight = payload.unsigned(offset + 6) + payload.unsigned(offset + 7) * 256
    for (startRow in 0 until totalHeight step 128) {
      val rows = minOf(128, totalHeight - startRow)
      val pixels = IntArray(width * rows)
      for (index in pixels.indices) {
        val x = index % width
        val y = startRow + (index / width)
        // Each pixel reads one bit, with the most significant bit on the left. For example, x 116
        // reads byte 14 of its row with mask 0x80 shr 4, which is 0x08.
        val byte = payload.unsigned(offset + 8 + y * bytesPerRow + x / 8)
        pixels[index] = if (byte and (0x80 shr (x % 8)) != 0) Color.BLACK else Color.WHITE
      }
      val bitmap = Bitmap.createBitmap(pixels, width, rows, Bitmap.Config.ARGB_8888)
      try {
        awaitCommand { service.printBitmap(bitmap, it) }
      } finally {
        bitmap.recycle()
      }
    }
  }

  /**
   * Sends one command and blocks for up to 15 seconds waiting for its outcome. onRunResult always
   * ends the wait and fails on false. onRaiseException ends it with an error. onPrintResult ends
   * it only for a nonzero code, and onReturnString never does. recovery is appended to every
   * failure message.
   */
  private fun awaitCommand(
    recovery: String = "Outcome unknown; check the paper before reprinting.",
    send: (InnerResultCallback) -> Unit
  ) {
    val latch = CountDownLatch(1)
    val error = AtomicReference<String?>()
    send(object : InnerResultCallback() {
      override fun onRunResult(success: Boolean) {
        if (!success) error.set("Printer rejected data")
        latch.countDown()
      }

      override fun onReturnString(value: String?) = Unit

      override fun onRaiseException(code: Int, message: String?) {
        error.set("Printer error $code: $message")
        latch.countDown()
      }

      override fun onPrintResult(code: Int, message: String?) {
        if (code != 0) {
          error.set("Printer error $code: $message")
          latch.countDown()
        }
      }
    })
    if (!latch.await(15, TimeUnit.SECONDS)) {
      throw IllegalStateException("Built-in printer response timed out. $recovery")
    }
    if (error.get() != null) {
      throw IllegalStateException("${error.get()}. $recovery")
    }
  }

  /**
   * Takes the service, unlike the stream's own flush. Sends the buffer as one raw call and resets
   * it only after that call succeeds; an empty buffer makes no call.
   */
  private fun ByteArrayOutputStream.flush(service: SunmiPrinterService) {
    if (size() == 0) return
    val bytes = toByteArray()
    awaitCommand { service.sendRAWData(bytes, it) }
    reset()
  }

  /**
   * Reads a byte as 0 to 255 instead of the signed range -128 to 127.
   */
  private fun ByteArray.unsigned(index: Int): Int = this[index].toInt() and 0xFF
}
