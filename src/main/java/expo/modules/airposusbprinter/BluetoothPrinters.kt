/*
 * Turns paired Bluetooth Classic printers into descriptor maps, scans for and bonds new ones, and
 * keeps one RFCOMM socket per address for raw byte output and status polling. write() and status()
 * both go through connect(), which either reuses the cached socket or tries secure and insecure
 * sockets, each bounded by withDeadline. On success, monitor() starts a reader thread that feeds a
 * bounded reply queue. State lives in concurrent maps keyed by address or by socket, and
 * closeSocket removes an entry only if it still holds the given socket. destroy() sets a flag that
 * connect and the reader threads check, closes in-flight and cached sockets, then stops the timer.
 */
package expo.modules.airposusbprinter

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Bluetooth Classic SPP delivery for serial receipt printers. BLE-only devices
 * are skipped.
 */
class BluetoothPrinters(private val context: Context) {
  private val spp: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
  /**
   * Connected sockets by device address, filled only by connect() and cleared through closeSocket.
   */
  private val sockets = ConcurrentHashMap<String, BluetoothSocket>()
  /**
   * Runs the timeout tasks scheduled by withDeadline; destroy shuts it down.
   */
  private val timer = Executors.newSingleThreadScheduledExecutor()
  /**
   * Sockets whose connect() is still in progress, kept so destroy can close them and unblock the
   * waiting thread.
   */
  private val connecting = ConcurrentHashMap<String, BluetoothSocket>()
  /**
   * Bytes received per monitored socket, at most 256 per queue; status() drains and polls these.
   */
  private val replies = ConcurrentHashMap<BluetoothSocket, ArrayBlockingQueue<Int>>()
  /**
   * Remembers which socket kind last worked for an address when the caller did not force one; true
   * means the insecure socket.
   */
  private val preferredCompatibility = ConcurrentHashMap<String, Boolean>()
  /**
   * Volatile so the reader threads and the connect loop see destroy() without holding the instance
   * lock.
   */
  @Volatile private var destroyed = false

  /**
   * Looked up on every access; null when the service is not a BluetoothManager.
   */
  private val adapter get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

  /**
   * Before Android 12 BLUETOOTH_CONNECT does not exist, so access counts as granted.
   */
  fun permitted() =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

  /**
   * Lists bonded devices without scanning, and returns an empty list rather than throwing when
   * access, the adapter or Bluetooth is missing. Only LE-only devices are dropped, so dual-mode
   * and unknown-type devices stay.
   */
  fun list(): List<Map<String, Any>> {
    if (!permitted()) return emptyList()
    val bluetooth = adapter ?: return emptyList()
    if (!bluetooth.isEnabled) return emptyList()

  return bluetooth.bondedDevices.filter { it.type != BluetoothDevice.DEVICE_TYPE_LE }.map { device ->
      val socket = sockets[device.address]

      // "connected" is true only for a socket cached by connect(); the id carries a "bt:" prefix
      // before the address.
      mapOf(
        "id" to "bt:${device.address}",
        "label" to (device.name ?: "Bluetooth device"),
        "vendorId" to 0,
        "productId" to 0,
        "serial" to device.address,
        "transport" to "bluetooth",
        "address" to device.address,
        "permitted" to true,
        "supported" to true,
        "interfaceClasses" to "Bluetooth Classic candidate",
        "connected" to (socket?.isConnected == true)
      )
    }
  }

  @Suppress("UnspecifiedRegisterReceiverFlag")
  private fun register(receiver: BroadcastReceiver, filter: IntentFilter) {
    // Android 13 and later receive the export flag explicitly; older versions use the two-argument
    // overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    } else {
      context.registerReceiver(receiver, filter)
    }
  }

  /**
   * Blocks the caller until the discovery-finished broadcast or 15 seconds, whichever comes first.
   * On timeout it returns whatever was collected so far.
   */
  @SuppressLint("MissingPermission")
  @Synchronized
  fun discover(): List<Map<String, Any>> {
    if (!permitted()) throw IllegalStateException("Allow Nearby devices access to discover printers.")
    val bluetooth = adapter ?: throw IllegalStateException("This POS does not support Bluetooth.")
    if (!bluetooth.isEnabled) throw IllegalStateException("Turn on Bluetooth, then scan again.")
    // Keyed by address, so a bonded device also seen in the scan appears once, holding the object
    // from the latest broadcast.
    val found = ConcurrentHashMap<String, BluetoothDevice>()
    // Bonded devices are seeded first so they are listed even if they do not advertise during the
    // scan.
    for (device in bluetooth.bondedDevices.filter { it.type != BluetoothDevice.DEVICE_TYPE_LE }) found[device.address] = device
    val latch = CountDownLatch(1)
    // Stops any running scan so startDiscovery begins a fresh one.
    bluetooth.cancelDiscovery()
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == BluetoothAdapter.ACTION_DISCOVERY_FINISHED) latch.countDown()
        if (intent.action != BluetoothDevice.ACTION_FOUND) return
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
        if (device.type != BluetoothDevice.DEVICE_TYPE_LE) found[device.address] = device
      }
    }
    val filter = IntentFilter().apply {
      addAction(BluetoothDevice.ACTION_FOUND)
      addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
    }
    register(receiver, filter)
    try {
      if (!bluetooth.startDiscovery()) throw IllegalStateException("Bluetooth scan could not start. Check Bluetooth and Android location services, then try again.")
      latch.await(15, TimeUnit.SECONDS)
      // Sorted by name, or by address when unnamed. For example, an unnamed device "00:11:…" sorts
      // before "Zeta" because '0' precedes 'Z'.
      return found.values.sortedBy { it.name ?: it.address }.map { device ->
        val socket = sockets[device.address]
        mapOf(
        "id" to "bt:${device.address}",
          "label" to (device.name ?: "Bluetooth device"),
          "vendorId" to 0,
          "productId" to 0,
          "serial" to device.address,
          "transport" to "bluetooth",
          "address" to device.address,
          "permitted" to true,
          "supported" to true,
          "interfaceClasses" to "Bluetooth Classic candidate",
          "connected" to (socket?.isConnected == true)
        )
      }
    } finally {
      // Runs on success, timeout and start failure alike, so the scan stops and the receiver is
      // always unregistered.
      bluetooth.cancelDiscovery()
      context.unregisterReceiver(receiver)
    }
  }

  /**
   * Returns at once if the device is already bonded. Otherwise it waits up to 60 seconds for this
   * address to leave the BONDING state, then re-reads bondState to tell success from failure.
   */
  @SuppressLint("MissingPermission")
  @Synchronized
  fun pair(address: String) {
    if (!permitted()) throw IllegalStateException("Allow Nearby devices access to pair this printer.")
    if (!BluetoothAdapter.checkBluetoothAddress(address)) throw IllegalArgumentException("Invalid Bluetooth printer address.")
    val bluetooth = adapter ?: throw IllegalStateException("This POS does not support Bluetooth.")
    if (!bluetooth.isEnabled) throw IllegalStateException("Turn on Bluetooth, then try again.")

    bluetooth.cancelDiscovery()
    val device = bluetooth.getRemoteDevice(address)
    if (device.bondState == BluetoothDevice.BOND_BONDED) return
    val latch = CountDownLatch(1)
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        val changed = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
        if (changed.address != address) return
        // A missing state extra defaults to -1, which also releases the latch; the bondState check
        // after the wait decides the outcome.
        if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1) != BluetoothDevice.BOND_BONDING) latch.countDown()
      }
    }
    // Registered before createBond so a fast state change is not missed.
    register(receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
    try {
      // A bond already in progress is awaited instead of started again.
      if (device.bondState != BluetoothDevice.BOND_BONDING && !device.createBond()) {
        throw IllegalStateException("Could not start printer pairing.")
      }
      if (!latch.await(60, TimeUnit.SECONDS)) throw IllegalStateException("Pairing timed out. Put the printer in pairing mode and try again.")
      if (device.bondState != BluetoothDevice.BOND_BONDED) {
        throw IllegalStateException("Pairing was cancelled or failed. Select the printer to try again.")
      }
    } finally {
      context.unregisterReceiver(receiver)
    }
  }

  /**
   * Needs an already bonded device. With compatibility=false it tries the remembered kind first,
   * then the other. With compatibility=true it tries only the insecure socket once and leaves the
   * remembered choice unchanged.
   */
  @SuppressLint("MissingPermission")
  @Synchronized
  fun connect(address: String, compatibility: Boolean = false): BluetoothSocket {
    if (destroyed) throw IllegalStateException("Bluetooth printing is shutting down.")
    if (!permitted()) throw IllegalStateException("Allow Nearby devices access in Android app settings before printing over Bluetooth.")
    if (!BluetoothAdapter.checkBluetoothAddress(address)) throw IllegalArgumentException("Invalid Bluetooth printer address.")
    val bluetooth = adapter ?: throw IllegalStateException("This POS does not support Bluetooth.")
    if (!bluetooth.isEnabled) throw IllegalStateException("Turn on Bluetooth in Android settings.")
    val device = bluetooth.bondedDevices.firstOrNull { it.address == address }
      ?: throw IllegalStateException("Add this printer through Find your printer → Bluetooth first.")
    val existing = sockets[address]
    if (existing != null) {
      if (existing.isConnected) return existing
      close(address)
    }

    // Cancelling discovery needs BLUETOOTH_SCAN on Android 12 and later.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) bluetooth.cancelDiscovery()
    val remembered = preferredCompatibility[address] ?: false
    // For example, remembered=true gives [true, false], trying insecure first; a forced call gives
    // [true].
    val attemptCompatibility = if (compatibility) listOf(true) else listOf(remembered, !remembered)
    val failures = mutableListOf<String>()
    for ((index, useCompatibility) in attemptCompatibility.withIndex()) {
      // Pauses 750 ms before the second attempt.
      if (index > 0) Thread.sleep(750)
      if (destroyed) throw IllegalStateException("Bluetooth printing is shutting down.")
      var attempt: BluetoothSocket? = null
      try {
        val candidate = if (useCompatibility) {
          device.createInsecureRfcommSocketToServiceRecord(spp)
        } else {
          device.createRfcommSocketToServiceRecord(spp)
        }
        attempt = candidate
        // Recorded so destroy() can close it while connect() is blocked.
        connecting[address] = candidate
        // After 12 seconds the deadline closes the candidate, which makes the blocked connect()
        // throw. The timeout then surfaces as an IOException and counts as a failed attempt.
        withDeadline(address, candidate, 12) {
          if (destroyed) throw IllegalStateException("Bluetooth printing is shutting down.")
          candidate.connect()
          if (!candidate.isConnected) throw IOException("Bluetooth connection was not established.")
        }
        // destroy() may have run during the connect; checking again keeps a new socket from being
        // published afterwards.
        if (destroyed) throw IllegalStateException("Bluetooth printing is shutting down.")
        sockets[address] = candidate
        // The reader loop exits once sockets[address] no longer matches, so the socket must be
        // stored before monitoring starts.
        monitor(address, candidate)
        if (!compatibility) preferredCompatibility[address] = useCompatibility
        return candidate
      } catch (error: IOException) {
        // Only IOExceptions are recorded (message cut to 160 characters) so the loop can continue;
        // any other exception closes the attempt and propagates at once.
        failures.add("${if (useCompatibility) "compatible" else "authenticated"}: ${error.message?.take(160)}")
        attempt?.let { closeSocket(address, it) }
      } catch (error: Exception) {
        attempt?.let { closeSocket(address, it) }
        throw error
      } finally {
        // The two-argument remove leaves a newer in-flight socket for the same address untouched.
        attempt?.let { connecting.remove(address, it) }
      }
    }
    // Reached after every attempt fails; BT_DIAG joins the entries, for example "authenticated: …;
    // compatible: …".
    throw IllegalStateException("[PRINTER_NOT_SENT] Could not connect to the Bluetooth serial printer after connection recovery. Check power, pairing and whether another device is connected. BT_DIAG=${failures.joinToString("; ")}")
  }

  /**
   * Reads one byte at a time on a daemon thread until destroy, EOF, a read error, or this socket
   * no longer being the cached one for the address.
   */
  private fun monitor(address: String, socket: BluetoothSocket) {
    val queue = ArrayBlockingQueue<Int>(256)
    replies[socket] = queue
    val reader = Thread({
      try {
        val input = socket.inputStream
        // Identity is checked only between bytes because read() blocks; closing the socket is what
        // unblocks it.
        while (!destroyed && sockets[address] === socket) {
          val value = input.read()
          if (value < 0) break
          // When the queue is full the oldest byte is dropped, so the 257th byte evicts the first.
          if (!queue.offer(value)) {
            queue.poll()
            queue.offer(value)
          }
        }
      } catch (error: Exception) {
        // A read failure ends monitoring; the socket is closed below.
      } finally {
        // Ending the reader always clears the socket from both maps, so the next connect()
        // reconnects and list() reports it as not connected.
        closeSocket(address, socket)
      }
    }, "AirposPrinterReceive")
    reader.isDaemon = true
    reader.start()
  }

  /**
   * Runs action and closes the socket if it is still running after the given seconds, since
   * closing is the only way to interrupt blocking socket I/O. The lock makes timeout and
   * completion exclusive: if the timer wins, even a successful result becomes an IOException; if
   * the action wins first, the timer task does nothing.
   */
  private fun <T> withDeadline(address: String, socket: BluetoothSocket, seconds: Long, action: () -> T): T {
    val lock = Any()
    var active = true
    var expired = false
    val guard = timer.schedule(Runnable {
      synchronized(lock) { if (active) { expired = true; closeSocket(address, socket) } }
    }, seconds, TimeUnit.SECONDS)
    return try {
      action().also { synchronized(lock) { if (expired) throw IOException("Bluetooth operation timed out."); active = false } }
    } finally {
      // Also clears the active flag when action throws; cancel(false) never interrupts the timer
      // thread.
      synchronized(lock) { active = false }; guard.cancel(false)
    }
  }

  @SuppressLint("MissingPermission")
  @Synchronized
  fun write(address: String, bytes: List<Int>): Map<String, Any> {
    val socket = try {
      connect(address)
    } catch (error: Exception) {
      throw IllegalStateException("[PRINTER_NOT_SENT] ${error.message}", error)
    }
    return try {
      withDeadline(address, socket, 60) {
        val data = ByteArray(bytes.size) { bytes[it].toByte() }
        var written = 0
        while (written < data.size) {
          // Writes in 1024-byte chunks; 2500 bytes go out as 1024, 1024 and 452.
          val chunk = minOf(1024, data.size - written)
          socket.outputStream.write(data, written, chunk)
          written += chunk
        }
        socket.outputStream.flush()
        android.util.Log.i("AirposBluetooth", "Wrote $written bytes over SPP")
        mapOf("state" to "sent", "bytesSent" to written)
      }
    } catch (error: Exception) {
      // Any failure drops the socket so the next call starts a fresh connection.
      close(address)
      throw IllegalStateException("Bluetooth delivery interrupted. Check the paper before reprinting; output may be partial.", error)
    }
  }

  @SuppressLint("MissingPermission")
  @Synchronized
  fun status(address: String): Map<String, Any> {
    // Not inside the try, so connect() failures reach the caller unwrapped and leave the socket as
    // connect() left it.
    val socket = connect(address)
    return try {
      withDeadline(address, socket, 5) {
        val queue = replies[socket] ?: throw IllegalStateException("Bluetooth printer disconnected.")
        val previous = ArrayList<Int>()
        // Bytes that arrived before the query are drained into a separate list so they are not
        // read as replies.
        queue.drainTo(previous)
        // DLE EOT 1 (printer), 2 (offline), 3 (error), 4 (paper sensor) status queries.
        socket.outputStream.write(byteArrayOf(0x10, 0x04, 0x01, 0x10, 0x04, 0x02, 0x10, 0x04, 0x03, 0x10, 0x04, 0x04))
        socket.outputStream.flush()
        val response = ArrayList<Int>()
        // Waits up to 2.5 seconds for four bytes, one per query, and returns fewer if time runs
        // out. The outer 5-second deadline also bounds the write.
        val deadline = SystemClock.elapsedRealtime() + 2500
        while (SystemClock.elapsedRealtime() < deadline && response.size < 4) {
          // The reader thread removes the socket from sockets when the link drops, which ends the
          // wait early.
          if (sockets[address] !== socket) throw IllegalStateException("Bluetooth printer disconnected while waiting for status.")
          val value = queue.poll(25, TimeUnit.MILLISECONDS) ?: continue
          response.add(value)
        }
        android.util.Log.i("AirposBluetooth", "Status response=$response previous=$previous")
        mapOf("bytes" to response, "previousBytes" to previous)
      }
    } catch (error: Exception) {
      close(address)
      throw IllegalStateException("Could not read Bluetooth printer status: ${error.message}", error)
    }
  }

  /**
   * Called from the timer, the reader thread and callers; removal is conditional on identity and
   * close errors are ignored.
   */
  private fun closeSocket(address: String, socket: BluetoothSocket) {
    sockets.remove(address, socket)
    replies.remove(socket)
    runCatching { socket.close() }
  }
  /**
   * Affects only the cached socket; an attempt still listed in connecting is left open.
   */
  fun close(address: String) { sockets[address]?.let { closeSocket(address, it) } }
  /**
   * The flag is set first so loops stop creating or publishing sockets. In-flight and cached
   * sockets are closed next, and shutdownNow then drops any pending deadline tasks.
   */
  fun destroy() {
    destroyed = true
    for (socket in connecting.values.toList()) runCatching { socket.close() }
    connecting.clear()
    sockets.keys.toList().forEach(::close)
    timer.shutdownNow()
  }
}
