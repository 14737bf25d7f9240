/*
 * Sends a raw byte payload to an Epson printer over Bluetooth and returns a result map only after
 * the SDK callback reports code 0. Bytes are checked, packed into one command and sent, while the
 * caller blocks on a latch that the listener releases. SDK exceptions are rethrown as
 * IllegalStateException, and cleanup always retries disconnecting briefly.
 */
package expo.modules.airposusbprinter

import android.bluetooth.BluetoothAdapter
import android.content.Context
import com.epson.epos2.Epos2Exception
import com.epson.epos2.printer.Printer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

internal object EpsonPrinter {
  fun write(context: Context, address: String, bytes: List<Int>): Map<String, Any> {
    require(BluetoothAdapter.checkBluetoothAddress(address)) { "Invalid Bluetooth address." }
    // Each entry must fit one unsigned byte. For example, 200 becomes the signed byte -56 below
    // but keeps the same bit pattern on the wire.
    require(bytes.isNotEmpty() && bytes.size <= 2_000_000 && bytes.all { it in 0..255 }) {
      "Invalid printer payload."
    }

    val printer = Printer(32, 0, context)
    val latch = CountDownLatch(1)
    // -1 means no callback has arrived yet, so only a real code of 0 passes the check below.
    val resultCode = AtomicInteger(-1)
    try {
      printer.setReceiveEventListener { _, code, _, _ ->
        resultCode.set(code)
        latch.countDown()
      }
      printer.connect("BT:$address", 10_000)
      printer.addCommand(ByteArray(bytes.size) { index -> bytes[index].toByte() })
      printer.sendData(15_000)
      // A failed check throws IllegalStateException, which the Epos2Exception handler does not
      // catch, so it reaches the caller after cleanup.
      check(latch.await(25, TimeUnit.SECONDS)) {
        "Epson SDK did not confirm delivery. Check the paper before reprinting."
      }
      check(resultCode.get() == 0) {
        "Epson SDK reported print error ${resultCode.get()}. Check the paper before reprinting."
      }
      return mapOf("state" to "sent", "bytesSent" to bytes.size)
    } catch (error: Epos2Exception) {
      throw IllegalStateException(
        "Epson SDK error ${error.errorStatus}. Check the printer and paper before retrying.",
        error
      )
    } finally {
      printer.setReceiveEventListener(null)
      var attempt = 0
      // ERR_PROCESSING is retried after a short pause; any other failure stops the attempts.
      while (attempt < 5) {
        try {
          printer.disconnect()
          break
        } catch (error: Epos2Exception) {
          if (error.errorStatus != Epos2Exception.ERR_PROCESSING) break
          Thread.sleep(200)
          attempt++
        }
      }
      printer.clearCommandBuffer()
    }
  }
}
