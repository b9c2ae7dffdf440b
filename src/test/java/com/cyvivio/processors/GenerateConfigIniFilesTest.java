/*
 * Sends GenerateConfigIniFiles with a list of name servers and reads back the config.ini written
 * into the version's data folder, checking the NAME_SERVICE section and when a DUAL_SERVERS line
 * appears; a version without a folder gets no file.
 */
package com.cyvivio.processors;

import static com.cyvivio.processors.ConfigJobsFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.protocol.GenerateConfigIniFilesMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Job 8: the version's config.ini from the name servers; the code writes "<data folder>\config.ini", one name here. */
class GenerateConfigIniFilesTest {

    @AfterAll
    static void cleanUp() throws Exception {
        remove(B, NONE);
    }

    static String generate(String rev, String... nameServers) throws Exception {
        List<String> log = new ArrayList<>();
        // The servers are sent as <string> elements, so "ns1", "localhost" becomes
        // "<string>ns1</string><string>localhost</string>".
        run(command(GenerateConfigIniFilesMessage.class, "P3-INI", rev, "nameservers",
                "<string>" + String.join("</string><string>", nameServers) + "</string>"), GenerateConfigIniFilesMessage.class, log);
        // This line is expected even when nothing is written, as in the NONE case.
        assertTrue(log.contains("INFO [Agent] - [config.ini] file generated"), log.toString());
        Path ini = Path.of(data(rev) + "\\config.ini");
        // null stands for "no file written", which the NONE case asserts.
        return Files.exists(ini) ? Files.readString(ini) : null;
    }

    @Test
    void writesTheNameServersWithTheDualServerWhereThisHostIsOneOfSeveral() throws Exception {
        install(B);
        String ini = generate(B, "localhost");
        // The lines end in CRLF, and the section order is fixed.
        assertTrue(ini.startsWith("[NAME_SERVICE]\r\nUSE_SERVERS=localhost\r\n[AvoidProcessDump]\r\nDTK_MODULES_EXCEPTIONS="), ini);
        assertTrue(ini.endsWith("libcef.dll\r\n[DtkFlags]\r\n"), ini);
        // With localhost among three servers, DUAL_SERVERS is ns1.invalid.
        assertTrue(generate(B, "ns1.invalid", "localhost", "ns2.invalid")
                .startsWith("[NAME_SERVICE]\r\nUSE_SERVERS=ns1.invalid localhost ns2.invalid\r\nDUAL_SERVERS=ns1.invalid\r\n[AvoidProcessDump]"));
        // Without localhost in the list, no DUAL_SERVERS line is written.
        assertFalse(generate(B, "ns1.invalid", "ns2.invalid").contains("DUAL_SERVERS"));
        // without the version folder nothing is written, and the reply still goes
        remove(NONE);
        assertNull(generate(NONE, "localhost"));
    }
}
