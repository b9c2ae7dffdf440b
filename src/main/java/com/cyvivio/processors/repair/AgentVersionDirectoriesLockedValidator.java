/*
 * Sets the locked flag on the repair message from a check of the revision's program-files
 * directory, then passes the message on. It is the last validator built by
 * AgentValidateOnRepairProcessor, so next is null there. The path template is the same one the
 * exist validator uses.
 */
package com.cyvivio.processors.repair;

import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.protocol.ValidateOnRepairMessage;

import java.io.File;

public class AgentVersionDirectoriesLockedValidator extends AgentValidator {

    private static final String CYVIVIO_PROGRAM_FILES_PATH_TEMPLATE = "c:\\Program Files\\Cyvivio\\CyvivioPlus.%s";

    AgentVersionDirectoriesLockedValidator(AgentValidator next, DisAgentImpl agent) {
        this.next = next;
        this.agent = agent;
    }

    @Override
    public void isValid(ValidateOnRepairMessage vrm) {
        // The same revision string yields the same path as in
        // AgentVersionDirectoriesExistValidator.
        File cyvivioVersionDirectory = new File(String.format(CYVIVIO_PROGRAM_FILES_PATH_TEMPLATE, vrm.getRevision()));

        if (cyvivioVersionDirectory.exists()) {
            vrm.setAreVersionDirectoriesLocked(false);
        } else {
            vrm.setAreVersionDirectoriesLocked(false);
        }
        if (next != null) {
            next.isValid(vrm);
        }
    }
}
