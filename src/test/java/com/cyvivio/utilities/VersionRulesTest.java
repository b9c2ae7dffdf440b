/*
 * Pins down pure rules of CyvivioDirectories and Version, the value equality of
 * VersionConsistencyReport and VersionInfoBase, and one live check of CyvivioVersionInfoReader.
 * Only the last test changes the machine: it registers a service for revision 284050 through
 * Layout and starts it with net start. The @AfterAll removal undoes that after all tests have run,
 * whether or not they passed.
 */
package com.cyvivio.utilities;

import static com.cyvivio.utilities.CyvivioDirectories.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.Layout;
import com.cyvivio.datamodel.CyvivioVersionInfoReader;
import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.datamodel.VersionStatus;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** The path, printable-version and value-equality rules the jobs rest on, and the reader's RUNNING status. */
class VersionRulesTest {

    @AfterAll
    static void cleanUp() throws Exception {
        Layout.removeService("284050");
    }

    @Test
    void pathsOfARevisionAreTheActivePathsWithItsSuffix() {
        // File.equals compares path strings, and only the expected side is made absolute, so this
        // also requires the revision variant to return an absolute path.
        assertEquals(new File(getCyvivioPlusPath() + ".284010").getAbsoluteFile(), new File(getCyvivioPlusPath("284010")));
        // hotfix, revision, data folder: the layout changes at revision 276729 without hotfix, above hotfix 271530 with one
        String[][] cases = {{"", "276728", "C:\\ProgramData\\CyvivioPlusData.276728"}, {null, "276729", "C:\\ProgramData\\Cyvivio\\Data.276729"},
                {"null", "284011", "C:\\ProgramData\\Cyvivio\\Data.284011"}, {"271530", "284012", "C:\\ProgramData\\CyvivioPlusData.284012"},
                {"271531", "270000", "C:\\ProgramData\\Cyvivio\\Data.270000"}};
        for (String[] c : cases) {
            String data = getCyvivioPlusDataPathWithRevision(c[0], c[1]);
            assertEquals(c[2], data);
            // All three getters must agree: the full data path equals both the plain data path and
            // the program-data dir with "." and the revision appended.
            assertEquals(new File(data).getAbsoluteFile(), new File(getCyvivioPlusDataPath(c[0], c[1]) + "." + c[1]));
            assertEquals(new File(data).getAbsoluteFile(), new File(getProgramDataDir(c[0], c[1]) + "." + c[1]));
        }
    }

    @Test
    void printableVersionDropsAMissingHotfixAndIsUnknownWithoutVersionOrRevision() {
        assertEquals("4.0.2.284020", Version.getPrintable("4.0", "2", "284020"));
        // null, an empty string and the text "null" are all an absent hotfix, so the result has
        // three parts instead of four.
        for (String none : new String[]{null, "", "null"}) {
            assertEquals("4.0.284020", Version.getPrintable("4.0", none, "284020"));
        }
        // A missing version or revision gives UNKNOWN even though the hotfix is set; comparing
        // lists checks all three results in one assertion.
        assertEquals(List.of(Version.UNKNOWN, Version.UNKNOWN, Version.UNKNOWN), List.of(Version.getPrintable(null, "2", "284020"),
                Version.getPrintable("", "2", "284020"), Version.getPrintable("4.0", "2", "")));
        // The manual fix is appended as -MF and its number; an empty one appends nothing.
        assertEquals("4.0.2.284020-MF3", Version.getPrintableWithMF("4.0", "2", "284020", "3"));
        assertEquals("4.0.284020", Version.getPrintableWithMF("4.0", "", "284020", ""));
    }

    /**
     * Reads pairs as five license and problem pairs in the order server, dispatch, OneCut, web
     * service, client, so it needs at least ten entries.
     */
    private static VersionConsistencyReport report(boolean configIni, boolean serviceXml, String... pairs) {
        VersionConsistencyReport r = new VersionConsistencyReport();
        r.setConfigIni(configIni);
        r.setCyvivioServiceXml(serviceXml);
        r.setServerLicenseAndProblem(new Pair<>(pairs[0], pairs[1]));
        r.setDispatchLicenseAndProblem(new Pair<>(pairs[2], pairs[3]));
        r.setOneCutLicenseAndProblem(new Pair<>(pairs[4], pairs[5]));
        r.setWebServiceLicenseAndProblem(new Pair<>(pairs[6], pairs[7]));
        r.setClientLicenseAndProblem(new Pair<>(pairs[8], pairs[9]));
        return r;
    }

    @Test
    void reportsDifferOnEveryFlagAndPairAndVersionsOnVersionHotfixRevision() {
        // Each license differs and each problem is empty, so setting any single entry to x in the
        // loop below changes exactly one pair part.
        String[] keys = {"S", "", "D", "", "O", "", "W", "", "C", ""};
        VersionConsistencyReport same = report(true, false, keys);
        assertEquals(same, report(true, false, keys.clone()));
        assertEquals(same.hashCode(), report(true, false, keys.clone()).hashCode());
        assertNotEquals(same, report(false, false, keys));
        assertNotEquals(same, report(true, true, keys));
        for (int i = 0; i < keys.length; i++) {
            String[] changed = keys.clone();
            changed[i] = "x";
            assertNotEquals(same, report(true, false, changed), "pair part " + i);
        }
        VersionInfoBase v = new VersionInfoBase("4.0", "", "284030");
        // Status and manual fix are set on one side only, yet equals and hashCode still match, so
        // only version, hotfix and revision take part in the equality.
        v.setStatus(VersionStatus.RUNNING);
        v.setManualFix("3");
        assertEquals(new VersionInfoBase("4.0", "", "284030"), v);
        assertEquals(new VersionInfoBase("4.0", "", "284030").hashCode(), v.hashCode());
        assertNotEquals(new VersionInfoBase("4.1", "", "284030"), v);
        assertNotEquals(new VersionInfoBase("4.0", "1", "284030"), v);
        assertNotEquals(new VersionInfoBase("4.0", "", "284031"), v);
    }

    @Test
    void activeVersionIsRunningWhileCyvivioServiceRuns() throws Exception {
        // The service command sleeps for 600 seconds, long enough for it to still be running when
        // the reader looks.
        Layout.registerService("284050", "exec sleep 600");
        assertTrue(Layout.run("net", "start", Layout.SERVICE).contains("started successfully"));
        // The reader takes the revision whose service runs as the active one, with an empty hotfix
        // and RUNNING status.
        VersionInfoBase active = new CyvivioVersionInfoReader().getActiveVersionInfo();
        assertEquals(new VersionInfoBase("4.0", "", "284050"), active);
        assertEquals(VersionStatus.RUNNING, active.getStatus());
    }
}
