/*
 * Declared in order from merely present to active and running.
 */
package com.cyvivio.datamodel;

/**
 * State of an installed version on a host. RUNNING means active with CyvivioService running.
 */
public enum VersionStatus {
    INSTALLED,
    ACTIVE,
    RUNNING
}
