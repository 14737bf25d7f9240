/*
 * Base class that gives each test a lazily created example Host, whose devices are driven by JSON
 * lines, and closes it after the test. Robolectric replaces Android's USB, Bluetooth, installer
 * and web engine classes with the example shadows named in Config.
 */
package com.zenroto

import com.zenroto.example.DeviceBluetoothAdapter
import com.zenroto.example.DeviceBluetoothDevice
import com.zenroto.example.DeviceUsbConnection
import com.zenroto.example.DeviceUsbManager
import com.zenroto.example.Host
import com.zenroto.example.InstallerSession
import com.zenroto.example.PlainWebEngine
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Runs each test against the example host and its devices. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceUsbManager::class, DeviceUsbConnection::class, DeviceBluetoothDevice::class,
  DeviceBluetoothAdapter::class, InstallerSession::class, PlainWebEngine::class])
/**
 * Native graphics mode makes rendered bitmaps hold real pixels for the raster checks.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class HostTest {
  val host by lazy { Host() }
  val devices get() = host.devices

  @After
  fun closeHost() = host.close()

  fun line(json: String) = host.line(json)

  /**
   * Filters while holding the lock on host.events and returns a copy of the matching payloads.
   */
  fun events(name: String) = synchronized(host.events) { host.events.filter { it.first == name }.map { it.second } }

  /** The message of the error that the call raises. */
  fun failure(module: String, function: String, vararg args: Any?): String {
    try {
      host.call(module, function, *args)
    } catch (error: Throwable) {
      return error.message.orEmpty()
    }
    // fail() sits outside the try, so its AssertionError is not taken as the expected failure;
    // error() only gives the function its String result.
    fail("$module.$function did not fail")
    error("unreachable")
  }

  fun assertJson(expected: String, actual: Any?) = assertEquals(JSONObject(expected).toString(), JSONObject(actual as Map<*, *>).toString())
}
