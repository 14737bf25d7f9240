/*
 * A ParserBase whose isComplete returns false, because its private flag keeps its default.
 */
package com.starmicronics.stario10.internal.commandparser;

public final class PendingCommandParser extends ParserBase {
    private boolean complete;

    @Override
    public boolean isComplete() {
        return this.complete;
    }
}
