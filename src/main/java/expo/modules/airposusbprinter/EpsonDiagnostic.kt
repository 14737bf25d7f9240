/*
 * Runs a one-off Bluetooth print test through the Epson SDK and returns a multi-line text report
 * rather than throwing for SDK failures. A receive listener releases a latch that the caller waits
 * on after connect, text preparation and sendData. `operation` names the current stage for any
 * caught error. Cleanup disconnects any created printer and appends the outcome, and the joined
 * report is logged.
 */
package expo.modules.airposusbprinter

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.util.Log
import com.epson.epos2.Epos2Exception
import com.epson.epos2.printer.Printer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

internal object EpsonDiagnostic {
  fun run(context: Context, address: String): String {
    require(BluetoothAdapter.checkBluetoothAddress(address)) { "Invalid Bluetooth address." }
    val lines = ArrayList<String>()
    var printer: Printer? = null
    var cleanup = "SDK test connection closed."
    // Reassigned before each SDK step, so a failure reads like "failed at sendData".
    var operation = "initialize"
    try {
      printer = Printer(32, 0, context)
      val latch = CountDownLatch(1)
      val result = AtomicReference<String>()
      // The callback runs on an SDK thread, and the AtomicReference and latch pass its status text
      // to the thread waiting below.
      printer.setReceiveEventListener { _, code, status, _ ->
        result.set(
          "SDK print callback: code=$code, online=${status?.online}, paper=${status?.paper}, " +
            "coverOpen=${status?.coverOpen}, error=${status?.errorStatus}."
        )
        latch.countDown()
      }
      operation = "connect"
      printer.connect("BT:$address", 10_000)
      lines.add("Epson SDK 2.37.1 connected to $address.")
      operation = "prepare text"
      printer.addText("AIRPOS EPSON SDK TEST\n\nBluetooth connection test\nEND OF EPSON SDK TEST\n")
      printer.addFeedLine(8)
      operation = "sendData"
      printer.sendData(15_000)
      lines.add("Test submitted. Waiting for printer callback.")
      // This wait is separate from sendData's own timeout. If it lapses, the report says the
      // output is uncertain instead of assuming success.
      if (latch.await(25, TimeUnit.SECONDS)) {
        lines.add(result.get())
      } else {
        lines.add("No SDK print callback within 25 seconds. Output is uncertain; check the paper before retrying.")
      }
    } catch (error: Epos2Exception) {
      // Name of the first ERR_ constant whose value matches the reported status.
      val message = Epos2Exception::class.java.fields.firstOrNull { field ->
        field.name.startsWith("ERR_") && field.getInt(null) == error.errorStatus
      }?.name
      lines.add("Epson SDK failed at $operation: ${message ?: "error"} (${error.errorStatus}).")
    } catch (error: Exception) {
      lines.add("Epson SDK failed at $operation: ${error.message}.")
    } finally {
      // Skipped when the Printer constructor itself threw, so no cleanup line is added in that
      // case.
      printer?.let { created ->
        created.setReceiveEventListener(null)
        var disconnected = false
        var attempt = 0
        // ERR_PROCESSING is retried after a short pause; any other failure stops the attempts.
        while (attempt < 5) {
          try {
            created.disconnect()
            disconnected = true
            break
          } catch (error: Epos2Exception) {
            if (error.errorStatus != Epos2Exception.ERR_PROCESSING) break
            Thread.sleep(200)
            attempt++
          }
        }
        created.clearCommandBuffer()
        // `cleanup` keeps its success text only when a disconnect call returned normally.
        if (!disconnected) cleanup = "SDK disconnect was not confirmed."
        lines.add(cleanup)
      }
    }
    lines.add("Check for END OF EPSON SDK TEST on paper. No automatic retry was performed.")
    return lines.joinToString("\n").also { Log.i("AirposBluetooth", it) }
  }
}
