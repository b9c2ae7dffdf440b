/*
 * Sends UpgradeCyvivioDb commands for version A and checks the cyvivioDbUpgraded flag, the
 * user-log lines gathered by run and the agent log. The first test follows one upgrade to its
 * failure. The second places an AbortInstallationVersion for the same site between upgrades to
 * show that one abort cancels only the next upgrade.
 */
package com.cyvivio.processors;

import static com.cyvivio.Layout.field;
import static com.cyvivio.processors.ConfigJobsFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.protocol.AbortInstallationVersionMessage;
import com.cyvivio.protocol.UpgradeCyvivioDbMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Job 19: before the product's UpgradeWizard the agent checks the site's cancel token, then the DSN in
 * the Win32 registry (Advapi32 through JNA), which fails here: the job ends there.
 */
class UpgradeCyvivioDbTest {

    /**
     * Runs the upgrade for site with a fixed DSN, database name and credentials; log gathers the
     * user-log lines, and the reply's cyvivioDbUpgraded is returned.
     */
    static Object upgrade(String site, List<String> log) throws Exception {
        return field(run(command(UpgradeCyvivioDbMessage.class, site, A, "sqlCyvivioDsn", "P3DSN", "sqlCyvivioDbName", "P3DB",
                "sqlCyvivioUser", "u", "sqlCyvivioUserPassword", "p"), UpgradeCyvivioDbMessage.class, log), "cyvivioDbUpgraded");
    }

    @Test
    void endsFalseAtTheWin32DsnCheckWithTheReasonLogged() throws Exception {
        AgentHarness.start();
        // Marks the agent log before the upgrade, so logSince returns only the lines written by
        // it.
        long logged = Layout.logMark();
        List<String> log = new ArrayList<>();
        assertEquals(false, upgrade("P3-UPGRADE", log));
        // Exactly these two lines in this order: the start and the failure, nothing between.
        assertEquals(List.of("INFO [Agent] - Starting upgrade Cyvivio database...", "ERROR [Agent] - Upgrade Cyvivio database failed"), log);
        String text = Layout.logSince(logged);
        // The ODBCManager.isDsnExist stack frame shows that the failure came from the DSN check.
        assertTrue(text.contains("Advapi32") && text.contains("at com.cyvivio.tools.ODBCManager.isDsnExist"), "no reason logged");
    }

    /** An installation abort on the site cancels the site's next database upgrade, before the DSN check. */
    @Test
    void anAbortOnTheSiteCancelsItsNextUpgradeOnly() throws Exception {
        List<String> log = new ArrayList<>();
        // An upgrade before the abort, which must not be canceled.
        upgrade("P3-UPGRADE-ABORTED", log);
        run(command(AbortInstallationVersionMessage.class, "P3-UPGRADE-ABORTED", "283099"), AbortInstallationVersionMessage.class);
        assertEquals(false, upgrade("P3-UPGRADE-ABORTED", log));
        upgrade("P3-UPGRADE-ABORTED", log);
        // Exactly one cancel line over the three upgrades: only the one right after the abort was
        // canceled.
        assertEquals(1, log.stream().filter(l -> l.equals("PROGRESS 100 Cyvivio database upgrade canceled")).count(), log.toString());
    }
}
