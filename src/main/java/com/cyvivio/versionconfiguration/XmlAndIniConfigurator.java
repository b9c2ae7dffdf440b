/*
 * Copies selected configuration files from one version's data directory into another version's
 * directory. configureVersion resolves both directories, tries to unlock them and warns about
 * absolute rule paths that are missing. It then passes the rule string to copyFolder, which walks
 * the source tree and calls copyF once per directory. copyF lists that directory through
 * AllConfigFilesFilterGeneral and copies the accepted files to the same relative path under the
 * target. Failures go into the returned ActionReport and are not thrown.
 */
package com.cyvivio.versionconfiguration;

import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.operations.AgentOperation;
import com.cyvivio.report.ActionReport;
import com.cyvivio.tools.LockDetector;
import com.cyvivio.utilities.CyvivioDirectories;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the configuration files chosen by a ';'-separated rule string from the source version's
 * data directory into the target version's directory, keeping relative paths. A version counts as
 * configured when config.ini and CyvivioSoftware.xml exist there.
 */
public class XmlAndIniConfigurator extends ConfiguratorBase {
    private static Logger logger = LoggerFactory.getLogger(XmlAndIniConfigurator.class);
    private static final String CONFIG_INI = "config.ini";
    private static final String CYVIVIO_SOFTWARE = "CyvivioSoftware.xml";
    private final AgentOperation operation;
    private final VersionInfoBase version;


    public XmlAndIniConfigurator(AgentOperation operation, VersionInfoBase to) {
        this.operation = operation;
        this.version = to;
    }

    /**
     * When the two revisions are equal, only a warning is returned. Only revisions are compared,
     * so versions that differ just in hotfix but share a revision are skipped too. Any exception,
     * such as a null rules string failing in the filter's split or a missing source directory
     * failing in Files.walk, becomes one error item and does not propagate.
     */
    @Override
    public ActionReport configureVersion(VersionInfoBase version, VersionInfoBase fromVersion, boolean force, int progressStartPoint, int progressFrame, String rules) {
        logger.debug("[XmlAndIniConfigurator]  - Started, configuring version {} from version {}", version.getRevision(), fromVersion.getRevision());
        ActionReport report = new ActionReport();
        if (version.getRevision().equals(fromVersion.getRevision())) {
            report.addWarnItem("[XmlAndIniConfigurator] Version " + version.getRevision() + " was not configured (source and target versions are equal)");
            return report;
        }
        try {
            File targetDir = new File(CyvivioDirectories.getCyvivioPlusDataPathWithRevision(version.getHotfix(), version.getRevision()));
            if (!targetDir.exists()) {
                FileUtils.forceMkdir(targetDir);
            }
            // A failed unlock of the target is only logged, and the copy still goes ahead; the
            // result of unlocking the source is not checked.
            boolean unlockDirectory = LockDetector.unlockDirectory(targetDir);
            if (unlockDirectory == false) {
                logger.error("unlock directory failed:" + targetDir.getAbsolutePath());
            }
            File sourceDir = new File(CyvivioDirectories.getCyvivioPlusDataPathWithRevision(fromVersion.getHotfix(), fromVersion.getRevision()));
            LockDetector.unlockDirectory(sourceDir);

            AllConfigFilesFilterGeneral filter = new AllConfigFilesFilterGeneral(rules);
            // A warning goes to the server only for a rule that has no wildcard, starts with "c:"
            // in any case and names nothing on disk. "!"-prefixed rules never start with "c:", so
            // they are never checked. The warning does not stop the copy.
            for (String rule : filter.getRules()) {
                if (!rule.contains("*") && rule.toLowerCase().startsWith("c:") && !new File(rule).exists()) {
                    String message = "Warning: file or directory not found and will not be copied : " + rule;
                    logger.warn(message);
                    DisAgentImpl.getInstance().sendAgentUserLogToServer(LogLevel.WARNING, message, operation.getCyvivioSite(), version.getVersion(), version.getHotfix(), version.getRevision(), 0);
                }
            }
            copyFolder(sourceDir.toPath(), targetDir.toPath(), version.getRevision(), report, rules);
            return report;
        } catch (Exception e) {
            report.addErrorItem("[XmlAndIniConfigurator] Could not configure version " + version.getRevision() + ". Error: " + e.getMessage(), e);
            return report;
        }
    }

    /**
     * An exception while resolving the directory is logged, and the version is reported as not
     * configured.
     */
    @Override
    public boolean isVersionConfigured(VersionInfoBase version) {
        boolean ans = false;
        try {
            File versionDir = new File(CyvivioDirectories.getCyvivioPlusDataPathWithRevision(version.getHotfix(), version.getRevision()));
            ans = hasValidConfigFiles(versionDir);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ans;
    }


    @Override
    public boolean isMandatory() {
        return false;
    }

    @Override
    public void fillVersionConfigurationState(VersionInfoBase version) {

    }

    /**
     * Files.walk yields src itself and every nested path, and each is mapped to the same relative
     * path under dest, so src\conf maps to dest\conf. The stream is closed by try-with-resources
     * because it holds open directory handles.
     */
    private void copyFolder(Path src, Path dest, String id, ActionReport report, String rules) throws IOException {
        logger.debug("Copy Folder configs: " + src + " to " + dest);
        try (Stream<Path> stream = Files.walk(src)) {
            stream.forEach(source -> copyF(source, dest.resolve(src.relativize(source)), id, report, rules));
        }
    }

    /**
     * Acts only on directories; a regular file from the walk is skipped here and copied when its
     * parent directory is visited. Files are taken only from this directory's direct listing and
     * overwrite existing targets. The destination folder is created only when the listing has at
     * least one accepted entry. A failed file copy adds an error item and the remaining files are
     * still copied; other failures are only logged.
     */
    private void copyF(Path source, Path dest, String id, ActionReport report, String rules) {
        try {
            File destFolder = dest.toFile();
            if (!source.toFile().isDirectory()) {
                return;
            }
            AllConfigFilesFilterGeneral filter = new AllConfigFilesFilterGeneral(rules);
            File[] files = source.toFile().listFiles(filter);
            // listFiles returns null when the directory can't be read, and that case is treated
            // like an empty listing.
            if (files == null || files.length == 0) {
                return;
            }
            if (!destFolder.exists()) {
                if (!destFolder.mkdirs()) {
                    logger.error("mkdirs failed for: " + destFolder);
                }
            }
            try (Stream<File> stream = Stream.of(files)) {
                stream.forEach(f -> {
                    File destFile = null;
                    try {
                        // Subdirectories accepted by the filter are skipped here, because the walk
                        // visits them on its own.
                        if (f.isDirectory()) {
                            return;
                        }
                        destFile = new File(dest.toString(), f.getName());
                        logger.debug("coping file:" + f.getAbsolutePath() + " to " + destFile.getAbsolutePath());
                        Files.copy(f.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        logger.debug("copy file done:" + f.getAbsolutePath() + " to " + destFile.getAbsolutePath());
                    } catch (IOException e) {
                        report.addErrorItem("[XmlAndIniConfigurator] Could not copy file: " + f + ", to: " + destFile + ", while configuring version " + id + ". Error: " + e.getMessage(), e);
                        logger.error("copyF failed:", e);
                    }
                });
            }
        } catch (Exception e) {
            logger.error("copyF failed:", e);
        }
    }

    /**
     * Splits the rule string on ';' once, and tries the rules in order; the first rule that
     * matches decides, so order matters. With "!C:\data\dpshare;*.ini", C:\data\dpshare\a.ini
     * matches the first rule and is rejected, while C:\data\a.ini falls through to the second rule
     * and is accepted. A name that no rule matches is rejected, so an empty rule string accepts
     * nothing.
     */
    public static class AllConfigFilesFilterGeneral implements FilenameFilter {
        private final String[] rules;

        public AllConfigFilesFilterGeneral(String rules) {
            this.rules = rules.split(";");
        }

        public String[] getRules() {
            return rules;
        }

        @Override
        public boolean accept(File dir, String name) {
            // Rules are matched against the absolute path rather than the bare name, so a rule can
            // select files by directory.
            String fullName = new File(dir, name).getAbsolutePath();

            for (String rule : this.rules) {
                if ((rule != null) && (!rule.isEmpty())) {
                    // A leading '!' turns a match into a rejection; the '!' is stripped from the
                    // local copy before matching.
                    boolean positiveRule = !rule.startsWith("!");
                    if (!positiveRule) {
                        rule = rule.substring(1);
                    }
                    // Wildcard rules become regexes. "C:\data\*.ini" becomes "C:\\data\\.*\.ini",
                    // which matches "C:\data\a.ini". A rule without a wildcard, such as an exact
                    // path, stays as it is for the substring match.
                    if (rule.contains("*")) {
                        rule = rule.replace("\\", "\\\\").replace(".", "\\.").replace("*", ".*");
                    }
                    if (fullName.toLowerCase().contains(rule.toLowerCase())) { // plain substring match first, regex only as fallback
                        return positiveRule;
                    } else {
                        try {
                            // Also reached for rules without a wildcard, whose text is then used
                            // as a regex exactly as written. Unlike the substring check, this
                            // match is case-sensitive. A rule that fails to compile is logged and
                            // the next rule is tried.
                            Pattern pattern = Pattern.compile(rule);
                            Matcher matcher = pattern.matcher(fullName);
                            boolean matchFound = matcher.find();
                            if (matchFound) {
                                return positiveRule;
                            }
                        } catch (Exception ex) {
                            logger.error("AllConfigFilesFilterGeneral: " + fullName + " | " + rule);
                        }
                    }
                }
            }
            return false;
        }
    }

    private static class AllConfigFilesFilter implements FilenameFilter {
        private static final String INI_SUFFIX = ".ini";
        private static final String XML_SUFFIX = ".xml";
        private static final String PLT_SUFFIX = ".plt";
        private static final String CFG_SUFFIX = ".cfg";

        @Override
        public boolean accept(File dir, String name) {
            String lowerCase = name.toLowerCase();
            String lowerCaseDir = dir.getAbsolutePath().toLowerCase();
            return !(lowerCase.startsWith("daletregsrvconfig_release") || lowerCase.equals("comlist.ini") || lowerCase.startsWith("dmc") || lowerCase.equals("daletsoftware.xml") || lowerCase.contains("webservice.war") || lowerCaseDir.contains("webservice.war") || lowerCaseDir.contains("\\data\\dpshare")) && (lowerCase.endsWith(".ini") || lowerCase.endsWith(".xml") || lowerCase.endsWith(".plt") || lowerCase.endsWith(".cfg")) || lowerCase.endsWith("config.json") || lowerCaseDir.contains("\\data\\certs");
        }
    }

    /**
     * Only the existence of the two files is checked; their contents are never read.
     */
    private boolean hasValidConfigFiles(File versionDir) {
        return hasValidConfigIni(versionDir) && hasValidCyvivioSoftwareXml(versionDir);
    }

    private boolean hasValidCyvivioSoftwareXml(File versionDir) {
        return getCyvivioSoftwareFile(versionDir).exists();
    }

    private boolean hasValidConfigIni(File versionDir) {
        return getConfigIniFile(versionDir).exists();
    }

    private File getConfigIniFile(File cyvivioDataPath) {
        return getConfFile(cyvivioDataPath, CONFIG_INI);
    }

    private File getConfFile(File cyvivioDataPath, String fileName) {
        File file = new File(cyvivioDataPath, fileName);
        logger.debug("{} -> getConfFile: {} file exists {}", getClass().getName(), file.getAbsolutePath(), file.exists());
        return file;
    }

    private File getCyvivioSoftwareFile(File cyvivioDataPath) {
        return getConfFile(cyvivioDataPath, CYVIVIO_SOFTWARE);
    }
}
