/*
 * Declares the operations that callers use on a registry-style key store. Code written against it
 * works with either the Windows registry or the per-version SQLite db. Keys are full backslash
 * paths that include the hive. Values are addressed by name inside a key. The exception types
 * separate a missing key or value from a failed write, delete or copy.
 */
package com.cyvivio.utilities.keyregistry;

import com.cyvivio.utilities.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.DeletingRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.OperationFailedException;
import com.cyvivio.utilities.keyregistry.exceptions.RegKeyDoesNotExistException;

import java.io.IOException;
import java.util.List;

/**
 * A store of registry-style keys (full paths such as "HKEY_LOCAL_MACHINE\SOFTWARE\Cyvivio\License\OneCut")
 * holding named values. Implemented by the Windows registry and by the per-version SQLite configuration db.
 */
public interface KeyRegistry {

    /**
     * Returns the data of the value; a missing key or value raises RegKeyDoesNotExistException.
     */
    String readRegistry(String keyPath, String valueName) throws RegKeyDoesNotExistException, IOException, InterruptedException;

    /**
     * Merges the source subtree into the target; the source must exist.
     */
    void mergeKeys(String source, String target) throws IOException, InterruptedException, OperationFailedException;

    /**
     * Replaces the target with a copy of the source subtree; the source must exist.
     */
    void copyKey(String source, String target) throws IOException, InterruptedException, OperationFailedException, DeletingRegKeyException;

    /**
     * Deletes the key with its subtree; a missing key raises DeletingRegKeyException.
     */
    void deleteKey(String key) throws DeletingRegKeyException, IOException, InterruptedException;

    /**
     * Replaces an existing string value; a missing value raises DeletingRegKeyException.
     */
    void modifyKey(String keyPath, String valueName, String newValue) throws DeletingRegKeyException, CouldNotCreateRegKeyException;

    /**
     * Creates the key and its parents, and writes the string value when name and value are non-empty.
     */
    void createKey(String keyPath, String valueName, String value) throws CouldNotCreateRegKeyException;

    /**
     * True when the key itself is present, whether or not it holds values. A store that cannot be
     * read throws IOException instead of answering false.
     */
    boolean keyExists(String keyPath) throws IOException, InterruptedException;

    /**
     * Removes the key together with its subtree, and does nothing when the key is absent.
     */
    void deleteKeyIfExist(String key) throws IOException, InterruptedException, DeletingRegKeyException;

    /**
     * In the SQLite store this replaces the target with the source subtree and then removes the
     * source. A missing source leaves both the source and the target untouched.
     */
    void renameKeyIfExist(String source, String target) throws IOException, InterruptedException, OperationFailedException, DeletingRegKeyException;

    /**
     * Value names of the key; empty when the key does not exist.
     */
    List<String> getAllValueNamesInKey(String key) throws IOException, InterruptedException, OperationFailedException;

    /**
     * Writes (replacing) a value: type 1 is a DWORD, any other type a string.
     */
    void createValue(String keyPath, String valueName, int type, String value) throws DeletingRegKeyException, CouldNotCreateRegKeyException;
}
