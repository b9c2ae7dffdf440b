/*
 * Sends UpdateDSCredentials for version A and checks the updated flag and the user log, once with
 * CyvivioService created through sc and once after it is deleted. In the first case the account
 * the service runs as is read back with wmic. The AfterAll deletes the service, and the second
 * test calls the same method first to remove it.
 */
package com.cyvivio.processors;

import static com.cyvivio.Layout.exitAndOutput;
import static com.cyvivio.Layout.field;
import static com.cyvivio.processors.ConfigJobsFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.protocol.UpdateDSCredentialsMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * Job 18: CyvivioService set to run as the DS user. The "log on as a service" right (Win32 LSA) fails
 * here and is only logged; the service goes through the sc stand-in.
 */
class UpdateDSCredentialsTest {

    @AfterAll
    static void cleanUp() throws Exception {
        exitAndOutput("sc", "delete", "CyvivioService");
    }

    /**
     * Runs the command for site with the DS user CORP\dsuser, gathers the user-log lines into log
     * and returns the reply's updated field.
     */
    static Object update(String site, List<String> log) throws Exception {
        return field(run(command(UpdateDSCredentialsMessage.class, site, A, "dsUser", "CORP\\dsuser", "dsUserPassword", "pw",
                "nameServers", "<string>ns1.invalid</string>"), UpdateDSCredentialsMessage.class, log), "updated");
    }

    @Test
    void setsTheLogonAccountOfTheService() throws Exception {
        // The service must exist before the update, which re-creates it.
        exitAndOutput("sc", "create", "CyvivioService", "binpath=", "CyvivioService.exe");
        List<String> log = new ArrayList<>();
        assertEquals(true, update("P3-DSCRED", log), log.toString());
        assertTrue(log.contains("INFO [Agent] - CyvivioService re-created"), log.toString());
        // /format:value prints name=value lines, so the account appears as StartName=...
        String account = exitAndOutput("wmic", "service", "where", "name = 'CyvivioService'", "get", "StartName", "/format:value");
        assertTrue(account.contains("StartName=CORP\\dsuser"), account);
    }

    /** sc's 1060 (no such service) arrives as 36 (Linux keeps the low byte): the service counts as there, sc config fails. */
    @Test
    void withoutTheServiceTheUpdateFails() throws Exception {
        // Deletes the service so that the update runs without it.
        cleanUp();
        List<String> log = new ArrayList<>();
        assertEquals(false, update("P3-DSCRED-NONE", log));
        assertTrue(log.contains("ERROR [Agent] - Cannot re-create CyvivioService. Exit code: -1"), log.toString());
    }
}
