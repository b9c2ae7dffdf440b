/*
 * Version message whose only own field, the aborted flag, is written through its setter.
 */
package com.cyvivio.protocol;

public class AbortInstallationVersionMessage extends VersionMessage {

    private boolean aborted;

    public void setAborted(boolean aborted) { this.aborted = aborted; }
}
