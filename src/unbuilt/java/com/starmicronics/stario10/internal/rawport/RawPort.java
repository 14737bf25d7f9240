package com.starmicronics.stario10.internal.rawport;

import android.util.Range;

import com.starmicronics.stario10.InterfaceType;

import java.util.List;

public interface RawPort {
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

    String getName();

    String getAddress();

    /**
     * A port can report several addresses here, while getAddress returns a single String.
     */
    List<String> getAddresses();

    InterfaceType getInterfaceType();

    boolean isSamePort(RawPort target);

    void setWriteTimeout(int timeout);

    void setReadTimeout(int timeout);
}
