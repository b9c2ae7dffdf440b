/*
 * Request to stop a version, optionally together with all processes, with stopped holding the
 * outcome.
 */
package com.cyvivio.protocol;

public class StopVersionMessage extends VersionMessage {

    private boolean stopAllCyvivioProcesses;
    private boolean stopped;

    public boolean isStopAllCyvivioProcesses() { return stopAllCyvivioProcesses; }

    public void setStopped(boolean stopped) { this.stopped = stopped; }
}
