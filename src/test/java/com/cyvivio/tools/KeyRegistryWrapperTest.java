/*
 * Builds a KeyRegistryWrapper for version, hotfix and revision triples on each side of the
 * thresholds and tells the two stores apart by the outcome. A FileNotFoundException that names
 * CyvivioConfigurations.db and the revision means the SQLite branch was taken. A wrapper whose
 * isWinRegistry is true means the Windows one. assertWindows closes its wrapper through
 * try-with-resources, while assertSQLite never gets an instance to close.
 */
package com.cyvivio.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.datamodel.VersionInfoBase;

import java.io.FileNotFoundException;

import org.junit.jupiter.api.Test;

/**
 * The wrapper's choice of store at the thresholds: SQLite (here: its db is looked up, and none is
 * laid out for these revisions) or the shared WindowsRegistry.
 */
class KeyRegistryWrapperTest {

    private static void assertSQLite(String version, String hotfix, String revision) {
        FileNotFoundException e = assertThrows(FileNotFoundException.class, () -> new KeyRegistryWrapper(new VersionInfoBase(version, hotfix, revision)));
        assertEquals("Could not find [CyvivioConfigurations.db] for Version [" + revision + "]", e.getMessage());
    }

    private static void assertWindows(String version, String hotfix, String revision) throws Exception {
        try (KeyRegistryWrapper wrapper = new KeyRegistryWrapper(new VersionInfoBase(version, hotfix, revision))) {
            assertTrue(wrapper.isWinRegistry(), version + " " + hotfix + " " + revision);
        }
    }

    @Test
    void sqliteFromRevision276729WithoutHotfixAndAboveHotfix271530() throws Exception {
        assertWindows("4.0", "", "276728");
        assertSQLite("4.0", "", "276729");
        // with a hotfix only the hotfix counts
        assertWindows("4.0", "271530", "284040");
        // The hotfix 271531 decides alone, so a revision of 270000, below the threshold that
        // applies without a hotfix, still picks SQLite.
        assertSQLite("4.0", "271531", "270000");
        // other versions always use the Windows registry
        assertWindows("4.1", "", "284041");
        assertWindows("3.0", "271531", "284042");
    }
}
