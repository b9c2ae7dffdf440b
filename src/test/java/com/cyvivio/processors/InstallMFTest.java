/*
 * Drives InstallMF end to end: it builds manual-fix MSI packages with wixl, sends InstallMF
 * requests through the harness, collects everything sent up to the InstallMF reply for the
 * revision, and checks the recorded manual fix number, the SQL copy, the backups and their restore
 * order, and the one-minute wait for users. The data folder path is read from the operation's
 * private static field by reflection, so the test writes exactly where the operation reads. clean
 * runs before the layout and after all tests to drop packages, backups, temp leftovers and the
 * registrations of fixes 1, 9, 10 and 11.
 */
package com.cyvivio.processors;

import static com.cyvivio.processors.Setups.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyvivio.AgentHarness;
import com.cyvivio.Layout;
import com.cyvivio.datamodel.CyvivioVersionInfoReader;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.operations.InstallMFOperation;
import com.cyvivio.protocol.InstallMFMessage;
import com.cyvivio.tools.AppManagerHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 22 InstallMF: a manual fix MSI (built with wixl, registered by the msiexec stand-in) is
 * installed, repaired and uninstalled for an installed version.
 */
class InstallMFTest {
    /**
     * REV is the only installed revision, and 281011 serves as a revision that is not installed.
     */
    private static final String REV = "281010";
    private static final Path WORK = Path.of("p2a-mf").toAbsolutePath();
    /**
     * This is the file name msi("1") produces.
     */
    private static final Path MSI = WORK.resolve("CyvivioPlus_4.0.281010_MF1.msi");
    /**
     * The folder for fix 1 ends in "1", and uninstall swaps that digit to reach the folders of
     * other fixes.
     */
    private static final Path SQL = Path.of("C:\\ProgramData\\Cyvivio\\Data." + REV + "\\mfsql.1");
    /**
     * data is set in layOut and is null until then.
     */
    private static String data;

    @BeforeAll
    static void layOut() throws Exception {
        AgentHarness.start();
        // read after the agent started: loading an operation class takes the agent instance
        data = dataDir() + "." + REV;
        clean();
        Files.createDirectories(Path.of(data));
        // On a case-sensitive file system the upper-case spelling would be a different folder, so
        // a symbolic link makes both spellings lead to the same one.
        Files.createSymbolicLink(Path.of(data.toUpperCase()), Path.of(data));
        // "old" marks the installed fix.dll that the package replaces and the operation backs up.
        Files.writeString(Layout.install(REV).resolve("fix.dll"), "old");

        Files.createDirectories(WORK);
        Files.writeString(WORK.resolve("fix.dll"), "new");
        Files.writeString(WORK.resolve("fix.sql"), "select 1;");
        // Only fix 1's package is built here, and fixes 9 and 10 are built inside their own test.
        msi("1");
    }

    /** Unregisters the manual fixes and removes their backups and SQL folders. */
    private static void uninstall(String... mfs) {
        for (String mf : mfs) {
            // Unregisters the fix for version 4.0 with an empty hotfix.
            AppManagerHelper.uninstallMF("4.0", "", REV, mf);
            FileUtils.deleteQuietly(new File(data + "\\mfbackup\\" + mf + "\\"));
            // "1$" replaces only the final character, so "...mfsql.1" becomes "...mfsql.9" for fix
            // 9.
            FileUtils.deleteQuietly(new File(SQL.toString().replaceAll("1$", mf)));
        }
    }

    /** The manual fix package of the number, built with wixl. */
    private static Path msi(String mf) throws Exception {
        // ProductName follows the manual fix pattern: Cyvivio<product> <version> HF<hotfix> Rev<revision> MF<number>
        Files.writeString(WORK.resolve("mf.wxs"), "<Wix xmlns=\"http://schemas.microsoft.com/wix/2006/wi\">"
                + "<Product Id=\"*\" Name=\"CyvivioPlus 4.0 HF Rev" + REV + " MF" + mf + "\" Language=\"1033\" Version=\"4.0." + mf + "\" Manufacturer=\"Cyvivio\""
                + " UpgradeCode=\"6b2c6f7e-3a1d-4c55-9a53-2f1e0d6c8a10\"><Package Compressed=\"yes\"/><Media Id=\"1\" Cabinet=\"mf.cab\" EmbedCab=\"yes\"/>"
                + "<Directory Id=\"TARGETDIR\" Name=\"SourceDir\"><Directory Id=\"ProgramFiles64Folder\"><Directory Id=\"BIN\" Name=\"CyvivioPlus." + REV + "\">"
                + "<Component Id=\"Fix\" Guid=\"*\"><File Id=\"FixDll\" Source=\"fix.dll\"/><File Id=\"FixSql\" Source=\"fix.sql\"/></Component>"
                + "</Directory></Directory></Directory><Feature Id=\"MF\" Level=\"1\"><ComponentRef Id=\"Fix\"/></Feature></Product></Wix>");
        Path msi = WORK.resolve("CyvivioPlus_4.0." + REV + "_MF" + mf + ".msi");
        // wixl runs in WORK so the relative Source paths resolve, and it must exit with 0.
        assertEquals(0, new ProcessBuilder("wixl", "-o", msi.toString(), "mf.wxs").directory(WORK.toFile()).inheritIO().start().waitFor(), "wixl");
        return msi;
    }

    /** The data folder as the operation reads it (its own literal); it also tests it in upper case (Windows ignores case). */
    private static String dataDir() {
        try {
            Field dataDir = InstallMFOperation.class.getDeclaredField("dataDir");
            dataDir.setAccessible(true);
            // The field is static, so it is read with a null instance.
            return (String) dataDir.get(null);
        } catch (ReflectiveOperationException e) {
            // The checked exception is wrapped so dataDir can be used in a plain expression.
            throw new IllegalStateException(e);
        }
    }

    @AfterAll
    static void clean() throws Exception {
        // Because layOut also calls clean, leftovers from an earlier run are gone before the
        // layout.
        uninstall("1", "9", "10", "11");
        // "c:\\" is removed as a folder by that name, which is where restores land off Windows.
        for (String dir : new String[]{Layout.versionDir(REV).toString(), data, data.toUpperCase(), InstallMFOperation.NOTIFICATOR_PATH,
                SQL.toString(), SQL + "\\fix.sql", "c:\\", WORK.toString(), System.getProperty("java.io.tmpdir") + "/" + MSI.getFileName()}) {
            FileUtils.deleteQuietly(new File(dir));
        }
        new File("C:\\ProgramData\\Cyvivio").delete(); // made by the operation; kept when others use it
        // the operation leaves the package's extraction and the msiexec log in the temp folder
        File[] left = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("msiexec") || n.startsWith("dis2") && n.endsWith(".log"));
        // listFiles returns null when the temp folder cannot be listed.
        for (File f : left == null ? new File[0] : left) {
            // Only entries of this revision are deleted: extraction folders holding
            // CyvivioPlus.<REV>, or files that mention Rev<REV>.
            if (new File(f, "CyvivioPlus." + REV).exists() || f.isFile() && Files.readString(f.toPath()).contains("Rev" + REV)) {
                FileUtils.deleteQuietly(f);
            }
        }
    }

    private static String installMF(String rev, String... more) throws Exception {
        return exchange(rev, MSI.toString(), more).get(0);
    }

    /** The reply to an InstallMF of the package, then what reached the server before it. */
    private static List<String> exchange(String rev, String setupLocation, String... more) throws Exception {
        List<String> fields = new ArrayList<>(List.of("version", "4.0", "hotfix", "", "revision", rev));
        // A null location leaves the field out, which the refusal test relies on.
        if (setupLocation != null) {
            fields.addAll(List.of("setupLocation", setupLocation));
        }
        fields.addAll(List.of(more));
        AgentHarness.sendText(AgentHarness.request(InstallMFMessage.class, "p2a", "120", fields.toArray(new String[0])), false);
        // until collects texts until one holds both strings, and that last one is the reply.
        List<String> seen = until(90_000, "<com.cyvivio.protocol.InstallMFMessage>", "<revision>" + rev + "</revision>");
        // The reply is moved to index 0, and the other messages keep their order.
        seen.add(0, seen.remove(seen.size() - 1));
        return seen;
    }

    private static String manualFix() {
        // orElseThrow fails if REV is not listed as installed, and a version without a fix yields
        // null, which is asserted after the uninstall.
        return new CyvivioVersionInfoReader().getInstalledVersions().stream()
                .filter(v -> v.equals(new VersionInfoBase("4.0", "", REV))).findFirst().orElseThrow().getManualFix();
    }

    @Test
    void installsRepairsAndUninstallsTheManualFix() throws Exception {
        String reply = installMF(REV, "mfNo", "1");
        assertTrue(reply.contains("<finished>true</finished>"), reply);
        assertEquals("1", manualFix());
        // the package's SQL is kept, and the file it replaces backed up, before msiexec runs
        assertEquals("select 1;", Files.readString(Path.of(SQL + "\\fix.sql")));
        try (Stream<Path> backup = Files.walk(Path.of(data + "\\mfbackup\\1\\"))) {
            assertTrue(backup.anyMatch(p -> p.getFileName().toString().equals("fix.dll")), "no backup of fix.dll");
        }

        // Installing the same number again is the repair.
        reply = installMF(REV, "mfNo", "1");
        assertTrue(reply.contains("<finished>true</finished>"), "repair: " + reply);

        // mfNo 0 with mfNo2Remove 1 and uninstall true removes fix 1 and restores its backup.
        reply = installMF(REV, "mfNo", "0", "mfNo2Remove", "1", "uninstall", "true");
        assertTrue(reply.contains("<finished>true</finished>"), reply);
        assertNull(manualFix());
        assertFalse(Files.exists(Path.of(data + "\\mfbackup\\1\\")), "backup left after the restore");
    }

    @Test
    void versionNotOnHostOrNoPackageIsRefused() throws Exception {
        // 281011 was never installed.
        String reply = installMF("281011", "mfNo", "1");
        assertTrue(reply.contains("<finished>false</finished>"), reply);
        // This request carries no setupLocation.
        reply = exchange(REV, null, "mfNo", "1").get(0);
        assertTrue(reply.contains("<finished>false</finished>"), reply);
    }

    @Test
    void newerManualFixesAreRevertedFirst() throws Exception {
        // manual fixes 9 and 10 are registered, each with the backup of a file it replaced
        for (String mf : List.of("9", "10")) {
            // These fixes are registered with msiexec directly, bypassing the operation, so the
            // only backups are the ones written here.
            Layout.run("msiexec", "/i", msi(mf).toString(), "/qn");
            Files.createDirectories(Path.of(data + "\\mfbackup\\" + mf + "\\"));
            Files.writeString(Path.of(data + "\\mfbackup\\" + mf + "\\", "fix.txt"), "before MF" + mf);
        }
        try {
            assertTrue(installMF(REV, "mfNo", "11").contains("<finished>true</finished>"));
            // restored in the order 10, 9: what was there before 9 stays (off Windows the restore lands under "c:\")
            assertEquals("before MF9", Files.readString(Path.of("c:\\", Path.of("fix.txt").toAbsolutePath().toString())));
        } finally {
            // The fixes are unregistered in finally so later tests start without them even when an
            // assertion fails.
            uninstall("1", "9", "10", "11");
        }
    }

    @Test
    void usersAreGivenAMinuteBeforeTheirAppsAreClosed() throws Exception {
        Files.createDirectories(Path.of(InstallMFOperation.NOTIFICATOR_PATH));
        try {
            long start = System.currentTimeMillis();
            List<String> seen = exchange(REV, MSI.toString(), "mfNo", "1");
            assertTrue(seen.get(0).contains("<finished>true</finished>"), seen.get(0));
            // With the notificator folder present, the job is expected to take at least 60 000 ms.
            assertTrue(System.currentTimeMillis() - start >= 60_000, "waited " + (System.currentTimeMillis() - start) + " ms");
            // Exactly six messages with the wait text must reach the server before the reply.
            assertEquals(6, seen.stream().filter(t -> t.contains("60 SEC WAIT FOR FINISHING USER JOB")).count());
        } finally {
            // The folder is removed so other tests do not wait a minute.
            FileUtils.deleteDirectory(new File(InstallMFOperation.NOTIFICATOR_PATH));
            uninstall("1");
        }
    }
}
