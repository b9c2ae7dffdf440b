/*
 * Exercises SQLiteRegistry on a fresh CyvivioConfigurations.db in a JUnit temporary directory,
 * together with ConfigurationDbBackupHelper's activation of a reference database. The database is
 * opened before each test and closed after it, and each test gets its own temporary directory, so
 * tests share no rows. Keys are backslash paths in the Windows registry form and match without
 * regard to case. The type of exception thrown tells which kind of failure occurred.
 */
package com.cyvivio.utilities.keyregistry;

import com.cyvivio.utilities.keyregistry.exceptions.ConfigurationDbCorruptedException;
import com.cyvivio.utilities.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.DeletingRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.OperationFailedException;
import com.cyvivio.utilities.keyregistry.exceptions.RegKeyDoesNotExistException;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class SQLiteRegistryTest {

    private static final String ROOT = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Cyvivio";
    private static final String LICENSE = ROOT + "\\License\\OneCut";

    @TempDir
    Path dir;
    private String db;
    private SQLiteRegistry reg;

    @BeforeEach
    void open() throws Exception {
        db = dir.resolve("CyvivioConfigurations.db").toString();
        reg = new SQLiteRegistry(db, false);
    }

    @AfterEach
    void close() throws Exception {
        reg.close();
    }

    @Test
    void keysMatchWithoutCaseAreCreatedWithParentsAndMissingOnesRaise() throws Exception {
        // The key is written with a lower-case "license" and read in upper case, and the value
        // name is read in lower case, so key paths and value names both compare without case.
        reg.createKey(ROOT + "\\license\\OneCut", "OperationKey", "abc");
        assertEquals("abc", reg.readRegistry(LICENSE.toUpperCase(), "operationkey"));
        // A missing value name and a missing key both raise RegKeyDoesNotExistException rather
        // than returning null.
        assertThrows(RegKeyDoesNotExistException.class, () -> reg.readRegistry(LICENSE, "Other"));
        assertThrows(RegKeyDoesNotExistException.class, () -> reg.readRegistry(ROOT + "\\License\\Client", "OperationKey"));
        // "One" is only a prefix of "OneCut", so lookup matches whole path segments.
        assertFalse(reg.keyExists(ROOT + "\\License\\One"));
        // Creating a deep key creates every ancestor, up to HKEY_LOCAL_MACHINE\SOFTWARE above the
        // root.
        reg.createKey(ROOT + "\\A\\B\\C", "Name", "");
        for (String key : List.of("HKEY_LOCAL_MACHINE\\SOFTWARE", ROOT + "\\LICENSE", ROOT + "\\a", ROOT + "\\A\\B", ROOT + "\\A\\B\\C")) {
            assertTrue(reg.keyExists(key), key);
        }
        // The key made with value name Name and an empty value lists no names, and a missing key
        // gives an empty list instead of an exception.
        assertEquals(List.of(), reg.getAllValueNamesInKey(ROOT + "\\A\\B\\C"));
        assertEquals(List.of(), reg.getAllValueNamesInKey(ROOT + "\\Missing"));
    }

    @Test
    void dwordAndStringValues() throws Exception {
        // Type 1 stores a DWORD: decimal 16 reads back as 0x10, and 0x1F reads back in lower case
        // as 0x1f. Type 0 keeps the text as given.
        reg.createValue(LICENSE, "Dword", 1, "16");
        reg.createValue(LICENSE, "Hex", 1, "0x1F");
        reg.createValue(LICENSE, "Text", 0, "16");
        assertEquals("0x10", reg.readRegistry(LICENSE, "Dword"));
        assertEquals("0x1f", reg.readRegistry(LICENSE, "Hex"));
        // Text that is not a number cannot become a DWORD and raises
        // CouldNotCreateRegKeyException.
        assertThrows(CouldNotCreateRegKeyException.class, () -> reg.createValue(LICENSE, "Bad", 1, "abc"));
        // A name that differs only in case replaces the existing Dword value, here with type 2
        // text.
        reg.createValue(LICENSE, "dword", 2, "replaced");
        assertEquals("replaced", reg.readRegistry(LICENSE, "Dword"));
        reg.modifyKey(LICENSE, "HEX", "new");
        assertEquals("new", reg.readRegistry(LICENSE, "Hex"));
        // Modifying a missing value raises DeletingRegKeyException, not
        // RegKeyDoesNotExistException.
        assertThrows(DeletingRegKeyException.class, () -> reg.modifyKey(LICENSE, "Missing", "x"));
        // Only Dword, Hex and Text remain: the failed Bad and the replacing dword added no names.
        assertEquals(3, reg.getAllValueNamesInKey(LICENSE).size());
    }

    @Test
    void deleteCopyRenameAndMergeWorkOnWholeSubtrees() throws Exception {
        reg.createKey(ROOT + "\\A\\B", "V", "1");
        reg.createKey(ROOT + "\\A\\B\\C", "W", "2");
        reg.createKey(ROOT + "\\A\\BB", "V", "sibling");
        reg.createKey(ROOT + "\\X", "Stale", "old");
        // copyKey replaces the target. X loses its Stale value and gains B's value V and its child
        // C. The sibling BB shares B as a prefix but does not turn up as XB.
        reg.copyKey(ROOT + "\\a\\b", ROOT + "\\X");
        assertEquals("2", reg.readRegistry(ROOT + "\\X\\C", "W"));
        assertEquals(List.of("V"), reg.getAllValueNamesInKey(ROOT + "\\X"));
        assertFalse(reg.keyExists(ROOT + "\\XB"));
        reg.createKey(ROOT + "\\Y", "Own", "3");
        // Merging adds X's values to Y and keeps Y's own, which lists as Own then V.
        reg.mergeKeys(ROOT + "\\X", ROOT + "\\Y");
        assertEquals(List.of("Own", "V"), reg.getAllValueNamesInKey(ROOT + "\\Y"));
        // Renaming moves the whole subtree, child C included, and leaves the sibling BB untouched.
        reg.renameKeyIfExist(ROOT + "\\A\\B", ROOT + "\\Z");
        assertEquals("2", reg.readRegistry(ROOT + "\\Z\\C", "W"));
        assertFalse(reg.keyExists(ROOT + "\\A\\B"));
        assertEquals("sibling", reg.readRegistry(ROOT + "\\A\\BB", "V"));
        // Renaming a missing key does nothing and leaves the existing target Z as it was.
        reg.renameKeyIfExist(ROOT + "\\Nothing", ROOT + "\\Z");
        assertTrue(reg.keyExists(ROOT + "\\Z"));
        // Deleting matches without case and removes the child C along with Z.
        reg.deleteKey(ROOT + "\\z");
        assertFalse(reg.keyExists(ROOT + "\\Z\\C"));
        // deleteKey on a missing key raises DeletingRegKeyException, while deleteKeyIfExist
        // accepts it. Copying from the missing key raises OperationFailedException.
        assertThrows(DeletingRegKeyException.class, () -> reg.deleteKey(ROOT + "\\Z"));
        reg.deleteKeyIfExist(ROOT + "\\Z");
        assertThrows(OperationFailedException.class, () -> reg.copyKey(ROOT + "\\Z", ROOT + "\\Q"));
    }

    @Test
    void parallelInstancesOnOneFileAllWrite() throws Exception {
        // Five threads each open their own SQLiteRegistry on the same file and write twenty values
        // to their own key. Future.get rethrows any failure, so a write refused by a locked
        // database fails the test.
        ExecutorService pool = Executors.newFixedThreadPool(5);
        List<Future<?>> writes = new ArrayList<>();
        for (String name : List.of("Key0", "Key1", "Key2", "Key3", "Key4")) {
            writes.add(pool.submit(() -> {
                try (SQLiteRegistry r = new SQLiteRegistry(db, false)) {
                    for (int j = 0; j < 20; j++) {
                        r.createKey(LICENSE + "\\" + name, "OperationKey", name + j);
                    }
                }
                return null;
            }));
        }
        pool.shutdown();
        for (Future<?> write : writes) {
            write.get();
        }
        // The last of the twenty writes to Key4 stores Key4 followed by 19, read here through the
        // instance opened before the threads started.
        assertEquals("Key419", reg.readRegistry(LICENSE + "\\key4", "OperationKey"));
    }

    @Test
    void activationCopiesASoundReferenceAndRefusesACorruptOne() throws Exception {
        // The reference database lies under Data.276729\.configurations, and activation is given
        // only the data folder.
        Path dataDir = Files.createDirectories(dir.resolve("Data.276729"));
        Path reference = Files.createDirectories(dataDir.resolve(".configurations")).resolve("CyvivioConfigurations.db");
        try (SQLiteRegistry r = new SQLiteRegistry(reference.toString(), false)) {
            r.createKey(LICENSE, "OperationKey", "ref");
        }
        // The path of the most recent copy is derived from the reference path, and nothing exists
        // there before activation.
        String recent = ConfigurationDbBackupHelper.getMostRecentDbPath(reference.toString());
        assertFalse(Files.exists(Path.of(recent)));
        // Activation copies the reference to that path and returns it, and the copy holds the
        // reference's value.
        Path active = ConfigurationDbBackupHelper.activateConfigurationDb(dataDir.toString());
        assertEquals(Path.of(recent), active);
        try (SQLiteRegistry r = new SQLiteRegistry(active.toString(), false)) {
            assertEquals("ref", r.readRegistry(LICENSE, "OperationKey"));
        }
        // The active copy is deleted here, so the refused activations below can be shown not to
        // recreate it.
        Files.delete(active);
        try (RandomAccessFile file = new RandomAccessFile(reference.toFile(), "rw")) {
            // one page more than the tables use: integrity_check answers "Page N is never used"
            file.seek(16);
            // SQLite's file header stores the page size as a big-endian 2-byte value at offset 16
            // and the page count as a big-endian 4-byte value at offset 28. Raising the count by
            // one and growing the file to match adds a page that no table uses.
            int pageSize = file.readUnsignedShort();
            file.seek(28);
            int pages = file.readInt();
            file.seek(28);
            file.writeInt(pages + 1);
            file.setLength((long) pageSize * (pages + 1));
        }
        assertThrows(ConfigurationDbCorruptedException.class, () -> ConfigurationDbBackupHelper.activateConfigurationDb(dataDir.toString()));
        // A file that is not SQLite at all is refused with the same exception, and neither refusal
        // leaves an active copy behind.
        Files.write(reference, "not a database".repeat(100).getBytes());
        assertThrows(ConfigurationDbCorruptedException.class, () -> ConfigurationDbBackupHelper.activateConfigurationDb(dataDir.toString()));
        assertFalse(Files.exists(active));
    }
}
