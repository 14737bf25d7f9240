/*
 * Splits a raw printer payload into whole commands and rejects anything outside a small supported
 * set. commands walks the bytes and gives each command a length based on its first one or two
 * bytes. chunks groups those commands into slices within MAX_CALL_BYTES without splitting any
 * command.
 */
package expo.modules.airposusbprinter

internal object SunmiRawCommands {
  /**
   * Largest byte count allowed in one service call; it also caps any single image command.
   */
  const val MAX_CALL_BYTES = 32768

  data class Command(val offset: Int, val length: Int)

  /**
   * Starts a new chunk just before any command that would push the current one past the limit. No
   * single command exceeds the limit, so no chunk does. An empty payload gives an empty list.
   */
  fun chunks(payload: ByteArray): List<ByteArray> {
    val result = mutableListOf<ByteArray>()
    var chunkStart = 0
    commands(payload).forEach { command ->
      val proposedEnd = command.offset + command.length
      if (proposedEnd - chunkStart > MAX_CALL_BYTES) {
        result += payload.copyOfRange(chunkStart, command.offset)
        chunkStart = command.offset
      }
    }
    if (chunkStart < payload.size) result += payload.copyOfRange(chunkStart, payload.size)
    return result
  }

  /**
   * Any lead byte other than 0x1B or 0x1D counts as a one-byte command, so plain text passes
   * through byte by byte.
   */
  fun commands(payload: ByteArray): List<Command> {
    val commands = mutableListOf<Command>()
    var offset = 0
    while (offset < payload.size) {
      val length = when (payload.commandByte(offset)) {
        0x1B -> when (payload.commandByte(offset + 1)) {
          0x40 -> 2
          0x64, 0x74 -> 3
          0x21 -> 3
          0x4D -> 3
          else -> throw IllegalStateException("Unsupported SUNMI ESC command. Nothing sent.")
        }

        0x1D -> when (payload.commandByte(offset + 1)) {
          0x21 -> 3
          0x76 -> {
            if (payload.commandByte(offset + 2) != 0x30 || payload.commandByte(offset + 3) != 0) {
              throw IllegalArgumentException("Unsupported SUNMI image command. Nothing sent.")
            }
            val w = payload.commandByte(offset + 4) + payload.commandByte(offset + 5) * 256
            val h = payload.commandByte(offset + 6) + payload.commandByte(offset + 7) * 256
            // w is bytes per row. With w at 48, h may be at most 682: 48 times 682 plus 8 is
            // 32744, while 683 rows give 32792. The Long product cannot overflow.
            if (w <= 0 || h <= 0 || w.toLong() * h + 8 > MAX_CALL_BYTES) {
              throw IllegalArgumentException("SUNMI image command exceeds the safe transfer size. Nothing sent.")
            }
            8 + w * h
          }

          0x56 -> {
            if (payload.commandByte(offset + 2) != 0x42) {
              throw IllegalArgumentException("Unsupported SUNMI cut command. Nothing sent.")
            }
            4
          }

          else -> throw IllegalStateException("Unsupported SUNMI GS command. Nothing sent.")
        }

        else -> 1
      }
      val end = offset + length
      // A command that runs past the end of the payload throws instead of being truncated.
      if (end > payload.size) {
        throw IllegalArgumentException("Incomplete printer command. Nothing sent.")
      }
      commands += Command(offset, length)
      offset = end
    }
    return commands
  }

  /**
   * Reading past the end throws the same incomplete-command error, so a truncated command prefix
   * is caught.
   */
  private fun ByteArray.commandByte(index: Int): Int {
    if (index >= size) throw IllegalArgumentException("Incomplete printer command. Nothing sent.")
    return this[index].toInt() and 0xFF
  }
}
