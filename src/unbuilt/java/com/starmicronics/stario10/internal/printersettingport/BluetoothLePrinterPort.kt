/*
 * Uses the base setting port forwarding over Bluetooth LE and ignores write timeouts.
 */
package com.starmicronics.stario10.internal.printersettingport

import com.starmicronics.stario10.internal.rawport.BluetoothLeRawPort

internal class BluetoothLePrinterPort(override val rawPort: BluetoothLeRawPort) : BasePrinterPort(rawPort) {
  override fun setWriteTimeout(writeTimeout: Int) {}
}
