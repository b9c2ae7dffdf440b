/*
 * Shared helpers for the configuration and licence job tests build request text for a message
 * type, lay out a version's program and data folders, seed and read its SQLite key store, and pass
 * one request through the agent harness until the matching reply arrives. The revision decides the
 * rest: L maps to version 3.9 with hotfix 100 and gets no key store, and every other revision maps
 * to 4.0 with an empty hotfix. A test usually calls install, which first removes leftovers, then
 * optionally keys, then run with a command, and finally remove in its cleanup.
 */
package com.cyvivio.processors;

import static com.cyvivio.Layout.field;
import static com.cyvivio.Layout.write;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.protocol.AgentUserLogMessage;
import com.cyvivio.protocol.Message;
import com.cyvivio.protocol.OperationProgressMessage;
import com.cyvivio.utilities.CyvivioDirectories;
import com.cyvivio.utilities.keyregistry.SQLiteRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Input of the configuration and licence jobs: A (4.0 r283000) and B (4.0 r283001) of the new layout
 * with SQLite key stores, L (3.9 HF100 r283050) of the old layout whose keys are in the reg stand-in.
 */
final class ConfigJobsFixture {
    /**
     * NONE is never installed by these helpers, so a job sent for it finds no version folder.
     */
    static final String A = "283000", B = "283001", L = "283050", NONE = "283002";
    /**
     * ROOT is put in front of every key path given to keys and read, and LICENSE sits between ROOT
     * and a product name, as in ROOT + LICENSE + "OneCut".
     */
    static final String ROOT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Cyvivio", LICENSE = "\\License\\";

    private ConfigJobsFixture() {
    }

    /** A command of the type for the site (and the revision's version fields unless null), with more fields. */
    static String command(Class<? extends Message> type, String site, String rev, String... more) {
        List<String> fields = new ArrayList<>();
        // A null rev adds no top-level version fields, for messages that carry their versions
        // nested through nested().
        if (rev != null) {
            fields.addAll(List.of("version", version(rev), "hotfix", hotfix(rev), "revision", rev));
        }
        // The extra fields are name/value pairs in order, appended after the version fields.
        fields.addAll(List.of(more));
        return AgentHarness.request(type, site, "60", fields.toArray(new String[0]));
    }

    /** The revision's version fields nested in a VersionInfoBase. */
    static String nested(String rev) {
        return AgentHarness.version(version(rev), hotfix(rev), rev);
    }

    private static String version(String rev) {
        // Only L is the old layout, so every other revision, NONE included, is treated as 4.0.
        return rev.equals(L) ? "3.9" : "4.0";
    }

    private static String hotfix(String rev) {
        // L gives "100" and every other revision an empty hotfix, which data() passes on to
        // Layout.dataDir.
        return rev.equals(L) ? "100" : "";
    }

    static Path bin(String rev) {
        return Path.of(CyvivioDirectories.getCyvivioPlusPath(rev));
    }

    static Path data(String rev) {
        return Layout.dataDir(hotfix(rev), rev);
    }

    /** The reference configuration db, or the active one the agent activates from it and works on. */
    static Path db(String rev, boolean active) {
        // For example, db(A, true) is data(A)/.configurations/CyvivioConfigurations.active.db and
        // db(A, false) ends in CyvivioConfigurations.db.
        return data(rev).resolve(".configurations/CyvivioConfigurations" + (active ? ".active.db" : ".db"));
    }

    /** A fresh installed version: version.ini, data folder with the files named, for 4.0 a key store. */
    static void install(String rev, String... dataFiles) throws Exception {
        // Removing first keeps files from an earlier test or run out of the fresh install.
        remove(rev);
        Layout.install(version(rev), hotfix(rev), rev);
        Files.createDirectories(data(rev));
        for (String f : dataFiles) {
            // Each file holds "<name> of <rev>", such as "config.ini of 283000", so a test can
            // tell which version a copied file came from.
            write(data(rev).resolve(f), f + " of " + rev);
        }
        // L gets no key store because its keys live in the registry.
        if (!rev.equals(L)) {
            // With no triples, keys still creates an empty reference db and deletes any active db.
            keys(rev);
        }
    }

    /** Values (key below ROOT, name, data) written into the reference db, which the next use activates. */
    static void keys(String rev, String... keyNameData) throws Exception {
        Files.createDirectories(db(rev, false).getParent());
        try (SQLiteRegistry reg = new SQLiteRegistry(db(rev, false).toString(), false)) {
            // The values are read as triples, so a trailing partial triple throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < keyNameData.length; i += 3) {
                reg.createKey(ROOT + keyNameData[i], keyNameData[i + 1], keyNameData[i + 2]);
            }
        }
        // Dropping the active db makes the agent activate again from the updated reference instead
        // of working on a stale active copy.
        Files.deleteIfExists(db(rev, true));
    }

    static String read(Path db, String key, String name) throws Exception {
        try (SQLiteRegistry reg = new SQLiteRegistry(db.toString(), true)) {
            // The key is relative to ROOT, like the keys written by keys().
            return reg.readRegistry(ROOT + key, name);
        }
    }

    /** Removes the versions' folders and data folders. */
    static void remove(String... revs) {
        for (String rev : revs) {
            Layout.delete(Layout.versionDir(rev), data(rev));
        }
    }

    /**
     * Starts the agent (harness) and sends the command; returns the reply of the type for the command's site.
     * The site's user logs ("LEVEL text") and progress ("PROGRESS n stage") seen meanwhile go into log.
     */
    static <T extends Message> T run(String command, Class<T> type, List<String> log) throws Exception {
        AgentHarness.start();
        // The site is taken from the command so that only messages for this request's site are
        // considered.
        String site = AgentHarness.parse(command).getCyvivioSite();
        AgentHarness.sendText(command, false);
        // The predicate records the site's log and progress messages but returns true only for a
        // message of the requested type, so awaiting continues past them.
        String reply = AgentHarness.standIn().awaitMessage(false, text -> {
            Message m = AgentHarness.parse(text);
            // Text that does not parse, or that belongs to another site, is ignored.
            if (m == null || !site.equals(m.getCyvivioSite())) {
                return false;
            } else if (m instanceof AgentUserLogMessage) {
                log.add(field(m, "logLevel") + " " + field(m, "message"));
            } else if (m instanceof OperationProgressMessage) {
                log.add("PROGRESS " + field(m, "percentage") + " " + field(m, "stageName"));
            }
            return type.isInstance(m);
        }, 60_000);
        // A null reply means no matching message arrived before the wait ended, and the log
        // collected so far goes into the failure.
        if (reply == null) {
            throw new AssertionError("no " + type.getSimpleName() + " reply for " + site + "; log: " + log);
        }
        // The matched text is parsed again so it can be returned as the requested type.
        return type.cast(AgentHarness.parse(reply));
    }

    static <T extends Message> T run(String command, Class<T> type) throws Exception {
        // The log is collected but thrown away.
        return run(command, type, new ArrayList<>());
    }
}
