/*
 * Connection contract for the printer-setting channel: connect, read or write byte lists under
 * timeouts, check isOpen and disconnect. It repeats RawPort's connect, read, write and timeout
 * methods, and getRawPort exposes the RawPort itself.
 */
package com.starmicronics.stario10.internal.printersettingport;

import android.util.Range;

import com.starmicronics.stario10.internal.rawport.RawPort;

import java.util.List;

public interface PrinterSettingPort {
    void connect();

    List<Byte> readResponse(int count);

    List<Byte> readBytes(int count);

    List<Byte> readBytesInRange(Range<Integer> range);

    /**
     * Reads exactly count bytes, or throws once timeout milliseconds have passed.
     */
    List<Byte> readBytesRange(int count, int timeout);

    void write(List<Byte> data, int timeout);

    boolean isOpen();

    void disconnect();

    RawPort getRawPort();

    void setWriteTimeout(int timeout);

    void setReadTimeout(int timeout);
}
