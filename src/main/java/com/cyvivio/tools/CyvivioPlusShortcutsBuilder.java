/*
 * Builds a list of shortcut entries for the installed product generation and hands it to an
 * external Windows tool that creates or removes them. createCyvivioShortcuts first asks getVersion
 * for the major product version of Dtk108.dll, trying the Program Files (x86) path and then the
 * Program Files path. It then fills a ShortCuts object whose contents depend on that version and
 * writes it as XML with XStream to a temp file. Finally it runs batches\ShortCutsBuilder.exe with
 * a title from getShortcutTitle and that file's path. All state is local to one call; the class
 * holds only constants and has a private constructor.
 */
package com.cyvivio.tools;

import com.cyvivio.utilities.WindowsUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CyvivioPlusShortcutsBuilder {
    private static final Logger logger = LoggerFactory.getLogger(CyvivioPlusShortcutsBuilder.class);

    /**
     * Runs sigcheck on Dtk108.dll under the 32-bit Program Files folder. The relative batches\
     * path is resolved against the working directory of the JVM, so sigcheck.exe must sit there.
     * /accepteula keeps the tool from waiting on its licence dialog.
     */
    private static final String READVERSIONCOMMAND = "batches\\sigcheck.exe /accepteula " +
            " \"C:\\Program Files (x86)\\Cyvivio\\CyvivioPlus\\Bin\\Dtk108.dll\"";

    /**
     * Same command for the 64-bit Program Files folder, used only when the first one yields -1.
     */
    private static final String READVERSIONCOMMAND1 = "batches\\sigcheck.exe /accepteula " +
            " \"C:\\Program Files\\Cyvivio\\CyvivioPlus\\Bin\\Dtk108.dll\"";

    /**
     * Relative like the sigcheck path, so it also depends on the JVM working directory; it is
     * wrapped in quotes before being put on the command line.
     */
    private static final String PATH_TO_SHORTCUTS_BUILDER = "batches\\ShortCutsBuilder.exe";

    /**
     * Each *_KEY is either a shortcut title or a file name joined to the binaries directory with a
     * backslash. The *_ARGS_KEY values begin with a space and go in the fourth ShortCut argument.
     */
    private static final String CYVIVIO_SERVICE_ADMIN_KEY = "Cyvivio Service Admin";
    private static final String CYVIVIO_SERVICE_ADMIN_EXE_KEY = "CyvivioServiceAdmin.exe";
    private static final String DB_UPGRADE_WIZARD_KEY = "Database Upgrade Wizard";
    private static final String DB_UPGRADE_WIZARD_EXE_KEY = "UpgradeWizard.exe";
    private static final String DT_SEARCH_HELP_KEY = "DtSearch Help";
    /**
     * Joined as dir + "\..\Docs\dts_help.htm", so the target climbs out of the binaries directory
     * into a Docs folder beside it; the OdbcIsql target climbs out the same way into NewScripts.
     */
    private static final String DT_SEARCH_HELP_HTML_KEY = "..\\Docs\\dts_help.htm";
    private static final String NOTIFIER_ADMIN_KEY = "NotAdmn";
    private static final String NOTIFIER_ADMIN_DESC_KEY = "Notifier Admin";
    private static final String NOTIFIER_ADMIN_EXE_KEY = "NotAdm.exe";
    private static final String ODBC_I_SQL_KEY = "OdbcIsql";
    private static final String ODBC_I_SQL_EXE_KEY = "..\\NewScripts\\OdbcIsql.exe";
    private static final String REGISTER_DISPATCH_SERVER_KEY = "Register Dispatch Server";
    private static final String CUSTOMER_REGISTRATION_EXE_KEY = "CustomerRegistration.exe";
    /**
     * The same CustomerRegistration.exe serves several entries; only this -r argument tells the
     * dispatch, server, client and SOAP registrations apart.
     */
    private static final String DISPATCH_SERVER_ARGS_KEY = " -r DispatchServer";
    private static final String WIRE_RECEIVER_KEY = "Wire Receiver";
    private static final String WIRE_RECEIVER_EXE_KEY = "WireReceiver.exe";
    private static final String ONE_CUT_KEY = "OneCut";
    private static final String ONE_CUT_DESC_KEY = "Cyvivio OneCut standalone";
    private static final String ONE_CUT_EXE_KEY = "onecut.exe";
    private static final String REMOTE_ADMIN_KEY = "Cyvivio Admin";
    private static final String REMOTE_ADMIN_EXE_KEY = "RemoteAdmin.exe";
    private static final String DP_AUTO_CONFIG_KEY = "Cyvivio Automatic Configuration";
    private static final String DP_AUTO_CONFIG_EXE_KEY = "DPAutoConfig.exe";
    private static final String REGISTER_CYVIVIO_SERVICE_KEY = "Register CyvivioServer";
    private static final String CYVIVIO_PLUS_SERVER_ARGS_KEY = " -r CyvivioPlusServer";
    private static final String CYVIVIO_CLIENT_KEY = "Cyvivio Client";
    private static final String CYVIVIO_CLIENT_EXE_KEY = "CyvivioPlusClient.exe";
    private static final String REGISTER_CYVIVIO_PLUS_SERVER_KEY = "Register Cyvivio Plus Server";
    
    private static final String REGISTER_CYVIVIO_PLUS_CLIENT_KEY = "Register Cyvivio Plus Client";
    private static final String CYVIVIO_PLUS_CLIENT_ARGS_KEY = " -r CyvivioPlusClient";
    private static final String DP_AUTO_CONFIGURATION_KEY = "Cyvivio Plus Automatic Configuration";
    private static final String CYVIVIO_PLUS_CLIENT_KEY = "CyvivioPlus Client";
    private static final String CYVIVIO_PLUS_ADMIN_KEY = "CyvivioPlus Admin";

    private static final String CYVIVIO_GALAXY_KEY = "Cyvivio Galaxy";
    private static final String CYVIVIO_GALAXY_EXE_KEY = "CyvivioGalaxy.exe";
    private static final String CYVIVIO_GALAXY_OFFLINE_KEY = "Cyvivio Galaxy Offline";
    private static final String OFFLINE_ARG_KEY = " -offline";

    private static final String REGISTER_SOAP_API_KEY = "Register CyvivioSoapApi";

    /**
     * Wraps a value in double quotes so paths with spaces stay one argument, e.g.
     * batches\ShortCutsBuilder.exe becomes "batches\ShortCutsBuilder.exe".
     */
    private static final String WRAPPED_CMD_OPTION_KEY = "\"%s\"";

    /**
     * Private so no instance is made; every member is static.
     */
    private CyvivioPlusShortcutsBuilder(){

    }

    /**
     * Each ShortCut carries one Type, so a program meant for several places is added once per
     * Type, e.g. OneCut as MENU, GLOBAL and DESKTOP. The *_DELETE values mark entries listed for
     * removal.
     */
    public enum Type{
        DESKTOP,
        GLOBAL,
        MENU,
        MENU_DELETE,
        DESKTOP_DELETE
    }

    /**
     * Returns true when the tool run ends without an exception or with exit value -55. Returns
     * false when the temp file cannot be created or opened, or when the run fails. A version other
     * than 1, 3 or 4, including -1, adds no entries, yet the XML is still written and the tool
     * still run.
     */
    public static boolean createCyvivioShortcuts(String cyvivioPlusBinariesDir) {
        // A version found under the x86 path wins. Only if that command cannot start or gives no
        // matching line does getVersion return -1 and the second path get tried.
        int version = getVersion(READVERSIONCOMMAND);
        if (version == -1){
            version = getVersion(READVERSIONCOMMAND1);
        }
        logger.info("In created shortcuts version is: {}", version);

        ShortCuts shortCuts = new ShortCuts();
        // Version 1 also lists the "Cyvivio Plus" entries with *_DELETE types, so an install of this
        // kind removes any shortcuts left from that product.
        if (version == 1){     //Cyvivio radio suite

            shortCuts.addShortcut(
                    new ShortCut(CYVIVIO_SERVICE_ADMIN_KEY, CYVIVIO_SERVICE_ADMIN_KEY, cyvivioPlusBinariesDir + "\\" + CYVIVIO_SERVICE_ADMIN_EXE_KEY, "",
                                 cyvivioPlusBinariesDir, Type.MENU)
            );
            shortCuts.addShortcut(
                    new ShortCut(DB_UPGRADE_WIZARD_KEY, DB_UPGRADE_WIZARD_KEY, cyvivioPlusBinariesDir + "\\" + DB_UPGRADE_WIZARD_EXE_KEY, "", cyvivioPlusBinariesDir ,Type.MENU)
            );
            shortCuts.addShortcut(new ShortCut(DT_SEARCH_HELP_KEY, DT_SEARCH_HELP_KEY, cyvivioPlusBinariesDir + "\\" + DT_SEARCH_HELP_HTML_KEY, "", cyvivioPlusBinariesDir ,Type.MENU));
            shortCuts.addShortcut(
                    new ShortCut(NOTIFIER_ADMIN_KEY, NOTIFIER_ADMIN_DESC_KEY, cyvivioPlusBinariesDir + "\\" + NOTIFIER_ADMIN_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU)
            );
            shortCuts.addShortcut(new ShortCut(ODBC_I_SQL_KEY, ODBC_I_SQL_KEY, cyvivioPlusBinariesDir + "\\" + ODBC_I_SQL_EXE_KEY , "", cyvivioPlusBinariesDir + "9",Type.MENU));
            shortCuts.addShortcut(new ShortCut(REGISTER_DISPATCH_SERVER_KEY, REGISTER_DISPATCH_SERVER_KEY, cyvivioPlusBinariesDir + "\\" + CUSTOMER_REGISTRATION_EXE_KEY,DISPATCH_SERVER_ARGS_KEY,cyvivioPlusBinariesDir,Type.MENU));
            shortCuts.addShortcut(new ShortCut(WIRE_RECEIVER_KEY, WIRE_RECEIVER_KEY, cyvivioPlusBinariesDir + "\\" + WIRE_RECEIVER_EXE_KEY, "", cyvivioPlusBinariesDir,Type.MENU));
            shortCuts.addShortcut(new ShortCut(ONE_CUT_KEY, ONE_CUT_DESC_KEY, cyvivioPlusBinariesDir + "\\" + ONE_CUT_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU));
            shortCuts.addShortcut(new ShortCut(REMOTE_ADMIN_KEY, REMOTE_ADMIN_KEY, cyvivioPlusBinariesDir + "\\" + REMOTE_ADMIN_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU));
            shortCuts.addShortcut(new ShortCut(DP_AUTO_CONFIG_KEY, DP_AUTO_CONFIG_KEY, cyvivioPlusBinariesDir + "\\" + DP_AUTO_CONFIG_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU));
            shortCuts.addShortcut(new ShortCut(REGISTER_CYVIVIO_SERVICE_KEY, REGISTER_CYVIVIO_SERVICE_KEY, cyvivioPlusBinariesDir + "\\" + CUSTOMER_REGISTRATION_EXE_KEY, CYVIVIO_PLUS_SERVER_ARGS_KEY,cyvivioPlusBinariesDir,Type.MENU));
            shortCuts.addShortcut(new ShortCut(CYVIVIO_CLIENT_KEY, CYVIVIO_CLIENT_KEY, cyvivioPlusBinariesDir + "\\" + CYVIVIO_CLIENT_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU));
            // This title is a literal rather than a constant and appears only in this branch.
            shortCuts.addShortcut(new ShortCut("Register CyvivioClient", "Register CyvivioClient",cyvivioPlusBinariesDir + "\\" + CUSTOMER_REGISTRATION_EXE_KEY, CYVIVIO_PLUS_CLIENT_ARGS_KEY,cyvivioPlusBinariesDir,Type.MENU));
            // Same title and target as the MENU entry above but a separate entry with Type
            // DESKTOP, since one entry covers one Type.
            shortCuts.addShortcut(new ShortCut(CYVIVIO_CLIENT_KEY, CYVIVIO_CLIENT_KEY,cyvivioPlusBinariesDir + "\\" + CYVIVIO_CLIENT_EXE_KEY, "",cyvivioPlusBinariesDir,Type.DESKTOP));
            shortCuts.addShortcut(new ShortCut(ONE_CUT_KEY, ONE_CUT_DESC_KEY,cyvivioPlusBinariesDir + "\\" + ONE_CUT_EXE_KEY, "",cyvivioPlusBinariesDir,Type.GLOBAL));
            shortCuts.addShortcut(new ShortCut(ONE_CUT_KEY, ONE_CUT_DESC_KEY,cyvivioPlusBinariesDir + "\\" + ONE_CUT_EXE_KEY, "",cyvivioPlusBinariesDir,Type.DESKTOP));
            // From here on the entries reuse the version 3 titles and targets with *_DELETE types,
            // so they match the entries a version 3 build created.
            shortCuts.addShortcut(new ShortCut(REGISTER_CYVIVIO_PLUS_SERVER_KEY, REGISTER_CYVIVIO_PLUS_SERVER_KEY, cyvivioPlusBinariesDir + "\\" + CUSTOMER_REGISTRATION_EXE_KEY, CYVIVIO_PLUS_SERVER_ARGS_KEY,cyvivioPlusBinariesDir,Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut(REGISTER_CYVIVIO_PLUS_CLIENT_KEY, REGISTER_CYVIVIO_PLUS_CLIENT_KEY, cyvivioPlusBinariesDir + "\\" + CUSTOMER_REGISTRATION_EXE_KEY, CYVIVIO_PLUS_CLIENT_ARGS_KEY,cyvivioPlusBinariesDir,Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut(DP_AUTO_CONFIGURATION_KEY, DP_AUTO_CONFIGURATION_KEY, cyvivioPlusBinariesDir + "\\" + DP_AUTO_CONFIG_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut(CYVIVIO_PLUS_CLIENT_KEY, CYVIVIO_PLUS_CLIENT_KEY,cyvivioPlusBinariesDir + "\\" + CYVIVIO_CLIENT_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut(CYVIVIO_PLUS_CLIENT_KEY, CYVIVIO_PLUS_CLIENT_KEY,cyvivioPlusBinariesDir + "\\" + CYVIVIO_CLIENT_EXE_KEY, "",cyvivioPlusBinariesDir,Type.DESKTOP_DELETE));
            shortCuts.addShortcut(new ShortCut(CYVIVIO_PLUS_ADMIN_KEY, CYVIVIO_PLUS_ADMIN_KEY,cyvivioPlusBinariesDir + "\\" + REMOTE_ADMIN_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU_DELETE));

        } else if (version == 3){   //Cyvivio +

            // Version 3 creates as MENU and DESKTOP the Cyvivio Plus entries that versions 1 and 4
            // list for deletion, and this branch has no *_DELETE entries.
            shortCuts.addShortcut(new ShortCut(REGISTER_CYVIVIO_PLUS_SERVER_KEY, REGISTER_CYVIVIO_PLUS_SERVER_KEY, cyvivioPlusBinariesDir + "\\" + CUSTOMER_REGISTRATION_EXE_KEY, CYVIVIO_PLUS_SERVER_ARGS_KEY,cyvivioPlusBinariesDir,Type.MENU));
            shortCuts.addShortcut(new ShortCut(REGISTER_CYVIVIO_PLUS_CLIENT_KEY, REGISTER_CYVIVIO_PLUS_CLIENT_KEY, cyvivioPlusBinariesDir + "\\" + CUSTOMER_REGISTRATION_EXE_KEY, CYVIVIO_PLUS_CLIENT_ARGS_KEY,cyvivioPlusBinariesDir,Type.MENU));
            shortCuts.addShortcut(new ShortCut(DP_AUTO_CONFIGURATION_KEY, DP_AUTO_CONFIGURATION_KEY, cyvivioPlusBinariesDir + "\\" + DP_AUTO_CONFIG_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU));
            shortCuts.addShortcut(new ShortCut(CYVIVIO_PLUS_CLIENT_KEY, CYVIVIO_PLUS_CLIENT_KEY,cyvivioPlusBinariesDir + "\\" + CYVIVIO_CLIENT_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU));
            shortCuts.addShortcut(new ShortCut(CYVIVIO_PLUS_CLIENT_KEY, CYVIVIO_PLUS_CLIENT_KEY,cyvivioPlusBinariesDir + "\\" + CYVIVIO_CLIENT_EXE_KEY, "",cyvivioPlusBinariesDir,Type.DESKTOP));
            shortCuts.addShortcut(new ShortCut(CYVIVIO_PLUS_ADMIN_KEY, CYVIVIO_PLUS_ADMIN_KEY,cyvivioPlusBinariesDir + "\\" + REMOTE_ADMIN_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU));
            shortCuts.addShortcut(new ShortCut(CYVIVIO_SERVICE_ADMIN_KEY, CYVIVIO_SERVICE_ADMIN_KEY, cyvivioPlusBinariesDir + "\\" + CYVIVIO_SERVICE_ADMIN_EXE_KEY, "", cyvivioPlusBinariesDir, Type.MENU));
            shortCuts.addShortcut(new ShortCut(DB_UPGRADE_WIZARD_KEY, DB_UPGRADE_WIZARD_KEY, cyvivioPlusBinariesDir + "\\" + DB_UPGRADE_WIZARD_EXE_KEY, "", cyvivioPlusBinariesDir ,Type.MENU));
            shortCuts.addShortcut(new ShortCut(DT_SEARCH_HELP_KEY, DT_SEARCH_HELP_KEY, cyvivioPlusBinariesDir + "\\" + DT_SEARCH_HELP_HTML_KEY, "", cyvivioPlusBinariesDir ,Type.MENU));
            shortCuts.addShortcut(new ShortCut(NOTIFIER_ADMIN_KEY, NOTIFIER_ADMIN_DESC_KEY, cyvivioPlusBinariesDir + "\\" + NOTIFIER_ADMIN_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU));
            shortCuts.addShortcut(new ShortCut(ODBC_I_SQL_KEY, "OdbsIsql", cyvivioPlusBinariesDir + "\\" + ODBC_I_SQL_EXE_KEY , "",cyvivioPlusBinariesDir + "9",Type.MENU));
            shortCuts.addShortcut(new ShortCut(REGISTER_DISPATCH_SERVER_KEY, REGISTER_DISPATCH_SERVER_KEY, cyvivioPlusBinariesDir + "\\" + CUSTOMER_REGISTRATION_EXE_KEY,DISPATCH_SERVER_ARGS_KEY,cyvivioPlusBinariesDir,Type.MENU));
            shortCuts.addShortcut(new ShortCut(WIRE_RECEIVER_KEY, WIRE_RECEIVER_KEY, cyvivioPlusBinariesDir + "\\" + WIRE_RECEIVER_EXE_KEY, "", cyvivioPlusBinariesDir , Type.MENU));
            shortCuts.addShortcut(new ShortCut(ONE_CUT_KEY, ONE_CUT_DESC_KEY, cyvivioPlusBinariesDir + "\\" + ONE_CUT_EXE_KEY, "", cyvivioPlusBinariesDir , Type.MENU));
            // Three OneCut entries share one target and differ only in Type.
            shortCuts.addShortcut(new ShortCut(ONE_CUT_KEY, ONE_CUT_DESC_KEY, cyvivioPlusBinariesDir + "\\" + ONE_CUT_EXE_KEY, "", cyvivioPlusBinariesDir , Type.GLOBAL));
            shortCuts.addShortcut(new ShortCut(ONE_CUT_KEY, ONE_CUT_DESC_KEY, cyvivioPlusBinariesDir + "\\" + ONE_CUT_EXE_KEY, "", cyvivioPlusBinariesDir , Type.DESKTOP));

        } else if (version == 4) {
            // Reached for a major of 4 and also for any four-digit major, since getVersion maps
            // those to 4. The target file name is written inline rather than through a constant.
            shortCuts.addShortcut(new ShortCut("ActiveLog Transcription Player", "ActiveLog Transcription Player", cyvivioPlusBinariesDir + "\\ActiveLogPlayer.exe", "", cyvivioPlusBinariesDir , Type.MENU));

            shortCuts.addShortcut(new ShortCut(REMOTE_ADMIN_KEY, REMOTE_ADMIN_KEY, cyvivioPlusBinariesDir + "\\" + REMOTE_ADMIN_EXE_KEY, "", cyvivioPlusBinariesDir , Type.MENU));
            shortCuts.addShortcut(new ShortCut(CYVIVIO_GALAXY_KEY, CYVIVIO_GALAXY_KEY, cyvivioPlusBinariesDir + "\\" + CYVIVIO_GALAXY_EXE_KEY, "", cyvivioPlusBinariesDir , Type.MENU));
            shortCuts.addShortcut(new ShortCut(CYVIVIO_GALAXY_OFFLINE_KEY, CYVIVIO_GALAXY_OFFLINE_KEY, cyvivioPlusBinariesDir + "\\" + CYVIVIO_GALAXY_EXE_KEY, OFFLINE_ARG_KEY, cyvivioPlusBinariesDir , Type.MENU));
            shortCuts.addShortcut(new ShortCut(CYVIVIO_SERVICE_ADMIN_KEY, CYVIVIO_SERVICE_ADMIN_KEY, cyvivioPlusBinariesDir + "\\" + CYVIVIO_SERVICE_ADMIN_EXE_KEY, "", cyvivioPlusBinariesDir , Type.MENU));

            shortCuts.addShortcut(new ShortCut(DB_UPGRADE_WIZARD_KEY, DB_UPGRADE_WIZARD_KEY, cyvivioPlusBinariesDir + "\\" + DB_UPGRADE_WIZARD_EXE_KEY, "", cyvivioPlusBinariesDir ,Type.MENU));
            shortCuts.addShortcut(new ShortCut(DT_SEARCH_HELP_KEY, DT_SEARCH_HELP_KEY, cyvivioPlusBinariesDir + "\\" + DT_SEARCH_HELP_HTML_KEY, "", cyvivioPlusBinariesDir ,Type.MENU));
            shortCuts.addShortcut(new ShortCut(NOTIFIER_ADMIN_KEY, NOTIFIER_ADMIN_DESC_KEY, cyvivioPlusBinariesDir + "\\" + NOTIFIER_ADMIN_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU));
            shortCuts.addShortcut(new ShortCut(ODBC_I_SQL_KEY, "OdbsIsql", cyvivioPlusBinariesDir + "\\" + ODBC_I_SQL_EXE_KEY , "",cyvivioPlusBinariesDir + "9",Type.MENU));
            shortCuts.addShortcut(new ShortCut(REGISTER_DISPATCH_SERVER_KEY, REGISTER_DISPATCH_SERVER_KEY, cyvivioPlusBinariesDir + "\\" + CUSTOMER_REGISTRATION_EXE_KEY,DISPATCH_SERVER_ARGS_KEY,cyvivioPlusBinariesDir,Type.MENU));
            shortCuts.addShortcut(new ShortCut(WIRE_RECEIVER_KEY, WIRE_RECEIVER_KEY, cyvivioPlusBinariesDir + "\\" + WIRE_RECEIVER_EXE_KEY, "", cyvivioPlusBinariesDir,Type.MENU));

            shortCuts.addShortcut(new ShortCut(ONE_CUT_KEY, ONE_CUT_DESC_KEY, cyvivioPlusBinariesDir + "\\" + ONE_CUT_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU));

            shortCuts.addShortcut(new ShortCut(DP_AUTO_CONFIG_KEY, DP_AUTO_CONFIG_KEY, cyvivioPlusBinariesDir + "\\" + DP_AUTO_CONFIG_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU));
            shortCuts.addShortcut(new ShortCut(REGISTER_CYVIVIO_SERVICE_KEY, REGISTER_CYVIVIO_SERVICE_KEY, cyvivioPlusBinariesDir + "\\" + CUSTOMER_REGISTRATION_EXE_KEY, CYVIVIO_PLUS_SERVER_ARGS_KEY,cyvivioPlusBinariesDir,Type.MENU));
            shortCuts.addShortcut(new ShortCut(REGISTER_SOAP_API_KEY, REGISTER_SOAP_API_KEY, cyvivioPlusBinariesDir + "\\" + CUSTOMER_REGISTRATION_EXE_KEY, " -r CyvivioSoapApi", cyvivioPlusBinariesDir , Type.MENU));

            // The Galaxy, Galaxy Offline and OneCut entries below are added three times over, once
            // each as MENU, GLOBAL and DESKTOP; the offline ones pass " -offline" as arguments.
            shortCuts.addShortcut(new ShortCut(CYVIVIO_GALAXY_KEY, CYVIVIO_GALAXY_KEY, cyvivioPlusBinariesDir + "\\" + CYVIVIO_GALAXY_EXE_KEY, "", cyvivioPlusBinariesDir , Type.GLOBAL));
            shortCuts.addShortcut(new ShortCut(CYVIVIO_GALAXY_OFFLINE_KEY, CYVIVIO_GALAXY_OFFLINE_KEY, cyvivioPlusBinariesDir + "\\" + CYVIVIO_GALAXY_EXE_KEY,OFFLINE_ARG_KEY,cyvivioPlusBinariesDir, Type.GLOBAL));

            shortCuts.addShortcut(new ShortCut(ONE_CUT_KEY, ONE_CUT_DESC_KEY, cyvivioPlusBinariesDir + "\\" + ONE_CUT_EXE_KEY, "", cyvivioPlusBinariesDir , Type.GLOBAL));

            shortCuts.addShortcut(new ShortCut(CYVIVIO_GALAXY_KEY, CYVIVIO_GALAXY_KEY, cyvivioPlusBinariesDir + "\\" + CYVIVIO_GALAXY_EXE_KEY, "", cyvivioPlusBinariesDir , Type.DESKTOP));
            shortCuts.addShortcut(new ShortCut(CYVIVIO_GALAXY_OFFLINE_KEY, CYVIVIO_GALAXY_OFFLINE_KEY, cyvivioPlusBinariesDir + "\\" + CYVIVIO_GALAXY_EXE_KEY, OFFLINE_ARG_KEY, cyvivioPlusBinariesDir , Type.DESKTOP));
            shortCuts.addShortcut(new ShortCut(ONE_CUT_KEY, ONE_CUT_DESC_KEY, cyvivioPlusBinariesDir + "\\" + ONE_CUT_EXE_KEY, "", cyvivioPlusBinariesDir , Type.DESKTOP));

            // The old Cyvivio Plus registration, client and admin entries are removed for this
            // generation as well.
            shortCuts.addShortcut(new ShortCut(REGISTER_CYVIVIO_PLUS_SERVER_KEY, REGISTER_CYVIVIO_PLUS_SERVER_KEY, cyvivioPlusBinariesDir + "\\" + CUSTOMER_REGISTRATION_EXE_KEY, CYVIVIO_PLUS_SERVER_ARGS_KEY,cyvivioPlusBinariesDir,Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut(REGISTER_CYVIVIO_PLUS_CLIENT_KEY, REGISTER_CYVIVIO_PLUS_CLIENT_KEY, cyvivioPlusBinariesDir + "\\" + CUSTOMER_REGISTRATION_EXE_KEY, CYVIVIO_PLUS_CLIENT_ARGS_KEY,cyvivioPlusBinariesDir,Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut(REGISTER_SOAP_API_KEY, REGISTER_SOAP_API_KEY, cyvivioPlusBinariesDir + "\\" + CUSTOMER_REGISTRATION_EXE_KEY, " -r CyvivioSoapApi", cyvivioPlusBinariesDir , Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut(DP_AUTO_CONFIGURATION_KEY, DP_AUTO_CONFIGURATION_KEY, cyvivioPlusBinariesDir + "\\" + DP_AUTO_CONFIG_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut(CYVIVIO_PLUS_CLIENT_KEY, CYVIVIO_PLUS_CLIENT_KEY,cyvivioPlusBinariesDir + "\\" + CYVIVIO_CLIENT_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU_DELETE));
            shortCuts.addShortcut(new ShortCut(CYVIVIO_PLUS_CLIENT_KEY, CYVIVIO_PLUS_CLIENT_KEY,cyvivioPlusBinariesDir + "\\" + CYVIVIO_CLIENT_EXE_KEY, "",cyvivioPlusBinariesDir,Type.DESKTOP_DELETE));
            shortCuts.addShortcut(new ShortCut(CYVIVIO_PLUS_ADMIN_KEY, CYVIVIO_PLUS_ADMIN_KEY,cyvivioPlusBinariesDir + "\\" + REMOTE_ADMIN_EXE_KEY, "",cyvivioPlusBinariesDir,Type.MENU_DELETE));

        }


        // XStream writes the object graph using class and field names by default, so the XML
        // layout follows the ShortCuts and ShortCut fields that ShortCutsBuilder.exe reads.
        XStream xStreamSerializer = new XStream(new DomDriver());
        File targetFile = null;
        try {
            // Created in the default temp folder with a name such as Dis<digits>shortCuts.xml;
            // failure here returns false before any tool runs.
            targetFile = File.createTempFile("Dis", "shortCuts.xml");
        } catch (IOException e) {
            logger.error("Failed to create xml tmp file for shortCuts, error is {}", e.getMessage(), e);
            return false;
        }

        // try-with-resources closes the stream before the tool is started, so the file is complete
        // when it is read.
        try (FileOutputStream fileOutputStream= new FileOutputStream(targetFile)) {

            xStreamSerializer.toXML(shortCuts,  fileOutputStream);
        } catch (FileNotFoundException e) {
            logger.error("Failed to create outputStream for ShortCuts file: {}. Error is: {}",targetFile.getAbsolutePath(),
                    e.getMessage(), e);
            return false;
        } catch (IOException e) {
            // Any other IOException, such as one while writing or closing, is only logged, and the
            // tool is still run with whatever reached the file.
            logger.error(e.getMessage(), e);
        }

        logger.info("Path to shortCutBuilder is: {}", PATH_TO_SHORTCUTS_BUILDER);
        // Argument order is quoted tool path, -s with the title, -f with the quoted temp path.
        // Example for version 3: "batches\ShortCutsBuilder.exe", -s, CyvivioPlus, -f, "<temp
        // path>".
        List<String> command = Arrays.asList(
                String.format(WRAPPED_CMD_OPTION_KEY, PATH_TO_SHORTCUTS_BUILDER),
                "-s",
                getShortcutTitle(version),
                "-f",
                String.format(WRAPPED_CMD_OPTION_KEY, targetFile.getAbsolutePath())
        );


        StringBuilder output = new StringBuilder();
        try {
            // The comma-joined string serves only the log line; the list itself goes to the
            // runner.
            String cmdLine = String.join(",", command);
            logger.info("Going to execute: {}", cmdLine);

            // The output builder is passed in and logged afterwards on both the success and the
            // failure paths.
            WindowsUtils.runProcessAndGetOutput(command, 0L, output);

            logger.info("Command execute successfully with message: {}", output);

            logger.trace("delete temporary file: {}", targetFile.getAbsolutePath());
            // The temp file is deleted only here, after a normal return. On the -55 path and on
            // failure it stays in the temp folder. If delete throws, the catch below treats that
            // like a failed run and returns false.
            Files.delete(targetFile.toPath());

            return true;
        } catch (Exception e) {
            // The exit value is found by searching the exception text, so this depends on how
            // WindowsUtils words its exception. A match counts as success and is not logged.
            if (e.toString().contains("(Exit value: -55)")){

                return true;
            }
            logger.error("Failed to execute command: {}{}, error message: {}. Output message is: {}", command.toString(), e.toString(),
                    e.getMessage(), output, e);
            return false;
        }
    }

    /**
     * Title passed with -s. Examples: 1 gives "Cyvivio Radio Suite", 4 or higher gives
     * "CyvivioGalaxy", and every other value, including -1 and 3, gives "CyvivioPlus".
     */
    private static String getShortcutTitle(int version){
        // Example: 2 falls to CyvivioPlus and 5 to CyvivioGalaxy, though createCyvivioShortcuts
        // adds no entries for either.
        if (version == 1)
            return "Cyvivio Radio Suite";
        else if (version >= 4)
            return "CyvivioGalaxy";
        else{
            return "CyvivioPlus";
        }
    }

    /**
     * Gets the version from the Dtk108.dll file version by running the given command line. If results are OK the version will be returned.
     * On any exception: print error message to log, and return -1
     * @param cmd the command line that prints the file version information
     * @return the version if OK
     *          -1 otherwise.
     */
    private static int getVersion(String cmd) {
        Process process;
        try {
            // A start failure, for instance sigcheck.exe missing from batches, returns -1 so the
            // caller can try the other path.
            process = Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            return -1;
        }

        try (InputStream stream = process.getInputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {

            String res;
            // Only standard output is read. Lines are trimmed and lowercased so that "Prod
            // version:" matches whatever its case and indent.
            while ((res = reader.readLine()) != null) {
                res = res.trim();
                res = res.toLowerCase();
                if (res.contains("prod version:")) {
                    // matches() needs the whole line to fit: the label, whitespace, a major
                    // number, any one character, a minor number, then an optional character and
                    // digits. Example: "prod version:   3.2.1" gives group 1 "3".
                    Pattern pattern = Pattern.compile("prod version:\\s+(\\d+).(\\d+).?(\\d+)*");
                    Matcher match = pattern.matcher(res);
                    if (match.matches()) {
                        // A four-digit major such as 2021 in "2021.1.0" gives 4, and other majors
                        // are parsed, so "3.2.1" gives 3. A major too large for int throws
                        // NumberFormatException, which the catch below turns into -1.
                        int version = (match.group(1).length() == 4) ? 4 :
                                Integer.parseInt(match.group(1));
                        // Waits for sigcheck to exit before returning; the reader and stream are
                        // then closed by the try block.
                        process.waitFor();
                        return version;

                    }
                    else {
                        logger.error("failed to get version number for shortcuts creation");
                        // The first line holding the label decides the result; when it does not
                        // match, -1 is returned without reading further lines.
                        return -1;
                    }

                }
            }

            process.waitFor();
            // Reached when no line holds the label, e.g. when sigcheck reports an error instead of
            // version data.
            return -1;
        }catch (Exception e){
            // Also catches InterruptedException from waitFor, so an interrupted wait yields -1
            // like any other failure.
            logger.error(e.getMessage(),e);
            return -1;
        }
    }

    /**
     * Runs the builder with the 64-bit default binaries folder and ignores the boolean result. The
     * version still comes from sigcheck, because this path is used only to build shortcut targets
     * and working directories.
     */
    public static void main(String[] args) {
        createCyvivioShortcuts("C:\\Program Files\\Cyvivio\\CyvivioPlus\\bin");
    }
}
