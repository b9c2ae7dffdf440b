/*
 * Report of the host's operating system, disk size, free space and their statuses, filled only
 * through setters and with no getters.
 */
package com.cyvivio.protocol;

public class HostDetailsMessage extends Message {

    private String os;
    private String osStatus;
    private long diskSize;
    private long freeSpace;
    private String diskStatus;

    public void setOs(String os) { this.os = os; }

    public void setOsStatus(String osStatus) { this.osStatus = osStatus; }

    public void setDiskSize(long diskSize) { this.diskSize = diskSize; }

    public void setFreeSpace(long freeSpace) { this.freeSpace = freeSpace; }

    public void setDiskStatus(String diskStatus) { this.diskStatus = diskStatus; }
}
