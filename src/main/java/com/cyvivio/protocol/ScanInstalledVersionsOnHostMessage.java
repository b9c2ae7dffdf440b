/*
 * Result of scanning a host for installed versions: the versions found are set as one set, and
 * read errors collect in a list reached through its getter.
 */
package com.cyvivio.protocol;

import com.cyvivio.datamodel.VersionInfoBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ScanInstalledVersionsOnHostMessage extends Message {

    private Set<VersionInfoBase> cyvivioVersions;
    /** Errors met while reading the installed versions; the scan appends to it. */
    private List<String> versionInfoErr = new ArrayList<>();

    public List<String> getVersionInfoErr() {
        // A request read from XML without this element has no list yet.
        if (versionInfoErr == null) {
            versionInfoErr = new ArrayList<>();
        }
        return versionInfoErr;
    }

    /**
     * Stores the given set as passed; later changes to that set show here.
     */
    public void setCyvivioVersions(Set<VersionInfoBase> cyvivioVersions) { this.cyvivioVersions = cyvivioVersions; }
}
