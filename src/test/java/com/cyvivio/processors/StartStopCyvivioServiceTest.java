/*
 * Registers a service for revision 280020 that runs a long sleep, then sends start and stop
 * commands to the agent. Each reported serviceStatus is checked against the running process and
 * the sc query output. The AfterAll removes the service registration.
 */
package com.cyvivio.processors;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.protocol.StartStopCyvivioServiceMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 14: start and stop of CyvivioService through the net / sc stand-ins; serviceStatus follows
 * the service, and the user logs name the active version.
 */
class StartStopCyvivioServiceTest {
    private static final String REV = "280020";

    @BeforeAll
    static void start() throws Exception {
        AgentHarness.start();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        Layout.removeService(REV);
    }

    /**
     * Sends one command, waits for the user log naming the command and revision, then for the
     * reply, and returns that reply's serviceStatus.
     */
    private static String command(String command) throws Exception {
        Layout.send(StartStopCyvivioServiceMessage.class, false, "site", "SITE1", "command", command);
        Layout.await(false, "Executing [" + command + "] for Cyvivio Service...", "<revision>" + REV + "</revision>");
        return Layout.field(Layout.await(false, "StartStopCyvivioServiceMessage>"), "serviceStatus");
    }

    @Test
    void startsAndStopsTheService() throws Exception {
        Layout.registerService(REV, "exec sleep 600");
        assertEquals("RUNNING", command("start"));
        assertTrue(Layout.running(Layout.SERVICE));
        assertEquals("NOT STARTED", command("stop"));
        // sc query prints the state code before its name; state 1 is STOPPED.
        assertTrue(Layout.run("sc", "query", "CyvivioService").contains("1  STOPPED"));
    }
}
