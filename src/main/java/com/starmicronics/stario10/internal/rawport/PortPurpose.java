/*
 * Two purposes a raw port may serve: printing or printer settings.
 */
package com.starmicronics.stario10.internal.rawport;

public enum PortPurpose {
    Print,

    PrinterSetting
}
