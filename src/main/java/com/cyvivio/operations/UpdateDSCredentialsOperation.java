/*
 * Re-installs CyvivioService under the given DS credentials, then re-installs the name server
 * service when one of the name servers is a local address, or deletes it otherwise. Exit codes
 * from CyvivioServicesUtil decide the outcome: a non-zero code is reported as ERROR with the code
 * and returns "false" at once, so a failed CyvivioService install leaves the name server service
 * untouched. The result is "true" only when every attempted install returned 0.
 */
package com.cyvivio.operations;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.tools.IpHelper;
import com.cyvivio.utilities.logger.OperationIDStorage;
import com.cyvivio.versionconfiguration.CyvivioServicesUtil;

import java.util.Arrays;

/**
 * Re-creates the Cyvivio services so they run under the given DS user and password.
 */
public class UpdateDSCredentialsOperation extends AgentOperation {

    private final String dsUser;
    private final String dsUserPassword;
    private final String[] nameServers;

    public UpdateDSCredentialsOperation(String cyvivioSite, String dsUser, String dsUserPassword, String version, String hotfix, String revision,
                                        String[] nameServers, long maxTimeExecutionSec) {
        super(cyvivioSite, version, hotfix, revision, maxTimeExecutionSec);
        this.dsUser = dsUser;
        this.dsUserPassword = dsUserPassword;
        this.nameServers = nameServers;
    }

    @Override
    public String operationLogic() {
        OperationIDStorage.setId(operationId);
        // The -1 is overwritten by the first install call before it is read, so it is never
        // reported.
        long exitCode = -1;

        if ((exitCode = CyvivioServicesUtil.installCyvivioService(dsUser, dsUserPassword, "Cyvivio Galaxy Service on the host")) != 0) {
            agent.sendAgentUserLogToServer(LogLevel.ERROR,
                    String.format("[Agent] - Cannot re-create CyvivioService. Exit code: %s", exitCode),
                    cyvivioSite, version, hotfix, revision, 0);
            return String.valueOf(false);
        }
        agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - CyvivioService re-created",
                cyvivioSite, version, hotfix, revision, 0);

        // nameServers must not be null here, since Arrays.stream would throw a
        // NullPointerException; an empty array matches nothing and takes the delete branch.
        if (Arrays.stream(nameServers).anyMatch(IpHelper::isLocalAddress)) {
            if ((exitCode = CyvivioServicesUtil.installNameServerService(dsUser, dsUserPassword, "Cyvivio Galaxy Name Server Service on the host")) != 0) {
                agent.sendAgentUserLogToServer(LogLevel.ERROR,
                        String.format("[Agent] - Can not recreate the NameServiceServer. Exit code: %s", exitCode),
                        cyvivioSite, version, hotfix, revision, 0);
                return String.valueOf(false);
            }
            agent.sendAgentUserLogToServer(LogLevel.INFO, "[Agent] - NameServerService re-created",
                    cyvivioSite, version, hotfix, revision, 0);
        } else {
            // The outcome of deleteNSService is not checked, so the method returns true after it.
            CyvivioServicesUtil.deleteNSService();
        }

        return String.valueOf(true);
    }
}
