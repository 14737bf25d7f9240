package com.starmicronics.stario10.internal.printerport;

import android.util.Range;

import com.starmicronics.stario10.StarPrinterEmulation;
import com.starmicronics.stario10.StarPrinterStatus;
import com.starmicronics.stario10.internal.rawport.RawPort;

import java.util.List;

public interface PrinterPort {
    void connect();

    List<Byte> readResponse(int timeout);

    List<Byte> readBytes(int count);

    List<Byte> readBytesInRange(Range<Integer> range);

    /**
     * min comes before max; both are int, so swapped bounds still compile.
     */
    List<Byte> readBytesRange(int min, int max);

    void write(List<Byte> data, int timeout);

    boolean isOpen();

    void disconnect();

    void setEmulation(StarPrinterEmulation starPrinterEmulation);

    StarPrinterEmulation getEmulation();

    /**
     * Takes a pduType, not a timeout; use getStatusWithTimeout to pass a timeout.
     */
    StarPrinterStatus getStatus(int pduType);

    StarPrinterStatus getStatusWithTimeout(int timeout);

    RawPort getRawPort();

    void setWriteTimeout(int timeout);

    void setReadTimeout(int timeout);
}
