/*
 * Sets a version's five licence keys through the agent and checks where they end up. For B the
 * keys are read back from its key store with db and read, and again through a site-licence
 * refresh. For L, which has its own registry branch created in the BeforeAll, they are read with
 * reg query and through a version consistency report. ROOT, L, B, LICENSE, install, remove, run,
 * command, db and read come from ConfigJobsFixture.
 */
package com.cyvivio.processors;

import static com.cyvivio.Layout.exitAndOutput;
import static com.cyvivio.Layout.field;
import static com.cyvivio.processors.ConfigJobsFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.protocol.CheckVersionConsistencyReportMessage;
import com.cyvivio.protocol.RefreshSiteLicensesMessage;
import com.cyvivio.protocol.SetCyvivioLicenseMessage;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 13: a version's five keys written to its key store; the licence tool has no stand-in, so hwKey is "". */
class SetCyvivioLicenseTest {
    /**
     * Registry path of L's own branch: ROOT, a dot, then the revision.
     */
    private static final String BRANCH = ROOT + "." + L;

    @BeforeAll
    static void layout() throws Exception {
        install(B);
        install(L);
        // an installed, not active, old-layout version has its own registry branch
        exitAndOutput("reg", "add", BRANCH, "/f");
    }

    @AfterAll
    static void cleanUp() throws Exception {
        remove(B, L);
        exitAndOutput("reg", "delete", BRANCH, "/f");
    }

    /**
     * Sends one SetCyvivioLicense command for rev. Every key but the server key is derived from
     * rev with a DSP-, OC-, WS- or CL- prefix, so the tests can predict them. The reply must
     * report success with an empty hwKey.
     */
    static void set(String rev, String server) throws Exception {
        SetCyvivioLicenseMessage r = run(command(SetCyvivioLicenseMessage.class, "P3-SET-" + rev, rev, "serverLicenseKey", server,
                "dispatchLicenseKey", "DSP-" + rev, "oneCutLicenseKey", "OC-" + rev, "webServiceLicenseKey", "WS-" + rev,
                "clientLicenseKey", "CL-" + rev), SetCyvivioLicenseMessage.class);
        // Comparing both fields as one list shows them together when either differs.
        assertEquals(List.of(true, ""), List.of(field(r, "resultOperation"), field(r, "hwKey")));
    }

    @Test
    void writesTheKeysToTheKeyStoreWhereRefreshReadsThem() throws Exception {
        set(B, "SRV-B");
        set(B, "SRV-B2");
        // The second set overwrites the first, so the store holds SRV-B2 and not SRV-B.
        assertEquals("SRV-B2", read(db(B, true), LICENSE + "CyvivioPlusServer", "OperationKey"));
        // the web service key goes under both of its names
        assertEquals("WS-" + B, read(db(B, true), LICENSE + "WebService", "OperationKey"));
        // The refresh must return every key from the second set, an empty hwKey and licenseValid
        // false.
        RefreshSiteLicensesMessage r = run(command(RefreshSiteLicensesMessage.class, "P3-SET-REFRESH", B), RefreshSiteLicensesMessage.class);
        assertEquals(List.of("SRV-B2", "DSP-" + B, "OC-" + B, "WS-" + B, "CL-" + B, "", false), List.of(field(r, "serverLicenseKey"),
                field(r, "dispatchLicenseKey"), field(r, "oneCutLicenseKey"), field(r, "webServiceLicenseKey"), field(r, "clientLicenseKey"),
                field(r, "hwKey"), field(r, "licenseValid")));
    }

    @Test
    void writesOldLayoutKeysIntoTheVersionsRegistryBranch() throws Exception {
        set(L, "SRV-L");
        // reg query prints name, type and value separated by four spaces; this matches that line
        // for the OneCut key in L's branch.
        assertTrue(exitAndOutput("reg", "query", BRANCH + LICENSE + "OneCut", "/v", "OperationKey").contains("OperationKey    REG_SZ    OC-" + L));
        // The report is asked for L as an INSTALLED version; only the server, dispatch and web
        // service keys are compared, each as the first part of its licence-and-problem value.
        VersionConsistencyReport c = (VersionConsistencyReport) field(run(command(CheckVersionConsistencyReportMessage.class,
                "P3-SET-CONS", L, "status", "INSTALLED"), CheckVersionConsistencyReportMessage.class), "report");
        assertEquals(List.of("SRV-L", "DSP-" + L, "WS-" + L), List.of(c.getServerLicenseAndProblem().getFirst(),
                c.getDispatchLicenseAndProblem().getFirst(), c.getWebServiceLicenseAndProblem().getFirst()));
    }
}
