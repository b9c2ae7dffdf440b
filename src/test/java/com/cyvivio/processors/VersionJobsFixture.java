package com.cyvivio.processors;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cyvivio.AgentHarness;
import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.CyvivioDirectories;

import disserver.DisServerStandIn;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.io.FileUtils;

/**
 * Version layouts, service registrations and message exchange for the version jobs' tests
 * (start, stop, delete, activate, switch).
 */
final class VersionJobsFixture {
    static final Path ACTIVE = Path.of("C:\\Program Files\\Cyvivio\\CyvivioPlus");
    static final Path DATA_LINK = Path.of("C:\\ProgramData\\Cyvivio\\Data");
    static final String SERVICE = "CyvivioService";
    static final String NAME_SERVICE = "CyvivioNameServiceServer";

    private VersionJobsFixture() {
    }

    static Path versionDir(String rev) {
        return Path.of(ACTIVE + "." + rev);
    }

    static Path dataDir(String hotfix, String rev) {
        return Path.of(CyvivioDirectories.getCyvivioPlusDataPathWithRevision(hotfix, rev));
    }

    /** Lays out version 4.0 with the hotfix: its folder with version.ini, and its data folder when withData. */
    static void install(String hotfix, String rev, boolean withData) throws IOException {
        Files.createDirectories(versionDir(rev));
        Files.writeString(versionDir(rev).resolve("version.ini"), "Version=4.0\nHotfix=" + hotfix + "\nRevision=" + rev + "\n");
        if (withData) {
            Files.createDirectories(dataDir(hotfix, rev));
            Files.writeString(dataDir(hotfix, rev).resolve("config.ini"), "USE_SERVERS=localhost\n");
        }
    }

    static void remove(String hotfix, String... revs) throws IOException {
        for (String rev : revs) {
            FileUtils.deleteDirectory(versionDir(rev).toFile());
            FileUtils.deleteDirectory(dataDir(hotfix, rev).toFile());
        }
    }

    /** Registers the service fresh in the sc stand-in, run by a script in the version's bin folder. */
    static void register(String service, String rev) throws Exception {
        Path exe = versionDir(rev).resolve("bin").resolve(service + ".exe");
        Files.createDirectories(exe.getParent());
        Files.writeString(exe, "#!/bin/sh\nexec sleep 300\n");
        Files.setPosixFilePermissions(exe, PosixFilePermissions.fromString("rwxr-xr-x"));
        unregister(service);
        // quoted inside, as the agent registers it, so the blank in Program Files stays in the name
        run("sc", "create", service, "binpath=", "\"\\\"" + versionDir(rev) + "\\bin\\" + service + ".exe\\\"\"");
    }

    static void unregister(String... services) throws Exception {
        for (String service : services) {
            run("net", "stop", service);
            run("sc", "delete", service);
        }
    }

    static boolean running(String service) throws Exception {
        return run("sc", "query", service).contains("4  RUNNING");
    }

    /** Runs a stand-in; its output. */
    static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    /** A VersionMessage command of 4.0 with the hotfix and revision, plus the given fields. */
    static String command(Class<? extends Message> type, String hotfix, String rev, String... more) {
        List<String> fields = new ArrayList<>(List.of("cyvivioSite", "SITE1", "maxTimeExecutionSec", "90",
                "version", "4.0", "hotfix", hotfix, "revision", rev));
        fields.addAll(List.of(more));
        return AgentHarness.command(type, fields.toArray(new String[0]));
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
        String reply = standIn.awaitMessage(false, t -> seen.add(t) && t.startsWith("<" + type.getName() + ">"), 60_000);
        assertNotNull(reply, "no " + type.getSimpleName() + " reply; got " + seen);
        return seen;
    }

    static String reply(List<String> seen) {
        return seen.get(seen.size() - 1);
    }

    /** The user-log lines ("LEVEL text") of the revision among the texts. */
    static List<String> logs(List<String> seen, String rev) {
        return seen.stream().filter(t -> t.startsWith("<com.cyvivio.protocol.AgentUserLogMessage>") && rev.equals(field(t, "revision")))
                .map(t -> field(t, "logLevel") + " " + field(t, "message")).collect(Collectors.toList());
    }

    /** The text of the first element name in xml, or null. */
    static String field(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static Path agentLog() throws IOException {
        try (var logs = Files.list(Path.of("c:/ProgramData/Cyvivio.DIS/Logs"))) {
            return logs.filter(f -> f.toString().endsWith(".log")).findFirst().orElseThrow();
        }
    }

    /** What the agent logged after the first mark bytes of its log. */
    static String agentLogSince(long mark) throws IOException {
        byte[] all = Files.readAllBytes(agentLog());
        return new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
    }

    /** Listens to the desktop notices on the agent's broker. */
    static final class Desktop implements AutoCloseable {
        private final Connection connection;
        private final MessageConsumer consumer;

        Desktop() throws JMSException {
            connection = new ActiveMQConnectionFactory(DisServerStandIn.AGENT_BROKER_URL).createConnection();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            consumer = session.createConsumer(session.createTopic("VirtualTopic/desktop"));
            connection.start();
        }

        /** The first two notices ("LEVEL text") of the revision that came within 10 s. */
        List<String> notices(String rev) throws JMSException {
            List<String> texts = new ArrayList<>();
            long end = System.currentTimeMillis() + 10_000;
            while (logs(texts, rev).size() < 2 && System.currentTimeMillis() < end) {
                TextMessage m = (TextMessage) consumer.receive(Math.max(1, end - System.currentTimeMillis()));
                if (m != null) {
                    texts.add(m.getText());
                }
            }
            return logs(texts, rev);
        }

        @Override
        public void close() throws JMSException {
            connection.close();
        }
    }
}
