/*
 * Checks the consistency report of four revisions laid out by the fixture. One has both files and
 * all five keys, one only the service XML and one key, and one only config.ini on the old layout.
 * The last has a data folder holding just an empty config.ini. report() runs the check command and
 * flattens the result into a list in a fixed order, so one assertEquals compares all seven fields.
 * Each key is a pair of key value and problem text.
 */
package com.cyvivio.processors;

import static com.cyvivio.Layout.field;
import static com.cyvivio.Layout.write;
import static com.cyvivio.processors.ConfigJobsFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.datamodel.VersionConsistencyReport;
import com.cyvivio.protocol.CheckVersionConsistencyReportMessage;
import com.cyvivio.utilities.Pair;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 5: the report of a version's config.ini, CyvivioService.xml and five licence keys. */
class CheckVersionConsistencyReportTest {

    @BeforeAll
    static void layout() throws Exception {
        install(A, "config.ini", "CyvivioService.xml");
        // keys takes triples of key path, value name and value, so each triple gives one licence
        // its OperationKey.
        keys(A, LICENSE + "CyvivioPlusServer", "OperationKey", "SRV-A", LICENSE + "DispatchServer", "OperationKey", "DSP-A", LICENSE + "OneCut",
                "OperationKey", "OC-A", LICENSE + "CyvivioSoapApi", "OperationKey", "WS-A", LICENSE + "CyvivioPlusClient", "OperationKey", "CL-A");
        install(B, "CyvivioService.xml");
        keys(B, LICENSE + "OneCut", "OperationKey", "OC-B");
        install(L, "config.ini");
        // NONE is removed first so its data folder holds only the empty config.ini written next.
        remove(NONE);
        write(data(NONE).resolve("config.ini"), "");
    }

    @AfterAll
    static void cleanUp() throws Exception {
        remove(A, B, L, NONE);
    }

    /** configIni, cyvivioServiceXml, then the server, dispatch, OneCut, web service and client keys. */
    static List<Object> report(String rev) throws Exception {
        // The report field of the returned message is cast to the report type; the command is sent
        // with status INSTALLED.
        VersionConsistencyReport r = (VersionConsistencyReport) field(run(command(CheckVersionConsistencyReportMessage.class,
                "P3-CONS-" + rev, rev, "status", "INSTALLED"), CheckVersionConsistencyReportMessage.class), "report");
        return List.of(r.isConfigIni(), r.isCyvivioServiceXml(), r.getServerLicenseAndProblem(), r.getDispatchLicenseAndProblem(),
                r.getOneCutLicenseAndProblem(), r.getWebServiceLicenseAndProblem(), r.getClientLicenseAndProblem());
    }

    @Test
    void reportsTheFilesAndKeysOfTheVersion() throws Exception {
        assertEquals(List.of(true, true, new Pair<>("SRV-A", ""), new Pair<>("DSP-A", ""), new Pair<>("OC-A", ""), new Pair<>("WS-A", ""),
                new Pair<>("CL-A", "")), report(A));
    }

    @Test
    void missingFilesKeysAndStoresAreReportedAsProblems() throws Exception {
        // A missing key is reported as an empty key paired with this problem text.
        Pair<String, String> no = new Pair<>("", "Key does not exist");
        assertEquals(List.of(false, true, no, no, new Pair<>("OC-B", ""), no, no), report(B));
        // the old layout's keys are read by the reg stand-in, in its not-active branch Cyvivio.283050
        assertEquals(List.of(true, false, no, no, no, no, no), report(L));
        // a new-layout data folder without its configuration db
        Pair<String, String> noDb = new Pair<>("", "Can not read key, [CyvivioConfigurations.db] not found");
        // Without the configuration db, every key reports the db as not found instead of a missing
        // key.
        assertEquals(List.of(true, false, noDb, noDb, noDb, noDb, noDb), report(NONE));
    }
}
