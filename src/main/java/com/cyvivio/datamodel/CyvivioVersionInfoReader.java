/*
 * Builds the set of versions on this host from the version.ini files in the sibling version
 * folders and in the active folder, then attaches manual fixes. Version folders are read first, in
 * sorted order, as INSTALLED. The active folder is read last and replaces its equal entry with an
 * ACTIVE or RUNNING one. A final pass picks each entry's manual fix from AppManagerHelper.
 * Unreadable or incomplete files are collected as error strings instead of being thrown, so one
 * bad folder never hides the rest.
 */
package com.cyvivio.datamodel;

import com.cyvivio.tools.AppManagerHelper;
import com.cyvivio.utilities.CyvivioDirectories;
import com.cyvivio.utilities.WindowsUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the versions installed on this host. Each version folder "CyvivioPlus.<revision>" next to
 * the active "CyvivioPlus" junction holds the file "version.ini" that the product setup lays there,
 * with the lines "Version=", "Hotfix=" (empty when none) and "Revision=" (the folder suffix when
 * absent). The active version is the one whose version.ini is read through "CyvivioPlus", whether
 * that is a junction or a real folder. It is RUNNING when CyvivioService runs (sc query), otherwise
 * ACTIVE; the others are INSTALLED. Each carries its highest installed manual fix.
 */
public class CyvivioVersionInfoReader {
    private static final Logger logger = LoggerFactory.getLogger(CyvivioVersionInfoReader.class);
    private static final String VERSION_FILE = "version.ini";

    public Set<VersionInfoBase> getInstalledVersions() {
        List<String> errors = new ArrayList<>();
        Set<VersionInfoBase> versions = getInstalledVersions(errors);
        // Errors are only logged at warn level here; the result holds whatever could be read.
        errors.forEach(logger::warn);
        return versions;
    }

    /**
     * Folders that cannot be read are left out and reported in errors.
     */
    public Set<VersionInfoBase> getInstalledVersions(List<String> errors) {
        Set<VersionInfoBase> versions = new LinkedHashSet<>();
        File active = new File(CyvivioDirectories.getCyvivioPlusPath());
        // For an active folder named CyvivioPlus, this matches cyvivioplus.1234 in any case and
        // captures 1234 as the fallback revision.
        Pattern versionDir = Pattern.compile(Pattern.quote(active.getName()) + "\\.(\\d+)", Pattern.CASE_INSENSITIVE);
        // listFiles returns null when the parent is not a readable folder, which leaves only the
        // active folder to check.
        File[] dirs = active.getAbsoluteFile().getParentFile().listFiles(f -> f.isDirectory() && versionDir.matcher(f.getName()).matches());
        if (dirs != null) {
            // Sorting is by path and lexicographic, so CyvivioPlus.10 comes before CyvivioPlus.9.
            Arrays.sort(dirs);
            for (File dir : dirs) {
                Matcher m = versionDir.matcher(dir.getName());
                // matches() must run before group(1), which would otherwise throw
                // IllegalStateException; it always succeeds here because the filter used the same
                // pattern.
                m.matches();
                VersionInfoBase v = read(dir, m.group(1), errors);
                if (v != null) {
                    v.setStatus(VersionStatus.INSTALLED);
                    versions.add(v);
                }
            }
        }
        if (active.exists()) {
            // No folder suffix is passed here, so read rejects an active version.ini that has no
            // Revision= line.
            VersionInfoBase v = read(active, "", errors);
            if (v != null) {
                v.setStatus(isCyvivioServiceRunning() ? VersionStatus.RUNNING : VersionStatus.ACTIVE);
                // VersionInfoBase equality ignores status, and add does not replace an equal
                // element, so the INSTALLED twin is removed first; adding again also puts the
                // active entry last.
                versions.remove(v);
                versions.add(v);
            }
        }
        List<VersionInfoBase> fixes = AppManagerHelper.getAllManualFixes();
        for (VersionInfoBase v : versions) {
            fixes.stream().filter(mf -> mf.getVersion().equalsIgnoreCase(v.getVersion()) && mf.getHotfix().equalsIgnoreCase(v.getHotfix())
                            && mf.getRevision().equalsIgnoreCase(v.getRevision()))
                    .map(VersionInfoBase::getManualFix)
                    .max(Comparator.comparing(String::length).thenComparing(Comparator.naturalOrder()))
                    .ifPresent(v::setManualFix);
        }
        return versions;
    }

    /**
     * The ACTIVE or RUNNING version, or null when none is active.
     */
    public VersionInfoBase getActiveVersionInfo() {
        // getInstalledVersions gives ACTIVE or RUNNING to at most one entry, so findFirst returns
        // that one.
        return getInstalledVersions().stream()
                .filter(v -> v.getStatus() == VersionStatus.ACTIVE || v.getStatus() == VersionStatus.RUNNING)
                .findFirst().orElse(null);
    }

    private VersionInfoBase read(File dir, String revision, List<String> errors) {
        File file = new File(dir, VERSION_FILE);
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            properties.load(in);
        } catch (IOException e) {
            errors.add(String.format("Cannot read version info %s: %s", file.getPath(), e));
            return null;
        }
        VersionInfoBase v = new VersionInfoBase(properties.getProperty("Version", "").trim(),
                properties.getProperty("Hotfix", "").trim(), properties.getProperty("Revision", revision).trim());
        // Values are trimmed first, so a Version= line holding only spaces also fails here.
        if (v.getVersion().isEmpty() || v.getRevision().isEmpty()) {
            errors.add(String.format("Version or revision missing in %s", file.getPath()));
            return null;
        }
        return v;
    }

    private static boolean isCyvivioServiceRunning() {
        StringBuilder output = new StringBuilder();
        try {
            WindowsUtils.runProcessAndGetOutput(Arrays.asList("sc", "query", "CyvivioService"), 15000, output);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
        // Both words must appear in the sc output; a failed run returns false, so the active
        // version then shows as ACTIVE.
        return output.toString().contains("STATE") && output.toString().contains("RUNNING");
    }
}
