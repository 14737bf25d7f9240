/*
 * Adapts a Bluetooth LE printer to the raw port contract: one of two GATT services is picked at
 * construction, the device is found by discovery unless printer information was already supplied,
 * and all reads and writes go through a shared BluetoothGattControl. prepare checks that the
 * adapter is on, openDevice fills in the printer information, and setTimeout opens the GATT link.
 * setTimeout must succeed before any read, write or release, because it is the only place that
 * initializes the lateinit bluetoothGattControl and writeCharacteristic. Every failure is logged,
 * then thrown as a StarIO10 exception.
 */
package com.starmicronics.stario10.internal.rawport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Range
import com.starmicronics.stario10.InterfaceType
import com.starmicronics.stario10.StarIO10CommunicationException
import com.starmicronics.stario10.StarIO10ErrorCode
import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarIO10IllegalHostDeviceStateException
import com.starmicronics.stario10.StarIO10UnknownException
import com.starmicronics.stario10.internal.StarIO10ErrorMessage
import com.starmicronics.stario10.internal.log.Logger
import com.starmicronics.stario10.internal.printerinformation.PrinterInformation
import com.starmicronics.stario10.internal.starbledevicediscoverymanager.BleDeviceDiscoveryManager
import com.starmicronics.stario10.internal.util.AddressUtil
import com.starmicronics.stario10.internal.util.BluetoothGattControl
import com.starmicronics.stario10.internal.util.Stopwatch
import java.util.UUID

internal abstract class BluetoothLeRawPort(service: ServiceType, identifier: String, private val context: Context) :
    BaseRawPort(identifier) {
    /**
     * Set from outside through setPrinterInformation or by discovery in openDevice; setTimeout
     * throws if it is still null.
     */
    private var printerInformation: PrinterInformation? = null
    /**
     * Recreated on every setTimeout call, so each connection attempt gets a fresh GATT control
     * object.
     */
    private lateinit var bluetoothGattControl: BluetoothGattControl
    private lateinit var serviceUuid: UUID
    private lateinit var writeUuid: UUID
    private lateinit var notifyUuid: UUID
    private lateinit var writeCharacteristic: BluetoothGattCharacteristic

    /**
     * The service type fixes the three UUIDs once, so one port instance always talks to the same
     * GATT service.
     */
    init {
        when (service) {
            ServiceType.ATService -> {
                serviceUuid = UUID_AT_SERVICE
                writeUuid = UUID_AT_SERVICE_WRITE_CHAR
                notifyUuid = UUID_AT_SERVICE_NOTIFY_CHAR
            }
            ServiceType.PrintService -> {
                serviceUuid = UUID_PRINT_SERVICE
                writeUuid = UUID_PRINT_SERVICE_WRITE_CHAR
                notifyUuid = UUID_PRINT_SERVICE_NOTIFY_CHAR
            }
        }
    }

    companion object {
        private val UUID_PRINT_SERVICE = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455")
        private val UUID_PRINT_SERVICE_WRITE_CHAR = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3")
        private val UUID_PRINT_SERVICE_NOTIFY_CHAR = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616")

        private val UUID_AT_SERVICE = UUID.fromString("01FF0100-BA5E-F4EE-5CA1-EB1E5E4B1CE1")
        private val UUID_AT_SERVICE_WRITE_CHAR = UUID.fromString("01FF0101-BA5E-F4EE-5CA1-EB1E5E4B1CE1")
        private val UUID_AT_SERVICE_NOTIFY_CHAR = UUID.fromString("01FF0102-BA5E-F4EE-5CA1-EB1E5E4B1CE1")
    }

    /**
     * Builds a new discovery manager for each call and returns what it finds for this address
     * within the timeout.
     */
    private fun discoverDevice(address: String, timeout: Int): PrinterInformation {
        return BleDeviceDiscoveryManager(context).discover(address, timeout)
    }

    override fun readRangeFromDevice(range: Range<Int>): List<Byte> {
        return bluetoothGattControl.readRange(range)
    }

    override fun getAddresses(): List<String> {
        // address always comes first; the discovered device address follows only when printer
        // information exists.
        val addresses = arrayListOf(address)
        printerInformation?.let {
            addresses.add(AddressUtil.formatAddress(it.bluetoothDevice.address))
        }
        return addresses
    }

    override fun getInterfaceType() = InterfaceType.BluetoothLE

    /**
     * Only checks the host adapter; no device I/O happens here.
     */
    override fun prepare() {
        checkBluetoothState()
    }

    fun setPrinterInformation(printerInformation: PrinterInformation?) {
        this.printerInformation = printerInformation
    }

    /**
     * Any exception inside the loop, including the timeout check, is replaced by a WriteFailed
     * communication exception.
     */
    override fun writeToDevice(data: List<Byte>, timeout: Int) {
        val stopwatch = Stopwatch().also {
            it.start()
        }

        try {
            // Splits data into chunks no larger than the connection's maximum write size; for 500
            // bytes and a maximum of 200 this writes 200, 200 and 100.
            data.chunked(bluetoothGattControl.maxWriteSize()).forEach { chunk ->
                bluetoothGattControl.write(chunk, writeCharacteristic, timeout)

                // The timeout covers the whole transfer, not each chunk, and is only checked after
                // a chunk finishes, so a slow final chunk can run past it.
                if (stopwatch.elapsed().toInt() > timeout) {
                    throw StarIO10Exception("")
                }
            }
        } catch (e: Exception) {
            StarIO10CommunicationException(StarIO10ErrorMessage.WriteFailed.message).let {
                Logger.forObject(this).log { Logger.describe(it) }
                throw it
            }
        }
    }

    /**
     * Skips discovery when printer information was already supplied, so a known device is reused.
     */
    override fun openDevice(timeout: Int) {
        if (printerInformation == null) {
            printerInformation = discoverDevice(address, timeout)
        }
    }

    // Connects to the printer, looks up the GATT service and enables notifications on it.
    override fun setTimeout(timeout: Int) {
        val stopwatch = Stopwatch().also {
            it.start()
        }
        // Without printer information there is no device to connect to, so this fails before any
        // GATT object is created.
        val pi = printerInformation ?: run {
            StarIO10UnknownException(StarIO10ErrorMessage.unexpectedError()).let {
                Logger.forObject(this).log { Logger.describe(it) }
                throw it
            }
        }

        try {
            bluetoothGattControl =
                BluetoothGattControl(pi.bluetoothDevice, context)

            with(bluetoothGattControl) {
                // Each step gets only the time still left; with a 10000 ms timeout and a 3000 ms
                // connect, service discovery gets about 7000 ms.
                connect(timeout - stopwatch.elapsed().toInt())
                discoverServices(timeout - stopwatch.elapsed().toInt())

                // first throws when no service has the expected UUID, and that exception reaches
                // the catch below and becomes OpenFailed.
                services()?.first {
                    it.uuid == serviceUuid
                }?.let {
                    // Notifications are enabled on the notify characteristic before the write
                    // characteristic is stored.
                    requireCharacteristics(listOf(writeUuid, notifyUuid), it)
                    enableNotifications(
                        arrayListOf<BluetoothGattCharacteristic>(it.getCharacteristic(notifyUuid)),
                        timeout - stopwatch.elapsed().toInt()
                    )
                    it.getCharacteristic(writeUuid)?.also {
                        writeCharacteristic = it
                    } ?: throw Exception()
                } ?: throw Exception()
            }
        } catch (e: Exception) {
            // Closes the partly opened GATT connection before reporting OpenFailed.
            release()

            StarIO10CommunicationException(StarIO10ErrorMessage.OpenFailed.message).let {
                Logger.forObject(this).log { Logger.describe(it) }
                throw it
            }
        }
    }

    override fun readNonBlocking(size: Int) = bluetoothGattControl.readNonBlocking(size)

    private fun checkBluetoothState() {
        val bluetoothAdapter =
            (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // A missing adapter and any adapter state other than on are both reported as
        // BluetoothUnavailable.
        if (bluetoothAdapter == null || bluetoothAdapter.state != BluetoothAdapter.STATE_ON) {
            StarIO10IllegalHostDeviceStateException(
                StarIO10ErrorMessage.BluetoothUnavailable.message,
                StarIO10ErrorCode.BluetoothUnavailable
            ).let {
                Logger.forObject(this).log { Logger.describe(it) }
                throw it
            }
        }
    }

    override fun readFromDevice(size: Int): List<Byte> {
        return bluetoothGattControl.read(size)
    }

    /**
     * Needs a completed setTimeout, because bluetoothGattControl is only initialized there.
     */
    override fun release() {
        bluetoothGattControl.close()
    }

    fun getPrinterInformation() = printerInformation
}
