package com.cyvivio;

import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.agent.DisAgentMXBeanConfiguration;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.Message;

import disserver.DisServerStandIn;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.management.Attribute;
import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;

/**
 * Shared by all tests (one JVM, working folder target/agent-home): starts the DIS server
 * stand-in once, then the agent exactly as main starts it, and waits until the agent's first
 * CyvivioServiceStatusMessage came over the network bridge. Commands go from the stand-in to
 * the agent's queue; replies are read from what reached to.server (or to.server.repair).
 */
public final class AgentHarness {
    /** The host name given to the agent; its queue is Consumer.localhost.VirtualTopic.hosts. */
    public static final String HOST = "localhost";
    /**
     * Upper bound for the agent's first status message; the wait also ends early if the agent's
     * main thread dies.
     */
    private static final long START_TIMEOUT_MILLIS = 120_000;
    /**
     * Short period used by the tests, so an operation that waits whole heartbeat periods finishes
     * in seconds.
     */
    public static final long HEARTBEAT_PERIOD_MILLIS = 1000;
    /** The Windows stand-ins, first on PATH (see the surefire configuration). */
    private static final String STAND_INS = "../../stubs/windows/bin";

    /**
     * Non-null once start has run, so it also marks that the setup has already been done.
     */
    private static DisServerStandIn standIn;
    private static String startupStatus;

    private AgentHarness() {
    }

    /**
     * Synchronized and idempotent: calls after the first return at once, so every test class can
     * call it.
     */
    public static synchronized void start() throws Exception {
        if (standIn != null) {
            return;
        }
        // The agent loads its own log4j2.xml when its class initialises; that must come before
        // the stand-in's broker logs anything.
        Class.forName(DisAgentImpl.class.getName());
        // A fresh broker store, so no command of an earlier run is delivered again.
        FileUtils.deleteDirectory(new File("C:/ProgramData/Cyvivio.DIS/AgentDb/broker"));

        standIn = new DisServerStandIn(DisServerStandIn.defaultConfigConf());
        standIn.start();
        // The address to listen on, in the file beside the agent's code as an editor leaves it
        // (with a line end); it goes when the tests end.
        Path agentIp = Path.of(DisAgentImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolveSibling("agentip.txt");
        // The trailing newline stays on purpose, so the agent's reading of this file must cope
        // with a line end.
        Files.writeString(agentIp, "127.0.0.1\n");
        agentIp.toFile().deleteOnExit();

        Thread agent = new Thread(() -> {
            try {
                // Runs with the argument order main expects; the last argument is HOST, which
                // names the agent's queue.
                DisAgentImpl.main(new String[]{"localhost", "localhost", "DisAgent", HOST});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "DisAgent main");
        // A daemon thread, so the agent never keeps the test JVM alive after the tests finish.
        agent.setDaemon(true);
        agent.start();

        // Fixed paths where the agent runs two Windows stand-ins: under its working folder, and
        // beside its code (target/classes here, the jar's folder when deployed).
        link(Path.of("batches", "RegistryCyvivioToSQLite.exe"), "RegistryCyvivioToSQLite.exe");
        // The 7z link sits under the agent's code location, so it follows wherever the classes
        // were loaded from.
        link(Path.of(DisAgentImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("7zip/7z.exe"), "7z.exe");

        long end = System.currentTimeMillis() + START_TIMEOUT_MILLIS;
        // Polls in 1 s slices so that a dead agent thread or the deadline ends the wait without
        // using the whole timeout.
        while (startupStatus == null && agent.isAlive() && System.currentTimeMillis() < end) {
            startupStatus = standIn.awaitMessage(false, t -> t.contains("CyvivioServiceStatusMessage"), 1000);
        }
        // Null here means the agent died or the timeout passed with no status message, and setup
        // stops.
        if (startupStatus == null) {
            throw new IllegalStateException("The agent sent no CyvivioServiceStatusMessage to the stand-in");
        }
        // Operations wait whole heartbeat periods (an abort waits two); the tests use short ones.
        // The MXBean is registered with the first operation; here it is made at once.
        DisAgentMXBeanConfiguration.getInstance();
        // Setting the attribute needs the MXBean registered, which is why getInstance comes just
        // before it.
        setHeartbeatPeriodMillis(HEARTBEAT_PERIOD_MILLIS);
    }

    /** Sets the JMX attribute AgentOperationHeartbeatPeriodMillis, as an operator would. */
    public static void setHeartbeatPeriodMillis(long millis) throws Exception {
        // Goes through the platform MBean server by name, so it changes the same value an operator
        // would change over JMX.
        ManagementFactory.getPlatformMBeanServer().setAttribute(
                new ObjectName("com.cyvivio.dis:type=DisAgent,name=Configuration"),
                new Attribute("AgentOperationHeartbeatPeriodMillis", millis));
    }

    private static void link(Path link, String standIn) throws IOException {
        // toAbsolutePath gives a relative one-name path a parent, so the folder can be made first.
        Files.createDirectories(link.toAbsolutePath().getParent());
        // An old link from an earlier run is removed, because createSymbolicLink fails when the
        // name exists.
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, Path.of(STAND_INS, standIn).toAbsolutePath());
    }

    /** A command as the server writes it: the message's XML with the given simple fields. */
    public static String command(Class<? extends Message> type, String... namesAndValues) {
        // The element is named by the class's full name, e.g. a class T in package p with
        // ("a","1") gives <p.T><a>1</a></p.T>.
        StringBuilder xml = new StringBuilder("<").append(type.getName()).append(">");
        // Arguments must alternate name and value; an odd count throws
        // ArrayIndexOutOfBoundsException at the last name. Values are inserted as given, so they
        // must already be valid XML text.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            xml.append('<').append(namesAndValues[i]).append('>').append(namesAndValues[i + 1])
                    .append("</").append(namesAndValues[i]).append('>');
        }
        return xml.append("</").append(type.getName()).append(">").toString();
    }

    /** A request as the server writes it: its site and seconds to run (maxTimeExecutionSec), then the given fields. */
    public static String request(Class<? extends Message> type, String site, String seconds, String... namesAndValues) {
        // The site and time lead the other fields, e.g. request(T, "S", "60", "x", "1") becomes
        // the fields cyvivioSite=S, maxTimeExecutionSec=60 and x=1.
        return command(type, Stream.concat(Stream.of("cyvivioSite", site, "maxTimeExecutionSec", seconds), Arrays.stream(namesAndValues))
                .toArray(String[]::new));
    }

    /** The fields of a VersionInfoBase, to nest in a field of a command. */
    public static String version(String version, String hotfix, String revision) {
        return "<version>" + version + "</version><hotfix>" + hotfix + "</hotfix><revision>" + revision + "</revision>";
    }

    public static DisServerStandIn standIn() {
        return standIn;
    }

    /** The CyvivioServiceStatusMessage text that the stand-in got at start. */
    public static String startupStatus() {
        return startupStatus;
    }

    public static void send(Message message) throws Exception {
        // The message is serialised through the agent's own wrapper, so its text matches what the
        // agent parses.
        sendText(new AgentCommandMessageWrapper(message).getContentAsString(), false);
    }

    /** Sends a message text to the agent's queue, or to its repair queue. */
    public static void sendText(String text, boolean repair) throws Exception {
        DisServerStandIn.send(HOST, text, repair);
    }

    /** The next text on to.server (or to.server.repair) holding a message of type, or null. */
    public static String awaitReplyText(Class<? extends Message> type, boolean repair, long timeoutMillis) throws InterruptedException {
        // Texts that cannot be parsed give null from parse, and isInstance(null) is false, so they
        // are skipped.
        return standIn.awaitMessage(repair, text -> type.isInstance(parse(text)), timeoutMillis);
    }

    public static <T extends Message> T awaitReply(Class<T> type, long timeoutMillis) throws InterruptedException {
        return awaitReply(type, m -> true, false, timeoutMillis);
    }

    /** The next reply of type that matches, read back into its class, or null. */
    public static <T extends Message> T awaitReply(Class<T> type, Predicate<T> matcher, boolean repair, long timeoutMillis) throws InterruptedException {
        // Both the type and the matcher must pass; a text the predicate rejects does not end the
        // wait.
        String text = standIn.awaitMessage(repair, t -> {
            Message m = parse(t);
            return type.isInstance(m) && matcher.test(type.cast(m));
        }, timeoutMillis);
        // The matched text is parsed a second time to return the object; null means the timeout
        // passed with no match.
        return text == null ? null : type.cast(parse(text));
    }

    /** The message a text holds, or null. */
    public static Message parse(String text) {
        try {
            return AgentCommandMessageWrapper.fromString(text).getContent();
        } catch (IOException e) {
            // An unreadable text is reported as null, not as an exception, so wait predicates
            // simply skip it.
            return null;
        }
    }
}
