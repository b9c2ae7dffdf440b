/*
 * Request to restore a version's configuration from backup: the target version is read, and
 * restored is set with the outcome.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionInfoBase;

public class RestoreVersionConfigurationFromBackupMessage extends Message {

    private VersionInfoBase version;
    private boolean restored;

    public VersionInfoBase getVersion() { return version; }

    public void setRestored(boolean restored) { this.restored = restored; }
}
