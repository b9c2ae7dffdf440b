/*
 * Runs RefreshSiteLicenses for the old-layout revision L, whose keys are read from the registry,
 * and checks each product's key in the reply together with the warning for the missing OneCut key.
 * The License branch under ROOT is prepared with reg commands before the test and removed
 * afterwards.
 */
package com.cyvivio.processors;

import static com.cyvivio.Layout.exitAndOutput;
import static com.cyvivio.Layout.field;
import static com.cyvivio.processors.ConfigJobsFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.protocol.RefreshSiteLicensesMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 10: the version's keys, read as the active version's, with the machine key and licence validity.
 * The licence tool CustomerRegistration.exe has no stand-in: hwKey "" and licenseValid false stay so.
 * (The SQLite store's refresh is in SetCyvivioLicenseTest.)
 */
class RefreshSiteLicensesTest {
    /**
     * Remembers whether ROOT existed before, so cleanup deletes only what this test may have
     * created.
     */
    private static boolean rootExisted;

    @BeforeAll
    static void layout() throws Exception {
        install(L);
        // an active old-layout version keeps its keys in the unsuffixed branch; OneCut's is missing
        rootExisted = exitAndOutput("reg", "query", ROOT).startsWith("0:");
        // Deleting OneCut's key keeps it missing even when an earlier run left one behind.
        exitAndOutput("reg", "delete", ROOT + LICENSE + "OneCut", "/f");
        for (String k : new String[]{"CyvivioPlusServer", "DispatchServer", "CyvivioSoapApi", "CyvivioPlusClient"}) {
            // Each value is the product name plus "-L", such as "DispatchServer-L", so every reply
            // field can be traced to its product.
            exitAndOutput("reg", "add", ROOT + LICENSE + k, "/v", "OperationKey", "/d", k + "-L", "/f");
        }
    }

    @AfterAll
    static void cleanUp() throws Exception {
        remove(L);
        // If ROOT existed, only its License subkey goes; otherwise the whole ROOT is deleted.
        exitAndOutput("reg", "delete", rootExisted ? ROOT + "\\License" : ROOT, "/f");
    }

    @Test
    void readsOldLayoutKeysFromTheRegistryAndAMissingKeyAsEmpty() throws Exception {
        List<String> log = new ArrayList<>();
        RefreshSiteLicensesMessage r = run(command(RefreshSiteLicensesMessage.class, "P3-REFRESH", L), RefreshSiteLicensesMessage.class, log);
        assertEquals(List.of(true, "", false), List.of(field(r, "resultOperation"), field(r, "hwKey"), field(r, "licenseValid")));
        // The order is server, dispatch, OneCut, web service and client, and the missing OneCut
        // key comes back as "".
        assertEquals(List.of("CyvivioPlusServer-L", "DispatchServer-L", "", "CyvivioSoapApi-L", "CyvivioPlusClient-L"),
                List.of(field(r, "serverLicenseKey"), field(r, "dispatchLicenseKey"), field(r, "oneCutLicenseKey"),
                        field(r, "webServiceLicenseKey"), field(r, "clientLicenseKey")));
        // The warning text continues after this prefix, so only the start is matched.
        assertTrue(log.stream().anyMatch(l -> l.startsWith("WARNING [Agent] - OneCut License Keys not found.")), log.toString());
    }
}
