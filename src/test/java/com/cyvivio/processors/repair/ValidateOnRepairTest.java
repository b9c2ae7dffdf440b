/*
 * Installs three revisions, links a lower-case "c:" name to each and sends ValidateOnRepair on the
 * repair queue. validate checks the fixed reply fields and returns areVersionDirectoriesExist. The
 * results depend on the data folders created: 280040 has one at the new data path, 280041 has
 * none, and 280042 has a hotfix and one at the old path. The test also compares JMX connection
 * counts, read through reflection from the broker's management context, before and after the first
 * check.
 */
package com.cyvivio.processors.repair;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.protocol.ValidateOnRepairMessage;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.remote.JMXConnectorServer;

import org.apache.activemq.broker.jmx.ManagementContext;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 26: the repair check sent on the repair queue is answered on to.server.repair: listener
 * alive, queue empty (read over the broker's JMX connector), version folders present.
 */
class ValidateOnRepairTest {
    /**
     * New-style data folder, Data.<revision>, for 280040.
     */
    private static final Path NEW_DATA = Path.of("C:\\ProgramData\\Cyvivio\\Data.280040");
    /**
     * Old-style data folder for 280042, the revision sent with hotfix 271000.
     */
    private static final Path OLD_DATA = Path.of("C:\\ProgramData\\CyvivioPlusData.280042");

    @BeforeAll
    static void start() throws Exception {
        AgentHarness.start();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // Removes each version and its lower-case link; deleteIfExists removes only the link.
        for (String revision : new String[]{"280040", "280041", "280042"}) {
            Layout.remove(revision);
            Files.deleteIfExists(lowerCase(revision));
        }
        // deleteDirectory removes each data folder with its contents.
        FileUtils.deleteDirectory(NEW_DATA.toFile());
        FileUtils.deleteDirectory(OLD_DATA.toFile());
    }

    /** The version folder under the name the validators write ("c:\..."): the same folder on Windows. */
    private static Path lowerCase(String revision) {
        // Replaces the first character of the version path with a lower-case c, e.g. C:\...
        // becomes c:\...; off Windows the two are different paths, hence the link.
        return Path.of("c" + Layout.versionDir(revision).toString().substring(1));
    }

    private static String validate(String hotfix, String revision) throws Exception {
        // The link's target is the version folder's bare name, a relative target resolved beside
        // the link.
        Files.createSymbolicLink(lowerCase(revision), Layout.install(revision).getFileName());
        // The true flag selects the repair queues, both for sending and for awaiting the reply.
        Layout.send(ValidateOnRepairMessage.class, true, "version", "4.0", "hotfix", hotfix, "revision", revision);
        String reply = Layout.await(true, "ValidateOnRepairMessage>", "<revision>" + revision + "</revision>");
        assertEquals("LOCALHOST", Layout.field(reply, "host"));
        assertEquals("true", Layout.field(reply, "agentQueueListenerAlive"));
        assertEquals("true", Layout.field(reply, "agentQueueEmpty"));
        assertEquals("false", Layout.field(reply, "areVersionDirectoriesLocked"));
        return Layout.field(reply, "areVersionDirectoriesExist");
    }

    /** The connections open on the agent's JMX connector. */
    private static int jmxConnections() throws Exception {
        // connectorServer is not public in ManagementContext, so it is read through reflection.
        Field server = ManagementContext.class.getDeclaredField("connectorServer");
        server.setAccessible(true);
        // getConnectionIds lists the connections open on the connector; its length is the count.
        return ((JMXConnectorServer) server.get(DisAgentImpl.getInstance().getBrokerService().getManagementContext())).getConnectionIds().length;
    }

    @Test
    void answersOnTheRepairQueue() throws Exception {
        long log = Layout.logMark();
        // Counted before the check, so the count after it can be compared with this one.
        int connections = jmxConnections();
        Files.createDirectories(NEW_DATA);
        assertEquals("true", validate("", "280040"));
        // the queue size came over JMX, not from the fallback a failed JMX query takes, and the
        // connection for it is closed
        assertFalse(Layout.logSince(log).contains("queueIsEmpty"), "the JMX query failed");
        assertEquals(connections, jmxConnections(), "JMX connection left open");
        // without its data folder the version's folders are not all there
        assertEquals("false", validate("", "280041"));
        // a hotfix up to 271530 keeps its data in the old place
        Files.createDirectories(OLD_DATA);
        assertEquals("true", validate("271000", "280042"));
    }
}
