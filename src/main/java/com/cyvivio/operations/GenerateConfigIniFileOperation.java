/*
 * Generates config.ini for the message's hotfix and revision from the name servers carried in the
 * message. Progress is reported at 20 and 98, and "true" is returned only when generation
 * completes without an IOException.
 */
package com.cyvivio.operations;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.protocol.GenerateConfigIniFilesMessage;
import com.cyvivio.utilities.logger.OperationIDStorage;
import com.cyvivio.versionconfiguration.ConfigIniSiteConfigurator;

import java.io.IOException;

public class GenerateConfigIniFileOperation extends AgentOperation {

    /**
     * Kept so operationLogic can read the name servers.
     */
    private GenerateConfigIniFilesMessage message;


    public GenerateConfigIniFileOperation(GenerateConfigIniFilesMessage generateConfigIniFilesMessage)  {

        super(generateConfigIniFilesMessage.getCyvivioSite(), generateConfigIniFilesMessage.getVersion(), generateConfigIniFilesMessage.getHotfix(), generateConfigIniFilesMessage.getRevision(), generateConfigIniFilesMessage.getMaxTimeExecutionSec());
        message = generateConfigIniFilesMessage;
    }


    @Override
    public String operationLogic() {

        OperationIDStorage.setId(operationId);
        sendProgressMessageToServer(20, "Reading Site configuration...");
        boolean result = false;
        ConfigIniSiteConfigurator configIniSiteConfigurator =    new ConfigIniSiteConfigurator(message.getNameservers(),hotfix,revision);
        try {
            configIniSiteConfigurator.generateConfigIni();
            result= true;

        } catch (IOException e) {
            agent.sendAgentUserLogToServer(LogLevel.ERROR, "[Agent] Generate config.ini failed , "+e.getMessage(),
                    cyvivioSite, version, hotfix, revision, 0);

        }




        // Sent whether generation succeeded or failed.
        sendProgressMessageToServer(98, "config.ini was generated");
        return  String.valueOf(result);
    }



}
