/*
 * Checks that the agent's embedded ActiveMQ broker restarts under a new name when its network
 * bridge drops after a new version becomes active, and that the rebuilt listeners answer at once.
 * The test installs and activates a revision and stops the bridge to trigger the rename. It then
 * scans to see the version active, reads a queue size over JMX, and stops and restarts the bridge
 * to get a status message. Every step reads the broker anew through broker(), because a restart
 * replaces it in the shared singleton agent. The after-all hook brings the broker back under the
 * no-active-version name.
 */
package com.cyvivio.advisory;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.protocol.ScanInstalledVersionsOnHostMessage;

import javax.management.ObjectName;

import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 27: when the bridge to the server comes up the agent sends CyvivioServiceStatus; on a bridge
 * event after a new active version the broker restarts under the new name, and the rebuilt
 * listeners take commands and advisories at once.
 */
class NetworkBridgeAdvisoryTest {
    private static final String REV = "280090";
    /**
     * Broker name the agent carries while no version is active; both the test and the teardown
     * wait for it to come back.
     */
    private static final String NO_ACTIVE = "DIS-Agent-000000-LOCALHOST--NO_ACTIVE_VERSION";

    @BeforeAll
    static void start() throws Exception {
        AgentHarness.start();
    }

    @AfterAll
    static void restore() throws Exception {
        Layout.remove();
        // A rename back is needed only when the test stopped before its own final rename to the
        // no-active name.
        if (!broker().getBrokerName().equals(NO_ACTIVE)) {
            renameOnBridgeDown(NO_ACTIVE);
        }
        Layout.remove(REV);
    }

    private static BrokerService broker() {
        return DisAgentImpl.getInstance().getBrokerService();
    }

    /** The bridge goes down: the advisory renames (restarts) the broker, whose own bridge comes up. */
    private static void renameOnBridgeDown(String name) throws Exception {
        broker().getNetworkConnectors().get(0).stop();
        // Polls every 100 ms for up to 30 s until the broker has the wanted name, is started and
        // its first connector has an active bridge again. If time runs out, only the name is
        // asserted below.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && !(broker().getBrokerName().equals(name)
                && broker().isStarted() && !broker().getNetworkConnectors().get(0).activeBridges().isEmpty()); ) {
            Thread.sleep(100);
        }
        assertEquals(name, broker().getBrokerName());
    }

    private static String scan() throws Exception {
        Layout.send(ScanInstalledVersionsOnHostMessage.class, false);
        return Layout.await(false, "ScanInstalledVersionsOnHostMessage>");
    }

    @Test
    void newActiveVersionRenamesBrokerAndAgentKeepsAnswering() throws Exception {
        Layout.install(REV);
        Layout.activate(REV);
        renameOnBridgeDown("DIS-Agent-000000-LOCALHOST--4.0." + REV);
        // answered at once by the rebuilt listener (the old one would come back after 30 s)
        long sent = System.currentTimeMillis();
        assertEquals("ACTIVE", Layout.field(Layout.entry(scan(), REV), "status"));
        // The scan reply must come within 10 s of sending, well under the 30 s the old listener
        // would take.
        assertTrue(System.currentTimeMillis() - sent < 10_000);
        // the JMX connector came back with the broker
        assertEquals(0L, Layout.jmx().getAttribute(new ObjectName("org.apache.activemq:type=Broker,brokerName=" + broker().getBrokerName()
                + ",destinationType=Queue,destinationName=Consumer.localhost.VirtualTopic.hosts"), "QueueSize"));

        // a bridge restart without a rename: the rebuilt advisory listener sends the status, also
        // when the bridge goes down (it waits on the agent until the bridge is back)
        broker().getNetworkConnectors().get(0).stop();
        assertNotNull(Layout.waitingOnAgent("CyvivioServiceStatusMessage>"), "no status while the bridge was down");
        broker().getNetworkConnectors().get(0).start();
        Layout.await(false, "CyvivioServiceStatusMessage>", "<host>LOCALHOST</host>", "<running>false</running>");

        Layout.remove();
        renameOnBridgeDown(NO_ACTIVE);
        scan();
    }
}
