/*
 * Stores registry keys and values in two SQLite tables through one connection that the instance
 * owns until close. registry_key holds one row per key path, parents included. registry_value
 * holds rows keyed by path and name. Subtree operations (copy, merge, rename, delete) prefix-match
 * paths in SQL. Each change made of several statements runs inside inTransaction, so it commits or
 * rolls back as a whole. DWORD data is stored as decimal text with type 1 and read back as hex;
 * all other data is stored as strings with type 0.
 */
package com.cyvivio.utilities.keyregistry;

import com.cyvivio.utilities.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.DeletingRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.OperationFailedException;
import com.cyvivio.utilities.keyregistry.exceptions.RegKeyDoesNotExistException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;

/**
 * KeyRegistry over a version's SQLite configuration db. Keys are kept as full registry paths
 * ("HKEY_LOCAL_MACHINE\SOFTWARE\Cyvivio\License\OneCut") and, like value names, matched without regard to case.
 * All SQL of the store is in the constants below; the tables are created when the db lacks them.
 */
public class SQLiteRegistry implements KeyRegistry, AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(SQLiteRegistry.class);

    /**
     * COLLATE NOCASE on the columns makes the primary keys and = comparisons ignore ASCII case, so
     * ...\Software and ...\SOFTWARE are the same key.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE IF NOT EXISTS registry_key (path TEXT PRIMARY KEY COLLATE NOCASE)",
            "CREATE TABLE IF NOT EXISTS registry_value (path TEXT NOT NULL COLLATE NOCASE, name TEXT NOT NULL COLLATE NOCASE,"
                    + " type INTEGER NOT NULL, data TEXT NOT NULL, PRIMARY KEY (path, name))"
    };
    /**
     * The key itself or any key below it; parameters: key, length of key + 1, key + "\".
     */
    private static final String SUBTREE = " (path = ? OR substr(path, 1, ?) = ? COLLATE NOCASE)";
    private static final String KEY_EXISTS = "SELECT 1 FROM registry_key WHERE path = ?";
    /**
     * OR IGNORE turns adding an existing key or parent into a no-op, which lets addKey insert
     * every prefix without checking first.
     */
    private static final String INSERT_KEY = "INSERT OR IGNORE INTO registry_key (path) VALUES (?)";
    private static final String READ_VALUE = "SELECT type, data FROM registry_value WHERE path = ? AND name = ?";
    /**
     * OR REPLACE overwrites a value with the same key and name, including its type. It does not
     * check that the key row exists; the callers ensure that with addKey first.
     */
    private static final String WRITE_VALUE = "INSERT OR REPLACE INTO registry_value (path, name, type, data) VALUES (?, ?, ?, ?)";
    /**
     * The type is reset to string, so modifying a DWORD turns it into a string value.
     */
    private static final String MODIFY_VALUE = "UPDATE registry_value SET type = 0, data = ? WHERE path = ? AND name = ?";
    /**
     * rowid order returns names in insertion order. A value rewritten through OR REPLACE gets a
     * new row and moves to the end.
     */
    private static final String VALUE_NAMES = "SELECT name FROM registry_value WHERE path = ? ORDER BY rowid";
    /**
     * With key A\B the parameters are A\B, 4 and A\B\. The first four characters of A\B\C are
     * A\B\, so that path matches. A\BC does not match, because its fourth character is C rather
     * than a backslash.
     */
    private static final String DELETE_KEYS = "DELETE FROM registry_key WHERE" + SUBTREE;
    private static final String DELETE_VALUES = "DELETE FROM registry_value WHERE" + SUBTREE;
    /**
     * Parameters: target key, length of source + 1 (the start of the relative part), then SUBTREE of the source.
     */
    private static final String COPY_KEYS = "INSERT OR IGNORE INTO registry_key (path) SELECT ? || substr(path, ?) FROM registry_key WHERE" + SUBTREE;
    /**
     * Child paths are rebuilt as target plus the part after the source. Copying A\B to X turns
     * A\B\C into X plus substr(A\B\C, 4), that is X\C. A\B itself maps to X.
     */
    private static final String COPY_VALUES = "INSERT OR REPLACE INTO registry_value (path, name, type, data)"
            + " SELECT ? || substr(path, ?), name, type, data FROM registry_value WHERE" + SUBTREE + " ORDER BY rowid";
    private static final String INTEGRITY_CHECK = "PRAGMA integrity_check";

    /**
     * Up to five instances work on one file at a time (RefreshLicenseOperation): wait for the lock instead of failing.
     */
    private static final int BUSY_TIMEOUT_MS = 30000;
    /**
     * Codes kept in the type column. createValue and createKey store any type other than DWORD as
     * STRING.
     */
    private static final int DWORD = 1;
    private static final int STRING = 0;

    /**
     * Stays in auto-commit mode except while inTransaction runs, and is closed only by close.
     */
    private final Connection connection;

    /**
     * @param readOnly opens the db read-only: no schema is created and writes fail. The key store
     *                 (KeyRegistryWrapper) reads and writes licences, so it passes false.
     */
    public SQLiteRegistry(String dbFile, boolean readOnly) throws SQLException {
        connection = open(dbFile, readOnly);
        // A read-only connection cannot create tables, so the schema step is skipped and the db
        // must already contain them.
        if (!readOnly) {
            try (Statement statement = connection.createStatement()) {
                for (String sql : SCHEMA) {
                    statement.executeUpdate(sql);
                }
            } catch (SQLException e) {
                // Closes the connection when schema creation fails, so a failed constructor leaves
                // no open handle.
                connection.close();
                throw e;
            }
        }
        logger.debug("SQLite registry {} opened (read only: {})", dbFile, readOnly);
    }

    private static Connection open(String dbFile, boolean readOnly) throws SQLException {
        SQLiteConfig config = new SQLiteConfig();
        // On a locked db, statements wait up to 30 seconds before failing as busy.
        config.setBusyTimeout(BUSY_TIMEOUT_MS);
        config.setReadOnly(readOnly);
        // write transactions take the write lock when they begin, so concurrent writers wait instead of deadlocking
        config.setTransactionMode(SQLiteConfig.TransactionMode.IMMEDIATE);
        return config.createConnection("jdbc:sqlite:" + dbFile);
    }

    /**
     * Result of "PRAGMA integrity_check" on the db file ("ok" when sound), opened read-only.
     */
    static String checkIntegrity(String dbFile) throws SQLException {
        try (Connection c = open(dbFile, true); Statement statement = c.createStatement();
             ResultSet rs = statement.executeQuery(INTEGRITY_CHECK)) {
            return rs.next() ? rs.getString(1) : "";
        }
    }

    @Override
    public String readRegistry(String keyPath, String valueName) throws RegKeyDoesNotExistException, IOException {
        // Only registry_value is read, so a missing key and a missing value raise the same
        // exception.
        try (PreparedStatement ps = prepare(READ_VALUE, keyPath, valueName); ResultSet rs = ps.executeQuery()) {
            if (!rs.next()) {
                throw new RegKeyDoesNotExistException(keyPath + " keyName: " + valueName);
            }
            // a DWORD reads back as reg query shows it, e.g. 0x10
            return rs.getInt(1) == DWORD ? "0x" + Long.toHexString(rs.getLong(2)) : rs.getString(2);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void mergeKeys(String source, String target) throws OperationFailedException {
        try {
            // The transaction makes the key copy and the value copy apply together or not at all.
            inTransaction(() -> copy(source, target, false));
        } catch (SQLException e) {
            throw new OperationFailedException(e);
        }
    }

    @Override
    public void copyKey(String source, String target) throws OperationFailedException {
        try {
            inTransaction(() -> copy(source, target, true));
        } catch (SQLException e) {
            throw new OperationFailedException(e);
        }
    }

    @Override
    public void deleteKey(String key) throws DeletingRegKeyException {
        try {
            inTransaction(() -> {
                // Check and delete share one transaction. The DeletingRegKeyException for a
                // missing key passes out through inTransaction's generic E after the rollback,
                // while SQL failures are wrapped below.
                if (!exists(key)) {
                    throw new DeletingRegKeyException("Key does not exist: " + key);
                }
                deleteTree(key);
            });
        } catch (SQLException e) {
            throw new DeletingRegKeyException("Can not delete key: " + key, e);
        }
        logger.debug("[SQLiteRegistry] DeleteKey: key [{}] deleted", key);
    }

    @Override
    public void modifyKey(String keyPath, String valueName, String newValue) throws DeletingRegKeyException, CouldNotCreateRegKeyException {
        int modified;
        try {
            // This is a single statement in auto-commit mode, so no transaction wrapper is needed.
            modified = update(MODIFY_VALUE, newValue, keyPath, valueName);
        } catch (SQLException e) {
            throw new CouldNotCreateRegKeyException("Could not create " + keyPath + " keyName " + valueName + " value " + newValue + " while modifying the key", e);
        }
        // as in the Windows registry, only an existing value can be modified
        if (modified == 0) {
            // Zero updated rows means the key or the name is missing. The not-exist cause lets
            // callers tell this apart from an SQL failure, which arrives as
            // CouldNotCreateRegKeyException.
            throw new DeletingRegKeyException("Could not delete " + keyPath + " keyName " + valueName + " while modifying it to new value: " + newValue,
                    new RegKeyDoesNotExistException(keyPath + " keyName: " + valueName));
        }
    }

    @Override
    public void createKey(String keyPath, String valueName, String value) throws CouldNotCreateRegKeyException {
        try {
            inTransaction(() -> {
                addKey(keyPath);
                // An empty name, or a null or empty value, creates only the key. valueName must
                // not be null, because equals is called on it.
                if (!valueName.equals("") && value != null && !value.equals("")) {
                    update(WRITE_VALUE, keyPath, valueName, STRING, value);
                }
            });
        } catch (SQLException e) {
            throw new CouldNotCreateRegKeyException(e.getMessage(), e);
        }
    }

    @Override
    public boolean keyExists(String keyPath) throws IOException {
        try {
            return exists(keyPath);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void deleteKeyIfExist(String key) throws DeletingRegKeyException {
        try {
            // The delete statements match nothing for a missing key, so no existence check is
            // needed.
            inTransaction(() -> deleteTree(key));
        } catch (SQLException e) {
            throw new DeletingRegKeyException("Can not delete key: " + key, e);
        }
    }

    @Override
    public void renameKeyIfExist(String source, String target) throws OperationFailedException {
        try {
            inTransaction(() -> {
                // A copy with replace followed by a delete. Renaming A to X leaves X holding
                // exactly what A held and removes A.
                if (exists(source)) {
                    copy(source, target, true);
                    deleteTree(source);
                }
            });
        } catch (SQLException e) {
            throw new OperationFailedException(e);
        }
    }

    @Override
    public List<String> getAllValueNamesInKey(String key) throws OperationFailedException {
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = prepare(VALUE_NAMES, key); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                names.add(rs.getString(1));
            }
        } catch (SQLException e) {
            throw new OperationFailedException(e);
        }
        return names;
    }

    @Override
    public void createValue(String keyPath, String valueName, int type, String value) throws CouldNotCreateRegKeyException {
        try {
            // DWORD text is parsed before the transaction starts, so a bad number fails without
            // touching the db. For example, 0x10 is stored as 16.
            String data = type == DWORD ? Long.toString(parseDword(value)) : value;
            inTransaction(() -> {
                addKey(keyPath);
                // Any type other than DWORD is stored as a string.
                update(WRITE_VALUE, keyPath, valueName, type == DWORD ? DWORD : STRING, data);
            });
        } catch (SQLException | NumberFormatException e) {
            throw new CouldNotCreateRegKeyException("Could not create " + keyPath + " keyName " + valueName + " value " + value, e);
        }
    }

    @Override
    public void close() throws SQLException {
        connection.close();
    }

    /**
     * DWORD data as reg add takes it: decimal or 0x-prefixed hex, 32 bits unsigned.
     */
    private static long parseDword(String value) {
        // 0x or 0X selects hex. Parsing into a long lets 0xFFFFFFFF fit as 4294967295, and the
        // range check then rejects negatives and anything wider than 32 bits.
        long dword = value.regionMatches(true, 0, "0x", 0, 2) ? Long.parseLong(value.substring(2), 16) : Long.parseLong(value);
        if (dword < 0 || dword > 0xFFFFFFFFL) {
            throw new NumberFormatException("Not a DWORD: " + value);
        }
        return dword;
    }

    /**
     * Copies the source subtree to the target. With replace the old target subtree goes first;
     * otherwise it is merged, source values overwriting target values of the same name.
     */
    private void copy(String source, String target, boolean replace) throws SQLException, OperationFailedException {
        // Checked first, so a missing source throws before the target is deleted or created.
        if (!exists(source)) {
            throw new OperationFailedException("Source key does not exist: '" + source + "'");
        }
        if (replace) {
            // Replace clears the whole old target subtree, so keys that only the target had are
            // gone afterwards.
            deleteTree(target);
        }
        // Adds the target's parents. COPY_KEYS recreates the target row itself but none of its
        // parents.
        addKey(target);
        // The 1-based position of the backslash that follows the source in child paths; for
        // example, source A\B, of length 3, gives 4.
        int relativeStart = source.length() + 1;
        update(COPY_KEYS, target, relativeStart, source, relativeStart, source + "\\");
        update(COPY_VALUES, target, relativeStart, source, relativeStart, source + "\\");
        logger.debug("[SQLiteRegistry] key '{}' copied to '{}'", source, target);
    }

    /**
     * Adds the key and every parent path of it.
     */
    private void addKey(String keyPath) throws SQLException {
        // Inserts each prefix that ends before a backslash, so HKEY_LOCAL_MACHINE\SOFTWARE\X adds
        // HKEY_LOCAL_MACHINE and then HKEY_LOCAL_MACHINE\SOFTWARE. A path that starts with a
        // backslash stops the loop at once, so only the full path is added.
        for (int i = keyPath.indexOf('\\'); i > 0; i = keyPath.indexOf('\\', i + 1)) {
            update(INSERT_KEY, keyPath.substring(0, i));
        }
        update(INSERT_KEY, keyPath);
    }

    private void deleteTree(String key) throws SQLException {
        // Values are deleted first and then keys. Both statements run inside the caller's
        // transaction.
        update(DELETE_VALUES, key, key.length() + 1, key + "\\");
        update(DELETE_KEYS, key, key.length() + 1, key + "\\");
    }

    private boolean exists(String keyPath) throws SQLException {
        // Matches the exact path, ignoring case, and never a prefix.
        try (PreparedStatement ps = prepare(KEY_EXISTS, keyPath); ResultSet rs = ps.executeQuery()) {
            return rs.next();
        }
    }

    private int update(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        }
    }

    /**
     * setObject lets string and int parameters share one helper, with i + 1 as the 1-based JDBC
     * index. The caller must close the returned statement.
     */
    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }

    /**
     * Lets a lambda throw one checked exception type besides SQLException, and inTransaction
     * rethrows it unchanged.
     */
    private interface Work<E extends Exception> {
        void run() throws SQLException, E;
    }

    /**
     * Calls must not be nested, because an inner call would commit the outer work and switch
     * auto-commit back on.
     */
    private <E extends Exception> void inTransaction(Work<E> work) throws SQLException, E {
        boolean committed = false;
        connection.setAutoCommit(false);
        try {
            work.run();
            connection.commit();
            committed = true;
        } finally {
            if (!committed) {
                // committed stays false on any throw, checked or unchecked, so the work is rolled
                // back. Auto-commit is restored either way, so single statements elsewhere commit
                // at once.
                connection.rollback();
            }
            connection.setAutoCommit(true);
        }
    }
}
