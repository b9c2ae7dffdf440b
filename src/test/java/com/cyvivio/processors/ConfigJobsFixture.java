package com.cyvivio.processors;

import com.cyvivio.AgentHarness;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.AgentUserLogMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.OperationProgressMessage;
import com.cyvivio.utilities.CyvivioDirectories;
import com.cyvivio.utilities.keyregistry.SQLiteRegistry;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Input of the configuration and licence jobs: A (4.0 r283000) and B (4.0 r283001) of the new layout
 * with SQLite key stores, L (3.9 HF100 r283050) of the old layout whose keys are in the reg stand-in.
 */
final class ConfigJobsFixture {
    static final String A = "283000", B = "283001", L = "283050", NONE = "283002";
    static final String ROOT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Cyvivio", LICENSE = "\\License\\";

    private ConfigJobsFixture() {
    }

    /** A command of the type for the site (and the revision's version fields unless null), with more fields. */
    static String command(Class<? extends Message> type, String site, String rev, String... more) {
        String xml = AgentHarness.command(type, more);
        int at = xml.indexOf('>') + 1;
        return xml.substring(0, at) + "<cyvivioSite>" + site + "</cyvivioSite><maxTimeExecutionSec>60</maxTimeExecutionSec>"
                + (rev == null ? "" : nested(rev)) + xml.substring(at);
    }

    /** The revision's version fields (also a nested VersionInfoBase). */
    static String nested(String rev) {
        return "<version>" + (rev.equals(L) ? "3.9" : "4.0") + "</version><hotfix>" + (rev.equals(L) ? "100" : "") + "</hotfix><revision>" + rev + "</revision>";
    }

    static Path bin(String rev) {
        return Path.of(CyvivioDirectories.getCyvivioPlusPath(rev));
    }

    static Path data(String rev) {
        return Path.of(CyvivioDirectories.getCyvivioPlusDataPathWithRevision(rev.equals(L) ? "100" : "", rev));
    }

    /** The reference configuration db, or the active one the agent activates from it and works on. */
    static Path db(String rev, boolean active) {
        return data(rev).resolve(".configurations/CyvivioConfigurations" + (active ? ".active.db" : ".db"));
    }

    /** A fresh installed version: version.ini, data folder with the files named, for 4.0 a key store. */
    static void install(String rev, String... dataFiles) throws Exception {
        remove(rev);
        write(bin(rev).resolve("version.ini"), rev.equals(L) ? "Version=3.9\nHotfix=100" : "Version=4.0\nHotfix=");
        Files.createDirectories(data(rev));
        for (String f : dataFiles) {
            write(data(rev).resolve(f), f + " of " + rev);
        }
        if (!rev.equals(L)) {
            keys(rev);
        }
    }

    /** Values (key below ROOT, name, data) written into the reference db, which the next use activates. */
    static void keys(String rev, String... keyNameData) throws Exception {
        Files.createDirectories(db(rev, false).getParent());
        try (SQLiteRegistry reg = new SQLiteRegistry(db(rev, false).toString(), false)) {
            for (int i = 0; i < keyNameData.length; i += 3) {
                reg.createKey(ROOT + keyNameData[i], keyNameData[i + 1], keyNameData[i + 2]);
            }
        }
        Files.deleteIfExists(db(rev, true));
    }

    static String read(Path db, String key, String name) throws Exception {
        try (SQLiteRegistry reg = new SQLiteRegistry(db.toString(), true)) {
            return reg.readRegistry(ROOT + key, name);
        }
    }

    static void remove(String... revs) throws Exception {
        for (String rev : revs) {
            for (File f : new File(".").listFiles((d, n) -> n.startsWith(bin(rev).toString()) || n.startsWith(data(rev).toString()))) {
                FileUtils.forceDelete(f);
            }
        }
    }

    static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, text);
    }

    /** Runs a Windows stand-in (reg, sc, wmic): "exit code:output". */
    static String standIn(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return p.waitFor() + ":" + out;
    }

    /**
     * Starts the agent (harness) and sends the command; returns the reply of the type for the command's site.
     * The site's user logs ("LEVEL text") and progress ("PROGRESS n stage") seen meanwhile go into log.
     */
    static <T extends Message> T run(String command, Class<T> type, List<String> log) throws Exception {
        AgentHarness.start();
        String site = parse(command).getCyvivioSite();
        AgentHarness.sendText(command, false);
        String reply = AgentHarness.standIn().awaitMessage(false, text -> {
            Message m = parse(text);
            if (m == null || !site.equals(m.getCyvivioSite())) {
                return false;
            } else if (m instanceof AgentUserLogMessage) {
                log.add(field(m, "logLevel") + " " + field(m, "message"));
            } else if (m instanceof OperationProgressMessage) {
                log.add("PROGRESS " + field(m, "percentage") + " " + field(m, "stageName"));
            }
            return type.isInstance(m);
        }, 60_000);
        if (reply == null) {
            throw new AssertionError("no " + type.getSimpleName() + " reply for " + site + "; log: " + log);
        }
        return type.cast(parse(reply));
    }

    static <T extends Message> T run(String command, Class<T> type) throws Exception {
        return run(command, type, new ArrayList<>());
    }

    static Message parse(String text) {
        try {
            return AgentCommandMessageWrapper.fromString(text).getContent();
        } catch (Exception e) {
            return null;
        }
    }

    /** A field of a message, as the server reads it. */
    static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (ReflectiveOperationException e) {
                // declared in a superclass
            }
        }
    }
}
