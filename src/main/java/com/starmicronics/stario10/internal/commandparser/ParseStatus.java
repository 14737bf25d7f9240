/*
 * Three outcomes a parse can report: incomplete, success or failure.
 */
package com.starmicronics.stario10.internal.commandparser;

public enum ParseStatus {
    Incomplete,
    Success,
    Failure
}
