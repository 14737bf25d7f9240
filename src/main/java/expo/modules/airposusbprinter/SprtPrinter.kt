/*
 * Sends raw printer bytes to an SPRT printer over Bluetooth Classic or USB through the vendor SDK
 * ports. One Bluetooth connection is remembered by address, but it is closed and reopened before
 * every write. A USB port is opened, written and closed within each call. Both paths validate the
 * payload first, then stream it in chunks under a deadline that closes the port if the SDK blocks.
 * Public methods that change state are synchronized on the object, and error messages separate
 * "nothing sent" from possibly partial output.
 */
package expo.modules.airposusbprinter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build

import com.printer.sdk.BasePrinterPort
import com.printer.sdk.bluetooth.BluetoothPort
import com.printer.sdk.usb.USBPort
import com.printer.sdk.utils.XLog

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object SprtPrinter {
  /**
   * Volatile so the unsynchronized isConnected sees updates made by the synchronized methods; it
   * is set only after a port opens successfully.
   */
  @Volatile
  private var bluetoothAddress: String? = null
  private var bluetoothPort: BluetoothPort? = null

  init {
    // Silences SDK logging once, when the object is first used.
    XLog.setLEVEL(XLog.NOTHING)
  }

  fun supportsUsb(device: UsbDevice): Boolean = USBPort.isUsbPrinter(device)
  fun isConnected(address: String): Boolean = bluetoothAddress == address

  @Synchronized
  fun disconnectBluetooth(address: String? = null) {
    // A null address closes whatever is open. A non-null address that doesn't match leaves the
    // current connection untouched.
    if (address != null && bluetoothAddress != address) return
    bluetoothAddress = null
    bluetoothPort?.let { runCatching { it.close() } }
    bluetoothPort = null
  }

  @Synchronized
  fun connectBluetooth(context: Context, address: String): Boolean {
    require(BluetoothAdapter.checkBluetoothAddress(address)) {
      "Invalid Bluetooth printer address."
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
          android.content.pm.PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) !=
          android.content.pm.PackageManager.PERMISSION_GRANTED)) {
      throw IllegalStateException(
        "Allow Nearby devices access, then reconnect the SPRT printer in Settings.",
      )
    }
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
      ?: throw IllegalStateException("This POS does not support Bluetooth.")
    if (!adapter.isEnabled) {
      throw IllegalStateException("Turn on Bluetooth, then reconnect the SPRT printer.")
    }
    // Exactly one bonded device with this address must exist; none, or more than one, is reported
    // as not paired.
    val device = adapter.bondedDevices.singleOrNull { it.address == address }
      ?: throw IllegalStateException("Pair the SPRT printer in Find your printer first.")
    require(device.type != BluetoothDevice.DEVICE_TYPE_LE) {
      "SPRT printing requires Bluetooth Classic."
    }
    // Any previous connection, even to the same address, is closed first, so each call starts on a
    // fresh port.
    disconnectBluetooth()
    val port = BluetoothPort(device, null)
    try {
      withDeadline(port, 15L) {
        check(port.open()) { "Could not connect to the SPRT printer. Nothing sent." }
      }
      bluetoothPort = port
      bluetoothAddress = address
      return true
    } catch (error: Exception) {
      // On failure, including a timeout, the new port is closed and the stored state stays cleared
      // by the earlier disconnect.
      runCatching { port.close() }
      throw IllegalStateException(
        "SPRT Bluetooth connection failed. Nothing sent. Check power and pairing.",
        error,
      )
    }
  }

  @Synchronized
  fun writeBluetooth(
    context: Context,
    address: String,
    bytes: List<Int>,
  ): Map<String, Any> {
    validate(bytes)
    // connectBluetooth throws instead of returning false, so bluetoothPort is non-null once it
    // returns.
    connectBluetooth(context, address)
    val port = requireNotNull(bluetoothPort)
    return try {
      send(port, bytes, chunkSize = 1024)
    } catch (error: Exception) {
      // A failed write drops the connection, so the next write reopens it.
      disconnectBluetooth()
      throw IllegalStateException(
        "SPRT Bluetooth delivery interrupted. Check the paper before reprinting; output may be partial.",
        error,
      )
    }
  }

  @Synchronized
  fun writeUsb(
    context: Context,
    device: UsbDevice,
    bytes: List<Int>,
  ): Map<String, Any> {
    validate(bytes)
    require(supportsUsb(device)) {
      "This USB device is not recognized by the SPRT SDK. Nothing sent."
    }
    val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    if (!manager.hasPermission(device)) {
      throw IllegalStateException("[USB_NOT_SENT] Allow USB access before printing.")
    }
    val port = USBPort(context.applicationContext, device, null)
    // Flips to true just before the first chunk is written, so errors after that point are tagged
    // outcome-unknown rather than not-sent.
    var written = false
    try {
      USBPort.setTimeOut(3000)
      withDeadline(port, 15L) {
        check(port.open()) { "Could not open the SPRT USB printer." }
      }
      return send(port, bytes, chunkSize = 4096) { written = true }
    } catch (error: Exception) {
      throw IllegalStateException(
        if (written) "[USB_OUTCOME_UNKNOWN] SPRT USB delivery interrupted. Check the paper before reprinting."
        else "[USB_NOT_SENT] SPRT USB connection failed. Nothing sent. Check power and USB permission.",
        error,
      )
    } finally {
      // The USB port is closed after every call, whether it succeeded or failed.
      runCatching { port.close() }
    }
  }

  private fun validate(bytes: List<Int>) {
    // Entries must be byte values from 0 to 255 and the list must hold 1 to 2,000,000 of them. The
    // check runs before any port is opened.
    require(bytes.isNotEmpty() && bytes.size <= 2_000_000 && bytes.all { it in 0..255 }) {
      "Invalid printer payload."
    }
  }

  private fun send(
    port: BasePrinterPort,
    bytes: List<Int>,
    chunkSize: Int,
    beforeWrite: () -> Unit = {},
  ): Map<String, Any> {
    var offset = 0
    // The whole transfer, not each chunk, shares one 60-second deadline.
    return withDeadline(port, 60L) {
      // Int::toByte keeps the low 8 bits, so 255 becomes -1 with the same bit pattern.
      val data = bytes.map(Int::toByte).toByteArray()
      while (offset < data.size) {
        // For example, 2500 bytes with chunkSize 1024 gives ranges 0..1024, 1024..2048 and
        // 2048..2500 when every write is full.
        val end = minOf(offset + chunkSize, data.size)
        val chunk = data.copyOfRange(offset, end)
        beforeWrite()
        val written = port.write(chunk)
        // A short write advances offset only by the count written, so the rest of that chunk is
        // resent on the next pass. Zero, or more than the chunk size, fails.
        check(written in 1..chunk.size) { "SPRT SDK transfer failed." }
        offset += written
      }
      mapOf("state" to "sent", "bytesSent" to offset)
    }
  }

  // Runs the action and closes the port if it is still running after the deadline,
  // so a blocked SDK call is released; a late result is then reported as a timeout.
  private fun <T> withDeadline(port: BasePrinterPort, seconds: Long, action: () -> T): T {
    val executor = Executors.newSingleThreadScheduledExecutor()
    val lock = Any()
    var active = true
    val timedOut = AtomicBoolean(false)
    // Marks the timeout and closes the port only while the action is still active, checked under
    // the same lock the caller uses.
    val timeout = executor.schedule(Runnable {
      synchronized(lock) {
        if (active) {
          timedOut.set(true)
          runCatching { port.close() }
        }
      }
    }, seconds, TimeUnit.SECONDS)
    try {
      val result = action()
      synchronized(lock) {
        // If the deadline fired just as the action finished, its result is discarded and a timeout
        // is raised even though the work may have completed.
        check(!timedOut.get()) { "SPRT SDK operation timed out." }
        active = false
      }
      return result
    } finally {
      // Also runs when the action throws, so a timeout task that fires late finds nothing to
      // close.
      synchronized(lock) { active = false }
      timeout.cancel(false)
      executor.shutdownNow()
    }
  }
}
