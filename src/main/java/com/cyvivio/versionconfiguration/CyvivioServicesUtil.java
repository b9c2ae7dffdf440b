/*
 * Installs, reconfigures, stops and deletes the two Cyvivio Windows services by building sc, net
 * and wmic commands, running them through WindowsUtils and reading back exit codes and console
 * output. Installation first grants the account the service logon right. It then either updates
 * the credentials of an existing service, or clears leftovers, kills MMC processes and runs sc
 * create followed by sc description. Deletion stops the service, polls wmic until no process id
 * remains, then issues sc delete and polls sc query until exit code 1060 reports the service gone.
 * Passwords are kept out of the logs by masking them or by logging only the service name.
 */
package com.cyvivio.versionconfiguration;

import com.cyvivio.datamodel.FQDN;
import com.cyvivio.security.SeServiceLogonRight;
import com.cyvivio.utilities.NslookupUtil;
import com.cyvivio.utilities.WindowsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import waffle.windows.auth.IWindowsAuthProvider;
import waffle.windows.auth.IWindowsIdentity;
import waffle.windows.auth.impl.WindowsAuthProviderImpl;

/**
 * Static helpers that manage the Cyvivio Windows services by running sc, net and wmic commands; no
 * instance is ever created.
 */
public class CyvivioServicesUtil {
    private final static Logger logger = LoggerFactory.getLogger(CyvivioServicesUtil.class);
    /**
     * Stop wait limit. At the 500 ms poll step this allows 20 process-id checks before
     * deleteService gives up or, when forced, deletes anyway.
     */
    private static final int WAIT_FOR_SERVICE_STOP_MSEC = 10000;
    /**
     * Limit for the post-delete sc query loop. With 500 ms steps the query runs at 0, 500, 1000,
     * 1500 and 2000 ms, so five times before the loop fails.
     */
    private static final int WAIT_FOR_SERVICE_DELETE_MSEC = 2000;

    /**
     * Sleep used by every polling loop here. Both wait limits are counted in steps of this value,
     * not measured on a clock.
     */
    private final static int CHECK_SERVICE_STATUS_INTERVAL_MSEC = 500;

    private static final String EXEC_LOG_TEMPLATE_KEY = "Executing cmd: {}";

    private static final String CYVIVIO_SERVICE_KEY = "CyvivioService";
    private static final String CYVIVIO_SERVICE_EXE_PATH = "C:\\Program Files\\Cyvivio\\CyvivioPlus\\bin\\CyvivioService.exe";

    private static final String CYVIVIO_NS_SERVICE_KEY = "CyvivioNameServiceServer";
    private static final String CYVIVIO_NSSERVICE_EXE_PATH = "C:\\Program Files\\Cyvivio\\CyvivioPlus\\bin\\NameServiceServer.exe";

    private static final String CYVIVIO_SERVICE_DISPLAY_NAME = "CyvivioService";
    private static final String CYVIVIO_NAME_SERVICE_SERVER_DISPLAYNAME = "CyvivioNameServiceServer";

    // Prevent instantiation
    private CyvivioServicesUtil() {
    }

    public static boolean deleteCyvivioService() {
        return deleteService(CYVIVIO_SERVICE_KEY, false);
    }

    /**
     * With force true, a service still running after the stop wait is deleted anyway, and a
     * service stuck at exit code 1072 has its process killed once.
     */
    public static boolean deleteCyvivioService(boolean force) {
        return deleteService(CYVIVIO_SERVICE_KEY, force);
    }

    /**
     * Always forced, unlike the no-argument deleteCyvivioService.
     */
    public static boolean deleteNSService() {
        return deleteService(CYVIVIO_NS_SERVICE_KEY, true);
    }

    /**
     * Kills all processes named mmc.exe through LocalProcessKiller; a failure is only logged and
     * never reaches the caller.
     */
    public static void killServicesWindow() {
        LocalProcessKiller localProcessKiller = new LocalProcessKiller();
        doKillServicesWindow(localProcessKiller);
    }

    private static void doKillServicesWindow(LocalProcessKiller localProcessKiller) {
        try {
            localProcessKiller.killByName();
            logger.info("kill services window successfully");
        } catch (IOException e) {
            logger.error("unable to kill services window before delete {}", CYVIVIO_SERVICE_DISPLAY_NAME, e);
        }
    }

    /**
     * Returns installService's result: 0 on success, otherwise a nonzero sc exit code or -1.
     */
    public static long installCyvivioService(String user, String password, String description) {
        return installService(user, password, CYVIVIO_SERVICE_KEY, CYVIVIO_SERVICE_EXE_PATH, description, CYVIVIO_SERVICE_DISPLAY_NAME);
    }

    public static long installNameServerService(String user, String password, String description) {
        return installService(user, password, CYVIVIO_NS_SERVICE_KEY, CYVIVIO_NSSERVICE_EXE_PATH, description, CYVIVIO_NAME_SERVICE_SERVER_DISPLAYNAME);
    }

    /**
     * Checks the credentials with a real Windows logon through Waffle. Returns true only when
     * logonUser returns an identity without throwing, and the identity is disposed in every case.
     */
    public static boolean checkUserPassword(String user, String password) {
        IWindowsAuthProvider prov = null;
        IWindowsIdentity identity = null;
        try {
            prov = new WindowsAuthProviderImpl();
            identity = prov.logonUser(user, password);
            if (null == identity) {
                return false;
            }
            logger.debug("User identity: {}", identity.getFqn());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        } finally {
            if (identity != null) {
                identity.dispose();
            }
        }
        return true;
    }

    /**
     * Rewrites the logon account and password of an existing service with sc config. Returns true
     * only for exit code 0, and false without running sc config when serviceExists says no.
     */
    public static boolean updateCredentials(String name, String user, String password) {
        if (!serviceExists(name)) {
            return false;
        }

        final FQDN userAndDomain = NslookupUtil.parseUserName(user);
        String username = userAndDomain.getUserName();
        final String domain = userAndDomain.getDomainName();
        // sc needs a qualified account. An empty parsed domain means a local account, e.g. bob
        // becomes .\bob; otherwise it becomes DOMAIN\bob.
        if (domain.isEmpty()) {
            username = ".\\" + username;
        } else {
            username = domain + "\\" + username;
        }

        List<String> cmd = new ArrayList<>();
        cmd.add("sc");
        cmd.add("config");
        cmd.add(name);
        cmd.add("obj=");
        cmd.add(username);
        cmd.add("password=");
        // The quoted password must stay the last element, because the masking below replaces the
        // final entry by index.
        cmd.add(String.format("\"%s\"", password));

        // the password is masked in the logged command
        List<String> loggedCmd = new ArrayList<>(cmd);
        // Only the copy is masked, so cmd still carries the real password to the process.
        loggedCmd.set(loggedCmd.size() - 1, "***");

        StringBuilder output = new StringBuilder();
        try {
            final int runnerRes = WindowsUtils.runProcessAndGetOutput(cmd, 0, output);
            logger.info("{}\n{}", loggedCmd, output);
            if (runnerRes != 0) {
                return false;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Only exit code 1060 counts as missing. Any other exit code, failures included, reports the
     * service as existing, while an exception reports false.
     */
    public static boolean serviceExists(String name) {
        List<String> cmd = new ArrayList<>();
        cmd.add("sc");
        cmd.add("query");
        cmd.add(name);

        StringBuilder output = new StringBuilder();
        try {
            final int runnerRes = WindowsUtils.runProcessAndGetOutput(cmd, 0, output);
            logger.info("{}\n{}", cmd, output);
            if (runnerRes == 1060) {
                logger.debug("Service exist false" + cmd.toString());
                return false;
            }
            logger.debug("Service exist true" + cmd.toString());
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            logger.debug("Service exist false" + cmd.toString());

            return false;
        }
    }

    public static void stopCyvivioService() {
        startStopService(CYVIVIO_SERVICE_KEY, "stop", true);
    }

    public static void stopNameServerService() {
        startStopService(CYVIVIO_NS_SERVICE_KEY, "stop", true);
    }

    /**
     * Stops via net first, so it waits for the stop. Then each serviceId poll means: -1 is a wmic
     * failure and aborts with false, 0 is no running process and moves on to sc delete.
     */
    private static boolean deleteService(String name, boolean force) {
        startStopService(name, "stop", true);
        int servicePid;
        int delay = 0;
        try {
            while (true) {
                servicePid = serviceId(name);
                if (-1 == servicePid) {
                    return false;
                }

                servicePid = serviceId(name);
                if (servicePid == 0) {
                    break;
                }
                // After 20 polls (10000 ms), a forced delete proceeds while the process is still
                // alive; otherwise the method fails.
                if (delay >= WAIT_FOR_SERVICE_STOP_MSEC) {
                    if (force) {
                        break;
                    }
                    logger.error(String.format("%s do not stop", name));
                    return false;
                }
                sleep();
                delay += CHECK_SERVICE_STATUS_INTERVAL_MSEC;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }

        logger.debug("DeleteService: {}", name);
        List<String> cmd = new ArrayList<>();
        cmd.add("sc");
        cmd.add("delete");
        cmd.add(name);
        StringBuilder output = new StringBuilder();

        List<String> queryCmd = new ArrayList<>();
        queryCmd.add("sc");
        queryCmd.add("query");
        queryCmd.add(name);

        // Allows the process kill on exit code 1072 at most once per call.
        boolean markedForDeletionTreated = false;
        try {
            logger.debug(EXEC_LOG_TEMPLATE_KEY, cmd);
            long runnerRes = WindowsUtils.runProcessAndGetOutput(cmd, 0, output);
            logger.debug("Result: {} {}", runnerRes, output);
            // Cleared so the first query's output is not mixed with the sc delete output.
            output.setLength(0);
            int queryDelay = 0;
            while (true) {
                runnerRes = WindowsUtils.runProcessAndGetOutput(queryCmd, 0, output);
                logger.info("{}\n{}", queryCmd, output);

                // An sc query exit code of 1060 is taken as the service being gone.
                if (runnerRes == 1060) {
                    logger.debug("Service was deleted successfully");
                    return true;
                }
                // On 1072 with force, the process named like the service is killed once and the
                // 2000 ms wait restarts. Every other result reissues sc delete before the next
                // check.
                if (runnerRes == 1072 && !markedForDeletionTreated && force) {
                    if (!killProcessByName(name)) {
                        return false;
                    }
                    markedForDeletionTreated = true;
                    queryDelay = 0;
                } else {
                    logger.debug(EXEC_LOG_TEMPLATE_KEY, cmd);
                    WindowsUtils.runProcessAndGetOutput(cmd, 0, output);
                }
                if (queryDelay >= WAIT_FOR_SERVICE_DELETE_MSEC) {
                    logger.error("Error while deleting service {} {} {}", name, runnerRes, output);
                    return false;
                }
                sleep();
                queryDelay += CHECK_SERVICE_STATUS_INTERVAL_MSEC;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

            return false;
        }
    }

    /**
     * Restores the interrupt flag instead of throwing. Later sleeps then return at once, but the
     * loops still end, since their counters keep growing.
     */
    private static void sleep() {
        try {
            TimeUnit.MILLISECONDS.sleep(CHECK_SERVICE_STATUS_INTERVAL_MSEC);
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns 0 or -1 for an existing service. Otherwise it returns the last sc exit code, or -1
     * on an exception. The logon right is granted before any sc call, whichever branch follows.
     */
    private static long installService(String userFull, String password, String name, String path, String description, String displayName) {
        logger.debug("installService");

        // Set the folowing right for the user:
        // Log in as a service (SeServiceLogonRight)
        final SeServiceLogonRight seServiceLogonRight = new SeServiceLogonRight();
        seServiceLogonRight.setSeServiceLogonRight(userFull);

        if (serviceExists(name)) {
            logger.debug("updating");
            // An existing service is not recreated; only its account and password change, mapped
            // to 0 or -1.
            return  updateCredentials(name, userFull, password) ? 0 : -1;
        }
        // Runs without force after serviceExists has reported no service, then kills MMC processes
        // before sc create.
        deleteService(name, false);
        LocalProcessKiller localProcessKiller = new LocalProcessKiller();
        doKillServicesWindow(localProcessKiller);

        String username;
        final FQDN userAndDomain = NslookupUtil.parseUserName(userFull);
        username = userAndDomain.getUserName();
        final String domain = userAndDomain.getDomainName();

        if (domain.isEmpty()) {
            username = ".\\" + username;
        } else {
            username = domain + "\\" + username;
        }

        try {
            // sc create runs with its arguments as a list, so the password is never written to a
            // file nor read as part of a batch line.
            List<String> cmd = new ArrayList<>();
            cmd.add("sc");
            cmd.add("create");

            cmd.add(name);
            cmd.add("binpath=");

            // Produces "\"<path>\"". The outer quotes keep the value as one argument, and the
            // escaped inner quotes make sc store a quoted binary path, which matters because the
            // path contains a space.
            cmd.add("\"\\\"" + path + "\\\"\"");

            cmd.add("start=");
            cmd.add("auto");
            cmd.add("obj=");
            cmd.add(username);

            cmd.add("password=");
            cmd.add(String.format("\"%s\"", password));

            cmd.add("DisplayName=");
            cmd.add(displayName);

            // Only the service name is logged, so the password never reaches the log.
            logger.debug("Executing cmd: sc create {}, binpath=...", name);
            StringBuilder output = new StringBuilder();
            long runnerRes = WindowsUtils.runProcessAndGetOutput(cmd, 0, output);
            // The description step runs only after a successful create, and its exit code then
            // replaces the create result as the return value.
            if (runnerRes == 0) {
                // update the description of the service. If this command fails -
                // it doesn't impair the ability of the service to run.
                cmd = new ArrayList<>();
                cmd.add("sc");
                cmd.add("description");
                cmd.add(name);
                cmd.add("\"" + description + "\"");

                output = new StringBuilder();
                runnerRes = WindowsUtils.runProcessAndGetOutput(cmd, 0, output);
            }
            logger.debug("Installation has completed with exit code: {}. The exe output is: {}", runnerRes, output);
            return runnerRes;
        } catch (Exception e) {
            // Cuts the exception message at the first "password", in any case, so no command text
            // after that word is logged.
            String containCmd = e.getMessage();
            int pos = containCmd.toLowerCase().indexOf("password");
            if (pos == -1) {
                logger.error(containCmd, e);
            } else {
                logger.error(containCmd.substring(0, pos) + "password ***", e);
            }

            logger.debug("Installation was not completed successfully");
            return -1;
        }
    }

    /**
     * Defaults to waiting, so net is used rather than sc.
     */
    public static void startStopService(String name, String command) {
        doStartStopService(name, command, true);
    }

    public static void startStopService(String name, String command, boolean wait) {
        doStartStopService(name, command, wait);
    }

    /**
     * wait picks net, which waits for the service to change state, over sc, which returns once the
     * request is sent. The command is passed as one string such as "net stop CyvivioService", and
     * errors are only logged.
     */
    private static void doStartStopService(String name, String command, boolean wait) {
        try {
            WindowsUtils.runProcessAndGetOutput(Collections.singletonList(String.format("%s %s %s", wait ? "net" : "sc", command, name)), 0);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Any output without RUNNING, including the output for a missing service, gives NOT STARTED.
     * ERROR is returned only when running sc throws.
     */
    public static String isServiceRunning(String name) {
        StringBuilder output = new StringBuilder();
        try {
            WindowsUtils.runProcessAndGetOutput(Arrays.asList("sc", "query", name), 0, output);
            if (!output.toString().contains("RUNNING")) { //11 STATE              : 1  STOPPED
                return "NOT STARTED";
            }
            return "RUNNING";
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return "ERROR";
    }

    /**
     * Returns the service's process id, or 0 when wmic lists no row (the filter drops id 0), or -1
     * on any exception, an unparsable id included. Example: ProcessId=4321 lowercases to
     * processid=4321, the regex strips through processid=, and 4321 is parsed.
     */
    private static int serviceId(String name) {
        StringBuilder output = new StringBuilder();
        try {
            WindowsUtils.runProcessAndGetOutput(Arrays.asList("wmic", "service",
                    String.format("where \"ProcessId != 0 and name = '%s'\"", name),
                    "get", "ProcessId", "/format:value"), 0, output);
            final String outputStr = output.toString().toLowerCase().trim();
            return outputStr.contains("processid=") ? Integer.parseInt(outputStr.replaceAll("^(.)*processid=", "").trim()) : 0;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return -1;
    }

    public static boolean killProcessByName(String setupName) {
        return WindowsUtils.killProcessByName(setupName);
    }
}
