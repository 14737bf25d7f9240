/*
 * Lists the user and factory reset modes, each paired with a one-byte code.
 */
package com.starmicronics.stario10.internal.command;

public enum ResetMode {
    User((byte)0x23),
    Factory((byte)0x3b);

    ResetMode(byte code) {
        this.code = code;
    }

    private final byte code;

    public byte getCode() {
        return this.code;
    }
}
