/*
 * Simulates the peripherals that a Robolectric run talks to, driven by JSON lines from a calls
 * file. line() dispatches on "device" to handlers that attach or detach USB devices, answer
 * permission requests, feed caller-ID packets, set up Bluetooth printers, add presentation
 * displays, register the built-in printer service, configure the installer and publish updates
 * over HTTPS. Construction stores this object in the companion's current and close() clears it;
 * the shadows in Shadows.kt read that field to route USB transfers, Bluetooth sockets, bonding and
 * install commits to the objects kept here. Values bound with "as" go into vars, and expand()
 * substitutes them into later raw lines.
 */
package com.zenroto.example

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Binder
import android.os.IInterface
import android.view.Display
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowDisplayManager

/**
 * The devices that the example and the tests attach, over Robolectric's shadows (and the shadows
 * in Shadows.kt): USB printers, caller-ID boxes and other USB devices, Bluetooth SPP printers, the
 * built-in printer service, presentation displays, the package installer and an HTTPS update
 * server on this machine. Each line of a calls file that has "device" goes to line().
 */
class Devices(private val app: Context, private val settle: (Long) -> Unit, private val print: (String) -> Unit) : AutoCloseable {
  /**
   * Names bound by "as" lines, and "last", which Host writes after each call; a name not in the
   * map leaves its ${...} in place.
   */
  val vars = mutableMapOf<String, String>()
  /**
   * Attached USB devices keyed by device name, in attach order; DeviceUsbManager.openDevice
   * refuses names missing here, and DeviceUsbConnection finds the target of each bulk transfer
   * here.
   */
  val usb = linkedMapOf<String, UsbStandIn>()
  /**
   * Pending permission requests keyed by device name; an "answer" line removes and sends one, and
   * a second request for the same device before the answer replaces the first.
   */
  val permissionRequests = mutableMapOf<String, PendingIntent>()
  /**
   * Printers keyed by MAC address; getOrPut in bluetoothLine makes a repeated address update the
   * same printer instead of adding another.
   */
  val bluetooth = linkedMapOf<String, BluetoothPrinter>()
  /**
   * Set by installBuiltIn; before that a "builtin" show line prints "null".
   */
  var builtIn: BuiltInPrinterService? = null
  /**
   * Read by InstallerSession.commit: "installed", "confirmation" and "none" have their own
   * answers, and any other value reports a failure.
   */
  var installOutcome = "installed"
  /**
   * Created by the first updateServer line, reused by later ones and stopped in close().
   */
  private var server: HttpsServer? = null
  /**
   * Number appended after "00" in the next device name, so the first attach gets
   * /dev/bus/usb/001/002.
   */
  private var nextUsb = 2
  private val usbManager get() = app.getSystemService(Context.USB_SERVICE) as UsbManager
  /**
   * Looked up again on every access rather than cached.
   */
  val adapter: BluetoothAdapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

  /**
   * current is set first so the shadows can already reach this object; installs start disallowed
   * until an installer line sets "allow".
   */
  init {
    current = this
    shadowOf(adapter).setEnabled(true)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    // The installed build: version 1, signed with the release key.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
      longVersionCode = 1
      versionName = "1.0"
      @Suppress("DEPRECATION")
      signatures = arrayOf(RELEASE_KEY)
    }
  }

  /** Replaces ${name} with a value that a device line bound with "as". */
  fun expand(raw: String) = Regex("""\$\{([A-Za-z0-9_.]+)}""").replace(raw) { vars[it.groupValues[1]] ?: it.value }

  /**
   * A device name that no branch matches throws through error() before settle runs.
   */
  fun line(line: JSONObject) {
    when (line.getString("device")) {
      "usb" -> usbLine(line)
      "bluetooth" -> bluetoothLine(line)
      "builtin" -> {
        if (line.optBoolean("show")) print("device builtin ${builtIn?.log}") else installBuiltIn()
      }
      "display" -> displayLine(line)
      "react" -> (app as com.zenroto.MainApplication).reactHost.registeredComponents.apply {
        clear()
        addAll(List(line.getJSONArray("components").length()) { line.getJSONArray("components").getString(it) })
      }
      "installer" -> {
        // Each key is optional; show prints the URI of the next activity started, which
        // Robolectric takes off its queue, so a second show reports the one after or null.
        if (line.has("allow")) shadowOf(app.packageManager).setCanRequestPackageInstalls(line.getBoolean("allow"))
        if (line.has("outcome")) installOutcome = line.getString("outcome")
        if (line.optBoolean("show")) print("device installer started ${shadowOf(app as android.app.Application).nextStartedActivity?.toUri(0)}")
      }
      "updateServer" -> serve(line)
      else -> error("Unknown device ${line.getString("device")}")
    }
    // With Host.settle this is three rounds of 50 ms main-looper idling plus sleep, giving device
    // threads and posted broadcasts time to run.
    settle(150)
  }

  /**
   * The first key present picks the branch, in this order: detach, answer, send, show, and
   * otherwise attach.
   */
  private fun usbLine(line: JSONObject) {
    when {
      // An unknown name removes nothing and prints nothing; removing it from usb first makes later
      // openDevice calls refuse it.
      line.has("detach") -> usb.remove(line.getString("detach"))?.let {
        shadowOf(usbManager).removeUsbDevice(it.device)
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, it.device))
        print("device usb ${it.device.deviceName} detached")
      }
      line.has("answer") -> {
        // getValue throws for a name not attached.
        val device = usb.getValue(line.getString("answer")).device
        val granted = line.getBoolean("grant")
        // Permission is granted before the PendingIntent is sent, so the receiver already sees it;
        // with no stored request nothing is sent but the line still prints.
        @Suppress("DEPRECATION")
        if (granted) usbManager.grantPermission(device)
        permissionRequests.remove(device.deviceName)?.send(app, 0, Intent()
          .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        print("device usb ${device.deviceName} permission ${if (granted) "granted" else "denied"}")
      }
      // Only a CallerIdBox has packets; naming any other device fails on the cast.
      line.has("send") -> (usb.getValue(line.getString("send")) as CallerIdBox).packets.apply {
        add(if (line.has("hex")) hex(line.getString("hex")) else line.getString("ascii").toByteArray(Charsets.US_ASCII))
        // Waits until the reader has taken the packet (at most 2 s).
        repeat(200) { if (isNotEmpty()) Thread.sleep(10) }
      }
      line.has("show") -> usb.getValue(line.getString("show")).let { print("device usb ${it.device.deviceName} received ${it.shown()}") }
      else -> {
        // The attach branch; "kind" is required and picks the interface.
        val name = "/dev/bus/usb/001/00${nextUsb++}"
        val kind = line.getString("kind")
        // Endpoint address 0x01 is OUT and 0x81 is IN; attribute 2 is a bulk endpoint and 3 an
        // interrupt one, used for "other" devices.
        val out = UsbEndpoint(0x01, 2, 64, 0)
        val input = UsbEndpoint(0x81, if (kind == "other") 3 else 2, 64, 0)
        // Printers default to the USB printer class 7 unless "interfaceClass" overrides it;
        // caller-ID boxes are 0xFF with both endpoints, other devices class 3 with only the IN
        // endpoint.
        val (interfaceClass, endpoints) = when (kind) {
          "printer" -> line.optInt("interfaceClass", 7) to listOf(input, out)
          "callerId" -> 0xFF to listOf(input, out)
          else -> 3 to listOf(input)
        }
        // Missing or empty product and serial become null.
        val device = usbDevice(name, line.getInt("vendorId"), line.getInt("productId"), interfaceClass, endpoints,
          line.optString("product").ifEmpty { null }, line.optString("serial").ifEmpty { null })
        usb[name] = if (kind == "callerId") CallerIdBox(device) else UsbStandIn(device)
        // "permitted" defaults to true, so a device has permission from attach unless the line
        // says otherwise.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, line.optBoolean("permitted", true))
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        // An "as" name is bound to the device path for later ${...} use.
        line.optString("as").takeIf(String::isNotEmpty)?.let { vars[it] = name }
        print("device usb $name attached ($kind ${device.vendorId}/${device.productId})")
      }
    }
  }

  /**
   * "enabled" and "show" act independently; a printer is created or updated only when "address" is
   * present.
   */
  private fun bluetoothLine(line: JSONObject) {
    if (line.has("enabled")) shadowOf(adapter).setEnabled(line.getBoolean("enabled"))
    if (line.has("show")) bluetooth.getValue(line.getString("show")).let { print("device bluetooth ${it.device.address} received ${it.shown()}") }
    if (!line.has("address")) return
    val device = adapter.getRemoteDevice(line.getString("address"))
    val shadow = shadowOf(device) as ShadowBluetoothDevice
    shadow.setName(line.optString("name", "Printer"))
    shadow.setType(when (line.optString("type", "classic")) { "le" -> BluetoothDevice.DEVICE_TYPE_LE; "dual" -> BluetoothDevice.DEVICE_TYPE_DUAL; else -> BluetoothDevice.DEVICE_TYPE_CLASSIC })
    // Settings from a previous line for the same address are kept unless this line overrides them.
    val printer = bluetooth.getOrPut(device.address) { BluetoothPrinter(device) }
    printer.reachable = line.optBoolean("reachable", true)
    // The array needs at least four entries: status[n - 1] answers the status query for n = 1..4.
    line.optJSONArray("status")?.let { status -> printer.status = IntArray(4) { status.getInt(it) } }
    // Without "greeting" this becomes an empty array, so each address line clears a greeting set
    // before, unlike status, which is kept.
    printer.greeting = hex(line.optString("greeting"))
    // "bonded" defaults to true; false leaves the device discoverable by
    // DeviceBluetoothAdapter.startDiscovery.
    if (line.optBoolean("bonded", true)) bond(device) else shadow.setBondState(BluetoothDevice.BOND_NONE)
    print("device bluetooth ${device.address} ${if (line.optBoolean("bonded", true)) "bonded" else "nearby"}")
  }

  /**
   * Marks the device bonded, then rebuilds the adapter's bonded set from the bonded printers in
   * the bluetooth map; DeviceBluetoothDevice.createBond also calls it.
   */
  fun bond(device: BluetoothDevice) {
    (shadowOf(device) as ShadowBluetoothDevice).setBondState(BluetoothDevice.BOND_BONDED)
    shadowOf(adapter).setBondedDevices(bluetooth.values.map { it.device }.filter { it.bondState == BluetoothDevice.BOND_BONDED }.toSet())
  }

  /**
   * A "remove" line takes a display id; otherwise "add" is required and gives the new display's
   * name.
   */
  private fun displayLine(line: JSONObject) {
    val manager = app.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    if (line.has("remove")) {
      ShadowDisplayManager.removeDisplay(line.getInt("remove"))
      print("device display ${line.getInt("remove")} removed")
      return
    }
    // Qualifiers default to a 1024×600 dp screen.
    val id = ShadowDisplayManager.addDisplay(line.optString("qualifiers", "w1024dp-h600dp"), Display.TYPE_EXTERNAL)
    (shadowOf(manager.getDisplay(id)) as ShadowDisplay).apply {
      setName(line.getString("add"))
      // The presentation flag makes the display appear among presentation displays.
      setFlags(Display.FLAG_PRESENTATION)
    }
    // The display id is bound as a string for later lines.
    line.optString("as").takeIf(String::isNotEmpty)?.let { vars[it] = "$id" }
    print("device display $id added")
  }

  /**
   * The resolve info lets a query for the service action find the component, and the bind mapping
   * makes bindService with that component return this binder; each call installs a fresh service
   * with an empty log.
   */
  private fun installBuiltIn() {
    val service = BuiltInPrinterService().also { builtIn = it }
    val component = ComponentName("com.sunmi.printer.standin", "com.sunmi.printer.standin.PrinterService")
    shadowOf(app.packageManager).addResolveInfoForIntent(Intent(InnerPrinterManager.SERVICE_ACTION),
      ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = component.packageName; name = component.className } })
    shadowOf(app as android.app.Application).setComponentNameAndServiceForBindServiceForIntent(
      Intent(InnerPrinterManager.SERVICE_ACTION).setComponent(component), component, service)
    print("device builtin present")
  }

  /** Publishes an update over HTTPS; the key comes from the run's trust store, so the app trusts it. */
  private fun serve(line: JSONObject) {
    // Content is sent as its UTF-8 bytes; the path defaults to /update.apk.
    val body = line.getString("content").toByteArray()
    val path = line.optString("path", "/update.apk")
    // Port 0 lets the system pick a free port; the run's trust store file serves as the key store,
    // so the trustStore and trustStorePassword system properties must be set.
    val server = server ?: HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { created ->
      val store = KeyStore.getInstance("PKCS12")
      val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
      FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { store.load(it, password) }
      val keys = KeyManagerFactory.getInstance("SunX509").apply { init(store, password) }
      // Null trust managers and random source fall back to the defaults.
      created.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
      created.start()
      // Stores the new server in the property so later lines reuse it.
      server = created
    }
    // removeContext throws when nothing is mapped at the path; catching it lets the first publish
    // through and lets later ones replace the body.
    runCatching { server.removeContext(path) }
    // The handler returns the same body with status 200 for every request.
    server.createContext(path) { exchange ->
      exchange.sendResponseHeaders(200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    // What the package parser reads from this file once it is downloaded.
    val archive = PackageInfo().apply {
      // Defaults to the app's own package and minSdk 24; versionCode is required.
      packageName = line.optString("packageName", app.packageName)
      longVersionCode = line.getLong("versionCode")
      applicationInfo = ApplicationInfo().apply { minSdkVersion = line.optInt("minSdk", 24) }
      @Suppress("DEPRECATION")
      signatures = arrayOf(if (line.optBoolean("signed", true)) RELEASE_KEY else Signature("0badc0de"))
    }
    val directory = File(app.filesDir, "apk-updates")
    // The same answer is registered for both files in filesDir/apk-updates, so parsing either the
    // partial download or the finished one returns it.
    listOf("download.part", "ready.apk").forEach { shadowOf(app.packageManager).setPackageArchiveInfo(File(directory, it).path, archive) }
    // With "as": "v2" the bindings are v2.url, v2.bytes and v2.sha256; without it they start with
    // "update".
    val name = line.optString("as", "update")
    vars["$name.url"] = "https://localhost:${server.address.port}$path"
    vars["$name.bytes"] = "${body.size}"
    // Lower-case hex of the SHA-256 digest of the body, 64 characters.
    vars["$name.sha256"] = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
    print("device updateServer ${vars["$name.url"]} bytes=${body.size} sha256=${vars["$name.sha256"]}")
  }

  /**
   * Marking printers unreachable ends their reader loops; clearing current leaves the shadows with
   * no devices to route to.
   */
  override fun close() {
    server?.stop(0)
    bluetooth.values.forEach { it.reachable = false }
    current = null
  }

  /** A USB device that records what the host sends to its OUT endpoint. */
  open class UsbStandIn(val device: UsbDevice) {
    /**
     * Locked on every access because bulk transfers write from worker threads while show lines
     * read.
     */
    val received = ByteArrayOutputStream()
    open fun receive(bytes: ByteArray) = synchronized(received) { received.write(bytes) }
    /**
     * With nothing to send, a read waits out its timeout and reports -1, as an IN endpoint that
     * stays quiet.
     */
    open fun read(buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int = -1.also { Thread.sleep(timeout.toLong()) }
    open fun shown() = synchronized(received) { received.toByteArray().hexString() }
    fun bytes() = synchronized(received) { received.toByteArray() }
  }

  /** The caller-ID box: hands the packets a run gives it to the IN endpoint, records the replies. */
  class CallerIdBox(device: UsbDevice) : UsbStandIn(device) {
    /**
     * Filled by "send" lines and drained by read().
     */
    val packets = LinkedBlockingQueue<ByteArray>()
    /**
     * Waits up to the timeout for a packet; a packet longer than length loses its tail, so a
     * 10-byte packet read with length 8 returns 8 and the last 2 bytes are gone.
     */
    override fun read(buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
      val packet = packets.poll(timeout.toLong(), TimeUnit.MILLISECONDS) ?: return -1
      packet.copyInto(buffer, offset, 0, minOf(length, packet.size))
      return minOf(length, packet.size)
    }
    /**
     * Replies shown as ASCII: "OK\r\nAT\r\n" trims to "OK\r\nAT" and prints as "OK AT".
     */
    override fun shown() = bytes().toString(Charsets.US_ASCII).trim().replace("\r\n", " ")
  }

  /**
   * A Bluetooth Classic SPP printer: records what is written to each socket opened to it and
   * answers DLE EOT n with its status byte n; an unreachable one refuses connections.
   */
  class BluetoothPrinter(val device: BluetoothDevice) {
    val received = ByteArrayOutputStream()
    /**
     * Checked at connect, by the reader loop and by bonding and discovery in the shadows.
     */
    var reachable = true
    /**
     * Status bytes answered for n = 1..4; all four default to 0x12.
     */
    var status = intArrayOf(0x12, 0x12, 0x12, 0x12)
    /**
     * Sent once to each socket right after it connects.
     */
    var greeting = ByteArray(0)
    fun shown() = synchronized(received) { received.toByteArray().hexString() }
    fun bytes() = synchronized(received) { received.toByteArray() }

    fun attach(socket: BluetoothSocket) {
      val shadow = shadowOf(socket)
      // A closed socket fails to connect, as one to a printer that does not answer.
      if (!reachable) return socket.close()
      // A daemon thread, so it never keeps the JVM alive after the run.
      thread(isDaemon = true, name = "printer-${device.address}") {
        val start = System.currentTimeMillis()
        // Waits up to 20 s for the app to connect; if it does not, the thread ends without
        // recording anything.
        while (!socket.isConnected) if (System.currentTimeMillis() - start > 20_000) return@thread else Thread.sleep(2)
        try {
          if (greeting.isNotEmpty()) shadow.inputStreamFeeder.apply { write(greeting); flush() }
          val sink = shadow.outputStreamSink
          var previous = 0
          var beforePrevious = 0
          // Reads one byte at a time until the socket disconnects or the printer becomes
          // unreachable.
          while (socket.isConnected && reachable) {
            if (sink.available() == 0) { Thread.sleep(2); continue }
            val value = sink.read()
            synchronized(received) { received.write(value) }
            // Matches DLE EOT n across writes: the bytes 10 04 02 are recorded and answered with
            // status[1]; an n outside 1..4 gets no reply.
            if (beforePrevious == 0x10 && previous == 0x04 && value in 1..4) {
              shadow.inputStreamFeeder.apply { write(status[value - 1]); flush() }
            }
            beforePrevious = previous
            previous = value
          }
        } catch (_: IOException) {
        }
      }
    }
  }

  /** The built-in printer service: records raw data, bitmaps, cuts and drawer kicks. */
  class BuiltInPrinterService : Binder(), SunmiPrinterService, IInterface {
    val log = mutableListOf<String>()
    /**
     * Attaching itself under the descriptor lets queryLocalInterface return this object, so the
     * app calls it directly in the same process.
     */
    init { attachInterface(this, SunmiPrinterService.DESCRIPTOR) }
    override fun asBinder() = this
    override val printerSerialNo = "BUILTIN-0001"
    /**
     * The app always reads state 1 from this service.
     */
    override fun updatePrinterState() = 1
    /**
     * Appends under the log's lock, then reports success to the callback if there is one;
     * sendRAWData with 42 bytes logs "raw 42".
     */
    private fun done(entry: String, callback: InnerResultCallback?) = synchronized(log) { log += entry }.also { callback?.onRunResult(true) }
    override fun sendRAWData(data: ByteArray, callback: InnerResultCallback?) = done("raw ${data.size}", callback)
    override fun printBitmap(bitmap: Bitmap, callback: InnerResultCallback?) = done("bitmap ${bitmap.width}x${bitmap.height}", callback)
    override fun cutPaper(callback: InnerResultCallback?) = done("cut", callback)
    override fun openDrawer(callback: InnerResultCallback?) = done("drawer", callback)
  }

  companion object {
    /**
     * Volatile because shadows and device threads read it outside the thread that sets it.
     */
    @Volatile var current: Devices? = null
    @Suppress("DEPRECATION")
    val RELEASE_KEY = Signature("308201a2a0030201020204")

    /**
     * Spaces are removed and the rest is read two hex digits at a time: "10 04 01" gives 0x10 0x04
     * 0x01, "" gives an empty array, and an odd last digit is read alone, so "abc" gives 0xab
     * 0x0c.
     */
    fun hex(text: String) = text.replace(" ", "").chunked(2).filter(String::isNotEmpty).map { it.toInt(16).toByte() }.toByteArray()
    /**
     * Lower-case byte pairs separated by spaces; negative bytes print as their unsigned value,
     * such as ff.
     */
    fun ByteArray.hexString() = joinToString(" ") { "%02x".format(it) }

    /**
     * Builds a device with one configuration holding interface 0 with the given class and
     * endpoints.
     */
    fun usbDevice(name: String, vendorId: Int, productId: Int, interfaceClass: Int, endpoints: List<UsbEndpoint>, product: String?, serial: String?): UsbDevice {
      val usbInterface = UsbInterface(0, 0, null, interfaceClass, 0, 0).apply { setEndpoints(endpoints.toTypedArray()) }
      val configuration = UsbConfiguration(1, null, 0, 50).apply { setInterfaces(arrayOf(usbInterface)) }
      // The serial reader answers getSerial with the given serial and every other method with
      // null.
      val reader = Proxy.newProxyInstance(IUsbSerialReader::class.java.classLoader, arrayOf(IUsbSerialReader::class.java)) { _, method, _ ->
        if (method.name == "getSerial") serial else null
      } as IUsbSerialReader
      return UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "AirPOS test", product, "1.0", arrayOf(configuration), serial,
        false, false, false, false, false).build(reader)
    }

    /** Turns GS v 0 raster blocks back into one picture, black dots on white. */
    fun raster(bytes: List<Int>): Bitmap {
      // Each block is (data start, width in bytes, height in rows).
      val blocks = mutableListOf<Triple<Int, Int, Int>>()
      var offset = 0
      // Finds GS v headers (29, 118); bytes 2 and 3 are not checked, and width and height are
      // little-endian. For 1D 76 30 00 30 00 10 00 the width is 48 bytes (384 dots), the height 16
      // rows, and scanning resumes 776 bytes later.
      while (offset + 8 <= bytes.size) {
        if (bytes[offset] == 29 && bytes[offset + 1] == 118) {
          val width = bytes[offset + 4] + bytes[offset + 5] * 256
          val height = bytes[offset + 6] + bytes[offset + 7] * 256
          blocks += Triple(offset + 8, width, height)
          offset += 8 + width * height
        } else offset++
      }
      // Needs at least one block, since first() throws on an empty list; every row uses the first
      // block's width in dots, while each block is indexed with its own row length.
      val width = blocks.first().second * 8
      val bitmap = Bitmap.createBitmap(width, blocks.sumOf { it.third }, Bitmap.Config.ARGB_8888)
      var y = 0
      for ((start, rowBytes, height) in blocks) for (row in 0 until height) {
        for (x in 0 until width) {
          // The most significant bit is the leftmost dot: x = 9 reads byte 1 of the row with mask
          // 0x40.
          val black = bytes[start + row * rowBytes + x / 8] and (0x80 shr (x % 8)) != 0
          bitmap.setPixel(x, y, if (black) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        }
        y++
      }
      return bitmap
    }
  }
}
