/*
 * A CommandParser whose isEnded returns false, because its private flag keeps its default.
 */
package com.starmicronics.stario10.internal.commandparser;

public final class TerminatedCommandParser extends CommandParser {
    private boolean ended;

    @Override
    public boolean isEnded() {
        return this.ended;
    }
}
