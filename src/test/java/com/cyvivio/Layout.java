package com.cyvivio;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cyvivio.protocol.Message;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.io.FileUtils;

/**
 * Lays out versions as the version reader expects them, runs Windows stand-ins as an installer
 * would, sends commands and reads replies, the agent's log and its JMX connector.
 */
public final class Layout {
    public static final Path ACTIVE = Path.of("C:\\Program Files\\Cyvivio\\CyvivioPlus");

    private Layout() {
    }

    public static Path versionDir(String revision) {
        return Path.of(ACTIVE + "." + revision);
    }

    /** C:\Program Files\Cyvivio\CyvivioPlus.<revision> with the version.ini of 4.0, no hotfix. */
    public static Path install(String revision) throws Exception {
        Path dir = Files.createDirectories(versionDir(revision));
        Files.writeString(dir.resolve("version.ini"), "Version=4.0\nHotfix=\nRevision=" + revision + "\n");
        return dir;
    }

    /** The active version: C:\Program Files\Cyvivio\CyvivioPlus links to its folder. */
    public static void activate(String revision) throws Exception {
        Files.deleteIfExists(ACTIVE);
        Files.createSymbolicLink(ACTIVE, versionDir(revision).getFileName());
    }

    public static void remove(String... revisions) throws Exception {
        Files.deleteIfExists(ACTIVE);
        for (String revision : revisions) {
            FileUtils.deleteDirectory(versionDir(revision).toFile());
        }
    }

    /** Installs and activates the version, whose service program runs script, and registers CyvivioService. */
    public static void registerService(String revision, String script) throws Exception {
        Path program = Files.createDirectories(install(revision).resolve("bin")).resolve("CyvivioService.exe");
        Files.writeString(program, "#!/bin/sh\n" + script + "\n");
        Files.setPosixFilePermissions(program, PosixFilePermissions.fromString("rwxr-xr-x"));
        activate(revision);
        run("cmd", "/c", "sc create CyvivioService binpath= \"\\\"" + ACTIVE + "\\bin\\CyvivioService.exe\\\"\" start= auto");
    }

    public static void removeService(String... revisions) throws Exception {
        run("net", "stop", "CyvivioService");
        run("sc", "delete", "CyvivioService");
        remove(revisions);
    }

    /** Runs a stand-in (on PATH), returns its output. */
    public static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    /** Sends a command of site SITE1 with 60 s to run and the given fields, as the server does. */
    public static void send(Class<? extends Message> type, boolean repair, String... fields) throws Exception {
        String[] all = Stream.concat(Stream.of("cyvivioSite", "SITE1", "maxTimeExecutionSec", "60"), Arrays.stream(fields)).toArray(String[]::new);
        AgentHarness.sendText(AgentHarness.command(type, all), repair);
    }

    /** The next text on to.server (or to.server.repair) that holds every part. */
    public static String await(boolean repair, String... parts) throws Exception {
        String text = AgentHarness.standIn().awaitMessage(repair, t -> Arrays.stream(parts).allMatch(t::contains), 30_000);
        assertNotNull(text, "nothing came with " + Arrays.toString(parts));
        return text;
    }

    /** The text of the first element name in xml, or null. */
    public static String field(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** The part of xml from the VersionInfoBase of revision on, or null. */
    public static String entry(String xml, String revision) {
        return Arrays.stream(xml.split("<com.cyvivio.datamodel.VersionInfoBase>"))
                .filter(part -> part.contains("<revision>" + revision + "</revision>")).findFirst().orElse(null);
    }

    public static String log() throws Exception {
        return new String(Files.readAllBytes(Path.of("c:/ProgramData/Cyvivio.DIS/Logs/CyvivioInstallerAgent@"
                + InetAddress.getLocalHost().getHostName() + ".log")));
    }

    public static MBeanServerConnection jmx() throws Exception {
        return JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:10990/jmxrmi")).getMBeanServerConnection();
    }
}
