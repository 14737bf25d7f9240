package com.starmicronics.stario10.internal.monitor;

import com.starmicronics.stario10.StarPrinterStatus;

import java.util.List;

/**
 * Monitor contract: a boolean byte filter, a status callback, the request to send and an activity
 * flag.
 */
public interface DeviceMonitor {
    boolean filter(List<Byte> list);

    void onStatus(StarPrinterStatus status);

    List<Byte> getRequest();

    boolean isActive();
}
