/*
 * Enumerates two BLE service kinds, each carrying a fixed integer value that getValue returns.
 */
package com.starmicronics.stario10.internal.bleservicestatus;

public enum BleServiceStatus {
    PrintService(1),
    WLanSettingService(2);

    BleServiceStatus(int value) {
        this.value = value;
    }

    private final int value;

    public int getValue() {
        return this.value;
    }
}
