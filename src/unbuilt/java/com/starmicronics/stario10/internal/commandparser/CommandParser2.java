/*
 * Parser contract: parse a byte buffer from a start index and expose pending bytes.
 */
package com.starmicronics.stario10.internal.commandparser;

import java.util.List;

public interface CommandParser2 {
    ParseResult parse(List<Byte> buffer, int startIndex);

    List<Byte> getPendingBytes();
}
