/*
 * Drives the AirposUsbPrinter module's USB, built-in printer and receipt rendering calls through
 * the example host. usb() plugs in a fake device and returns its id, received() reads back its
 * bytes, and diagnostics() reads the permission log the module keeps in SharedPreferences. Writes
 * either deliver the whole payload or nothing, which tests check through byte counts or the
 * built-in printer's log after a refused call. renderReceipt and renderReceiptHtml return raster
 * byte lists that Devices.raster turns back into a picture for pixel checks.
 */
package com.zenroto

import com.zenroto.example.Devices
import expo.modules.airposusbprinter.AirposUsbPrinterModule
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PrinterTest : HostTest() {
  /**
   * Looked up on each use, so usbSessions is read from the module the host currently holds.
   */
  private val module get() = host.module("AirposUsbPrinter") as AirposUsbPrinterModule

  /**
   * vendor and kind decide how the device is reported; extra is pasted verbatim and must start
   * with a comma.
   */
  private fun usb(kind: String, vendor: Int, name: String, permitted: Boolean = true, extra: String = "") =
    line("""{"device":"usb","kind":"$kind","vendorId":$vendor,"productId":514,"permitted":$permitted,"as":"$name"$extra}""")
      .let { devices.vars.getValue(name) }

  private fun received(id: String) = devices.usb.getValue(id).bytes().map { it.toInt() and 0xff }

  /**
   * The log is a JSON array of strings under "events", defaulting to empty, joined with newlines
   * so a failed contains() prints it.
   */
  private fun diagnostics() = JSONArray(host.app.getSharedPreferences("usb-permission-diagnostics", 0).getString("events", "[]"))
    .let { events -> List(events.length(), events::getString).joinToString("\n") }

  @Suppress("UNCHECKED_CAST")
  private fun list() = host.call("AirposUsbPrinter", "list") as List<Map<String, Any?>>

  @Suppress("UNCHECKED_CAST")
  private fun render(rows: String, paper: Int, cut: Boolean) = host.call("AirposUsbPrinter", "renderReceipt", rows, paper, cut) as List<Int>

  @Test
  fun listShowsUsbDevicesAndTheBuiltInPrinter() {
    val printer = usb("printer", 1208, "p", extra = ""","serial":"S1"""")
    // Unpermitted, so its serial comes back null, while the trimmed product name is still its
    // label and it is still supported.
    val sprt = usb("printer", 1155, "s", permitted = false, extra = ""","interfaceClass":255,"product":" SPRT 58 ","serial":"S2"""")
    val other = usb("other", 1133, "o")
    line("""{"device":"builtin"}""")
    val entries = list().associateBy { it["id"] }
    assertEquals(listOf("S1", true, true), listOf("serial", "permitted", "supported").map { entries.getValue(printer)[it] })
    assertEquals(listOf("SPRT 58", null, false, true), listOf("label", "serial", "permitted", "supported").map { entries.getValue(sprt)[it] })
    assertEquals(false, entries.getValue(other)["supported"])
    // The built-in printer has a fixed id rather than a device path.
    assertEquals("BUILTIN-0001", entries.getValue("builtin:sunmi")["serial"])
  }

  @Test
  fun requestAccessAsksOnlyForUnpermittedPrinters() {
    val printer = usb("printer", 1208, "p", permitted = false)
    val other = usb("other", 1133, "o")
    // An unpermitted printer returns false and leaves one pending request; once granted, the next
    // call returns true.
    assertEquals(false, host.call("AirposUsbPrinter", "requestAccess", printer))
    assertEquals(setOf(printer), devices.permissionRequests.keys)
    line("""{"device":"usb","answer":"$printer","grant":true}""")
    assertEquals(true, host.call("AirposUsbPrinter", "requestAccess", printer))
    assertEquals("Printer disconnected. Refresh the printer list.", failure("AirposUsbPrinter", "requestAccess", "/dev/none"))
    assertEquals("No supported USB printer interface.", failure("AirposUsbPrinter", "requestAccess", other))
    assertTrue(diagnostics(), diagnostics().contains("request:$printer"))
  }

  @Test
  fun writeSendsExactlyThePayloadOrNothing() {
    val printer = usb("printer", 1208, "p")
    val payload = List(10_000) { it % 256 }
    assertEquals(mapOf("state" to "sent", "bytesSent" to 10_000), host.call("AirposUsbPrinter", "write", printer, payload))
    assertEquals(payload, received(printer))
    // A value above 255 and an empty list are both refused, and the device count stays at 10 000.
    assertEquals("Invalid print payload.", failure("AirposUsbPrinter", "write", printer, listOf(27, 256)))
    assertEquals("Invalid print payload.", failure("AirposUsbPrinter", "write", printer, emptyList<Int>()))
    assertEquals(10_000, received(printer).size)
    line("""{"device":"usb","detach":"$printer"}""")
    // Detaching drops the cached session, so the next write must look the device up again and
    // fails.
    assertEquals(emptyMap<String, Any>(), module.usbSessions)
    val unplugged = failure("AirposUsbPrinter", "write", printer, listOf(27, 64))
    assertTrue(unplugged, unplugged.startsWith("[USB_NOT_SENT]") && unplugged.contains("cause=Printer disconnected. Nothing sent."))
    assertTrue(diagnostics(), diagnostics().contains("failure:lookup:$printer"))
  }

  @Test
  fun sprtPrintersAreWrittenThroughTheSdk() {
    val sprt = usb("printer", 1155, "s", extra = ""","interfaceClass":255""")
    // write on this device goes through the SDK like writeSprt, and both payloads land in order.
    host.call("AirposUsbPrinter", "write", sprt, listOf(27, 64))
    host.call("AirposUsbPrinter", "writeSprt", sprt, listOf(10))
    assertEquals(listOf(27, 64, 10), received(sprt))
    assertEquals("[USB_NOT_SENT] SPRT printer disconnected. Nothing sent.", failure("AirposUsbPrinter", "writeSprt", "/dev/none", listOf(10)))
  }

  @Test
  fun openDrawerPrefersTheBuiltInPrinterThenTheOnePermittedUsbPrinter() {
    val printer = usb("printer", 1208, "p")
    usb("printer", 1208, "q")
    // With two permitted USB printers and no built-in one, openDrawer refuses to choose.
    assertEquals("Allow USB access before opening the drawer.", failure("AirposUsbPrinter", "openDrawer"))
    line("""{"device":"usb","detach":"${devices.vars["q"]}"}""")
    host.call("AirposUsbPrinter", "openDrawer")
    assertEquals(listOf(27, 112, 0, 50, 50), received(printer))
    line("""{"device":"builtin"}""")
    // Once the built-in printer exists it takes the drawer command and the USB printer gets
    // nothing more.
    assertEquals(mapOf("state" to "sent"), host.call("AirposUsbPrinter", "openDrawer"))
    assertEquals(listOf("drawer"), devices.builtIn!!.log)
    assertEquals(5, received(printer).size)
  }

  @Test
  fun theBuiltInPrinterTakesRawDataRasterAndOneFinalCut() {
    line("""{"device":"builtin"}""")
    val receipt = render("""[{"text":"Total","right":"$1"}]""", 58, true)
    host.call("AirposUsbPrinter", "write", "builtin:sunmi", listOf(27, 64) + receipt)
    // The two leading bytes go as raw data, the raster as one 384-dot bitmap whose height is index
    // 6 of the render, and the trailing cut as one cut.
    assertEquals(listOf("raw 2", "bitmap 384x${receipt[6]}", "cut"), devices.builtIn!!.log)
    // Bytes after the cut are refused, as is a raster whose width field is 1; the log stays at
    // three entries, so neither call sent anything.
    assertEquals("SUNMI receipts may only cut once, at the end. Nothing sent.",
      failure("AirposUsbPrinter", "write", "builtin:sunmi", receipt + listOf(10)))
    assertEquals("Unsupported SUNMI receipt width. Nothing sent.",
      failure("AirposUsbPrinter", "write", "builtin:sunmi", listOf(29, 118, 48, 0, 1, 0, 1, 0, 255)))
    assertEquals(3, devices.builtIn!!.log.size)
  }

  @Test
  fun receiptsAreRasterAtPaperWidthWithWholeWordsAndACutOnlyWhenAsked() {
    val rows = """[{"icon":"brand"},{"text":"AIRPOS","bold":true},{"rule":true},{"text":"Oat milk","depth":1,"right":"$0.80"}]"""
    val narrow = render(rows, 58, false)
    val wide = render(rows, 80, true)
    // The width field counts bytes per row: 48 × 8 = 384 dots for 58 mm and 72 × 8 = 576 for 80
    // mm.
    assertEquals(listOf(29, 118, 48, 0, 48, 0), narrow.take(6))
    assertEquals(listOf(29, 118, 48, 0, 72, 0), wide.take(6))
    // The cut tail appears only when cut is true.
    assertEquals(listOf(29, 86, 66, 0), wide.takeLast(4))
    val picture = Devices.raster(narrow)
    assertEquals(384, picture.width)
    assertTrue((0 until 384).any { picture.getPixel(it, 40) == android.graphics.Color.BLACK })
    // A sentence that fits one line stays one line.
    val one = render("""[{"text":"A"}]""", 58, false)
    // Equal lengths show the longer sentence still took one row.
    assertEquals(one.size, render("""[{"text":"Almond croissant with jam"}]""", 58, false).size)
    // Depth 8 with padding 24 leaves no room on 58 mm paper.
    assertEquals("Nested options exceed the paper width.", failure("AirposUsbPrinter", "renderReceipt", """[{"text":"x","depth":8,"padding":24,"schedule":true}]""", 58, false))
    assertEquals("Receipt HTML exceeds the render limit.", failure("AirposUsbPrinter", "renderReceiptHtml", "", 80, false))
    // Paper width 70 fails a require check, whose default message is "Failed requirement."
    assertEquals("Failed requirement.", failure("AirposUsbPrinter", "renderReceiptHtml", "<p>x</p>", 70, false))
  }

  @Test
  fun htmlReceiptsRenderToRasterAtPaperWidthWithACutOnlyWhenAsked() {
    val page = "<div id='receipt'><div class='logo'><img width='96' height='40'></div><p>Flat white &amp; croissant</p></div>"
    @Suppress("UNCHECKED_CAST")
    fun html(paper: Int, cut: Boolean) = host.call("AirposUsbPrinter", "renderReceiptHtml", page, paper, cut) as List<Int>
    val narrow = html(58, true)
    val wide = html(80, false)
    assertEquals(listOf(29, 118, 48, 0, 48, 0), narrow.take(6))
    assertEquals(listOf(29, 118, 48, 0, 72, 0), wide.take(6))
    assertEquals(listOf(29, 86, 66, 0), narrow.takeLast(4))
    // Without cut the tail differs.
    assertTrue(wide.takeLast(4) != listOf(29, 86, 66, 0))
    // The logo box and the text below it are black.
    val picture = Devices.raster(narrow)
    // Row 20 is checked for the logo box and the row 8 above the bottom for the text.
    assertEquals(listOf(true, true), listOf(20, picture.height - 8).map { y -> (0 until 384).any { picture.getPixel(it, y) == android.graphics.Color.BLACK } })
    // Without the receipt element the measuring script fails.
    failure("AirposUsbPrinter", "renderReceiptHtml", "<p>x</p>", 80, false)
  }

  @Test
  fun onDestroyClosesEveryUsbSession() {
    val printer = usb("printer", 1208, "p")
    host.call("AirposUsbPrinter", "write", printer, listOf(10))
    // One write opens a session kept under the device id; closing the host empties the map.
    assertEquals(setOf(printer), module.usbSessions.keys)
    host.close()
    assertEquals(emptyMap<String, Any>(), module.usbSessions)
  }
}
