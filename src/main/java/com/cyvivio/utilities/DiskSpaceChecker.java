/*
 * Singleton that tracks installations and deletions in progress in two CopyOnWriteArrayList lists
 * and turns them into a byte requirement for the drive of the installation folder. Each subscribe
 * needs a matching unsubscribe, or the entry keeps counting. The checks only read the lists and
 * query the file store, so they reflect the moment of the call.
 */
package com.cyvivio.utilities;

import com.cyvivio.datamodel.VersionInfoBase;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Free space checks on the drive that holds the Cyvivio installation folder. Installations in
 * progress are subscribed so each check keeps room for the others; a deletion in progress will
 * give room back and offsets one of those reservations.
 */
public class DiskSpaceChecker {
    private static final Logger logger = LoggerFactory.getLogger(DiskSpaceChecker.class);

    // setup copy, program files and data of one version
    private static final long INSTALLATION_SIZE = 5L * 1024 * 1024 * 1024;
    private static final int MIN_USABLE_PERCENT = 20;

    /**
     * Created eagerly with the class, so every caller shares the same two lists.
     */
    private static final DiskSpaceChecker instance = new DiskSpaceChecker();

    // lists, not sets: the same version may be subscribed twice and each unsubscribe removes one
    private final List<VersionInfoBase> installations = new CopyOnWriteArrayList<>();
    private final List<VersionInfoBase> deletions = new CopyOnWriteArrayList<>();

    private DiskSpaceChecker() {
    }

    public static DiskSpaceChecker getInstance() {
        return instance;
    }

    public void subscribeCyvivioInstallation(VersionInfoBase version) {
        installations.add(version);
    }

    public void unsubscribeCyvivioInstallation(VersionInfoBase version) {
        // remove drops the first element equal to the version, so VersionInfoBase equality decides
        // which entry goes; an unknown version changes nothing.
        installations.remove(version);
    }

    public void subscribeCyvivioDeleting(VersionInfoBase version) {
        deletions.add(version);
    }

    public void unsubscribeCyvivioDeleting(VersionInfoBase version) {
        deletions.remove(version);
    }

    /**
     * Room for this version plus the other installations in progress (less one per deletion in
     * progress).
     */
    public boolean hasHostEnoughDiskSpaceForCyvivioInstallation(String hotfix, String revision) throws IOException {
        // Entries with the same hotfix and revision as the version being checked are left out, so
        // its own subscription is not counted twice.
        long others = installations.stream()
                .filter(v -> !(Objects.equals(v.getHotfix(), hotfix) && Objects.equals(v.getRevision(), revision)))
                .count();
        // For example, 3 others and 1 deletion need (1+2)*5 GiB = 15 GiB; more deletions than
        // others never go below the 5 GiB for this version.
        long required = (1 + Math.max(0, others - deletions.size())) * INSTALLATION_SIZE;
        long usable = installationStore().getUsableSpace();
        logger.info("Usable space {} bytes, required {} bytes ({} other installations, {} deletions in progress)",
                usable, required, others, deletions.size());
        return usable >= required;
    }

    /**
     * At least 20% of the drive must be usable. A drive that cannot be read fails the check.
     */
    public boolean hasHostEnoughDiskSpaceForCompatibility() {
        try {
            FileStore store = installationStore();
            logger.info("Usable space {} of {} bytes", store.getUsableSpace(), store.getTotalSpace());
            // Multiplying instead of dividing keeps whole-number precision: 30 of 100 GB usable
            // passes, 19 of 100 fails.
            return store.getUsableSpace() * 100 >= store.getTotalSpace() * MIN_USABLE_PERCENT;
        } catch (IOException e) {
            logger.error("Cannot read the disk space: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * The installation folder may not exist yet, so its nearest existing parent is measured.
     */
    private FileStore installationStore() throws IOException {
        Path path = Paths.get(CyvivioDirectories.getCyvivioPlusPath()).toAbsolutePath();
        // For example, if CyvivioPlus is missing, C:\Program Files\Cyvivio is measured, or
        // C:\Program Files if that is missing too.
        while (!Files.exists(path)) {
            path = path.getParent();
        }
        return Files.getFileStore(path);
    }
}
