package com.cyvivio.watchdogs;

import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.agent.DisAgentImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs 28-30, the agent's watchdogs: CyvivioServiceStatus when the service state changes,
 * VersionConsistencyAutoReport per installed version (again only when it changes), HostDetails.
 * The agent's own observers run first, so that they have seen the versions laid out here.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class ObserversTest {
    private static final Path DATA = Path.of("C:\\ProgramData\\Cyvivio\\Data.280030");
    private static final String REPORT = "VersionConsistencyAutoReportMessage>";

    @BeforeAll
    static void start() throws Exception {
        AgentHarness.start();
        Layout.install("280030");
        Files.createDirectories(DATA);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        Layout.removeService("280030", "280031");
        FileUtils.deleteDirectory(DATA.toFile());
    }

    @Test
    void agentsObserversSendStatusOnServiceChangeAndReportPerVersion() throws Exception {
        // a running state the observer saw during an earlier class is first polled away
        for (long end = System.currentTimeMillis() + 65_000; DisAgentImpl.getInstance().isCyvivioServiceRunning() && System.currentTimeMillis() < end; ) {
            Thread.sleep(500);
        }
        // Revision 280031 gets only a service. Starting it must yield a running status, and both
        // revisions must still be reported.
        Layout.registerService("280031", "exec sleep 600");
        assertTrue(Layout.run("net", "start", "CyvivioService").contains("started successfully"));

        // both observers poll once a minute; two periods allow for a slow poll
        Map<String, String> seen = new HashMap<>();
        // The predicate sees every message reaching to.server and files the matching ones under
        // "status" or their revision, with a later copy replacing an earlier one. It returns true
        // only once a running status and both reports have arrived.
        AgentHarness.standIn().awaitMessage(false, text -> {
            if (text.contains("CyvivioServiceStatusMessage>") && text.contains("<running>true</running>")) {
                seen.put("status", text);
            }
            for (String revision : new String[]{"280030", "280031"}) {
                if (text.contains(REPORT) && text.contains("<revision>" + revision + "</revision>")) {
                    seen.put(revision, text);
                }
            }
            return seen.size() == 3;
        }, 130_000);
        // Checking the map rather than the returned text, which is null on timeout, lets a failure
        // name the keys that did arrive.
        assertEquals(3, seen.size(), "status running, report of each version: " + seen.keySet());
        // The data folder made in start has no config.ini, and the host is reported as LOCALHOST.
        assertEquals("false", Layout.field(seen.get("280030"), "configIni"));
        assertEquals("LOCALHOST", Layout.field(seen.get("280030"), "host"));
    }

    @Test
    void consistencyReportIsSentAgainOnlyWhenItChanges() throws Exception {
        // an observer of its own, whose runs the test makes instead of its schedule
        VersionsConsistencyObserver observer = new VersionsConsistencyObserver(DisAgentImpl.getInstance());
        // The observer is closed at once, so the reports awaited below come from the reflective
        // calls to its private generateReport.
        observer.close();
        Method run = VersionsConsistencyObserver.class.getDeclaredMethod("generateReport");
        run.setAccessible(true);
        run.invoke(observer);
        // Layout.await takes the next to.server message that contains both texts; the first run
        // reports configIni false.
        assertEquals("false", Layout.field(Layout.await(false, REPORT, "<revision>280030</revision>"), "configIni"));
        run.invoke(observer);
        // Writing config.ini changes the report, so the third run has something new to send.
        Files.writeString(DATA.resolve("config.ini"), "[Site]\n");
        run.invoke(observer);
        // the next report of the version is the changed one: the unchanged run sent none
        assertEquals("true", Layout.field(Layout.await(false, REPORT, "<revision>280030</revision>"), "configIni"));
    }

    @Test
    void aFailedConsistencyRunKeepsTheSchedule() throws Exception {
        VersionsConsistencyObserver observer = new VersionsConsistencyObserver(DisAgentImpl.getInstance());
        // The head of the observer's private scheduled executor queue is its periodic task;
        // running it directly makes one period happen now.
        Field pool = VersionsConsistencyObserver.class.getDeclaredField("executorService");
        pool.setAccessible(true);
        RunnableScheduledFuture<?> scheduled = (RunnableScheduledFuture<?>) ((ScheduledThreadPoolExecutor) pool.get(observer)).getQueue().peek();
        // a version whose hotfix is not a number: reading its data folder's place throws
        Layout.install("4.0", "HF2", "280032");
        try {
            // A periodic task of a ScheduledThreadPoolExecutor whose run throws completes
            // exceptionally and never runs again. isDone staying false therefore shows that the
            // failure over the HF2 version was caught inside the run.
            scheduled.run();
            assertFalse(scheduled.isDone(), "the run that threw ended the schedule");
        } finally {
            // The HF2 version is removed and the observer closed even when the assertion fails, so
            // later tests do not meet them.
            Layout.delete(Layout.versionDir("280032"));
            observer.close();
        }
    }

    @Test
    void hostDetailsCarryThisHostsOsAndDisk() throws Exception {
        HostDetailsObserver observer = new HostDetailsObserver(DisAgentImpl.getInstance());
        // The next HostDetailsMessage is awaited before the observer is closed.
        String details = Layout.await(false, "HostDetailsMessage>");
        observer.close();
        // Disk figures are compared with the file store of the working directory. The total size
        // must match exactly, while usable space may drift by up to a gigabyte between the report
        // and this check.
        FileStore store = Files.getFileStore(Path.of("").toAbsolutePath());
        assertEquals(System.getProperty("os.name") + " " + System.getProperty("os.version"), Layout.field(details, "os"));
        assertEquals(store.getTotalSpace(), Long.parseLong(Layout.field(details, "diskSize")));
        assertTrue(Math.abs(store.getUsableSpace() - Long.parseLong(Layout.field(details, "freeSpace"))) < 1_000_000_000L, details);
    }
}
