/*
 * Checks the artifacts report on a host without the Win32 version API. A revision is installed
 * with one executable placed under a tools folder inside its bin folder. The request must then be
 * answered with errorState true and no report matrix. The reason must also appear in the agent log
 * read from a mark taken before the request.
 */
package com.cyvivio.processors;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.protocol.ArtifactsReportMessage;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 23: the report of the version's binaries needs the Win32 version resources, so here the
 * reply comes back with errorState true and the reason logged.
 */
class ArtifactsReportTest {
    private static final String REV = "280070";

    @BeforeAll
    static void start() throws Exception {
        AgentHarness.start();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        Layout.remove(REV);
    }

    @Test
    void repliesWithErrorStateWithoutTheWin32VersionApi() throws Exception {
        Layout.install(REV);
        // the code names the folder "C:\Program Files\Cyvivio\CyvivioPlus.<rev>\bin": one name here
        Files.createFile(Files.createDirectories(Path.of(Layout.versionDir(REV) + "\\bin", "tools")).resolve("Tool.exe"));
        long log = Layout.logMark();
        Layout.send(ArtifactsReportMessage.class, false, "version", AgentHarness.version("4.0", "", REV));
        // Waits for the reply of this revision only, so replies for other revisions are passed
        // over.
        String reply = Layout.await(false, "ArtifactsReportMessage>", "<revision>" + REV + "</revision>");
        assertEquals("true", Layout.field(reply, "errorState"), reply);
        assertFalse(reply.contains("<reportMatrix>"), reply);
        assertTrue(Layout.logSince(log).contains("Cannot read file versions, the Win32 version API is not available"));
    }
}
