/*
 * Creates a SQL Server ODBC system DSN by writing a .reg file and importing it with reg.exe, and
 * checks which database an existing DSN points to by reading the registry. The two methods share
 * no state and can be called independently.
 */
package com.cyvivio.tools;

import com.cyvivio.utilities.WindowsUtils;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ODBCManager {
    private static Logger logger = LoggerFactory.getLogger(ODBCManager.class);

    /**
     * Builds the .reg text, writes it to a temp file and imports it. A non-zero exit throws
     * IOException carrying the tool's output. The finally block deletes the temp file whether the
     * import succeeded or not. The LastUser line is written only for a non-null, non-empty user.
     */
    public void createDsn(String dsnName, String dbName, String sqlServer, boolean isTrusted, String lastUser) throws IOException {
        // todo replace SQL Server Native Client 11.0 with no specific version
        final String dsnTemplate = "Windows Registry Editor Version 5.00\r\n" +
                "\r\n" +
                "[HKEY_LOCAL_MACHINE\\SOFTWARE\\ODBC\\ODBC.INI\\%s]\r\n" +
                "\"Driver\"=\"C:\\\\Windows\\\\system32\\\\sqlncli11.dll\"\r\n" +
                "\"Description\"=\"%s\"\r\n" +
                "\"Server\"=\"%s\"\r\n" +
                "\"Database\"=\"%s\"\r\n" +
                "\"Language\"=\"us_english\"\r\n" +
                "\"Trusted_Connection\"=\"%s\"\r\n" +
                "%s" +
                "[HKEY_LOCAL_MACHINE\\SOFTWARE\\ODBC\\ODBC.INI\\ODBC Data Sources]\r\n" +
                "\"%s\"=\"SQL Server Native Client 11.0\"";
        // Argument order follows the placeholders: the name as key and description, server,
        // database, Yes/No, the optional LastUser line, then the name again in ODBC Data Sources.
        // A backslash in a .reg string value is written doubled (a named instance, a domain user).
        String dsnText = String.format(dsnTemplate, dsnName, dsnName, StringUtils.replace(sqlServer, "\\", "\\\\"), dbName
                , isTrusted ? "Yes" : "No"
                , lastUser != null && !lastUser.isEmpty() ? String.format("\"LastUser\"=\"%s\"\r\n", lastUser.replace("\\", "\\\\")) : ""
                , dsnName);

        File tmpFile = File.createTempFile("DIS__", ".reg");
        try {
            logger.debug("File: {}{}{}", tmpFile.getAbsolutePath(), "\r\n", dsnText);
            // getBytes with no argument encodes with the platform default charset.
            Files.write(tmpFile.toPath(), dsnText.getBytes());
            StringBuilder output = new StringBuilder();

            List<String> cmd = Arrays.asList(
                    "C:\\Windows\\System32\\reg.exe", "import"
                    , tmpFile.getAbsolutePath()
                    , "/reg:64"
            );
            int exitCode = WindowsUtils.runProcessAndGetOutput(cmd, 0, output);

            if (exitCode != 0) {
                throw new IOException("Remote Agent setup process is failed! " + output + "\r\nExit code: " + exitCode);
            }

            // Reached only after a zero exit, so the logged value is always 0.
            logger.error("exit code: {}", exitCode);
        } finally {
            tmpFile.delete();
        }
    }

    /**
     * True only when the DSN's Database value equals the given name exactly, case included. The
     * database argument must be non-null because equals is called on it. Nothing is caught here,
     * so any exception from the registry read goes to the caller.
     */
    public boolean isDsnExist(String dsnName, String database) {
        String dsnDatabase = Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\ODBC\\ODBC.INI\\" + dsnName + "\\", "Database");
        return database.equals(dsnDatabase);
    }
}
