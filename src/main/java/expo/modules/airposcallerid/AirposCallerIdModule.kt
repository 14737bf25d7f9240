/*
 * Connects to USB caller-ID readers with vendor ID 4660 and product ID 1 and turns their traffic
 * into JavaScript events. start registers a broadcast receiver for attach, detach and the module's
 * own permission action, then scan opens a Reader for each permitted device and asks for
 * permission on one unpermitted device at a time. Each Reader polls its IN endpoint on its own
 * thread, answers on the OUT endpoint, and emits onCall, onLineEvent and onStatus. The shared map,
 * set and fields are guarded by lock, and stop unregisters the receiver and closes every reader.
 */
package expo.modules.airposcallerid

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.SystemClock

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.concurrent.atomic.AtomicBoolean

class AirposCallerIdModule : Module() {

  /**
   * Guards readers, requested, pendingPermission and receiverContext, which the JS call thread,
   * the broadcast thread and reader threads all touch.
   */
  private val lock = Any()
  /**
   * Open readers keyed by deviceName; scan skips any name already present.
   */
  private val readers = mutableMapOf<String, Reader>()
  /**
   * Names already sent a permission request; add returning false stops scan from asking again
   * until the device detaches or stop runs.
   */
  private val requested = mutableSetOf<String>()
  /**
   * The one device whose permission request is outstanding; while it is set, scan requests no
   * other permission.
   */
  private var pendingPermission: String? = null
  /**
   * Non-null only between start and stop, so it also serves as the started flag.
   */
  private var receiverContext: Context? = null

  private val context get() = requireNotNull(appContext.reactContext)
  private val manager get() = context.getSystemService(Context.USB_SERVICE) as UsbManager
  /**
   * Package-scoped action, and the permission intent is sent with setPackage, so the result
   * reaches this app's receiver.
   */
  private val permissionAction get() = "${context.packageName}.$PERMISSION_SUFFIX"

  private val receiver = object : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent): Unit = synchronized(lock) {
      // Drops broadcasts that arrive after stop has cleared the context.
      if (receiverContext == null) return

      val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
      when (intent.action) {
        // Clears every trace of the device so a reattach gets a fresh permission request, then
        // rescans.
        UsbManager.ACTION_USB_DEVICE_DETACHED -> device?.takeIf(::supported)?.let {
          readers.remove(it.deviceName)?.close()
          requested.remove(it.deviceName)
          if (pendingPermission == it.deviceName) pendingPermission = null
          status(it.deviceName, "disconnected")
          scan()
        }

        // If the pending device still lacks permission and has no reader, it is reported as
        // denied; either way the slot is freed so scan can open it or ask about the next device.
        permissionAction -> {
          manager.deviceList.values
            .filter(::supported)
            .filter { it.deviceName == pendingPermission }
            .forEach { pending ->
              if (!manager.hasPermission(pending) && !readers.containsKey(pending.deviceName)) {
                status(pending.deviceName, "permissionDenied")
              }
            }
          pendingPermission = null
          scan()
        }

        UsbManager.ACTION_USB_DEVICE_ATTACHED -> scan()
      }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("AirposCallerId")

    Events("onCall", "onStatus", "onLineEvent")

    AsyncFunction("start") {
      start()
    }

    AsyncFunction("stop") {
      stop()
    }

    OnDestroy {
      stop()
    }
  }

  private fun supported(device: UsbDevice): Boolean =
    device.vendorId == 4660 && device.productId == 1

  /**
   * Every status event carries deviceId, state and a diagnostic that is empty unless a reason is
   * passed.
   */
  private fun status(device: String, state: String, diagnostic: String = "") {
    sendEvent("onStatus", mapOf("deviceId" to device, "state" to state, "diagnostic" to diagnostic))
  }

  private fun start(): Unit = synchronized(lock) {
    // A second start while registered does nothing.
    if (receiverContext != null) return

    val filter = IntentFilter().apply {
      addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
      addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
      addAction(permissionAction)
    }

    // From API 33 a receiver must state whether it is exported; NOT_EXPORTED keeps other apps from
    // sending the permission action.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("DEPRECATION")
      context.registerReceiver(receiver, filter)
    }

    receiverContext = context
    scan()
  }

  /**
   * Reader.close runs its body once, so a reader thread closing itself concurrently does no harm;
   * its finally then finds the map already cleared.
   */
  private fun stop() = synchronized(lock) {
    receiverContext?.unregisterReceiver(receiver)
    receiverContext = null
    readers.values.forEach(Reader::close)
    readers.clear()
    requested.clear()
    pendingPermission = null
  }

  /**
   * Runs under lock. Example: unpermitted devices A and B; A is requested and becomes pending, B
   * is skipped until the broadcast for A clears the slot and rescans.
   */
  private fun scan() {
    manager.deviceList.values.filter(::supported).forEach { device ->
      if (readers.containsKey(device.deviceName)) return@forEach

      if (!manager.hasPermission(device)) {
        if (pendingPermission == null && requested.add(device.deviceName)) {
          pendingPermission = device.deviceName
          val intent = Intent(permissionAction).setPackage(context.packageName)
          manager.requestPermission(
            device,
            PendingIntent.getBroadcast(
              context,
              device.deviceId,
              intent,
              PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
          )
        }
        return@forEach
      }

      // A constructor failure leaves nothing in the map, so a later scan tries the device again.
      try {
        Reader(device, manager).also {
          readers[device.deviceName] = it
          it.start()
        }
      } catch (error: Exception) {
        status(device.deviceName, "connectionError")
      }
    }
  }

  private companion object {
    const val PERMISSION_SUFFIX = "CID_EASY_USB_PERMISSION"
  }

  private inner class Reader(
    private val device: UsbDevice,
    usb: UsbManager
  ) {
    /**
     * Picks the first interface having both IN and OUT endpoints; none throws, which scan reports
     * as connectionError.
     */
    private val usbInterface = (0 until device.interfaceCount)
      .map(device::getInterface)
      .firstOrNull { usbInterface ->
        val endpoints = (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint)
        endpoints.any { it.direction == UsbConstants.USB_DIR_IN } &&
          endpoints.any { it.direction == UsbConstants.USB_DIR_OUT }
      }
      ?: throw IllegalStateException("No bidirectional USB interface")

    private val input: UsbEndpoint
    private val output: UsbEndpoint
    private val connection: UsbDeviceConnection
    private val alive = AtomicBoolean(true)
    private var lastPacket: ByteArray? = null
    private var lastReceived = 0L

    init {
      val endpoints = (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint)
      input = endpoints.first { it.direction == UsbConstants.USB_DIR_IN }
      output = endpoints.first { it.direction == UsbConstants.USB_DIR_OUT }

      connection = usb.openDevice(device) ?: throw IllegalStateException("USB device could not be opened")

      // Passing true forces the claim; on failure the connection is closed before throwing.
      if (!connection.claimInterface(usbInterface, true)) {
        connection.close()
        throw IllegalStateException("USB interface could not be claimed")
      }
    }

    /**
     * getAndSet lets stop, detach and the thread's finally all call close while the release
     * happens once.
     */
    fun close() {
      if (alive.getAndSet(false)) {
        connection.releaseInterface(usbInterface)
        connection.close()
      }
    }

    /**
     * A short or failed write throws, ending the read loop with connectionError.
     */
    private fun reply(message: String) {
      val bytes = message.toByteArray(Charsets.US_ASCII)
      check(connection.bulkTransfer(output, bytes, bytes.size, 500) == bytes.size) {
        "Check failed."
      }
    }

    fun start() = Thread {
      try {
        if (!alive.get()) return@Thread

        status(device.deviceName, "connected")
        val buffer = ByteArray(64)

        while (alive.get()) {
          val count = connection.bulkTransfer(input, buffer, buffer.size, 500)
          // Data read after another thread closed the reader is discarded.
          if (!alive.get()) break

          // Timeouts and errors give zero or less; the pause keeps the loop from spinning.
          if (count <= 0) {
            Thread.sleep(100)
            continue
          }

          val packet = buffer.copyOf(count)
          // Packets with the caller header skip text matching and fall through to parse; other
          // packets drop zero and negative bytes before decoding.
          val ascii = if (CidEasyProtocol.hasCallerHeader(packet)) {
            ""
          } else {
            packet
              .filter { it > 0 }
              .toByteArray()
              .toString(Charsets.US_ASCII)
          }
          // Example: "STA B RING" yields port "B" and event "RING".
          val lineEvent = Regex("STA ([ABCDS]) ([^\\r\\n]+)").find(ascii)

          when {
            // Order matters: handshake first, then line events, and anything else is acknowledged
            // with DCK and parsed as a call.
            ascii.contains("ENQ") || ascii.contains("ETB") -> reply("ACK\r\n")
            lineEvent != null -> sendEvent("onLineEvent", mapOf(
              "deviceId" to device.deviceName,
              "port" to lineEvent.groupValues[1],
              "event" to lineEvent.groupValues[2]
            ))
            else -> {
              reply("DCK\r\n")

              val call = CidEasyProtocol.parse(packet) { reason ->
                status(device.deviceName, "invalidPacket", reason)
              } ?: continue

              // The same packet arriving again within two seconds is ignored.
              val now = SystemClock.elapsedRealtime()
              // lastReceived moves only on accepted packets: identical bytes at 10000 and 11500 ms
              // are dropped, at 12100 ms accepted.
              val duplicate = lastPacket?.contentEquals(packet) == true &&
                now - lastReceived < 2000L

              if (duplicate) continue

              lastPacket = packet
              lastReceived = now

              // Skips the event if the reader closed during parsing.
              if (alive.get()) {
                sendEvent("onCall", mapOf(
                  "deviceId" to device.deviceName,
                  "port" to call.port,
                  "deviceDate" to call.deviceDate,
                  "caller" to call.caller,
                  "callee" to call.callee,
                  "receivedAt" to System.currentTimeMillis().toDouble()
                ))
              }
            }
          }
        }
      } catch (error: Exception) {
        // Errors after close are expected from the closed connection and stay silent.
        if (alive.get()) status(device.deviceName, "connectionError")
      } finally {
        close()
        synchronized(lock) {
          // The identity check leaves a newer Reader for the same name in place.
          if (readers[device.deviceName] === this) readers.remove(device.deviceName)
        }
      }
    }.apply {
      name = "Airpos-CidEasy-${device.deviceId}"
    }.start()
  }
}
