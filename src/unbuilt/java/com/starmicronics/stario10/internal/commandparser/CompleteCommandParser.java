/*
 * A ParserBase whose isComplete always returns true, since the constructor fixes the final flag.
 */
package com.starmicronics.stario10.internal.commandparser;

public final class CompleteCommandParser extends ParserBase {
    public CompleteCommandParser() {
        this.complete = true;
    }

    private final boolean complete;

    @Override
    public boolean isComplete() {
        return this.complete;
    }
}
