/*
 * Reports this host's OS and disk space to the server, polling every 30 seconds and sending only
 * when the disk figures change. The OS type and status are read once in the constructor and reused
 * in every message. Disk figures are read in the constructor as a baseline and again on each
 * scheduled run. A single-thread executor runs getHostDetails, so after construction its fields
 * are written by one thread.
 */
package com.cyvivio.watchdogs;

import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.protocol.HostDetailsMessage;
import com.cyvivio.utilities.HostDetailsChecker;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostDetailsObserver implements AutoCloseable  {
    protected static final Logger logger = LoggerFactory.getLogger(HostDetailsObserver.class);
    private static final long PERIOD_IN_SECONDS = 30L;
    private DisAgentImpl agent;
    private final ScheduledThreadPoolExecutor executorService = new ScheduledThreadPoolExecutor(1);
    private String osType;
    private String osStatus;
    private long diskSize;
    private long freeDiskSize;
    private String diskStatus;
    private final AtomicBoolean isFirstExecution = new AtomicBoolean(true);

    public HostDetailsObserver(DisAgentImpl agent) {
        this.agent = agent;
        try {
            osType = HostDetailsChecker.getOsLocally();
            osStatus = "OK";
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            osStatus = "ERROR";
        }
        // If this first reading fails, the sizes stay 0, so the first successful poll differs from
        // the baseline and sends a message.
        try {
            HostDetailsChecker.CalcResult calcResult = HostDetailsChecker.executeFreeSpaceCalculateLocally();
            diskSize = calcResult.getSize();
            freeDiskSize = calcResult.getFreeSpace();
            diskStatus = "OK";
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            diskStatus = "ERROR";
        }
        executorService.scheduleAtFixedRate(this::getHostDetails, 0, PERIOD_IN_SECONDS, TimeUnit.SECONDS);
    }

    private void getHostDetails() {
        OperationIDStorage.clearOperationId();
        HostDetailsChecker.CalcResult calcResult = null;
        try {
            calcResult = HostDetailsChecker.executeFreeSpaceCalculateLocally();
            diskStatus = "OK";
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            diskStatus = "ERROR";
        }
        // A failed reading sends nothing and keeps the last sizes as the baseline.
        if (calcResult != null) {
            long newDiskSize = calcResult.getSize();
            long newFreeDiskSpace = calcResult.getFreeSpace();
            // Total size must match exactly, but free space is compared in whole 10^9-byte buckets
            // after integer division. For example, going from 12.4e9 to 12.9e9 bytes free stays in
            // bucket 12 and sends nothing. Going from 12.99e9 to 13.01e9 crosses into bucket 13
            // and sends.
            boolean isHostDetailsChanged = diskSize != newDiskSize || ((int)(freeDiskSize / 1_000_000_000) != (int)(newFreeDiskSpace / 1_000_000_000));
            // Because || short-circuits, the first-run flag is cleared only on a run that saw no
            // change.
            if (isHostDetailsChanged || isFirstExecution.getAndSet(false)) {
                diskSize = newDiskSize;
                freeDiskSize = newFreeDiskSpace;
                HostDetailsMessage hostDetailsMessage = new HostDetailsMessage();
                hostDetailsMessage.setHost(agent.getHostName());
                hostDetailsMessage.setOs(osType);
                hostDetailsMessage.setOsStatus(osStatus);
                hostDetailsMessage.setDiskSize(diskSize);
                hostDetailsMessage.setFreeSpace(freeDiskSize);
                hostDetailsMessage.setDiskStatus(diskStatus);
                hostDetailsMessage.setAgentDate(new Date());
                agent.sendOperationResponseToServer(hostDetailsMessage);
            }
        }
    }

    @Override
    public void close() {
        executorService.shutdown();
    }
}
