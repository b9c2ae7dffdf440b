/*
 * Records whether both directories of the requested revision exist, then passes the message on.
 * The program-files directory comes from a fixed path template. The data directory comes from
 * CyvivioDirectories, using the hotfix and revision.
 */
package com.cyvivio.processors.repair;

import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.protocol.ValidateOnRepairMessage;
import com.cyvivio.utilities.CyvivioDirectories;

import java.io.File;

public class AgentVersionDirectoriesExistValidator extends AgentValidator {

    private static final String CYVIVIO_PROGRAM_FILES_PATH_TEMPLATE = "c:\\Program Files\\Cyvivio\\CyvivioPlus.%s";

    AgentVersionDirectoriesExistValidator(AgentValidator next, DisAgentImpl agent) {
        this.next = next;
        this.agent = agent;
    }

    @Override
    public void isValid(ValidateOnRepairMessage message){
        String revision = message.getRevision();
        String hotfix = message.getHotfix();
        // Takes the revision alone, so revision "7" gives c:\Program Files\Cyvivio\CyvivioPlus.7;
        // a null revision gives the suffix "null".
        String cyvivioVersionFilesDirectoryName = String.format(CYVIVIO_PROGRAM_FILES_PATH_TEMPLATE, revision);
        File cyvivioVersionFilesDirectory = new File(cyvivioVersionFilesDirectoryName);
        String cyvivioVersionDataDirectoryName = CyvivioDirectories.getCyvivioPlusDataPathWithRevision(hotfix, revision);
        File cyvivioVersionDataDirectory = new File(cyvivioVersionDataDirectoryName);

        // Both must exist: if either one is missing, the flag is false.
        message.setAreVersionDirectoriesExist(cyvivioVersionFilesDirectory.exists() && cyvivioVersionDataDirectory.exists());

        if (next != null) {
            next.isValid(message);
        }
    }
}
