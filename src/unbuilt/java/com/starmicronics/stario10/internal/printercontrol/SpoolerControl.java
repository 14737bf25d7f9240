/*
 * Contract for spooler operations on a printer: queuing a command list as a spool job, querying
 * the status of one job or of several, reading a configuration set or a setting, and writing a raw
 * buffer within a timeout.
 */
package com.starmicronics.stario10.internal.printercontrol;

import com.starmicronics.stario10.StarConfigurationSetResult;
import com.starmicronics.stario10.StarSpoolJobSettings;
import com.starmicronics.stario10.StarSpoolJobStatus;
import com.starmicronics.stario10.internal.command.ResetMode;
import com.starmicronics.stario10.internal.spooler.SpoolJobData;

import java.util.List;

public interface SpoolerControl {
    /**
     * Besides the command bytes, a job takes settings, job data and an int removal time, and the
     * call returns an int.
     */
    int spool(List<Byte> commands, StarSpoolJobSettings starSpoolJobSettings, SpoolJobData spoolJobData, int spoolJobRemoveAfterTime);

    StarConfigurationSetResult getConfigurationSet(String key, int id);

    StarSpoolJobStatus getSpoolJobStatus(int jobId, int index);

    String getSetting(ResetMode resetMode, String key, int timeout);

    void writeBuffer(List<Byte> buffer, int timeout);

    List<StarSpoolJobStatus> getSpoolJobStatuses(int timeout, int jobCount);
}
