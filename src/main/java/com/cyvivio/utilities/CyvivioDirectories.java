/*
 * Static path builder: every path is a fixed Windows root, joined to a revision suffix where
 * needed. The hotfix and revision choose between the two data roots. Nothing touches the disk;
 * only the File-based methods resolve against the working folder when the host is not Windows.
 * Where the data root is chosen, hotfix and revision strings are parsed as longs.
 */
package com.cyvivio.utilities;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Product paths on the host. Each version is installed in "CyvivioPlus.<revision>" with its data in
 * "<data root>.<revision>"; the active version is reached through the junctions without the
 * ".<revision>" suffix. Versions after the data-structure change (hotfix above 271530, or no hotfix
 * and revision 276729 or later) keep their data under C:\ProgramData\Cyvivio\Data, older ones under
 * C:\ProgramData\CyvivioPlusData.
 */
public class CyvivioDirectories {
    private static final String CYVIVIO_PLUS = "C:\\Program Files\\Cyvivio\\CyvivioPlus";
    private static final String CYVIVIO_PLUS_X86 = "C:\\Program Files (x86)\\Cyvivio\\CyvivioPlus";
    private static final String CYVIVIO_SETUP = "C:\\Program Files\\Cyvivio\\CyvivioSetup";
    private static final String DATA = "C:\\ProgramData\\Cyvivio\\Data";
    private static final String OLD_DATA = "C:\\ProgramData\\CyvivioPlusData";
    private static final String LOGS = "C:\\ProgramData\\Cyvivio\\CyvivioLogs";
    private static final String GALAXY_START_MENU = "C:\\ProgramData\\Microsoft\\Windows\\Start Menu\\Programs\\Cyvivio Galaxy";

    /**
     * A hotfix strictly above this value uses the new structure; 271530 itself uses the old one.
     */
    private static final long THRESHOLD_CYVIVIO_HOTFIX = 271530;
    /**
     * When there is no hotfix, a revision at or above this value uses the new structure: 276729 is
     * new, 276728 old.
     */
    private static final long THRESHOLD_CYVIVIO_REVISION = 276729;

    private CyvivioDirectories() {
    }

    /**
     * The active version's bin junction.
     */
    public static String getCyvivioPlusPath() {
        return CYVIVIO_PLUS;
    }

    /**
     * The version's own folder; absolute, as on Windows, since callers compare it with the real
     * path of the active junction.
     */
    public static String getCyvivioPlusPath(String revision) {
        // For example, revision 276729 gives C:\Program Files\Cyvivio\CyvivioPlus.276729 on
        // Windows.
        return new File(String.format("%s.%s", CYVIVIO_PLUS, revision)).getAbsolutePath();
    }

    /**
     * The active CyvivioPlus folder under Program Files, or under Program Files (x86) when is64 is
     * false. Absolute, as on Windows, since callers take its parent folder (off Windows, where the
     * Windows path is one name, that is the working folder).
     */
    public static String getCyvivioDir(boolean is64) {
        // For example, false gives C:\Program Files (x86)\Cyvivio\CyvivioPlus on Windows.
        return new File(is64 ? CYVIVIO_PLUS : CYVIVIO_PLUS_X86).getAbsolutePath();
    }

    /**
     * The active data junction for a version of this hotfix and revision; absolute, as
     * getCyvivioDir.
     */
    public static String getCyvivioPlusDataPath(String hotfix, String revision) {
        // Whichever of hotfix or revision is consulted must parse as a number.
        return new File(dataRoot(hotfix, revision)).getAbsolutePath();
    }

    /**
     * The version's own data folder, e.g. C:\ProgramData\Cyvivio\Data.276729.
     */
    public static String getCyvivioPlusDataPathWithRevision(String hotfix, String revision) {
        // Not made absolute, unlike getCyvivioPlusDataPath. For example, a null hotfix with
        // revision 270000 gives C:\ProgramData\CyvivioPlusData.270000.
        return String.format("%s.%s", dataRoot(hotfix, revision), revision);
    }

    private static String dataRoot(String hotfix, String revision) {
        return isNewDataStructure(hotfix, revision) ? DATA : OLD_DATA;
    }

    /**
     * Returns the same value as getCyvivioPlusDataPath.
     */
    public static String getProgramDataDir(String hotfix, String revision) {
        return getCyvivioPlusDataPath(hotfix, revision);
    }

    /**
     * 0 for the old data structure, 1 for the new one, judged on the revision alone.
     */
    public static int structureVersion(String revision) {
        // For example, 276729 gives 1 and 276728 gives 0; a non-numeric revision throws
        // NumberFormatException.
        return Long.parseLong(revision) >= THRESHOLD_CYVIVIO_REVISION ? 1 : 0;
    }

    /**
     * The old-style data folder name of a revision, which a new-structure version keeps as a link
     * to its data folder.
     */
    public static String getCyvivioPlusDataOldLink(String revision) {
        // Always under the old root, whatever the version's structure.
        return String.format("%s.%s", OLD_DATA, revision);
    }

    /**
     * The active version's setup junction.
     */
    public static String getCyvivioSetupPath() {
        return CYVIVIO_SETUP;
    }

    public static String getCyvivioSetupPathWithRevision(String revision) {
        // Not made absolute; for example, revision 276729 gives C:\Program
        // Files\Cyvivio\CyvivioSetup.276729.
        return String.format("%s.%s", CYVIVIO_SETUP, revision);
    }

    public static String getCyvivioPlusLogPath() {
        return LOGS;
    }

    /**
     * The all-users Start Menu folder of the product shortcuts.
     */
    public static Path getGalaxyStartMenuPath() {
        return Paths.get(GALAXY_START_MENU);
    }

    /**
     * A null, empty or "null" hotfix means none. Non-numeric values throw NumberFormatException.
     */
    private static boolean isNewDataStructure(String hotfix, String revision) {
        // For example, hotfix "null" with revision 276729 is new; hotfix 271531 is new whatever
        // the revision, and 271530 is old.
        if (hotfix == null || hotfix.isEmpty() || hotfix.equals("null")) {
            return Long.parseLong(revision) >= THRESHOLD_CYVIVIO_REVISION;
        }
        // Once a hotfix is given, the revision plays no part.
        return Long.parseLong(hotfix) > THRESHOLD_CYVIVIO_HOTFIX;
    }
}
