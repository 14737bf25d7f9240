/*
 * Widens a signed byte to its unsigned int value, 0 to 255.
 */
package com.starmicronics.stario10.internal.extension;

public final class ByteUtils {
    public static final int toUnsignedInt(byte b) {
        // Masking with 0xff drops sign extension, so (byte)-1 yields 255 rather than -1.
        return b & 0xff;
    }
}
