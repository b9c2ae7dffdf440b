/*
 * Shared steps for the version job tests: install and remove lay out and delete version and data
 * folders, and command builds a request for SITE1. exchange sends it and gathers every text sent
 * to the server up to the reply, and reply and logs pick out that reply and a revision's user-log
 * lines. Desktop subscribes to the desktop notices on the agent's broker and filters them with the
 * same logs. A test calls command, then exchange, then reply or logs on the returned list.
 */
package com.cyvivio.processors;

import static com.cyvivio.Layout.dataDir;
import static com.cyvivio.Layout.field;
import static com.cyvivio.Layout.versionDir;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.protocol.Message;

import disserver.DisServerStandIn;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Version layouts with data folders, commands and message exchange for the version jobs' tests
 * (start, stop, delete, activate, switch).
 */
final class VersionJobsFixture {
    static final Path DATA_LINK = Path.of("C:\\ProgramData\\Cyvivio\\Data");
    /**
     * Service name of the name server, which tests register and unregister.
     */
    static final String NAME_SERVICE = "CyvivioNameServiceServer";

    private VersionJobsFixture() {
    }

    /** Lays out version 4.0 with the hotfix: its folder with version.ini, and its data folder with a config.ini when withData. */
    static void install(String hotfix, String rev, boolean withData) throws IOException {
        Layout.install("4.0", hotfix, rev);
        if (withData) {
            // The config.ini lists localhost under USE_SERVERS.
            Layout.write(dataDir(hotfix, rev).resolve("config.ini"), "USE_SERVERS=localhost\n");
        }
    }

    /** Removes the versions' folders and data folders. */
    static void remove(String hotfix, String... revs) {
        for (String rev : revs) {
            Layout.delete(versionDir(rev), dataDir(hotfix, rev));
        }
    }

    /** A VersionMessage command of 4.0 with the hotfix and revision, plus the given fields. */
    static String command(Class<? extends Message> type, String hotfix, String rev, String... more) {
        // version, hotfix and revision come first, then more in name, value order.
        List<String> fields = new ArrayList<>(List.of("version", "4.0", "hotfix", hotfix, "revision", rev));
        fields.addAll(List.of(more));
        return AgentHarness.request(type, "SITE1", "90", fields.toArray(new String[0]));
    }

    /**
     * Sends the command and collects what reaches to.server until a reply of type comes; the last
     * element is that reply.
     */
    static List<String> exchange(String command, Class<? extends Message> type) throws Exception {
        DisServerStandIn standIn = AgentHarness.standIn();
        // drop what earlier jobs left on to.server
        standIn.awaitMessage(false, t -> false, 200);
        List<String> seen = new ArrayList<>();
        AgentHarness.sendText(command, false);
        // Each text is added before the type test, so seen ends with the reply; a reply starts
        // with its type's full class name as XML element, e.g.
        // <com.cyvivio.protocol.StartVersionMessage>. Waits at most 60 s.
        String reply = standIn.awaitMessage(false, t -> seen.add(t) && t.startsWith("<" + type.getName() + ">"), 60_000);
        // On timeout the failure message lists every text that did arrive.
        assertNotNull(reply, "no " + type.getSimpleName() + " reply; got " + seen);
        return seen;
    }

    static String reply(List<String> seen) {
        // Needs a non-empty list, as exchange returns; its last element is the reply.
        return seen.get(seen.size() - 1);
    }

    /** The user-log lines ("LEVEL text") of the revision among the texts. */
    static List<String> logs(List<String> seen, String rev) {
        // Keeps user-log messages whose revision field equals rev and turns each into level, a
        // space and the message, e.g. INFO [Agent] - Cyvivio Service started.
        return seen.stream().filter(t -> t.startsWith("<com.cyvivio.protocol.AgentUserLogMessage>") && rev.equals(field(t, "revision")))
                .map(t -> field(t, "logLevel") + " " + field(t, "message")).collect(Collectors.toList());
    }

    /** Listens to the desktop notices on the agent's broker. */
    static final class Desktop implements AutoCloseable {
        private final Connection connection;
        private final MessageConsumer consumer;

        Desktop() throws JMSException {
            // The connection is started only after the consumer exists, so delivery begins with
            // the subscription in place.
            connection = new ActiveMQConnectionFactory(DisServerStandIn.AGENT_BROKER_URL).createConnection();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // A topic consumer only receives notices published after it exists, which is why a
            // Desktop is opened before the request.
            consumer = session.createConsumer(session.createTopic("VirtualTopic/desktop"));
            connection.start();
        }

        /** The first two notices ("LEVEL text") of the revision that came within 10 s. */
        List<String> notices(String rev) throws JMSException {
            List<String> texts = new ArrayList<>();
            // One 10 s deadline shared by all receives, not 10 s per message.
            long end = System.currentTimeMillis() + 10_000;
            // Stops at two matching notices or at the deadline; notices of other revisions are
            // kept in texts but filtered out by logs.
            while (logs(texts, rev).size() < 2 && System.currentTimeMillis() < end) {
                // Waits for the time left but at least 1 ms, since receive(0) would wait without
                // limit.
                TextMessage m = (TextMessage) consumer.receive(Math.max(1, end - System.currentTimeMillis()));
                if (m != null) {
                    texts.add(m.getText());
                }
            }
            // Fewer than two come back when the deadline passed first.
            return logs(texts, rev);
        }

        @Override
        public void close() throws JMSException {
            // Closing the connection also closes its session and consumer.
            connection.close();
        }
    }
}
