/*
 * A CommandParser whose isEnded always returns true, since the constructor fixes the final flag.
 */
package com.starmicronics.stario10.internal.commandparser;

public final class ConstantEndParser extends CommandParser {
    public ConstantEndParser() {
        this.ended = true;
    }

    private final boolean ended;

    @Override
    public boolean isEnded() {
        return this.ended;
    }
}
