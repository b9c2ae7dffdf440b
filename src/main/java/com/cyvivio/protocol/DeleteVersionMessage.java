/*
 * Request to delete a version; active is read from it and deleted is written back.
 */
package com.cyvivio.protocol;

public class DeleteVersionMessage extends VersionMessage {

    private boolean active;
    private boolean deleted;

    public boolean isActive() { return active; }

    public void setDeleted(boolean deleted) { this.deleted = deleted; }
}
