/*
 * Declares a byte-level printer connection that opens and closes, writes byte lists, reads them
 * back by count or range, and reports its emulation and status; data travels as List<Byte> both
 * ways.
 */
package com.starmicronics.stario10.internal.printerport;

import android.util.Range;

import com.starmicronics.stario10.StarPrinterEmulation;
import com.starmicronics.stario10.StarPrinterStatus;
import com.starmicronics.stario10.internal.rawport.RawPort;

import java.util.List;

public interface PrinterPort {
    void connect();

    List<Byte> readResponse(int count);

    List<Byte> readBytes(int count);

    /**
     * The byte count is given as an android.util.Range of integers, not a single count.
     */
    List<Byte> readBytesInRange(Range<Integer> range);

    /**
     * Reads exactly count bytes, or throws once timeout milliseconds have passed.
     */
    List<Byte> readBytesRange(int count, int timeout);

    void write(List<Byte> data, int timeout);

    boolean isOpen();

    void disconnect();

    void setEmulation(StarPrinterEmulation starPrinterEmulation);

    StarPrinterEmulation getEmulation();

    StarPrinterStatus getStatus(int timeout);

    StarPrinterStatus getStatusWithTimeout(int timeout);

    /**
     * Returns the RawPort beneath this port.
     */
    RawPort getRawPort();

    void setWriteTimeout(int timeout);

    void setReadTimeout(int timeout);
}
