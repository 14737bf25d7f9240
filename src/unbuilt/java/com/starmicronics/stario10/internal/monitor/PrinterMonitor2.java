package com.starmicronics.stario10.internal.monitor;

import com.starmicronics.stario10.StarPrinterStatus;

import java.util.List;

/**
 * Monitor contract: a boolean byte filter, a status callback, buffer access and an activity flag.
 */
public interface PrinterMonitor2 {
    boolean filter(List<Byte> list);

    void onStatus(StarPrinterStatus status);

    List<Byte> getBuffer();

    boolean isActive();
}
