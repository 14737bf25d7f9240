/*
 * Exposes printer operations to the JavaScript side. These cover USB discovery, permission
 * requests and writes, the cash drawer, Bluetooth pairing and connection, and receipt rendering.
 * USB connections are opened once per device name, cached in usbSessions and reused until an
 * error, a permission loss or a detach broadcast closes them. Detach cleanup runs on a
 * single-thread executor under usbWriteLock, so it cannot close a connection in the middle of a
 * write that holds the same lock. OnCreate must register the receiver before detaches can be seen;
 * OnDestroy unregisters it, queues a final cleanup and shuts the executor down.
 */
package expo.modules.airposusbprinter

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import java.util.concurrent.Executors

class AirposUsbPrinterModule : Module() {
  /**
   * Throws when the React context is absent, so every member that reaches context or manager fails
   * before the module is attached.
   */
  internal val context get() = requireNotNull(appContext.reactContext)
  /**
   * Looked up again on every access rather than cached.
   */
  internal val manager get() = context.getSystemService(Context.USB_SERVICE) as UsbManager
  internal val builtIn by lazy { SunmiBuiltInPrinter(context.applicationContext) }
  internal val bluetooth by lazy { BluetoothPrinters(context) }
  internal val permissionDiagnostics by lazy { UsbPermissionDiagnostics(context) }
  /**
   * Separate locks let a Bluetooth write proceed while a USB transfer is in progress.
   */
  internal val bluetoothWriteLock = Any()
  internal val usbWriteLock = Any()
  /**
   * Keyed by UsbDevice.deviceName and not synchronized itself; the callers shown here touch it
   * while holding usbWriteLock.
   */
  internal val usbSessions = linkedMapOf<String, UsbSession>()
  /**
   * One thread, so queued detach cleanups and the final cleanup run strictly in order, off the
   * broadcast thread.
   */
  private val usbCleanup = Executors.newSingleThreadExecutor()
  private val usbTrace = ArrayDeque<String>()
  private var receiverContext: Context? = null
  // Keeps the last few USB events for failure diagnostics.
  internal fun traceUsb(event: String) {
    // Each entry is a millisecond timestamp followed by the event, cut to 360 characters.
    val entry = "${System.currentTimeMillis()}:$event".take(360)
    synchronized(usbTrace) {
      usbTrace.addLast(entry)
      // The buffer holds at most six entries; adding a seventh drops the oldest.
      while (usbTrace.size > 6) usbTrace.removeFirst()
    }
    Log.i("AirposUsbPrinter", entry)
  }
  /**
   * Describes at most four devices and reads deviceList when called. Any exception turns the whole
   * result into a fixed fallback text.
   */
  internal fun usbSnapshot(devices: Map<String, UsbDevice> = manager.deviceList): String = runCatching {
    devices.entries.take(4).joinToString(";") { (key, device) ->
      val granted = manager.hasPermission(device)
      // The serial is read only with permission, because reading it without permission can throw a
      // SecurityException on newer Android versions.
      val serial = runCatching { if (granted) device.serialNumber else null }.getOrNull()
      "key=${key.take(64)},name=${device.deviceName.take(64)},vid=${device.vendorId},pid=${device.productId},serial=${serial?.take(40)},permission=$granted"
    }
  }.getOrDefault("snapshot unavailable")
  internal fun usbFailure(
    stage: String,
    id: String,
    cause: Exception,
    attempted: Boolean,
    snapshot: String,
  ): IllegalStateException {
    permissionDiagnostics.record("failure:$stage:${id.take(60)}:${cause.message?.take(80)}")
    // Once a transfer was attempted, part of the job may already have printed, so the outcome is
    // reported as unknown rather than as not sent.
    val outcome = if (attempted) "[USB_OUTCOME_UNKNOWN]" else "[USB_NOT_SENT]"
    val action = if (attempted) "USB transfer failed. Check the paper before reprinting." else "USB connection unavailable. Nothing sent."
    val diagnostic = JSONObject().apply {
      put("stage", stage)
      put("selected", id.take(80))
      put("at", System.currentTimeMillis())
      put("devices", snapshot)
      put("model", Build.MODEL.take(60))
      put("sdk", Build.VERSION.SDK_INT)
      put("apk", runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        "${info.versionName} (${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()})"
      }.getOrNull())
      // Only the four newest of the six traced events are included, capped at 600 characters.
      put("recent", synchronized(usbTrace) { usbTrace.toList().takeLast(4).joinToString("|") }.take(600))
    }
    // Truncating to 1500 characters can cut the JSON mid-object, so the embedded text is not
    // guaranteed to parse.
    return IllegalStateException("$outcome $action USB_DIAG=${diagnostic.toString().take(1500)} cause=${cause.message?.take(100)}")
  }
  internal fun closeUsb(id: String) {
    // Removing the entry first makes a second close of the same id a no-op. Each release step is
    // wrapped on its own, so a failed release still closes the connection.
    usbSessions.remove(id)?.let {
      runCatching { it.connection.releaseInterface(it.intf) }
      runCatching { it.connection.close() }
    }
  }
  private val usbDetachReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
      // Attach events are only traced; the check below lets detach events alone close a session.
      traceUsb("${intent.action}:${device.deviceName}:vid=${device.vendorId},pid=${device.productId}")
      if (intent.action != UsbManager.ACTION_USB_DEVICE_DETACHED) return
      // Locking on the executor pairs with OnDestroy, so shutdown cannot slip between the
      // isShutdown check and execute and cause a rejected task.
      synchronized(usbCleanup) {
        if (!usbCleanup.isShutdown) usbCleanup.execute { synchronized(usbWriteLock) { closeUsb(device.deviceName) } }
      }
    }
  }
  internal data class UsbSession(val connection: UsbDeviceConnection, val intf: UsbInterface, val endpoint: UsbEndpoint)
  internal fun usbSession(device: UsbDevice): UsbSession {
    /**
     * A revoked permission also discards any cached session, so a stale connection is never
     * reused.
     */
    if (!manager.hasPermission(device)) {
      closeUsb(device.deviceName)
      throw IllegalStateException("Allow USB access before printing.")
    }
    /**
     * A cached session is returned without checking the interface again.
     */
    usbSessions[device.deviceName]?.let { return it }
    val (intf, endpoint) = output(device) ?: throw IllegalStateException("No supported USB printer interface.")
    val connection = manager.openDevice(device) ?: throw IllegalStateException("Could not open printer. Nothing sent.")
    try {
      // Passing true forces any kernel driver off the interface. If the claim fails, the catch
      // closes the opened connection so it does not leak.
      if (!connection.claimInterface(intf, true)) throw IllegalStateException("Printer is busy. Nothing sent.")
      return UsbSession(connection, intf, endpoint).also { usbSessions[device.deviceName] = it }
    } catch (error: Exception) {
      connection.close()
      throw error
    }
  }
  internal fun isSprtPrinter(device: UsbDevice) = SprtPrinter.supportsUsb(device)
  internal fun bluetoothDevices(devices: List<Map<String, Any?>>) = devices.map {
    // The entry is connected if its own flag is true or SprtPrinter reports its address. A missing
    // address is passed as an empty string.
    it + ("connected" to (it["connected"] == true || SprtPrinter.isConnected(it["address"] as? String ?: "")))
  }
  // First bulk OUT endpoint of a printer-class interface, or of the first interface of a SPRT printer.
  internal fun output(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
    for (index in 0 until device.interfaceCount) {
      val intf = device.getInterface(index)
      // For example, a SPRT device whose interface 0 is vendor-specific still qualifies, while its
      // later interfaces qualify only if they are printer-class.
      if (intf.interfaceClass != UsbConstants.USB_CLASS_PRINTER && !(index == 0 && isSprtPrinter(device))) continue
      for (endpoint in 0 until intf.endpointCount) {
        val value = intf.getEndpoint(endpoint)
        if (value.type == UsbConstants.USB_ENDPOINT_XFER_BULK && value.direction == UsbConstants.USB_DIR_OUT) return intf to value
      }
    }
    return null
  }
  override fun definition() = ModuleDefinition {
    Name("AirposUsbPrinter")
    OnCreate {
      context.applicationContext.also { receiver ->
        val filter = IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        // The not-exported flag is passed only from API 33, where it exists; older versions use
        // the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) receiver.registerReceiver(usbDetachReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else receiver.registerReceiver(usbDetachReceiver, filter)
        // Remembered so OnDestroy unregisters from the same context, and only once.
        receiverContext = receiver
      }
    }
    OnDestroy {
      receiverContext?.unregisterReceiver(usbDetachReceiver)
      receiverContext = null
      synchronized(usbCleanup) {
        // Queued before shutdown, so it runs after any pending detach cleanups; shutdown still
        // lets queued tasks finish.
        usbCleanup.execute(CloseAllRunnable(this@AirposUsbPrinterModule))
        usbCleanup.shutdown()
      }
      bluetooth.destroy()
    }
    AsyncFunction("discoverBluetooth") { bluetoothDevices(bluetooth.discover()) }
    AsyncFunction("pairBluetooth") { address: String ->
      bluetooth.pair(address)
      true
    }
    AsyncFunction("listBluetooth") { bluetoothDevices(bluetooth.list()) }
    AsyncFunction("connectBluetooth") Coroutine { address: String -> ReconnectBluetoothAction(this@AirposUsbPrinterModule, address)() }
    AsyncFunction("connectSprtBluetooth") Coroutine { address: String -> ConnectSprtBluetoothAction(this@AirposUsbPrinterModule, address)() }
    AsyncFunction("writeSprt") Coroutine { address: String, bytes: List<Int> ->
      // A bare Bluetooth address is the "bt:" id that the action routes to Bluetooth.
      val id = if (BluetoothAdapter.checkBluetoothAddress(address)) "bt:$address" else address
      WriteToDeviceAction(id, this@AirposUsbPrinterModule, bytes)()
    }
    AsyncFunction("writeEpson") Coroutine { address: String, bytes: List<Int> -> writeEpsonPrinter(this@AirposUsbPrinterModule, address, bytes) }
    AsyncFunction("epsonDiagnostic") Coroutine { address: String -> runEpsonDiagnostic(this@AirposUsbPrinterModule, address) }
    AsyncFunction("bluetoothCompatibilityTest") Coroutine { address: String -> bluetoothCompatibilityTest(this@AirposUsbPrinterModule, address) }
    AsyncFunction("bluetoothStatus") Coroutine { address: String -> bluetoothStatus(this@AirposUsbPrinterModule, address) }
    AsyncFunction("disconnectBluetooth") Coroutine { address: String -> closeBluetooth(this@AirposUsbPrinterModule, address) }
    AsyncFunction("renderReceipt") { json: String, paper: Int, cut: Boolean -> ReceiptRenderer.encode(json, paper, cut, context) }
    AsyncFunction("renderReceiptHtml") { html: String, paper: Int, cut: Boolean ->
      val rendered = HtmlReceiptRenderer.render(html, paper, context)
      try {
        ReceiptRenderer.encodeBitmap(rendered.bitmap, cut, context, rendered.artwork)
      } finally {
        rendered.bitmap.recycle()
      }
    }
    AsyncFunction("list") Coroutine {
      // Observing before listing records permission state for the same device set that is about to
      // be listed.
      permissionDiagnostics.observe(manager.deviceList, manager)
      listUsbDevices(this@AirposUsbPrinterModule)
    }
    AsyncFunction("requestAccess") { id: String ->
      val device = manager.deviceList.values.singleOrNull { it.deviceName == id } ?: throw IllegalStateException("Printer disconnected. Refresh the printer list.")
      // Checking for a printer endpoint first means unsupported devices are rejected without
      // showing a permission prompt.
      output(device) ?: throw IllegalArgumentException("No supported USB printer interface.")
      if (manager.hasPermission(device)) return@AsyncFunction true
      val intent = Intent("${context.packageName}.USB_PRINTER_PERMISSION").setPackage(context.packageName)
      // Using deviceId as the request code gives each device its own PendingIntent, and
      // FLAG_UPDATE_CURRENT refreshes an existing one. The intent is limited to this package.
      val pending = PendingIntent.getBroadcast(context, device.deviceId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      permissionDiagnostics.record("request:${device.deviceName}:vid=${device.vendorId},pid=${device.productId}")
      manager.requestPermission(device, pending)
      // The user's answer arrives later as a broadcast, so false means the request was made, not
      // that it was denied.
      false
    }
    AsyncFunction("openDrawer") Coroutine {
      synchronized(usbWriteLock) {
        val builtInError = runCatching {
          // If the built-in printer is available, its result leaves the synchronized block
          // directly. If the check or openDrawer throws, the error is kept and USB is tried
          // instead.
          if (builtIn.available) return@synchronized builtIn.openDrawer()
          null
        }.exceptionOrNull()
        traceUsb("start:builtin_drawer")
        // USB is used only when exactly one permitted device has a printer endpoint. Zero or
        // several devices, or any failure opening it, leave session null; a failure opening it is
        // thrown unless the built-in printer's error comes first.
        val sessionResult = runCatching { manager.deviceList.values.mapNotNull { if (!manager.hasPermission(it)) null else output(it)?.let { target -> it to target } }.singleOrNull() }.mapCatching { sessionTarget -> sessionTarget?.let { (device) -> usbSession(device) } }
        val session = sessionResult.getOrNull()
        session?.let { traceUsb("head:drawer") }
        try {
          if (session != null) {
            // Fewer than 5 bytes written, or -1 on error, counts as failure; the transfer waits at
            // most 1500 ms.
            if (session.connection.bulkTransfer(session.endpoint, byteArrayOf(27, 112, 0, 50, 50), 5, 1500) < 5) error("Drawer command was not sent.")
          } else {
            builtInError?.let { throw it }
            sessionResult.exceptionOrNull()?.let { throw it }
            throw IllegalStateException("Allow USB access before opening the drawer.")
          }
          traceUsb("ok:drawer")
        } catch (error: Exception) {
          traceUsb("err:${error::class.java.simpleName}:${error.message?.take(90)}")
          // The key is found by session equality and closed, so the next call reopens the device
          // instead of reusing a failed connection.
          session?.let { current -> usbSessions.entries.firstOrNull { it.value == current }?.key?.let(::closeUsb) }
          throw error
        }
      }
    }
    AsyncFunction("write") Coroutine { id: String, bytes: List<Int> -> PrintBytesAction(id, this@AirposUsbPrinterModule, bytes)() }
  }
}
