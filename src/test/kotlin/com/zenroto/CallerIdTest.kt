/*
 * Feeds caller-ID packets to the AirposCallerId module through a fake USB box, checks the events
 * it emits, and also calls CidEasyProtocol.parse directly. packet() builds the hex form of a
 * packet, and call is a full multi-field report used by most cases. attach() plugs the box in
 * under the variable box, send() pushes hex to it, and states() lists the onStatus states in
 * order. Packets become events only while the module is started and the box is permitted;
 * detaching and stopping are checked to end the reader.
 */
package com.zenroto

import expo.modules.airposcallerid.CidEasyProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CallerIdTest : HostTest() {
  /**
   * Layout is port character, type, payload length, payload, then a checksum over type, length and
   * payload only; the checksum is the negated sum masked to a byte, so the body plus checksum sums
   * to 0 mod 256, e.g. a sum of 300 gives 212 and 300 + 212 = 512. The length takes one byte, so
   * payloads here stay under 256.
   */
  private fun packet(port: Char, type: Int, payload: ByteArray): String {
    val body = byteArrayOf(type.toByte(), payload.size.toByte()) + payload
    val checksum = (-body.sumOf { it.toInt() and 0xff }) and 0xff
    return (byteArrayOf(port.code.toByte()) + body + checksum.toByte()).joinToString("") { "%02x".format(it) }
  }

  /**
   * Each field is tag, length, value; the assertions read tag 1 back as the device date, 2 as the
   * caller and 34 as the callee, and tag 9 carries a single zero byte.
   */
  private val call = packet('A', 0x80, byteArrayOf(1, 8) + "12161140".toByteArray() + byteArrayOf(2, 4) + "0912".toByteArray() +
    byteArrayOf(9, 1, 0) + byteArrayOf(34, 3) + "021".toByteArray())

  private fun attach(permitted: Boolean = true) =
    line("""{"device":"usb","kind":"callerId","vendorId":4660,"productId":1,"permitted":$permitted,"as":"box"}""")

  /**
   * ${'$'} writes a literal dollar sign, so the line carries ${box} for the host to replace with
   * the id recorded by attach.
   */
  private fun send(hex: String) = line("""{"device":"usb","send":"${'$'}{box}","hex":"$hex"}""")

  private fun states() = events("AirposCallerId.onStatus").map { it["state"] }

  @Test
  fun startReportsCallsOnceWithinTwoSecondsLineEventsAndBadPackets() {
    attach()
    host.call("AirposCallerId", "start")
    send(call)
    // The identical second call inside two seconds is dropped; after settle(2000) the same call
    // counts again, giving two onCall events.
    send(call)
    line("""{"device":"usb","send":"${'$'}{box}","ascii":"STA B RING 3\r\n"}""")
    // Replacing the checksum byte gives an invalidPacket state whose diagnostic reads CHECKSUM
    // with the packet length, call.length / 2 since each byte is two hex digits.
    send(call.dropLast(2) + "00")
    host.settle(2000)
    send(call)
    val calls = events("AirposCallerId.onCall")
    assertEquals(2, calls.size)
    assertEquals(listOf("A", "12161140", "0912", "021"), listOf("port", "deviceDate", "caller", "callee").map { calls[0][it] })
    assertEquals(mapOf("deviceId" to devices.vars["box"], "port" to "B", "event" to "RING 3"), events("AirposCallerId.onLineEvent").single())
    // The ring line becomes an onLineEvent rather than a state, so only two states are recorded.
    assertEquals(listOf("connected", "invalidPacket"), states())
    assertEquals("CHECKSUM; bytes=${call.length / 2}", events("AirposCallerId.onStatus")[1]["diagnostic"])
    line("""{"device":"usb","send":"${'$'}{box}","ascii":"ENQ\r\n"}""")
    assertEquals("DCK DCK DCK DCK ACK", devices.usb.getValue(devices.vars.getValue("box")).shown())
  }

  @Test
  fun anUnpermittedBoxIsAskedOnceAndADeniedOneReported() {
    // Started before the box appears, so the permission request comes from the attach.
    host.call("AirposCallerId", "start")
    attach(permitted = false)
    assertEquals(setOf(devices.vars["box"]), devices.permissionRequests.keys)
    line("""{"device":"usb","answer":"${'$'}{box}","grant":false}""")
    // A printer plugged in after the denial raises no new request for the box.
    line("""{"device":"usb","kind":"printer","vendorId":1208,"productId":514}""")
    assertEquals(listOf("permissionDenied"), states())
    assertEquals(emptySet<String>(), devices.permissionRequests.keys)
    host.call("AirposCallerId", "stop")
    // After stop and start, granting the box connects it.
    host.call("AirposCallerId", "start")
    line("""{"device":"usb","answer":"${'$'}{box}","grant":true}""")
    assertEquals(listOf("permissionDenied", "connected"), states())
  }

  @Test
  fun detachingAndStoppingEndTheReader() {
    attach()
    host.call("AirposCallerId", "start")
    // A second start adds no second connected state.
    host.call("AirposCallerId", "start")
    line("""{"device":"usb","detach":"${'$'}{box}"}""")
    assertEquals(listOf("connected", "disconnected"), states())
    attach()
    // Stopped before the packet arrives, so the re-attached box produces no call.
    host.call("AirposCallerId", "stop")
    send(call)
    assertEquals(listOf("connected", "disconnected", "connected"), states())
    assertEquals(emptyList<Any>(), events("AirposCallerId.onCall"))
  }

  @Test
  fun parseReadsBothLayoutsAndNamesEachFault() {
    fun bytes(hex: String) = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    // Type 4 is the fixed layout: an eight-character date, then the number with its spaces trimmed
    // and an empty callee.
    val fixed = CidEasyProtocol.parse(bytes(packet('C', 4, "12161141".toByteArray() + " 0287 ".toByteArray())))
    assertEquals(CidEasyProtocol.Call("C", "12161141", "0287", ""), fixed)
    assertEquals(CidEasyProtocol.Call("A", "12161140", "0912", "021"), CidEasyProtocol.parse(bytes(call)))
    // Each input is cut short, mis-summed or carries a malformed field; "418001" is port A, type
    // 0x80 and a length byte with nothing after it.
    val faults = mapOf(
      "SHORT_HEADER" to "418001",
      "UNKNOWN_HEADER" to "41050100",
      "EMPTY_PAYLOAD" to packet('A', 0x80, ByteArray(0)),
      "INCOMPLETE_REPORT" to call.dropLast(2),
      "CHECKSUM" to call.dropLast(2) + "01",
      "SHORT_DATE" to packet('A', 4, "1216".toByteArray()),
      "INCOMPLETE_FIELD_HEADER" to packet('A', 0x80, byteArrayOf(2)),
      "INCOMPLETE_FIELD" to packet('A', 0x80, byteArrayOf(2, 9, 0x30)),
      "DATE_LENGTH" to packet('A', 0x80, byteArrayOf(1, 2, 0x31, 0x32)),
    )
    for ((reason, hex) in faults) {
      var reported = ""
      // parse returns null and passes a diagnostic to the callback; the text before ';' names the
      // fault.
      assertNull(reason, CidEasyProtocol.parse(bytes(hex)) { reported = it })
      assertEquals(reason, reported.substringBefore(';'))
    }
  }
}
