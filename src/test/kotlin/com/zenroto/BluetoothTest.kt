/*
 * Drives the AirposUsbPrinter module's Bluetooth calls through the example host, whose fake
 * adapter is set up with one JSON line per printer. Each test declares printers with printer(),
 * calls module functions by name through host.call, then checks what the fake device got through
 * received() and which addresses the module reports as connected through listed(). The cases cover
 * discovery and pairing, the module's own link, the compatibility print, the writeSprt and
 * writeEpson paths, and closing every link when the host shuts down. Sending a printer line again
 * changes that device mid-test, which is how a printer is made unreachable.
 */
package com.zenroto

import expo.modules.airposusbprinter.AirposUsbPrinterModule
import expo.modules.airposusbprinter.SprtPrinter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BluetoothTest : HostTest() {
  private val kitchen = "00:11:22:33:44:55"
  private val bar = "00:11:22:33:44:77"

  /**
   * extra is pasted verbatim after the name field, so it must begin with a comma, as in
   * ,"type":"le".
   */
  private fun printer(address: String, name: String, extra: String = "") =
    line("""{"device":"bluetooth","address":"$address","name":"$name"$extra}""")

  /**
   * Masks each byte with 0xff so a signed byte such as -1 compares as 255 against the unsigned
   * lists the tests send.
   */
  private fun received(address: String) = devices.bluetooth.getValue(address).bytes().map { it.toInt() and 0xff }

  /**
   * Maps each address to its connected flag; listBluetooth is the default, and the generic "list"
   * call is checked once the module link is open.
   */
  @Suppress("UNCHECKED_CAST")
  private fun listed(function: String = "listBluetooth") =
    (host.call("AirposUsbPrinter", function) as List<Map<String, Any?>>).associate { it["address"] to it["connected"] }

  private fun text(bytes: List<Int>) = String(bytes.map { it.toByte() }.toByteArray(), Charsets.US_ASCII)

  @Test
  fun discoveryAndPairingFindClassicPrintersOnly() {
    printer(kitchen, "Kitchen")
    // The LE device and the unbonded LE device must be left out; Bar is unbonded but classic, so
    // discovery still returns it.
    printer("00:11:22:33:44:66", "Scale", ""","type":"le"""")
    printer(bar, "Bar", ""","bonded":false""")
    printer("00:11:22:33:44:88", "Band", ""","bonded":false,"type":"le"""")
    @Suppress("UNCHECKED_CAST")
    val found = host.call("AirposUsbPrinter", "discoverBluetooth") as List<Map<String, Any?>>
    // Labels come back as Bar then Kitchen, not in the order the printers were declared.
    assertEquals(listOf("Bar", "Kitchen"), found.map { it["label"] })
    // Only bonded printers are listed, so Bar shows up only after pairBluetooth succeeds, and
    // pairing alone does not connect it.
    assertEquals(mapOf(kitchen to false), listed())
    assertEquals(true, host.call("AirposUsbPrinter", "pairBluetooth", bar))
    assertEquals(mapOf(kitchen to false, bar to false), listed())
    assertEquals("Invalid Bluetooth printer address.", failure("AirposUsbPrinter", "pairBluetooth", "kitchen"))
    // With the adapter turned off, discovery fails with the prompt to switch it on.
    line("""{"device":"bluetooth","enabled":false}""")
    assertEquals("Turn on Bluetooth, then scan again.", failure("AirposUsbPrinter", "discoverBluetooth"))
  }

  @Test
  fun theModuleLinkWritesExactlyAndReadsStatusApartFromStaleBytes() {
    // The greeting reaches the link on connect and status is the printer's reply, so
    // bluetoothStatus must return the reply in bytes and keep the earlier greeting apart in
    // previousBytes.
    printer(kitchen, "Kitchen", ""","greeting":"14","status":[22,18,18,114]""")
    assertEquals(true, host.call("AirposUsbPrinter", "connectBluetooth", kitchen))
    assertEquals(mapOf(kitchen to true), listed("list"))
    // 2500 values cycling through 0..255 check that every byte value crosses the link unchanged
    // and in order.
    val payload = List(2500) { it % 256 }
    // The bt: prefix routes the generic write() to the Bluetooth link instead of a USB device.
    assertEquals(mapOf("state" to "sent", "bytesSent" to 2500), host.call("AirposUsbPrinter", "write", "bt:$kitchen", payload))
    assertEquals(payload, received(kitchen))
    assertEquals(mapOf("bytes" to listOf(22, 18, 18, 114), "previousBytes" to listOf(20)), host.call("AirposUsbPrinter", "bluetoothStatus", kitchen))
    host.call("AirposUsbPrinter", "disconnectBluetooth", kitchen)
    assertEquals(mapOf(kitchen to false), listed())
    // Redeclared as unreachable after the disconnect, so the next write fails with the
    // PRINTER_NOT_SENT prefix.
    printer(kitchen, "Kitchen", ""","reachable":false""")
    val failed = failure("AirposUsbPrinter", "write", "bt:$kitchen", listOf(10))
    assertTrue(failed, failed.startsWith("[PRINTER_NOT_SENT]"))
  }

  @Test
  fun theCompatibilityTestPrintsOverTheInsecureLinkAndReportsStatus() {
    printer(bar, "Bar")
    @Suppress("UNCHECKED_CAST")
    val result = host.call("AirposUsbPrinter", "bluetoothCompatibilityTest", bar) as Map<String, Any?>
    // With no status configured, the test print reports its byte count and a reply of four 18s
    // with no stale bytes.
    assertEquals(106, result["bytesSent"])
    assertEquals(mapOf("bytes" to listOf(18, 18, 18, 18), "previousBytes" to emptyList<Int>()), result["status"])
    assertTrue(text(received(bar)).contains("END OF COMPATIBILITY TEST"))
    // The compatibility test leaves no open link behind.
    assertEquals(mapOf(bar to false), listed())
  }

  @Test
  fun theSprtSdkWritesToPairedClassicPrinters() {
    printer(bar, "Bar")
    printer("00:11:22:33:44:66", "Scale", ""","type":"le"""")
    assertEquals(true, host.call("AirposUsbPrinter", "connectSprtBluetooth", bar))
    assertEquals(mapOf(bar to true), listed())
    // A bare address and a bt:-prefixed one reach the same printer, so both bytes arrive in call
    // order.
    host.call("AirposUsbPrinter", "writeSprt", bar, listOf(65))
    host.call("AirposUsbPrinter", "writeSprt", "bt:$bar", listOf(66))
    assertEquals(listOf(65, 66), received(bar))
    // An address with no paired device and a paired LE device fail with different messages.
    assertEquals("Pair the SPRT printer in Find your printer first.", failure("AirposUsbPrinter", "connectSprtBluetooth", "00:11:22:33:44:99"))
    assertEquals("SPRT printing requires Bluetooth Classic.", failure("AirposUsbPrinter", "connectSprtBluetooth", "00:11:22:33:44:66"))
    assertEquals("Invalid printer payload.", failure("AirposUsbPrinter", "writeSprt", bar, emptyList<Int>()))
  }

  @Test
  fun theEpsonSdkPrintsAndDiagnoses() {
    printer(kitchen, "Kitchen", ""","status":[18,18,18,96]""")
    // bytesSent is the payload length; the payload appears first on the device, so only the first
    // three received bytes are compared.
    assertEquals(mapOf("state" to "sent", "bytesSent" to 3), host.call("AirposUsbPrinter", "writeEpson", kitchen, listOf(27, 64, 10)))
    assertEquals(listOf(27, 64, 10), received(kitchen).take(3))
    // epsonDiagnostic returns a text report and also prints a test page over the same link.
    val report = host.call("AirposUsbPrinter", "epsonDiagnostic", kitchen) as String
    assertTrue(report, report.contains("SDK print callback: code=0, online=true, paper=empty, coverOpen=false, error=none."))
    assertTrue(text(received(kitchen)).contains("END OF EPSON SDK TEST\n\u001bd\u0008"))
    assertEquals("Invalid Bluetooth address.", failure("AirposUsbPrinter", "writeEpson", "kitchen", listOf(10)))
    // Once the printer is unreachable, writeEpson throws with the SDK code 2, while
    // epsonDiagnostic returns the connect failure inside its report instead of throwing.
    printer(kitchen, "Kitchen", ""","reachable":false""")
    assertEquals("Epson SDK error 2. Check the printer and paper before retrying.", failure("AirposUsbPrinter", "writeEpson", kitchen, listOf(10)))
    val failed = host.call("AirposUsbPrinter", "epsonDiagnostic", kitchen) as String
    assertTrue(failed, failed.contains("Epson SDK failed at connect: ERR_CONNECT (2)."))
  }

  @Test
  fun onDestroyClosesEveryLink() {
    printer(kitchen, "Kitchen")
    printer(bar, "Bar")
    host.call("AirposUsbPrinter", "connectBluetooth", kitchen)
    host.call("AirposUsbPrinter", "connectSprtBluetooth", bar)
    val module = host.module("AirposUsbPrinter") as AirposUsbPrinterModule
    // host.close() runs the module's teardown; afterwards neither the module link nor the SPRT
    // connection is open.
    host.close()
    assertEquals(listOf(false, false), module.bluetooth.list().map { it["connected"] })
    assertEquals(false, SprtPrinter.isConnected(bar))
  }
}
