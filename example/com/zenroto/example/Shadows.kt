/*
 * Robolectric shadows, listed in ExampleHost's configuration, that route platform calls to
 * Devices.current: USB opens and bulk transfers to UsbStandIn objects, RFCOMM sockets and bonding
 * to BluetoothPrinter, discovery results from the printer map, and installer commits to
 * installOutcome. connections ties each opened UsbDeviceConnection, by identity, to its device
 * name; openDevice fills it and close empties it, so bulkTransfer can find its device. With no
 * current Devices, opening returns null, transfers return -1, bonding fails, discovery finds
 * nothing and commits report success.
 */
package com.zenroto.example

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import org.robolectric.util.ReflectionHelpers

// The shadows that join Robolectric's USB, Bluetooth and installer to the devices in Devices.

private val connections: MutableMap<UsbDeviceConnection, String> = Collections.synchronizedMap(IdentityHashMap())

/** Opens only attached devices, and keeps the permission requests for the device's answer. */
@Implements(UsbManager::class)
class DeviceUsbManager : ShadowUsbManager() {
  // Refuses devices that are not in Devices.usb, detached ones included.
  @Implementation
  override fun openDevice(device: UsbDevice): UsbDeviceConnection? {
    // Also refuses every device while no Devices object is current.
    if (Devices.current?.usb?.containsKey(device.deviceName) != true) return null
    // Records the new connection so bulkTransfer can map it back to the device.
    return super.openDevice(device)?.also { connections[it] = device.deviceName }
  }

  // Sends nothing back; the stored PendingIntent waits for a "usb answer" line.
  @Implementation
  protected fun requestPermission(device: UsbDevice, intent: PendingIntent) {
    Devices.current?.permissionRequests?.put(device.deviceName, intent)
  }
}

/** Bulk transfers go to the device: OUT endpoints to what it receives, IN ones from what it sends. */
@Implements(UsbDeviceConnection::class)
class DeviceUsbConnection : ShadowUsbDeviceConnection() {
  @RealObject
  private lateinit var real: UsbDeviceConnection

  /**
   * A connection opened elsewhere or already closed has no device and gets -1.
   */
  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
    val device = connections[real]?.let { Devices.current?.usb?.get(it) } ?: return -1
    // IN transfers read from the device, so a caller-ID box returns its queued packets.
    if (endpoint.direction == UsbConstants.USB_DIR_IN) return device.read(buffer, offset, length, timeout)
    // OUT transfers are recorded and reported as fully written: offset 4 and length 10 record
    // bytes 4 to 13 and return 10.
    device.receive(buffer.copyOfRange(offset, offset + length))
    return length
  }

  /**
   * Delegates with offset 0 so both overloads share one path.
   */
  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
    bulkTransfer(endpoint, buffer, 0, length, timeout)

  /**
   * Removing the mapping makes later transfers on this connection return -1.
   */
  @Implementation
  protected fun close() {
    connections.remove(real)
  }
}

/** Each RFCOMM socket is new and joined to the printer at that address; bonding asks the printer. */
@Implements(BluetoothDevice::class)
class DeviceBluetoothDevice : ShadowBluetoothDevice() {
  @RealObject
  private lateinit var real: BluetoothDevice

  /**
   * Secure and insecure sockets behave alike: each request gets a new socket.
   */
  @Implementation
  override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = socket()

  @Implementation
  protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = socket()

  /**
   * attach starts the printer's reader thread or closes the socket if the printer is unreachable;
   * an address with no printer gets a socket that nothing answers.
   */
  private fun socket() = Shadow.newInstanceOf(BluetoothSocket::class.java).also { Devices.current?.bluetooth?.get(real.address)?.attach(it) }

  /**
   * Fails at once without a current Devices or for an unknown or unreachable printer.
   */
  @Implementation
  override fun createBond(): Boolean {
    val devices = Devices.current ?: return false
    if (devices.bluetooth[real.address]?.reachable != true) return false
    // The bond state is BONDING until the looper runs the posted task, so the app sees BONDED and
    // the broadcast only after a settle.
    setBondState(BluetoothDevice.BOND_BONDING)
    Handler(Looper.getMainLooper()).post {
      devices.bond(real)
      RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, real).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
    }
    return true
  }
}

/** A scan finds the printers that are in range and not bonded, then finishes. */
@Implements(BluetoothAdapter::class)
class DeviceBluetoothAdapter : ShadowBluetoothAdapter() {
  /**
   * Reports nothing when the inherited discovery refuses to start.
   */
  @Implementation
  override fun startDiscovery(): Boolean {
    if (!super.startDiscovery()) return false
    val app = RuntimeEnvironment.getApplication()
    // Posted so the results arrive after startDiscovery returns, on a later turn of the main
    // looper.
    Handler(Looper.getMainLooper()).post {
      // Only reachable printers that are not yet bonded are reported, each in its own ACTION_FOUND
      // broadcast, before the finish broadcast.
      Devices.current?.bluetooth?.values?.filter { it.reachable && it.device.bondState != BluetoothDevice.BOND_BONDED }?.forEach {
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, it.device))
      }
      app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
    }
    return true
  }
}

/** The installer's answer to a commit: installed, a confirmation the user must give, failed, or none. */
@Implements(PackageInstaller.Session::class)
class InstallerSession : ShadowPackageInstaller.ShadowSession() {
  /**
   * "none" returns without sending anything, so the session never reports a result.
   */
  @Implementation
  override fun commit(statusReceiver: IntentSender) {
    val outcome = Devices.current?.installOutcome ?: "installed"
    if (outcome == "none") return
    val status = when (outcome) {
      "installed" -> PackageInstaller.STATUS_SUCCESS
      "confirmation" -> PackageInstaller.STATUS_PENDING_USER_ACTION
      else -> PackageInstaller.STATUS_FAILURE
    }
    // The session id is read by reflection from the shadow's sessionId field so the result names
    // the committed session.
    val result = Intent()
      .putExtra(PackageInstaller.EXTRA_SESSION_ID, ReflectionHelpers.getField<Int>(this, "sessionId"))
      .putExtra(PackageInstaller.EXTRA_STATUS, status)
    // Only a confirmation carries the intent the app must start for the user to approve.
    if (outcome == "confirmation") result.putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL"))
    statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null)
  }
}
