package com.cyvivio.agent;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.protocol.StopVersionMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 31: AgentOperationHeartbeatPeriodMillis set over the agent's JMX connector changes how often
 * a running operation's heartbeats come. The operation is a StopVersion of a service that takes
 * 10 s to stop (it ignores the stop request until net kills it).
 */
class HeartbeatPeriodTest {
    private static final String REV = "280060";

    @BeforeAll
    static void start() throws Exception {
        AgentHarness.start();
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // Puts the harness default period back so later tests on the same agent see the usual
        // heartbeat rate.
        AgentHarness.setHeartbeatPeriodMillis(AgentHarness.HEARTBEAT_PERIOD_MILLIS);
        Layout.removeService(REV);
    }

    @Test
    void periodSetOverJmxChangesTheHeartbeatInterval() throws Exception {
        Layout.registerService(REV, "trap '' TERM\nexec sleep 600");
        assertTrue(Layout.run("net", "start", "CyvivioService").contains("started successfully"));
        Layout.send(StopVersionMessage.class, false, "version", "4.0", "hotfix", "", "revision", REV);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z");
        List<Long> beats = new ArrayList<>();
        String reply = AgentHarness.standIn().awaitMessage(false, text -> {
            try {
                if (text.contains("OnHostVersionOperationHeartbeatMessage>") && text.contains("<revision>" + REV + "</revision>")
                        && beats.add(format.parse(Layout.field(text, "agentDate")).getTime()) && beats.size() == 3) {
                    Layout.jmx().setAttribute(new ObjectName("com.cyvivio.dis:type=DisAgent,name=Configuration"),
                            new Attribute("AgentOperationHeartbeatPeriodMillis", 3000L));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return text.contains("StopVersionMessage>");
        }, 30_000);
        assertNotNull(reply, "no StopVersion reply");
        assertEquals("true", Layout.field(reply, "stopped"));
        // Five beats are needed so the last gap, between the last two beats, falls wholly after
        // the change made at the third.
        assertTrue(beats.size() >= 5, beats.toString());
        long first = beats.get(1) - beats.get(0);
        long last = beats.get(beats.size() - 1) - beats.get(beats.size() - 2);
        // The first gap lies between beats 0 and 1, before any change. Both gaps get a margin of a
        // few hundred ms around their period.
        assertTrue(first > 800 && first < 1500, "interval at 1000 ms: " + first);
        assertTrue(last > 2800 && last < 3500, "interval at 3000 ms: " + last);
    }
}
