/*
 * Results of a repair pre-check: four flags telling whether the agent queue listener is alive, the
 * queue is empty, and the version directories exist and are locked.
 */
package com.cyvivio.protocol;

/**
 * Repair check; handled by the repair queue listener, not by the message processor.
 */
public class ValidateOnRepairMessage extends VersionMessage {

    /**
     * All four flags start false and are only written here, never read.
     */
    private boolean agentQueueListenerAlive;
    private boolean agentQueueEmpty;
    private boolean areVersionDirectoriesExist;
    private boolean areVersionDirectoriesLocked;

    public void setAgentQueueListenerAlive(boolean agentQueueListenerAlive) { this.agentQueueListenerAlive = agentQueueListenerAlive; }

    public void setAgentQueueEmpty(boolean agentQueueEmpty) { this.agentQueueEmpty = agentQueueEmpty; }

    public void setAreVersionDirectoriesExist(boolean areVersionDirectoriesExist) { this.areVersionDirectoriesExist = areVersionDirectoriesExist; }

    public void setAreVersionDirectoriesLocked(boolean areVersionDirectoriesLocked) { this.areVersionDirectoriesLocked = areVersionDirectoriesLocked; }
}
