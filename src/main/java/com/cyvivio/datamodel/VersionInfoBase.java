/*
 * Value type for a product version, shared by the reader, the messages and the setup lookup.
 * Identity rests on version, hotfix and revision alone, so status and manualFix can change without
 * affecting set membership. getSetupFileName is a static lookup in a repository folder.
 */
package com.cyvivio.datamodel;

import com.cyvivio.utilities.Version;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * One version of the product: version, hotfix, revision, its state on the host and its installed
 * manual fix (null or empty when none). Equal when version, hotfix and revision are equal.
 */
public class VersionInfoBase {
    private String version;
    private String hotfix;
    private String revision;
    private String manualFix;
    /**
     * Null until a reader or caller sets it; toString then prints null after the version.
     */
    private VersionStatus status;

    public VersionInfoBase() {
    }

    public VersionInfoBase(String version, String hotfix, String revision) {
        this.version = version;
        this.hotfix = hotfix;
        this.revision = revision;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getHotfix() {
        return hotfix;
    }

    public void setHotfix(String hotfix) {
        this.hotfix = hotfix;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getManualFix() {
        return manualFix;
    }

    public void setManualFix(String manualFix) {
        this.manualFix = manualFix;
    }

    public VersionStatus getStatus() {
        return status;
    }

    public void setStatus(VersionStatus status) {
        this.status = status;
    }

    /**
     * The setup of a version in the repository folder: the file whose name contains one of the
     * prefixes and the printable version (Version.getPrintable), ignoring case, and ends with
     * ".exe", or with ".torrent" when useTorrent is set, e.g. "CyvivioPlus_7.5.2.1234_x64_English.exe".
     * The first such name in sorted order wins. When none exists, the returned path
     * "<repository>/<printable version>.exe|.torrent" does not exist either.
     */
    public static String getSetupFileName(String repository, String version, String hotfix, String revision, boolean useTorrent, List<String> prefixes) {
        String printable = Version.getPrintable(version, hotfix, revision);
        String suffix = useTorrent ? ".torrent" : ".exe";
        // The name, the printable version and each prefix are all lower-cased, so matching ignores
        // case on both sides. With an empty prefix list, anyMatch is false and nothing matches.
        File[] setups = new File(repository).listFiles(f -> {
            String name = f.getName().toLowerCase();
            return f.isFile() && name.endsWith(suffix) && name.contains(printable.toLowerCase())
                    && prefixes.stream().anyMatch(p -> name.contains(p.toLowerCase()));
        });
        // listFiles gives null when repository is not a readable folder; both null and an empty
        // result fall back to the constructed path.
        if (setups == null || setups.length == 0) {
            return new File(repository, printable + suffix).getPath();
        }
        // Sorting by path makes the choice repeatable when several setups match.
        Arrays.sort(setups);
        return setups[0].getPath();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VersionInfoBase)) return false;
        VersionInfoBase that = (VersionInfoBase) o;
        // manualFix and status are left out, so an INSTALLED copy and a RUNNING copy of the same
        // revision are equal.
        return Objects.equals(version, that.version) && Objects.equals(hotfix, that.hotfix) && Objects.equals(revision, that.revision);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, hotfix, revision);
    }

    @Override
    public String toString() {
        // manualFix is passed to getPrintableWithMF and may be null.
        return String.format("%s %s", Version.getPrintableWithMF(version, hotfix, revision, manualFix), status);
    }
}
