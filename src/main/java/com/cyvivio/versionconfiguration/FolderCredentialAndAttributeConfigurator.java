/*
 * Copies file-system permissions and DOS attributes from the data folder of the version being
 * upgraded from onto the same relative paths in the new version's data folder. configureVersion
 * resolves both revision folders and walks the source tree with FolderIterator, following links
 * with no depth limit. Each visited directory or file that also exists in the target gets its ACL
 * and its archive, hidden, read-only and system flags copied. Paths found only in the source are
 * skipped, and every error goes into the returned report while the walk continues.
 */
package com.cyvivio.versionconfiguration;

import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.report.ActionReport;
import com.cyvivio.utilities.CyvivioDirectories;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.DosFileAttributes;
import java.util.EnumSet;

public class FolderCredentialAndAttributeConfigurator extends ConfiguratorBase {

    @Override
    public ActionReport configureVersion(VersionInfoBase version, VersionInfoBase fromVersion, boolean force,
            int progressStartPoint, int progressFrame, String rules) {
        final ActionReport report = new ActionReport();

        try {
            // The source is fromVersion's data folder and the target is the new version's; both
            // are built from hotfix and revision.
            Path source = Paths.get(CyvivioDirectories.getCyvivioPlusDataPathWithRevision(fromVersion.getHotfix(), fromVersion.getRevision()));
            Path target = Paths.get(CyvivioDirectories.getCyvivioPlusDataPathWithRevision(version.getHotfix(), version.getRevision()));

            copyAllDirectoryAttributes(source, target, report);
        } catch (Exception e) {
            // Any failure, such as resolving a path, becomes a single error item; nothing is
            // thrown to the caller.
            final String errMsg = String.format("[Credential and Attribute Configurator] Could not configure version (%s) from version (%s) (IllegalInstallationStateException) because of the following error: %s",
                    version.getRevision(), fromVersion, e.getMessage());
            report.addErrorItem(errMsg, e);
        }
        return report;
    }

    private void copyAllDirectoryAttributes(Path source, Path target, ActionReport report) {
        try {
            // FOLLOW_LINKS walks linked directories as if they were real ones, and
            // Integer.MAX_VALUE removes the depth limit.
            Files.walkFileTree(source, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE,
                    new FolderIterator(source, target, report));
        } catch (IOException e) {
            report.addErrorItem("[Credential and Attribute Configurator] failed to iterate", e);
        }
    }

    @Override
    public boolean isVersionConfigured(VersionInfoBase version) {
        // Always false, so this step is never reported as already done.
        return false;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }

    @Override
    public void fillVersionConfigurationState(VersionInfoBase version) {

    }

    /**
     * Holds both roots and the shared report. Every callback returns CONTINUE, so no error stops
     * the walk.
     */
    public static class FolderIterator implements FileVisitor<Path> {

        Path source;
        Path target;
        ActionReport report;

        FolderIterator(Path source, Path target, ActionReport report) {
            this.source = source;
            this.target = target;
            this.report = report;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path sourceDir, BasicFileAttributes sourceBasic) {
            // Maps by relative path, e.g. <source>\logs\a becomes <target>\logs\a. The source root
            // relativizes to an empty path, so the target root's own attributes are synced too.
            final Path targetDir = target.resolve(source.relativize(sourceDir));

            // if the folder/file exists in both source and target, sync the attrs
            if (targetDir.toFile().exists()) {
                copyAttributes(sourceDir, targetDir);
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            final Path targetFile = target.resolve(source.relativize(file));

            // if the folder/file exists in both source and target, sync the attrs
            if (targetFile.toFile().exists()) {
                copyAttributes(file, targetFile);
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException e) {
            report.addErrorItem("[Credential and Attribute Configurator] failed to iterate " + file, e);

            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException e) {
            if (e != null) {
                report.addErrorItem("[Credential and Attribute Configurator] failed to iterate (postVisitDirectory) " + dir, e);
            }
            return FileVisitResult.CONTINUE;
        }

        /**
         * The ACL is copied before the DOS flags. If the ACL step throws IOException, that entry's
         * DOS flags are left unchanged and one error item is added.
         */
        private void copyAttributes(Path sourceDir, Path targetDir) {
            try {
                AclFileAttributeView acl = Files.getFileAttributeView(sourceDir, AclFileAttributeView.class);
                // Null when the file system offers no ACL view; only the DOS flags are copied
                // then.
                if (acl != null) {
                    Files.getFileAttributeView(targetDir, AclFileAttributeView.class).setAcl(acl.getAcl());
                }

                DosFileAttributeView dosAttrs = Files.getFileAttributeView(sourceDir, DosFileAttributeView.class);
                if (dosAttrs != null) {
                    DosFileAttributes sourceDosAttrs = dosAttrs.readAttributes();
                    DosFileAttributeView targetDosAttrs = Files.getFileAttributeView(targetDir, DosFileAttributeView.class);
                    targetDosAttrs.setArchive(sourceDosAttrs.isArchive());
                    targetDosAttrs.setHidden(sourceDosAttrs.isHidden());
                    targetDosAttrs.setReadOnly(sourceDosAttrs.isReadOnly());
                    targetDosAttrs.setSystem(sourceDosAttrs.isSystem());
                }
            } catch (IOException e) {
                report.addErrorItem("[Credential and Attribute Configurator] failed to copy attributes from " + sourceDir + " to " + targetDir, e);
            }
        }
    }
}
