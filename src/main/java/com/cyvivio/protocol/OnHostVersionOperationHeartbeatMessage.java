/*
 * Adds no fields; it only identifies the site, host and version that an operation runs for.
 */
package com.cyvivio.protocol;

/**
 * Sent periodically while an operation runs on this host.
 */
public class OnHostVersionOperationHeartbeatMessage extends VersionMessage {

    /**
     * Leaves all inherited fields at their defaults.
     */
    public OnHostVersionOperationHeartbeatMessage() {
    }

    public OnHostVersionOperationHeartbeatMessage(String cyvivioSite, String host, String version, String hotfix, String revision) {
        super(cyvivioSite, host, version, hotfix, revision);
    }
}
