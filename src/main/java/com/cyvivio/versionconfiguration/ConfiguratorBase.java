package com.cyvivio.versionconfiguration;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.report.ActionReport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * abstract class with some usefull operation.
 *
 */
public abstract class ConfiguratorBase implements ConfiguratorIfc {

    private static Logger logger = LoggerFactory.getLogger(ConfiguratorBase.class);

    @Override
    public ActionReport configureVersion(VersionInfoBase version, VersionInfoBase fromVersion, int progressStartPoint, int progressFrame, String rules) {
        // This overload always forces, so non-ini files overwrite existing targets.
        return configureVersion(version, fromVersion, true, progressStartPoint, progressFrame, rules);
    }

    /**
     * fast reading windows ini files
     *
     * @param file to read
     * @return ini info
     * @throws IOException if file not exist
     */
    private static HashMap<String, List<String>> loadIniFile(File file) throws IOException {
        // readAllLines decodes as UTF-8 and throws if the file is missing.
        List<String> lines = Files.readAllLines(file.toPath());
        // Sections keep their order in the file; the lines before the first header are kept
        // under the empty key, which is written back without a header.
        HashMap<String, List<String>> result = new LinkedHashMap<>();
        ArrayList<String> resList = new ArrayList<>();
        result.put("", resList);
        for (String line: lines) {
            // The section key is the whole untrimmed header line, brackets included, so
            // "[DtkFlags]" and " [DtkFlags]" are different keys.
            if (line.trim().startsWith("[")) {
                String currentSection = line;
                resList = new ArrayList<>();
                // A repeated header replaces the earlier section, and only the last one's lines
                // are kept.
                result.put(currentSection, resList);
            } else {
                resList.add(line);
            }
        }

        return result;
    }

    /**
     * fast writing ini file
     * @throws IOException if cant write file
     */
    private static void saveIniFile(File file, HashMap<String, List<String>> iniContent) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        // Platform line separator, "\r\n" on Windows.
        String separator = System.getProperty("line.separator");
        for (Map.Entry<String, List<String>> entry : iniContent.entrySet()) {
            if (!entry.getKey().isEmpty()) {
                stringBuilder.append(entry.getKey()).append(separator);
            }
            for (String line : entry.getValue()) {
                stringBuilder.append(line).append(separator);
            }
        }
        // Rewrites the whole file using the platform default charset.
        Files.write(file.toPath(), stringBuilder.toString().getBytes());
    }

    /**
     * Do an INI-files aware 3-Way merge between toConfigIni and fromConfigIni (the base config.ini)
     * Settings in toConfigIni will be Overwritten from the base INI, but any settings
     * missing from the base INI and the exceptions line values will be restored from toConfigIni.
     *
     * The result is kept in toConfigIni.
     * Sections which exist in toConfigIni but NOT in fromConfigIni will not be merged and will be removed
     *
     * @param toConfigIni   this is the destination INI
     * @param fromConfigIni this is the base ini file
     * @throws IOException
     */
    private static void iniFiles3WayMerge(File toConfigIni, File fromConfigIni) throws IOException {

        HashMap<String, List<String>> toIniFile = loadIniFile(toConfigIni);
        HashMap<String, List<String>> fromIniFile = loadIniFile(fromConfigIni);

        // remove sections which don't exist in fromIniFile
        toIniFile.entrySet().removeIf(entry -> !fromIniFile.containsKey(entry.getKey()));
        // replace old keys from new keys, except DTK_MODULES_EXCEPTIONS key that merge sets
        for (Map.Entry<String, List<String>> entry : toIniFile.entrySet()) {
            String toIniKey = entry.getKey();
            List<String> fromIniSection = fromIniFile.get(toIniKey);
            List<String> toIniSection = entry.getValue();
            //we start with the lines of the base section
            List<String> newToIniSection = new ArrayList<>(fromIniSection);
            for (String line: toIniSection) {
                // Destination lines are trimmed. Lines with neither ';' nor '=', such as blank
                // lines, are dropped.
                line = line.trim();
                // comments are kept
                if (line.startsWith(";")) {
                    newToIniSection.add(line);
                    continue;
                }
                //in case of normal line we will add it only if its key is not in the list yet
                if (line.contains("=")) {
                    // The key is the text before the first '='.
                    String key = line.split("=")[0];
                    boolean isAlreadyInList = false;
                    for (String l:newToIniSection) {
                        // The same key: the text before the first '=' of the line.
                        if (l.split("=")[0].trim().equals(key.trim())) {
                            isAlreadyInList = true;   // we go early to overwrite values from base version
                            if (key.equals(DTK_MODULES_EXCEPTIONS_KEY)) {
                                // Removing from the list being iterated works only because the
                                // loop breaks right after.
                                newToIniSection.remove(l);
                                // Example: base "DTK_MODULES_EXCEPTIONS=a.dll b.dll" and
                                // destination "DTK_MODULES_EXCEPTIONS=b.dll c.dll" give one line
                                // holding a.dll, b.dll and c.dll.
                                newToIniSection.add(mergeDtkModulesExceptionsLines(fromIniSection, line));
                            }
                            break;
                        }
                    }
                    if (!isAlreadyInList) {
                        newToIniSection.add(line);
                    }
                }
            }
            entry.setValue(newToIniSection);
        }
        // finally save ini section
        saveIniFile(toConfigIni, toIniFile);
    }

    private static final String DTK_MODULES_EXCEPTIONS_KEY = "DTK_MODULES_EXCEPTIONS";

    /**
     * If the base section has no such line, the destination line is returned unchanged. If it has
     * several, the last one decides.
     */
    private static String mergeDtkModulesExceptionsLines(List<String> fromIniSection, String toDtkModulesExceptionsLine) {
        String result = toDtkModulesExceptionsLine;
        for (String line : fromIniSection) {
            if (line.contains(DTK_MODULES_EXCEPTIONS_KEY)) {
                result = String.format("%s=%s", DTK_MODULES_EXCEPTIONS_KEY, mergeLines(line, toDtkModulesExceptionsLine));
            }
        }
        return result;
    }

    /**
     * Duplicates collapse in the set, and the output order follows the HashSet, not the input.
     * "K=a b" and "K=b c" yield "a", "b", "c" in some order.
     */
    private static String mergeLines(String line1, String line2) {
        String values1 = line1.split("=", 2)[1];
        String values2 = line2.split("=", 2)[1];
        Set<String> mergedValues = new HashSet<>();
        mergedValues.addAll(Arrays.asList(values1.split(" ")));
        mergedValues.addAll(Arrays.asList(values2.split(" ")));
        return String.join(" ", mergedValues);
    }

    /**
     * copy one file to another
     *
     * @param directory Location where to copy file
     * @param sourceFile Source file for copy
     * @param force if true overwrite existing file.
     * @throws IOException when failed to copy file (same as FileUtils)
     */
    void copy(String directory, File sourceFile, boolean force) throws IOException {
        File targetFile = new File(directory, sourceFile.getName());
        logger.debug("Configurator: trying to copy File {} to {}", sourceFile, targetFile);
        logger.debug("Configurator: force = {}. Target file exists  = {} can write = {} source file can read = {}", force, targetFile.exists(), targetFile.canWrite(), sourceFile.canRead());

        // Existing .ini targets are always merged, whatever force says. The extension check
        // ignores case.
        if (sourceFile.getAbsolutePath().toLowerCase().endsWith(".ini") && targetFile.exists()) {
            // The backup is taken before the merge overwrites the target.
            copyToBackup(directory, targetFile);
            iniFiles3WayMerge(targetFile, sourceFile);
            logger.debug("Configurator: File {} copied to {}", sourceFile, targetFile);
        } else {
            // non 'ini' file to copy
            if (force || !targetFile.exists()) {
                // copyToBackup does nothing when the target does not exist yet.
                copyToBackup(directory, targetFile);
                FileUtils.copyFile(sourceFile, targetFile);
                logger.debug("Configurator: File {} copied to {}", sourceFile, targetFile);
            } else {
                // targetFile exists and force is false & this is not 'ini' file. - dont do anything
                logger.debug("Configurator: Not copying file: {}", targetFile);
            }
        }
    }

    /**
     * Copy the target file to the backup folder inside directory
     */
    private void copyToBackup(String directory, File targetFile) {
        // Backups go to <directory>\backup, keeping the file date. A failed backup is only logged,
        // so the copy or merge still proceeds.
        String backUpLocation = directory + "\\backup";
        if (targetFile.exists() ) {
            try {
                FileUtils.copyFile(targetFile, new File(backUpLocation, targetFile.getName()) , true);
            } catch (IOException e) {
                logger.error(e.getMessage(),e);
            }
        }
    }

    /**
     * copy directories; without force, files that exist in the target are kept.
     *
     * @throws IOException
     */
    void copyDirectory(File sourceDir, File targetDir, boolean force) throws IOException {
        if (targetDir.exists()) {
            copyDirectoryBackup(targetDir);
        }
        FileUtils.copyDirectory(sourceDir, targetDir, force ? null
                : f -> f.isDirectory() || !new File(targetDir, sourceDir.toPath().relativize(f.toPath()).toString()).exists(), true);
    }

    /**
     * Backup of an existing target directory; currently does nothing
     */
    private void copyDirectoryBackup(File targetDir) {
    }
}
