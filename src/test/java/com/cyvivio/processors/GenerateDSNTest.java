/*
 * Runs GenerateDSN for a DSN, then checks the values the import left under its ODBC.INI key and
 * its entry in ODBC Data Sources by reading them back with reg query. Both DSNs are deleted before
 * the tests and again after them, so the values seen come only from this run.
 */
package com.cyvivio.processors;

import static com.cyvivio.Layout.exitAndOutput;
import static com.cyvivio.Layout.field;
import static com.cyvivio.processors.ConfigJobsFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.protocol.GenerateDSNMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 9: the DSN's .reg file written from the message and imported by reg.exe (the reg stand-in). */
class GenerateDSNTest {
    private static final String ODBC = "HKLM\\SOFTWARE\\ODBC\\ODBC.INI\\";

    @BeforeAll
    static void start() throws Exception {
        // Cleaning first removes what an earlier run left behind.
        cleanUp();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        for (String dsn : new String[]{"P3DSN", "P3TRUST"}) {
            exitAndOutput("reg", "delete", ODBC + dsn, "/f");
            // Only the value named after the DSN is deleted, because the ODBC Data Sources key is
            // shared.
            exitAndOutput("reg", "delete", ODBC + "ODBC Data Sources", "/v", dsn, "/f");
        }
    }

    static String generate(String dsn, String db, String type, String lastUser) throws Exception {
        // The site includes the DSN name, so each reply is matched to its own request.
        GenerateDSNMessage reply = run(command(GenerateDSNMessage.class, "P3-DSN-" + dsn, null, "dsnName", dsn, "dbName", db,
                "sqlServer", "sql.invalid\\P3", "type", type, "lastUser", lastUser), GenerateDSNMessage.class);
        assertEquals("LOCALHOST", field(reply, "hostName"));
        return exitAndOutput("reg", "query", ODBC + dsn);
    }

    @Test
    void importsTheDsnIntoTheRegistry() throws Exception {
        // a named instance and a domain user: their backslashes reach the registry
        String dsn = generate("P3DSN", "P3DB", "SQL", "CORP\\sa");
        for (String v : new String[]{"Driver    REG_SZ    C:\\Windows\\system32\\sqlncli11.dll", "Description    REG_SZ    P3DSN",
                "Server    REG_SZ    sql.invalid\\P3", "Database    REG_SZ    P3DB", "Trusted_Connection    REG_SZ    No", "LastUser    REG_SZ    CORP\\sa"}) {
            // reg query prints each value on its own CRLF-ended, indented line as name, type and
            // data separated by four spaces, so the check matches whole lines.
            assertTrue(dsn.contains("\r\n    " + v + "\r\n"), dsn);
        }
        assertTrue(exitAndOutput("reg", "query", ODBC + "ODBC Data Sources", "/v", "P3DSN").contains("P3DSN    REG_SZ    SQL Server Native Client 11.0"));
        // trusted, without last user; and none without a database
        dsn = generate("P3TRUST", "P3DB", "WIN", "");
        // Type WIN gives Trusted_Connection Yes, and an empty lastUser writes no LastUser value.
        assertTrue(dsn.contains("Trusted_Connection    REG_SZ    Yes") && !dsn.contains("LastUser"), dsn);
        // A database of "null" imports no DSN, so the query result starts with "1:".
        assertTrue(generate("P3TRUST2", "null", "WIN", "").startsWith("1:"));
    }
}
