/*
 * Finds MF registrations by parsing the text output of a recursive reg query of the Uninstall key,
 * then drives msiexec with their product codes. Every public method reruns the query, so nothing
 * is cached and results reflect the registry at call time. Lookups match version, hotfix, revision
 * and MF number ignoring case, and more than one product code may match a single MF.
 */
package com.cyvivio.tools;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.utilities.WindowsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manual fixes (MFs) are MSI packages, so each installed MF is an MSI product registration under
 * HKLM\...\Uninstall\{ProductCode}. A registration is an MF when its DisplayName (the package's
 * ProductName) reads "Cyvivio<product> <version> HF<hotfix> Rev<revision> MF<number>", e.g.
 * "CyvivioPlus 7.5 HF2 Rev1234 MF3" or, without hotfix, "CyvivioPlus 7.5 HF Rev1234 MF3".
 * Repair and removal go through msiexec with the registration's ProductCode.
 */
public class AppManagerHelper {

    private static final Logger logger = LoggerFactory.getLogger(AppManagerHelper.class);
    private static final String UNINSTALL_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
    /**
     * Matches an indented value line of reg output, such as "    DisplayName    REG_SZ
     * CyvivioPlus 7.5 HF2 Rev1234 MF3", and captures the data after the type.
     */
    private static final Pattern DISPLAY_NAME = Pattern.compile("^\\s+DisplayName\\s+REG_\\w+\\s+(.*)$");
    /**
     * Groups are version, hotfix (possibly empty), revision and MF number; a name with any extra
     * word after the MF number does not match.
     */
    private static final Pattern MF_NAME = Pattern.compile("(?i)^Cyvivio\\S*\\s+(\\S+)\\s+HF(\\S*)\\s+Rev(\\S+)\\s+MF(\\S+)$");

    /**
     * Every registered MF of every version; a fresh list the caller may change.
     */
    public static List<VersionInfoBase> getAllManualFixes() {
        return new ArrayList<>(readManualFixes().values());
    }

    public static boolean isMFExist(String version, String hotfix, String revision, String mf) {
        // True when at least one registration matches; a failed query gives an empty map, so this
        // returns false.
        return !productCodes(version, hotfix, revision, mf).isEmpty();
    }

    /**
     * Reinstalls all files of the MF (like REINSTALLMODE=amus of the install). Throws when
     * msiexec fails.
     */
    public static void repairMF(String version, String hotfix, String revision, String mf) throws IOException {
        // With no match, nothing runs and nothing is thrown. The loop stops at the first product
        // code whose repair fails, so codes after it are not repaired.
        for (String productCode : productCodes(version, hotfix, revision, mf)) {
            int exitCode = msiexec("/famus", productCode);
            if (exitCode != 0) {
                throw new IOException(String.format("repair of MF %s (%s) failed with exit code %d", mf, productCode, exitCode));
            }
        }
    }

    /**
     * Removes the MF's product, which also deletes its registration. Failures are logged.
     */
    public static void uninstallMF(String version, String hotfix, String revision, String mf) {
        // Unlike repairMF, this keeps going after a failure, so every matching product is
        // attempted.
        for (String productCode : productCodes(version, hotfix, revision, mf)) {
            try {
                int exitCode = msiexec("/x", productCode);
                if (exitCode != 0) {
                    logger.error("uninstall of MF {} ({}) failed with exit code {}", mf, productCode, exitCode);
                }
            } catch (IOException e) {
                logger.error("uninstall of MF {} ({}) failed", mf, productCode, e);
            }
        }
    }

    private static int msiexec(String action, String productCode) throws IOException {
        StringBuilder output = new StringBuilder();
        // Runs with no UI and no restart; the collected output is used only for the log line.
        int exitCode = WindowsUtils.runProcessAndGetOutput(List.of("msiexec.exe", action, productCode, "/qn", "/norestart"), 0, output);
        logger.info("msiexec {} {} exit code {}: {}", action, productCode, exitCode, output);
        return exitCode;
    }

    private static List<String> productCodes(String version, String hotfix, String revision, String mf) {
        List<String> codes = new ArrayList<>();
        readManualFixes().forEach((code, v) -> {
            // All four parts compare ignoring case, so "mf3" and "MF3" match; a null argument
            // never matches, and codes keep the order of the registry output.
            if (v.getVersion().equalsIgnoreCase(version) && v.getHotfix().equalsIgnoreCase(hotfix)
                    && v.getRevision().equalsIgnoreCase(revision) && v.getManualFix().equalsIgnoreCase(mf)) {
                codes.add(code);
            }
        });
        return codes;
    }

    /**
     * MF registrations by ProductCode (the last part of the key name), read with one recursive
     * reg query. A failed query gives an empty map.
     */
    private static Map<String, VersionInfoBase> readManualFixes() {
        // LinkedHashMap keeps the order of the reg output, so getAllManualFixes lists MFs in
        // registry order; a ProductCode seen twice keeps its last entry.
        Map<String, VersionInfoBase> fixes = new LinkedHashMap<>();
        StringBuilder output = new StringBuilder();
        try {
            int exitCode = WindowsUtils.runProcessAndGetOutput(List.of("reg", "query", "\"" + UNINSTALL_KEY + "\"", "/s"), 0, output);
            if (exitCode != 0) {
                logger.error("reg query {} failed with exit code {}: {}", UNINSTALL_KEY, exitCode, output);
                return fixes;
            }
        } catch (IOException e) {
            logger.error("reg query {} failed", UNINSTALL_KEY, e);
            return fixes;
        }
        // Holds the most recent key header; value lines belong to it until the next header
        // appears.
        String key = "";
        for (String line : output.toString().split("\\r?\\n")) {
            // Key headers start at column zero while value lines are indented, and the
            // DISPLAY_NAME pattern relies on that indent.
            if (line.startsWith("HKEY_")) {
                key = line.trim();
                continue;
            }
            Matcher displayName = DISPLAY_NAME.matcher(line);
            if (!displayName.matches()) {
                continue;
            }
            // Trimmed so that trailing spaces cannot stop MF(\S+)$ from matching.
            Matcher mf = MF_NAME.matcher(displayName.group(1).trim());
            if (mf.matches()) {
                VersionInfoBase fix = new VersionInfoBase(mf.group(1), mf.group(2), mf.group(3));
                fix.setManualFix(mf.group(4));
                // The text after the last backslash: for example,
                // HKEY_LOCAL_MACHINE\...\Uninstall\{X} gives {X}.
                fixes.put(key.substring(key.lastIndexOf('\\') + 1), fix);
            }
        }
        return fixes;
    }
}
