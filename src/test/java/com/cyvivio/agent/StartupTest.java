package com.cyvivio.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.protocol.ScanInstalledVersionsOnHostMessage;

import disserver.DisServerStandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.jms.TextMessage;

import org.apache.activemq.network.NetworkConnector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 25, start-up: config download, broker, bridge to the server, status to the server, and a
 * command from the server reaching its handler.
 */
class StartupTest {

    @BeforeAll
    static void startAgent() throws Exception {
        AgentHarness.start();
    }

    @Test
    void downloadsConfigConf() throws Exception {
        Path downloaded = Path.of(System.getProperty("user.dir"), "config.conf");
        // Compares the whole file text, so any difference fails, not only a missing setting.
        assertEquals(Files.readString(DisServerStandIn.defaultConfigConf()), Files.readString(downloaded));
    }

    @Test
    void startsBrokerAndBridgesToServer() throws Exception {
        DisAgentImpl agent = DisAgentImpl.getInstance();
        assertNotNull(agent);
        assertEquals("LOCALHOST", agent.getHostName());
        assertTrue(agent.getBrokerService().isStarted());
        // on the address of agentip.txt
        assertEquals("127.0.0.1", agent.getBrokerService().getTransportConnectors().get(0).getServer().getSocketAddress().getAddress().getHostAddress());
        NetworkConnector bridge = agent.getBrokerService().getNetworkConnectors().get(0);
        assertFalse(bridge.activeBridges().isEmpty());
        assertTrue(AgentHarness.startupStatus().contains("<host>LOCALHOST</host>"), AgentHarness.startupStatus());
    }

    @Test
    void repliesWaitingForTheServerDoNotExpire() throws Exception {
        NetworkConnector bridge = DisAgentImpl.getInstance().getBrokerService().getNetworkConnectors().get(0);
        bridge.stop();
        try {
            // The request asks for a 60 s time to live, yet the reply held on the agent while the
            // bridge is down must have JMS expiration 0, which means it never expires.
            AgentHarness.sendText(AgentHarness.request(ScanInstalledVersionsOnHostMessage.class, "P4-TTL", "60"), false);
            TextMessage reply = Layout.waitingOnAgent("ScanInstalledVersionsOnHostMessage>");
            assertNotNull(reply, "no reply waiting on to.server");
            assertEquals(0, reply.getJMSExpiration());
        } finally {
            // Restarting here keeps the shared agent bridged for the other tests even when an
            // assertion failed.
            bridge.start();
        }
    }

    @Test
    void commandFromServerReachesItsHandler() throws Exception {
        Path scan = DisServerStandIn.defaultConfigConf().resolveSibling("examples/scan.xml");
        AgentHarness.sendText(Files.readString(scan), false);
        String reply = AgentHarness.awaitReplyText(ScanInstalledVersionsOnHostMessage.class, false, 60_000);
        assertNotNull(reply, "no ScanInstalledVersionsOnHostMessage reply");
        assertTrue(reply.contains("<host>LOCALHOST</host>"), reply);
        assertTrue(reply.contains("<cyvivioVersions"), reply);
    }
}
