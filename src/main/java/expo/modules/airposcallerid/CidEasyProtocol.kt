/*
 * Parses one caller-ID frame: port letter, report type (4 or 128), payload length, payload, then a
 * checksum byte. Type 4 payloads have a fixed layout, others hold tag-length-value fields; any
 * failure calls onInvalid with a reason and the frame size, then returns null.
 */
package expo.modules.airposcallerid

object CidEasyProtocol {
  data class Call(val port: String, val deviceDate: String, val caller: String, val callee: String)

  fun hasCallerHeader(bytes: ByteArray): Boolean =
    bytes.size >= 2 && bytes[0].toInt().toChar() in "ABCDS" && (bytes[1].toInt() and 0xff) in listOf(4, 128)

  fun parse(bytes: ByteArray, onInvalid: (String) -> Unit = {}): Call? {
    fun invalid(reason: String): Call? { onInvalid("$reason; bytes=${bytes.size}"); return null }
    if (bytes.size < 4) return invalid("SHORT_HEADER")
    val port = bytes[0].toInt().toChar()
    val type = bytes[1].toInt() and 0xff
    val length = bytes[2].toInt() and 0xff
    // Index of the checksum byte: length 10 puts the payload at 3..12 and the checksum at 13, so
    // at least 14 bytes are needed.
    val end = length + 3

    fun field(offset: Int, len: Int): String = String(bytes, offset, len, Charsets.US_ASCII).trim()

    if (!hasCallerHeader(bytes)) return invalid("UNKNOWN_HEADER")
    if (length == 0) return invalid("EMPTY_PAYLOAD")
    if (end >= bytes.size) return invalid("INCOMPLETE_REPORT; expected=${length + 4}")
    // Bytes 1..end (including the trailing checksum byte) must sum to zero modulo 256.
    if ((1..end).sumOf { bytes[it].toInt() and 0xff } and 0xff != 0) return invalid("CHECKSUM")
    if (type == 4) {
      if (length < 8) return invalid("SHORT_DATE")
      // Fixed layout: an 8-character date, then the remaining length-8 bytes as caller; there is
      // no callee.
      return Call(port.toString(), field(3, 8), field(11, length - 8), "")
    }

    var offset = 3
    var date = ""
    var caller = ""
    var callee = ""
    // Unknown tags are skipped; a repeated tag overwrites the earlier value, and absent fields
    // stay empty.
    while (offset < end) {
      if (offset + 2 > end) return invalid("INCOMPLETE_FIELD_HEADER")
      val tag = bytes[offset++].toInt() and 0xff
      val len = bytes[offset++].toInt() and 0xff
      if (offset + len > end) return invalid("INCOMPLETE_FIELD")
      when (tag) {
        1 -> if (len == 8) date = field(offset, len) else return invalid("DATE_LENGTH")
        2 -> caller = field(offset, len)
        34 -> callee = field(offset, len)
      }
      offset += len
    }
    return Call(port.toString(), date, caller, callee)
  }
}
