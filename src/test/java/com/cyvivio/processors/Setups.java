/*
 * Builds the inputs for AddVersion tests: setup programs in a repository folder, AddVersion
 * request texts and helpers that collect what the agent sends to the server. writeSetup writes a
 * shell script that unpacks its own appended zip. addVersion points the request at REPOSITORY,
 * until and during gather outgoing texts to be checked with any, and clean removes the folders a
 * run leaves behind.
 */
package com.cyvivio.processors;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.protocol.AddVersionMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Input for AddVersion tries: a repository folder with product setups, and the texts the agent
 * sends to the server.
 */
final class Setups {
    /**
     * Version number used in every setup name, version.ini and request built here.
     */
    static final String VERSION = "4.0";
    /**
     * Resolved against the working folder when the class loads, so the request carries an absolute
     * path.
     */
    static final Path REPOSITORY = Path.of("p2a-repository").toAbsolutePath();

    private Setups() {
    }

    /**
     * Setup file name for rev, e.g. rev 123 gives CyvivioPlus_4.0.123_x64_English.exe.
     */
    static String setupName(String rev) {
        return "CyvivioPlus_" + VERSION + "." + rev + "_x64_English.exe";
    }

    /**
     * The setup folder the script's mkdir creates for the same revision.
     */
    static Path setupDir(String rev) {
        return Path.of("C:\\Program Files\\Cyvivio\\CyvivioSetup." + rev);
    }

    /**
     * The product setup, a host program: a shell script run as "<setup> 0|1 /S /D=<dir>" with a
     * zip of the version's files appended (7z tests it as an archive, as it does an NSIS setup).
     * Like the product's NSIS setup it unpacks version.ini into <dir> (a path under the working
     * folder names its Windows form there, as for the stand-ins), lays out bin\java, the data
     * folder with config.ini and the setup folder, prints NSIS progress, runs extra, exits 0.
     */
    static Path writeSetup(Path dir, String rev, String extra) throws IOException {
        Path setup = Files.createDirectories(dir).resolve(setupName(rev));
        // The first script line takes what follows the last /D= in the arguments, strips a leading
        // working-folder prefix, turns slashes into backslashes and keeps the text after the last
        // dot as revision R; with /D=.../CyvivioPlus.123, R is 123. If mkdir or 7z fails, the
        // script exits 2 before printing any progress.
        String script = "#!/bin/sh\n"
                + "D=$(printf %s \"$*\" | sed 's|.*/D=||'); D=$(printf %s \"${D#\"$(pwd)\"/}\" | tr / '\\\\'); R=${D##*.}\n"
                + "mkdir -p \"$D/bin\\java\" \"C:\\Program Files\\Cyvivio\\CyvivioSetup.$R\" \"C:\\ProgramData\\Cyvivio\\Data.$R\""
                + " && 7z x -y -o\"$D\" \"$0\" >/dev/null 2>&1 || exit 2\n"
                + "printf 10, && echo [Cyvivio] > \"C:\\ProgramData\\Cyvivio\\Data.$R/config.ini\"\n"
                + extra + "\nprintf 100\nexit 0\n";
        // The script text is written first and the zip follows it in the same file, which is where
        // 7z finds the archive when the script extracts "$0".
        try (OutputStream out = Files.newOutputStream(setup)) {
            out.write(script.getBytes(StandardCharsets.UTF_8));
            // finish, not close, ends the zip: it writes the central directory and leaves the
            // outer stream for try-with-resources to close.
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("version.ini"));
            // Hotfix stays empty, matching the empty hotfix addVersion passes to
            // AgentHarness.version.
            zip.write(("Version=" + VERSION + "\nHotfix=\nRevision=" + rev + "\n").getBytes(StandardCharsets.UTF_8));
            zip.finish();
        }
        return setup;
    }

    /** An AddVersion command as the server sends it, with more fields (name, value, ...). */
    static String addVersion(String site, String rev, String maxSpeenKb, String... more) {
        // The fixed fields come first and more is appended after them in name, value order;
        // prefixes is sent as a ready XML string element.
        List<String> fields = new ArrayList<>(List.of("version", AgentHarness.version(VERSION, "", rev),
                "repository", REPOSITORY.toString(), "prefixes", "<string>CyvivioPlus</string>", "maxSpeenKb", maxSpeenKb));
        fields.addAll(Arrays.asList(more));
        return AgentHarness.request(AddVersionMessage.class, site, "120", fields.toArray(new String[0]));
    }

    /** The texts reaching to.server until one holding all of last (that one included). */
    static List<String> until(long millis, String... last) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        // Each text is recorded before the contains check, and ArrayList.add always returns true,
        // so the && never short-circuits and seen ends with the first text that holds every part
        // of last.
        String text = AgentHarness.standIn().awaitMessage(false, t -> seen.add(t) && contains(t, last), millis);
        // A null result means the time ran out before such a text came.
        assertNotNull(text, "no text with " + Arrays.toString(last));
        return seen;
    }

    /** The texts reaching to.server for millis. */
    static List<String> during(long millis) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        // The predicate is !true, i.e. false, for every text, so nothing ends the wait early and
        // everything arriving within millis is kept.
        AgentHarness.standIn().awaitMessage(false, t -> !seen.add(t), millis);
        return seen;
    }

    /**
     * True when one text holds every part; an empty list gives false.
     */
    static boolean any(List<String> texts, String... parts) {
        return texts.stream().anyMatch(t -> contains(t, parts));
    }

    /**
     * With no parts allMatch is true, so every text matches.
     */
    private static boolean contains(String text, String... parts) {
        return Arrays.stream(parts).allMatch(text::contains);
    }

    /** Removes what tries of these revisions left: version, data and setup folders. */
    static void clean(String... revs) {
        for (String rev : revs) {
            // dataDir gets an empty hotfix, the same empty Hotfix the setups write.
            Layout.delete(Layout.versionDir(rev), Layout.dataDir("", rev), setupDir(rev));
        }
    }
}
