/*
 * Checks AddVersion end to end against setups written into a test repository. It covers a plain
 * copy installed and reported, a limited copy held until CopyContinue, and a duplicate request
 * while the first waits. It also covers a start delayed until its group is released and a torrent
 * download. Failures come from a service account check and from a missing, corrupt or failing
 * setup. Replies are gathered with Setups.until or during and searched with any. Because the agent
 * runs in this JVM, tests also inspect its threads to see that executors and progress readers end.
 */
package com.cyvivio.processors;

import static com.cyvivio.Layout.versionDir;
import static com.cyvivio.processors.Setups.REPOSITORY;
import static com.cyvivio.processors.Setups.addVersion;
import static com.cyvivio.processors.Setups.any;
import static com.cyvivio.processors.Setups.during;
import static com.cyvivio.processors.Setups.setupName;
import static com.cyvivio.processors.Setups.until;
import static com.cyvivio.processors.Setups.writeSetup;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivio.AgentHarness;
import com.cyvivio.datamodel.CyvivioVersionInfoReader;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.protocol.CopyContinueMessage;
import com.cyvivio.protocol.EndDelayGroupWait;
import disserver.RepositoryTorrentHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 3 AddVersion (plain copy and torrent), 21 CopyContinue and 24 EndDelayGroupWait: setups
 * made for the try are copied or downloaded, tested, run, and answered with `installed` and a
 * consistency report of what the setup laid out.
 */
class AddVersionTest {
    /**
     * Root elements of the AddVersion reply, the consistency report and the copy-end notice. REPLY
     * is also used by the abort tests in this package.
     */
    static final String REPLY = "<com.cyvivio.protocol.AddVersionMessage>";
    static final String REPORT = "<com.cyvivio.protocol.CheckVersionConsistencyReportMessage>";
    static final String COPY_END = "<com.cyvivio.protocol.CopyEndMessage>";
    /**
     * Every revision these tests may install, cleaned before and after so reruns start from an
     * empty layout.
     */
    private static final String[] REVS = {"281001", "281002", "281003", "281005", "281006", "281007", "281008", "281012"};

    @BeforeAll
    static void start() throws Exception {
        AgentHarness.start();
        Setups.clean(REVS);
        Files.createDirectories(REPOSITORY);
    }

    @AfterAll
    static void clean() throws Exception {
        AgentHarness.sendText(AgentHarness.request(EndDelayGroupWait.class, "p2a", "0", "delayGroupId", "-1"), false);
        Setups.clean(REVS);
        FileUtils.deleteDirectory(REPOSITORY.toFile());
    }

    private static String last(List<String> texts) {
        // Throws on an empty list. Callers pass lists from until, whose last entry is the reply
        // they waited for.
        return texts.get(texts.size() - 1);
    }

    /**
     * Three seconds later (the setup's progress is read every 2 s), the threads of this JVM (the
     * agent's) not in since that are in the method ("Class.method").
     */
    private static List<Thread> threads(Set<Thread> since, String method) throws InterruptedException {
        // Sleeps first so a thread about to stop has had a full progress period plus a margin to
        // end.
        Thread.sleep(3000);
        // Keeps threads not in the snapshot that have any stack frame whose class and method name
        // end with the given text. With an empty snapshot, every live thread is checked.
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> !since.contains(e.getKey()) && Arrays.stream(e.getValue())
                .anyMatch(f -> (f.getClassName() + "." + f.getMethodName()).endsWith(method))).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    @Test
    void copiesAndRunsTheSetupWhileALimitedCopyWaitsForCopyContinue() throws Exception {
        writeSetup(REPOSITORY, "281001", "");
        writeSetup(REPOSITORY, "281002", "");
        // The held request goes first, so it is already waiting when the 281001 request copies and
        // installs past it.
        AgentHarness.sendText(addVersion("p2a-held", "281002", "0"), false);
        AgentHarness.sendText(addVersion("p2a", "281001", "-1"), false);
        // Waits for 281001's consistency report; the reply and the CopyEnd of p2a must already be
        // among the messages seen by then.
        List<String> seen = until(60_000, REPORT, "<revision>281001</revision>");
        assertTrue(any(seen, COPY_END, "<site>p2a</site>"), "CopyEnd");
        assertTrue(any(seen, REPLY, "<revision>281001</revision>", "<installed>true</installed>", "<installationMessage>OK</installationMessage>"));
        // what the setup laid out: config.ini but no CyvivioService.xml in the data folder
        assertTrue(last(seen).contains("<configIni>true</configIni>") && last(seen).contains("<cyvivioServiceXml>false</cyvivioServiceXml>"), last(seen));
        // The installed-version reader must now list version 4.0 with an empty hotfix and this
        // revision.
        assertTrue(new CyvivioVersionInfoReader().getInstalledVersions().contains(new VersionInfoBase("4.0", "", "281001")));
        assertFalse(any(seen, COPY_END, "<site>p2a-held</site>"), "a limited copy went on without CopyContinue");

        // the same version again while the first request waits
        AgentHarness.sendText(addVersion("p2a-held", "281002", "0"), false);
        // A second request for the same revision is refused while the first is still held, with an
        // already-executed message.
        seen = until(30_000, REPLY, "<revision>281002</revision>");
        assertTrue(last(seen).contains("<installed>false</installed>") && last(seen).contains("already executed"), last(seen));

        // CopyContinue for site p2a releases the held copy, whose reply then comes with installed
        // true.
        AgentHarness.sendText(AgentHarness.request(CopyContinueMessage.class, "p2a", "0"), false);
        seen = until(60_000, REPLY, "<revision>281002</revision>", "<installed>true</installed>");
        assertTrue(any(seen, COPY_END, "<site>p2a-held</site>"), "CopyEnd");
    }

    @Test
    void delayedInstallWaitsUntilItsGroupIsReleased() throws Exception {
        writeSetup(REPOSITORY, "281005", "");
        AgentHarness.sendText(addVersion("p2a", "281005", "-1", "delayStartInstallationMillis", "1", "delayGroupId", "7001"), false);
        // Group 7002 is released first to show that another group's release leaves the 7001
        // install waiting.
        AgentHarness.sendText(AgentHarness.request(EndDelayGroupWait.class, "p2a", "0", "delayGroupId", "7002"), false);
        // the group is checked every 10 s; another group's release does not end the wait
        assertFalse(any(during(12_000), COPY_END), "started before its group was released");
        AgentHarness.sendText(AgentHarness.request(EndDelayGroupWait.class, "p2a", "0", "delayGroupId", "7001"), false);
        List<String> seen = until(30_000, REPLY, "<revision>281005</revision>");
        assertTrue(last(seen).contains("<installed>true</installed>"), last(seen));
    }

    @Test
    void torrentSetupIsDownloadedAndRun() throws Exception {
        // The setup is written to a seed folder outside the repository and handed to the torrent
        // host together with the repository path.
        Path seed = writeSetup(Path.of("p2a-seed"), "281003", "");
        try (RepositoryTorrentHost host = new RepositoryTorrentHost(seed, REPOSITORY)) {
            // Snapshot of live threads before the request, so threads() reports only threads
            // started after it.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            AgentHarness.sendText(addVersion("p2a", "281003", "-1", "useTorrent", "true"), false);
            List<String> seen = until(60_000, REPLY, "<revision>281003</revision>");
            assertTrue(last(seen).contains("<installed>true</installed>"), last(seen));
            // the download's executor ends with it: no new executor thread waits for tasks
            assertEquals(List.of(), threads(before, "LinkedBlockingQueue.take").stream().filter(t -> t.getName().startsWith("pool-")).collect(Collectors.toList()));
            assertTrue(Files.isDirectory(versionDir("281003")));
            // the downloaded setup is deleted with its folder, which must not be the temp folder
            assertTrue(Files.isDirectory(Path.of(System.getProperty("java.io.tmpdir"))), "temp folder deleted");
        } finally {
            // Deletes the seed folder, the parent of the written setup, even when the test fails.
            FileUtils.deleteDirectory(seed.getParent().toFile());
        }
    }

    @Test
    void serviceAccountCheckEndsAtTheWindowsLogon() throws Exception {
        writeSetup(REPOSITORY, "281006", "");
        // A domain account is given, so the logon check of that account must run, and fail here,
        // before the setup would.
        AgentHarness.sendText(addVersion("p2a", "281006", "-1", "cyvivioServiceUserName", "CORP\\svc", "cyvivioServiceUserPassword", "secret"), false);
        List<String> seen = until(30_000, REPLY, "<revision>281006</revision>");
        assertTrue(last(seen).contains("<installed>false</installed>"), last(seen));
        // No version folder means the setup never ran.
        assertFalse(Files.exists(versionDir("281006")), "setup ran without the account check");
    }

    @Test
    void missingUntestableOrFailingSetupIsNotInstalled() throws Exception {
        // No setup is written for 281007, so the reply must name the missing setup file.
        AgentHarness.sendText(addVersion("p2a", "281007", "-1"), false);
        List<String> seen = until(30_000, REPLY, "<revision>281007</revision>");
        assertTrue(last(seen).contains("<installed>false</installed>") && last(seen).contains("Cannot find the setup file"), last(seen));

        // Written directly rather than through writeSetup. The agent must reject it as corrupted
        // before running it, which the missing version folder then confirms.
        Files.writeString(REPOSITORY.resolve(setupName("281008")), "#!/bin/sh\nmkdir 'C:\\Program Files\\Cyvivio\\CyvivioPlus.281008'\n");
        AgentHarness.sendText(addVersion("p2a", "281008", "-1"), false);
        seen = until(30_000, REPLY, "<revision>281008</revision>");
        assertTrue(last(seen).contains("<installed>false</installed>") && last(seen).contains("setup corrupted"), last(seen));
        assertFalse(Files.exists(versionDir("281008")));

        // a setup that fails after some progress: its exit code is formatted by a Win32 call, which
        // fails here (logged); the progress reader stops with it
        writeSetup(REPOSITORY, "281012", "printf 30, && exit 3");
        AgentHarness.sendText(addVersion("p2a", "281012", "-1"), false);
        seen = until(30_000, REPLY, "<revision>281012</revision>");
        assertTrue(last(seen).contains("<installed>false</installed>"), last(seen));
        // With an empty snapshot, no thread at all in this JVM may still be in the progress
        // reader.
        assertEquals(List.of(), threads(Set.of(), "readProgressFromNsisOutput"));
    }
}
