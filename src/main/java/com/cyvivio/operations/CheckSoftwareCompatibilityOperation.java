/*
 * Decides whether this host can take a new Cyvivio version by running five checks: .NET 4.5, a
 * supported Windows release, write access for two accounts while impersonating each, and usable
 * disk space. operationLogic runs the checks, ANDs them, and has prepareOutMessage build a
 * readable summary and pick INFO or ERROR. The summary is sent to the server as a user log and
 * also stored back on the request message. The result is "true" or "false" as a string. The
 * message field is both the input, holding the account names and passwords, and the output,
 * holding the compatibility text.
 */
package com.cyvivio.operations;

import com.cyvivio.datamodel.FQDN;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.protocol.CheckHostForSoftwareCompatibilityMessage;
import com.cyvivio.utilities.DiskSpaceChecker;
import com.cyvivio.utilities.NslookupUtil;
import com.cyvivio.utilities.OsCompatibilityIdentifier;
import com.cyvivio.utilities.WinLoginUtil;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This operation verifies if host is compatible to accept new version of Cyvivio software
 * It checks OS version, .Net version, enough disk space and user rights
 *
 */
public class CheckSoftwareCompatibilityOperation extends AgentOperation {
    private static final Logger logger = LoggerFactory.getLogger(CheckSoftwareCompatibilityOperation.class);

    private CheckHostForSoftwareCompatibilityMessage message;

    public CheckSoftwareCompatibilityOperation(CheckHostForSoftwareCompatibilityMessage message) {
        super(message.getCyvivioSite(), null, null, null, message.getMaxTimeExecutionSec());
        this.message = message;
    }

    @Override
    public String operationLogic() {
        // The operation id is stored before any check runs or logs.
        OperationIDStorage.setId(operationId);
        // To the message add all the identified errors. Each error with it's description. Message is sent to the server and stored in the request message
        StringBuilder resultMessage = new StringBuilder();
        // Each account check impersonates that user, and any failure during impersonation or the
        // path checks counts as false rather than aborting the operation.
        boolean hasDisUserEnoughRights = hasDisUserEnoughRights(message.getDisUserName(), message.getDisUserPassword());
        boolean hasCyvivioServiceUserEnoughRights = hasCyvivioServiceUserEnoughRights(message.getCyvivioServiceUserName(), message.getCyvivioServiceUserPassword());
        boolean hasHostEnoughUsableDiskSpace = DiskSpaceChecker.getInstance().hasHostEnoughDiskSpaceForCompatibility();
        boolean hasCompatibleOS = isHasCompatibleOS();
        // hasNet45 is evaluated first, so the && chain needs all five results true; the other four
        // checks have already run above either way.
        boolean isCompatible = OsCompatibilityIdentifier.hasNet45() && hasCompatibleOS && hasDisUserEnoughRights && hasCyvivioServiceUserEnoughRights && hasHostEnoughUsableDiskSpace;

        // prepareOutMessage fills resultMessage in place and returns the log level, so both the
        // server log and the stored text come from the same builder.
        LogLevel level = prepareOutMessage(resultMessage, hasDisUserEnoughRights, hasCyvivioServiceUserEnoughRights, hasHostEnoughUsableDiskSpace, hasCompatibleOS, isCompatible);

        agent.sendAgentUserLogToServer(level, String.format("[Agent] - Compatibility message: %s", resultMessage.toString()), cyvivioSite, version, hotfix, revision, 0);

        message.setCompatibilityMessage(resultMessage.toString());
        return String.valueOf(isCompatible);
    }

    @NotNull
    private LogLevel prepareOutMessage(StringBuilder resultMessage, boolean hasDisUserEnoughRights, boolean hasCyvivioServiceUserEnoughRights, boolean hasHostEnoughUsableDiskSpace, boolean hasCompatibleOS, boolean isCompatible) {
        LogLevel level;
        if (isCompatible) {
            resultMessage.append("Host is fully compatible");
            level = LogLevel.INFO;
        } else {
            // hasNet45 is queried again here instead of receiving the value computed in
            // operationLogic.
            if (!OsCompatibilityIdentifier.hasNet45()) {
                resultMessage.append("Incompatible .Net Version");
            }

            if (!hasCompatibleOS) {
                resultMessage.append(" Incompatible OS Version");
            }

            if (!hasDisUserEnoughRights) {
                resultMessage.append(String.format(" DIS User [%s] does not have sufficient rights", message.getDisUserName()));
            }
            if (!hasCyvivioServiceUserEnoughRights) {
                resultMessage.append(String.format(" Cyvivio Service User [%s] does not have sufficient rights", message.getCyvivioServiceUserName()));
            }

            if (!hasHostEnoughUsableDiskSpace) {
                resultMessage.append(" Host does not have sufficient usable disk space (less than 20%)");
            }

            level = LogLevel.ERROR;
        }
        return level;
    }

    /**
     * True if the host matches any one of the seven listed Windows releases; any other release is
     * incompatible.
     */
    private boolean isHasCompatibleOS() {
        return OsCompatibilityIdentifier.isWindows7() || OsCompatibilityIdentifier.isWindows2008R2() ||
                OsCompatibilityIdentifier.isWindows2012() || OsCompatibilityIdentifier.isWindows10() ||
                OsCompatibilityIdentifier.isWindows8_1() || OsCompatibilityIdentifier.isWindowsServer2012R2() ||
                OsCompatibilityIdentifier.isWindowsServer2016();
    }

    private boolean hasDisUserEnoughRights(String user, String password) {
        // The DIS user must be able to write to both the program folder and ProgramData.
        return checkAccessRights(user, password, new String[]{"c:\\Program Files\\Cyvivio", "C:\\ProgramData"});
    }

    private boolean hasCyvivioServiceUserEnoughRights(String user, String password) {
        // The service user is checked only against ProgramData.
        return checkAccessRights(user, password, new String[]{"C:\\ProgramData"});
    }

    /**
     * Returns true only if every path is writable while running as the given user.
     */
    private boolean checkAccessRights(String user, String password, String[] paths) {
        boolean isPermitted = true;
        FQDN fqdn = NslookupUtil.parseUserName(user);
        // The impersonation handle is a try-with-resources resource, so it is closed when the loop
        // ends or throws.
        try (WinLoginUtil ignored = new WinLoginUtil().impersonateUser(fqdn, password);) {
            for (String path : paths) {
                // Once one path fails, isPermitted stays false and the && skips the isWritable
                // call for the remaining paths.
                isPermitted = isPermitted && Files.isWritable(Paths.get(path));
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
           // A failed login or check is logged with its stack trace and reported as "no rights",
           // not rethrown.
           return false;
        }

        return isPermitted;
    }
}
