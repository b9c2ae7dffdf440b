package com.cyvivio;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cyvivio.protocol.Message;
import com.cyvivio.utilities.CyvivioDirectories;

import disserver.DisServerStandIn;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.io.FileUtils;

/**
 * Lays out versions as the version reader expects them, registers services and runs Windows
 * stand-ins as an installer would, sends commands and reads replies, the agent's log and its JMX
 * connector.
 */
public final class Layout {
    public static final Path ACTIVE = Path.of("C:\\Program Files\\Cyvivio\\CyvivioPlus");
    public static final String SERVICE = "CyvivioService";

    private Layout() {
    }

    public static Path versionDir(String revision) {
        // Plain string concatenation, e.g. revision 123 gives C:\Program
        // Files\Cyvivio\CyvivioPlus.123, beside ACTIVE.
        return Path.of(ACTIVE + "." + revision);
    }

    /** The version's data folder as the agent names it (hotfix and revision choose the layout). */
    public static Path dataDir(String hotfix, String revision) {
        return Path.of(CyvivioDirectories.getCyvivioPlusDataPathWithRevision(hotfix, revision));
    }

    /** C:\Program Files\Cyvivio\CyvivioPlus.<revision> with its version.ini. */
    public static Path install(String version, String hotfix, String revision) throws IOException {
        // Each key is on its own line ending with a newline, e.g. Version=4.0, an empty Hotfix=
        // and Revision=123. The version folder is returned, not the file.
        return write(versionDir(revision).resolve("version.ini"), "Version=" + version + "\nHotfix=" + hotfix + "\nRevision=" + revision + "\n").getParent();
    }

    /** The version folder of 4.0, no hotfix. */
    public static Path install(String revision) throws IOException {
        return install("4.0", "", revision);
    }

    /** Writes the file, making its folders first. */
    public static Path write(Path file, String text) throws IOException {
        // toAbsolutePath makes sure there is a parent even for a bare file name, whose own parent
        // would be null.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // Writes with the default options, so an existing file is truncated and overwritten.
        return Files.writeString(file, text);
    }

    /** The active version: C:\Program Files\Cyvivio\CyvivioPlus links to its folder. */
    public static void activate(String revision) throws IOException {
        // An existing link is removed first, because createSymbolicLink fails when the name is
        // taken.
        Files.deleteIfExists(ACTIVE);
        // The target is relative, just the version folder's name, so it resolves beside the link.
        Files.createSymbolicLink(ACTIVE, versionDir(revision).getFileName());
    }

    /** Removes the active link and the version folders. */
    public static void remove(String... revisions) throws IOException {
        Files.deleteIfExists(ACTIVE);
        for (String revision : revisions) {
            delete(versionDir(revision));
        }
    }

    /**
     * Deletes the folders; a Windows name below one ("<folder>\bin\...") is a file of its own in the
     * working folder here, so it goes too.
     */
    public static void delete(Path... folders) {
        for (Path folder : folders) {
            String name = folder.toString();
            // Matches the folder's own name and names that start with it plus a backslash, e.g.
            // <folder>\bin\x, only in the working folder.
            for (File f : new File(".").listFiles((d, n) -> n.equals(name) || n.startsWith(name + "\\"))) {
                // Deletes files and whole directories and ignores failures, so missing folders are
                // not an error.
                FileUtils.deleteQuietly(f);
            }
        }
    }

    /** Installs and activates the version, and registers CyvivioService (start auto) run by script through the active link. */
    public static void registerService(String revision, String script) throws Exception {
        // Order matters: the version must exist and ACTIVE must point to it before the service's
        // binPath is built through ACTIVE.
        install(revision);
        activate(revision);
        registerService(SERVICE, revision, ACTIVE, script, "start=", "auto");
    }

    /**
     * Registers the service fresh in the sc stand-in, run by script as <service>.exe in the revision's
     * bin folder; its binPath names that program under folder (the version folder, or ACTIVE linking
     * to it), quoted inside as the agent registers it, so the blank in Program Files stays in the name.
     */
    public static void registerService(String service, String revision, Path folder, String script, String... options) throws Exception {
        // The program is a shell script under the .exe name, so running it runs script.
        Path program = write(versionDir(revision).resolve("bin").resolve(service + ".exe"), "#!/bin/sh\n" + script + "\n");
        Files.setPosixFilePermissions(program, PosixFilePermissions.fromString("rwxr-xr-x"));
        // Any old registration is removed, so create always meets a free service name.
        unregister(service);
        // The binpath value has outer quotes and escaped inner ones, e.g. "\"C:\Program
        // Files\Cyvivio\CyvivioPlus\bin\CyvivioService.exe\"", so the blank stays inside the
        // program name.
        run(Stream.concat(Stream.of("sc", "create", service, "binpath=", "\"\\\"" + folder + "\\bin\\" + service + ".exe\\\"\""),
                Arrays.stream(options)).toArray(String[]::new));
    }

    public static void unregister(String... services) throws Exception {
        for (String service : services) {
            // Outputs and exit codes are ignored, so stopping or deleting a service that is not
            // there does no harm.
            run("net", "stop", service);
            run("sc", "delete", service);
        }
    }

    /** Unregisters CyvivioService, then removes the active link and the versions. */
    public static void removeService(String... revisions) throws Exception {
        unregister(SERVICE);
        remove(revisions);
    }

    public static boolean running(String service) throws Exception {
        // Looks for the state line of sc query output, with the state number 4 and two blanks
        // before RUNNING.
        return run("sc", "query", service).contains("4  RUNNING");
    }

    /** Runs a stand-in (on PATH): "exit code:output". */
    public static String exitAndOutput(String... command) throws Exception {
        // stderr is merged into stdout, and all output is read before waitFor, so a full pipe
        // cannot block the process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The exit code leads, e.g. 0:done for code 0 with output done.
        return process.waitFor() + ":" + output;
    }

    /** Runs a stand-in (on PATH), returns its output. */
    public static String run(String... command) throws Exception {
        String result = exitAndOutput(command);
        // An exit code holds no colon, so the first colon is always the separator; colons in the
        // output stay.
        return result.substring(result.indexOf(':') + 1);
    }

    /** Sends a command of site SITE1 with 60 s to run and the given fields, as the server does. */
    public static void send(Class<? extends Message> type, boolean repair, String... fields) throws Exception {
        AgentHarness.sendText(AgentHarness.request(type, "SITE1", "60", fields), repair);
    }

    /** The next text on to.server (or to.server.repair) that holds every part. */
    public static String await(boolean repair, String... parts) throws Exception {
        // Waits up to 30 s for one text holding all parts, and fails the test if none comes.
        String text = AgentHarness.standIn().awaitMessage(repair, t -> Arrays.stream(parts).allMatch(t::contains), 30_000);
        assertNotNull(text, "nothing came with " + Arrays.toString(parts));
        return text;
    }

    /**
     * The first message on the agent's own to.server (where it waits while the bridge is down)
     * whose text holds part, looked for during 30 s; else null.
     */
    public static TextMessage waitingOnAgent(String part) throws Exception {
        Connection connection = new ActiveMQConnectionFactory(DisServerStandIn.AGENT_BROKER_URL).createConnection();
        try {
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // Looks again every 200 ms until 30 s have passed.
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
                // A new browser on each pass sees messages that arrived since; browsing leaves
                // them on the queue.
                for (Enumeration<?> waiting = session.createBrowser(session.createQueue(DisServerStandIn.TO_SERVER)).getEnumeration(); waiting.hasMoreElements(); ) {
                    // Every message on the queue must be a TextMessage, or the cast throws.
                    TextMessage message = (TextMessage) waiting.nextElement();
                    if (message.getText().contains(part)) {
                        return message;
                    }
                }
            }
            return null;
        } finally {
            // Closing the connection also closes the session and browsers made on it.
            connection.close();
        }
    }

    /** The text of the first element name in xml, or null. */
    public static String field(String xml, String name) {
        // The name goes into the regex as is, and only text with no '<' matches, e.g.
        // field("<a>1</a><a>2</a>", "a") gives 1.
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** A field of a message read back into its class, as the server reads it. */
    public static Object field(Message message, String name) {
        // Walks up from the message's class until some class declares the field; the name must be
        // declared somewhere, or the walk passes Object and fails.
        for (Class<?> c = message.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(message);
            } catch (ReflectiveOperationException e) {
                // declared in a superclass
            }
        }
    }

    /** The part of xml from the VersionInfoBase of revision on, or null. */
    public static String entry(String xml, String revision) {
        // Splits at each VersionInfoBase start tag and returns the first piece that holds the
        // revision, up to the next entry.
        return Arrays.stream(xml.split("<com.cyvivio.datamodel.VersionInfoBase>"))
                .filter(part -> part.contains("<revision>" + revision + "</revision>")).findFirst().orElse(null);
    }

    public static Path logFile() throws Exception {
        // The log name carries this machine's host name, as the agent names its log.
        return Path.of("c:/ProgramData/Cyvivio.DIS/Logs/CyvivioInstallerAgent@" + InetAddress.getLocalHost().getHostName() + ".log");
    }

    /** The size of the agent's log now, to read what comes after it with logSince. */
    public static long logMark() throws Exception {
        return Files.size(logFile());
    }

    /** What the agent logged after the first mark bytes of its log. */
    public static String logSince(long mark) throws Exception {
        byte[] all = Files.readAllBytes(logFile());
        // mark must be no larger than the log's current size and small enough to fit in an int.
        return new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
    }

    public static MBeanServerConnection jmx() throws Exception {
        // Opens a JMX RMI connection to the agent on localhost port 10990 and returns its MBean
        // server connection.
        return JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:10990/jmxrmi")).getMBeanServerConnection();
    }
}
