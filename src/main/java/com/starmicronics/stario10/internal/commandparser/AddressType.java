/*
 * Names four kinds of device identifier, from Bluetooth address to USB serial number.
 */
package com.starmicronics.stario10.internal.commandparser;

public enum AddressType {
    BluetoothAddress,
    MacAddress,
    WLANMacAddress,
    UsbSerialNumber
}
