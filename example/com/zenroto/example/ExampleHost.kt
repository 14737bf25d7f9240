package com.zenroto.example

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The example: `mvn -q test -Dtest=ExampleHost -Dexample.calls=FILE` runs the calls file's lines
 * through the host and prints every result, error, event and device report.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceUsbManager::class, DeviceUsbConnection::class, DeviceBluetoothDevice::class,
  DeviceBluetoothAdapter::class, InstallerSession::class, PlainWebEngine::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHost {
  @Test
  fun run() {
    val calls = File(System.getProperty("example.calls"))
    Host { println(it) }.use { host -> calls.forEachLine(action = host::line) }
  }
}
