/*
 * LAN port for the EscPos emulation. Status comes from a short-lived second TCP connection to the
 * same address. The main connection carries a trailing NULL byte after each status query, and the
 * responses that readStatus collects into a byte queue. setWriteTimeout runs a ControlCommand, and
 * disconnect empties the queue so bytes from one session do not carry into the next.
 */
package com.starmicronics.stario10.internal.printerport

import com.starmicronics.stario10.StarIO10Exception
import com.starmicronics.stario10.StarPrinterStatus
import com.starmicronics.stario10.internal.commandparser.ParseStatus
import com.starmicronics.stario10.internal.commandparser.PendingCommandParser
import com.starmicronics.stario10.internal.commandparser.ResponseParser
import com.starmicronics.stario10.internal.printercontrol.ControlCommand
import com.starmicronics.stario10.internal.rawport.TcpRawPort
import com.starmicronics.stario10.internal.util.ByteQueue
import com.starmicronics.stario10.internal.util.CommandSender
import com.starmicronics.stario10.internal.util.ControlByte
import com.starmicronics.stario10.internal.util.Stopwatch

internal class LanEscPosPort(
    override val rawPort: TcpRawPort
) : BasePrinterPort(rawPort) {

    /**
     * Holds bytes read from the main connection until ResponseParser accepts them; unparsed bytes
     * stay for the next readStatus call.
     */
    private val buffer = ByteQueue<Byte>()

    override fun setWriteTimeout(timeout: Int) {
        applyControl(timeout)
    }

    private fun applyControl(timeout: Int) {
        val command = ControlCommand(this)
        command.execute(timeout)
    }

    override fun disconnect() {
        super.disconnect()
        buffer.clear()
    }

    override fun readStatusWithTimeout(timeout: Int): StarPrinterStatus {

        val stopwatch = Stopwatch()
        stopwatch.start()

        val parser = PendingCommandParser()

        // The status is queried over a separate connection on port 9101, retrying until the timeout runs out.
        while (true) {
            try {
                val connection = TcpRawPort(rawPort.address, 9101)
                // Reuses the main connection's source port number for the status connection.
                connection.setSourcePort(rawPort.sourcePort())
                connection.setReadTimeout(timeout - stopwatch.elapsed().toInt())
                // The status connection is closed whether or not the request succeeds.
                try {
                    CommandSender.send(connection, parser, timeout - stopwatch.elapsed().toInt())
                } finally {
                    connection.disconnect()
                }
                break
            }
            catch (e: StarIO10Exception) {
                // Rethrows the last error only once the budget is spent; otherwise it waits 100 ms
                // and opens a fresh connection.
                if (timeout - stopwatch.elapsed().toInt() < 0) {
                    throw e
                }
                Thread.sleep(100)
            }
        }

        // Sent on the main connection with whatever budget remains after the status query.
        rawPort.write(listOf(ControlByte.NULL.value()), timeout - stopwatch.elapsed().toInt())

        return parser.status()
    }

    override fun readStatus(timeout: Int): StarPrinterStatus {
        val status = readStatusWithTimeout(timeout)

        val parser = ResponseParser()
        val response = readResponse(1024)
        buffer.add(response)

        // Parses the whole queue, not just this read; on success the consumed count goes into the
        // status detail and the parsed range leaves the queue.
        val result = parser.parse(buffer.bytes().toList(), buffer.size())
        if (result.status() == ParseStatus.Success) {
            status.detailInternal.consumed = parser.consumed()
            buffer.drop(result.range())
        }

        return status
    }
}
