/*
 * Lays out version 282000 without a data folder, registers its two services as sleeping processes
 * and drives StartVersion and StopVersion through exchange. Each step is checked by the reply
 * flag, the revision's user-log lines and whether each service process runs. The second test
 * unregisters the name service so that its start fails. Each test registers the services it needs,
 * and the AfterAll unregisters both and removes the version.
 */
package com.cyvivio.processors;

import static com.cyvivio.Layout.SERVICE;
import static com.cyvivio.Layout.field;
import static com.cyvivio.Layout.registerService;
import static com.cyvivio.Layout.running;
import static com.cyvivio.Layout.unregister;
import static com.cyvivio.Layout.versionDir;
import static com.cyvivio.processors.VersionJobsFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivio.AgentHarness;
import com.cyvivio.protocol.StartVersionMessage;
import com.cyvivio.protocol.StopVersionMessage;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 15 StartVersion and 16 StopVersion: the version's services started with net start (the name
 * server first, when a name server of the request is this host) and stopped with net stop.
 */
class StartStopVersionTest {
    private static final String REV = "282000";

    @BeforeAll
    static void layOut() throws Exception {
        AgentHarness.start();
        // false: the version gets no data folder or config.ini.
        install("", REV, false);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        unregister(SERVICE, NAME_SERVICE);
        remove("", REV);
    }

    /**
     * Sends StartVersion with localhost as the only name server, the case in which the name
     * service is started first; returns every text seen up to and including the reply.
     */
    private static List<String> start() throws Exception {
        return exchange(command(StartVersionMessage.class, "", REV, "nameservers", "<string>localhost</string>"), StartVersionMessage.class);
    }

    @Test
    void startsAndStopsTheServices() throws Exception {
        registerService(SERVICE, REV, versionDir(REV), "exec sleep 300");
        registerService(NAME_SERVICE, REV, versionDir(REV), "exec sleep 300");

        List<String> seen = start();
        assertEquals("true", field(reply(seen), "started"));
        assertTrue(logs(seen, REV).containsAll(List.of("INFO [Agent] - CyvivioNameServiceServer Service started",
                "INFO [Agent] - Cyvivio Service started")), seen.toString());
        assertTrue(running(SERVICE));
        assertTrue(running(NAME_SERVICE));

        // a service already running counts as started (net start exits 2 with that message)
        seen = start();
        // On the second start only the main service's log line is required.
        assertTrue(logs(seen, REV).contains("INFO [Agent] - Cyvivio Service started"), seen.toString());

        // StopVersion needs no name server list; both processes must be gone afterwards.
        seen = exchange(command(StopVersionMessage.class, "", REV), StopVersionMessage.class);
        assertEquals("true", field(reply(seen), "stopped"));
        assertTrue(logs(seen, REV).contains("INFO [Agent] - Cyvivio Version [4.0." + REV + "] stopped"), seen.toString());
        assertFalse(running(SERVICE));
        assertFalse(running(NAME_SERVICE));
    }

    @Test
    void failedNameServerStartLeavesCyvivioServiceStopped() throws Exception {
        registerService(SERVICE, REV, versionDir(REV), "exec sleep 300");
        // With the name service unregistered, its start fails with an invalid service name.
        unregister(NAME_SERVICE);

        List<String> seen = start();
        // the reply says started whatever happened; the failure is in the user log
        assertEquals("true", field(reply(seen), "started"));
        // startsWith lets more text follow the error message.
        assertTrue(logs(seen, REV).stream().anyMatch(l -> l.startsWith("ERROR [Agent] - Start CyvivioNameServiceServer Service failed. Error: The service name is invalid.")),
                seen.toString());
        // Once the name server's start failed, the main service must not have been started.
        assertFalse(running(SERVICE));
    }
}
