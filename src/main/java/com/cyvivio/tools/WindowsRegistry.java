/*
 * Manages the Windows registry behind the KeyRegistry interface by running the reg command-line
 * tool, plus an external merge program, as child processes. It can read, create, modify, copy,
 * rename, merge and delete keys and values. Each operation builds a command string and passes it
 * to runCmd, runAndGetOutput or runQuery; these drain the child's streams on StreamReader threads,
 * and success is judged by exit code or by parsing the text output. isCyvivio64Installation
 * chooses the registry view for each path. Most mutating methods call keyExists before acting and
 * again afterwards, so one public call can start several reg processes.
 */
package com.cyvivio.tools;

import com.cyvivio.utilities.OsIdentifier;
import com.cyvivio.utilities.keyregistry.KeyRegistry;
import com.cyvivio.utilities.keyregistry.exceptions.CouldNotCreateRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.DeletingRegKeyException;
import com.cyvivio.utilities.keyregistry.exceptions.OperationFailedException;
import com.cyvivio.utilities.keyregistry.exceptions.RegKeyDoesNotExistException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsRegistry implements KeyRegistry
{

    /**
     * Shared with the nested StreamReader, which logs its read failures here.
     */
    private static Logger logger = LoggerFactory.getLogger(WindowsRegistry.class);
    private static final String QUERY_KEY = " query ";
    private static final String REG_64_KEY = " /reg:64";
    private static final String WOW_64_32_NODE_KEY = "Wow6432Node";
    /**
     * These fragments carry their own quote marks so that concatenation yields quoted arguments,
     * e.g. DELETE_KEY + path + FORCE_KEY gives ` delete "path" /f`, and V_KEY and D_KEY close one
     * quoted argument and open the next.
     */
    private static final String DELETE_KEY = " delete \"";
    private static final String FORCE_KEY = "\" /f";
    private static final String KEY_NAME_KEY = " keyName ";
    private static final String ADD_KEY = " add \"";
    private static final String V_KEY = "\" /v \"";
    private static final String D_KEY = "\" /d \"";
    private static final String T_KEY = " /t ";
    private static final String STRING_TYPE = "REG_SZ";
    private static final String BINARY_TYPE = "REG_BINARY";
    private static final String DWORD_TYPE = "REG_DWORD";
    private static final String MULTI_STRING_TYPE = "REG_MULTI_SZ";
    private static final String EXPAND_STRING_TYPE = "REG_EXPAND_SZ";
    private static final String REG_PATH = "reg";
    /**
     * Windows sets ProgramFiles(x86) only on a 64-bit machine, whatever the JVM's bitness.
     */
    private static boolean is64BitMachine = System.getenv("ProgramFiles(x86)") != null;
    /**
     * Read once, when the class is initialised; mergeKeys uses it to pick the merge program and
     * renameKey uses it to decide whether ACLs are copied.
     */
    private static float osVersion = OsIdentifier.getInstance().getWindowsVersion();

    private WindowsRegistry()
    {

    }

    /**
     * The JVM initialises the holder class on the first getInstance call, so the single instance
     * is created lazily and only once, even with concurrent callers.
     */
    private static class InstanceHolder
    {

        static WindowsRegistry instance = new WindowsRegistry();
    }

    public static WindowsRegistry getInstance()
    {
        return InstanceHolder.instance;
    }

    /**
     * Runs `reg query "path" /v "name"`, then cuts the data out of the text output using the first
     * known type token found in it. If no listed type token is present, the raw query output is
     * returned unchanged.
     */
    @Override
    public String readRegistry(String pathInWindowsRegistry, String winRegistryKey) throws RegKeyDoesNotExistException, IOException, InterruptedException
    {
        //In 64 bit OS, values under HKLM\SOFTWARE\Wow6432node are read as the 32 bit values,
        //otherwise the 64 bit value is read
        String command = REG_PATH + QUERY_KEY + "\"" + pathInWindowsRegistry + V_KEY + winRegistryKey + "\"";

        // On a 64-bit machine, a path without Wow6432Node is queried in the 64-bit view via
        // /reg:64; otherwise no view switch is passed.
        if (isCyvivio64Installation(pathInWindowsRegistry))
        {
            command = REG_PATH + QUERY_KEY + "\"" + pathInWindowsRegistry + V_KEY + winRegistryKey + "\"" + REG_64_KEY;
        }

        String output = runAndGetOutput(command);
        if (output != null)
        {
            String message = output.trim();// remove leading and trailing whitespace
            // The flattened message is used only for the debug log; output keeps its original line
            // breaks for the parsing below.
            message = message.replaceAll("\r\n", ";").replaceAll("\n", ";").replaceAll(" +", " ");
            logger.debug("KeyRegistry.readRegistry-> got output {}", message);

            // The name is searched for anywhere in the raw output, and the header line holding the
            // key path is part of that output.
            if (!output.contains(winRegistryKey))
            {
                logger.debug("KeyRegistry.readRegistry-> no result for location {} key {}", pathInWindowsRegistry, winRegistryKey);
                throw new RegKeyDoesNotExistException(pathInWindowsRegistry + " keyName: " + winRegistryKey);
            }

            // Counts the blanks in front of the value name on its line of the query output (the name
            // stands between blanks there, not in the key path of the header). The same width is
            // taken as the gap between the type token and the data, e.g. "    Foo    REG_SZ
            // bar" gives 4, so the data starts 4 chars after "REG_SZ".
            int numberOfSpace = 0;
            for (int i = output.indexOf(" " + winRegistryKey + " "); i > 0; i--)
            {
                //last found ending
                if (output.charAt(i) != ' ')
                {
                    break;
                }
                numberOfSpace++;
            }

            //find end symbol
            int lastSymbolIdx = output.length();
            // Walks back over trailing CR and LF characters so the substrings below end at the
            // last character of the data, e.g. "...bar\r\n\r\n" ends just after "bar".
            char chr = output.charAt(lastSymbolIdx - 1);

            while (lastSymbolIdx > 0)
            {
                if (chr == '\r' || chr == '\n')
                {
                    lastSymbolIdx--;
                    chr = output.charAt(lastSymbolIdx - 1);
                }
                else
                {
                    break;
                }
            }

            // Tokens are tested in this fixed order against the whole output, and the first one
            // present decides. Each branch skips the token plus numberOfSpace blanks and cuts up
            // to lastSymbolIdx.
            if (output.contains(STRING_TYPE))
            {
                //we have string
                //parse the string:
                output = output.substring(output.indexOf(STRING_TYPE) + STRING_TYPE.length() + numberOfSpace, lastSymbolIdx);
            }
            else
            {
                if (output.contains(BINARY_TYPE))
                {
                    //binary
                    output = output.substring(output.indexOf(BINARY_TYPE) + BINARY_TYPE.length() + numberOfSpace, lastSymbolIdx);
                }
                else
                {
                    if (output.contains(DWORD_TYPE))
                    {
                        //dword...
                        output = output.substring(output.indexOf(DWORD_TYPE) + DWORD_TYPE.length() + numberOfSpace, lastSymbolIdx);
                    }
                    else
                    {
                        if (output.contains(MULTI_STRING_TYPE))
                        {
                            output = output.substring(output.indexOf(MULTI_STRING_TYPE) + MULTI_STRING_TYPE.length() + numberOfSpace, lastSymbolIdx);
                        }
                        else
                        {
                            if (output.contains(EXPAND_STRING_TYPE))
                            {
                                // Unlike the other branches, this one trims the rest of the output
                                // instead of using numberOfSpace and lastSymbolIdx.
                                output = output.substring(output.indexOf(EXPAND_STRING_TYPE) + EXPAND_STRING_TYPE.length()).trim();
                            }
                        }
                    }
                }

            }
            logger.trace("WindowsRegistry.readRegistry-> current output {}", output);
        }
        else
        {
            logger.error("runAndGetOutput(command) for command {} returned null", command);
            throw new RegKeyDoesNotExistException("runAndGetOutput(command) for command " + command + " returned null");
        }

        return output;
    }

    /**
     * Requires the source key to exist, then runs the external merge program relative to the
     * working directory. The -a and -b flags are x64 when isCyvivio64Installation holds for the
     * source or target path respectively, and x32 otherwise; any nonzero exit code becomes an
     * OperationFailedException.
     */
    @Override
    public void mergeKeys(String source, String target) throws IOException, InterruptedException, OperationFailedException
    {
        if (!keyExists(source))
        {
            throw new OperationFailedException("WindowsRegistry.mergeKey->Source key does not exists: '" + source + "'");
        }

        int exitCode;
        // Versions below 6 use the program under mergeregistry3.5; all others use the one directly
        // under batches.
        if (osVersion < 6)
        {
            logger.info("executing program .\\batches\\mergeregistry3.5\\MergeRegisty.exe");
            //for 2003 and xp
            exitCode = runCmd(".\\batches\\mergeregistry3.5\\MergeRegisty.exe -s \"" + source + "\" -d \"" + target + "\" -a " + (isCyvivio64Installation(source) ? "x64" : "x32") + " -b " + (isCyvivio64Installation(target) ? "x64" : " x32"), true);
        }
        else
        {
            logger.info("executing program .\\batches\\MergeRegisty.exe");
            exitCode = runCmd(".\\batches\\MergeRegisty.exe -s \"" + source + "\" -d \"" + target + "\" -a " + (isCyvivio64Installation(source) ? "x64" : "x32") + " -b " + (isCyvivio64Installation(target) ? "x64" : " x32"), true);
        }
        if (exitCode != 0)
        {
            throw new OperationFailedException("WindowsRegistry.mergeKeys-> Operation failed with errorCode: " + exitCode);
        }

    }

    /**
     * Returns the child's standard output only; standard error is closed after the process ends,
     * without being read.
     */
    private static String runAndGetOutput(String command) throws IOException, InterruptedException
    {
        String result = "";
        Process p = Runtime.getRuntime().exec(command);
        // Closing stdin means the child gets end-of-input at once instead of waiting on the pipe.
        p.getOutputStream().close();
        StreamReader sr = new StreamReader(p.getInputStream());
        sr.start();
        p.waitFor();
        // Joining after waitFor ensures every byte of stdout has been copied before getResult is
        // read; join also makes the reader thread's writes visible here.
        sr.join(); //wait for the stdout gathering to finish
        p.getErrorStream().close();
        result = sr.getResult();
        logger.trace("WindowsRegistry.runCmd-> run command {} get std output {}", command, result);

        return result;
    }

    /**
     * Drains stdout and stderr on two threads so the child cannot stall on a full pipe, waits for
     * both to finish, and returns the exit code. verboseLogError only controls whether a nonzero
     * code is logged at error level.
     */
    private static int runCmd(String command, boolean verboseLogError) throws IOException, InterruptedException
    {
        Process p = Runtime.getRuntime().exec(command);
        p.getOutputStream().close();
        StreamReader std = new StreamReader(p.getInputStream());
        StreamReader err = new StreamReader(p.getErrorStream());
        std.start();
        err.start();

        p.waitFor();
        std.join();
        err.join();

        // Standard error is logged only at debug level, whatever the exit code.
        if (!err.getResult().isEmpty())
        {
            logger.debug("WindowsRegistry.runCmd-> run command: {}. get std output: {}. std error: {}", command, std.getResult(), err.getResult()); //FIXME merge std and error...                
        }
        if (verboseLogError && p.exitValue() != 0)
        {
            logger.error("Command failed with errorCode = {}", p.exitValue());
        }

        return p.exitValue();

    }

    /**
     * Like runCmd, but the exit code is ignored: the result is the stderr text when any was
     * written, else the stdout text.
     */
    private static String runQuery(String command) throws IOException, InterruptedException
    {
        String output;
        Process p = Runtime.getRuntime().exec(command);
        p.getOutputStream().close();
        StreamReader std = new StreamReader(p.getInputStream());
        StreamReader err = new StreamReader(p.getErrorStream());
        std.start();
        err.start();

        p.waitFor();
        std.join();
        err.join();

        //favor error result over std output
        if ((err.getResult() == null || err.getResult().length() <= 0))
        {
            output = std.getResult();
        }
        else
        {
            output = err.getResult();
        }

        return output;

    }

    /**
     * Flow: the source must exist, an existing target is deleted first, then `reg copy "src" "dst"
     * /s /f` copies the whole subtree without prompting, and the target is queried again to
     * confirm the copy.
     */
    @Override
    public void copyKey(String source, String target) throws IOException, InterruptedException, OperationFailedException, DeletingRegKeyException
    {
        //check source path exists
        if (!keyExists(source))
        {
            throw new OperationFailedException("WindowsRegistry.copyKey->Source key does not exists: '" + source + "'");
        }

        // Because of this, the target is replaced rather than merged; a failed delete throws
        // DeletingRegKeyException before anything is copied.
        if (keyExists(target))
        {
            logger.warn("WindowsRegistry.copyKey->Target key already exists, trying to delete target key...");
            deleteKey(target);
        }

        //In 64 bit OS, a source key outside wow6432node is copied from the 64 bit view
        String command = REG_PATH + " copy \"" + source + "\" \"" + target + "\" /s /f";
        // The view switch follows the source path only.
        if (isCyvivio64Installation(source))
        {
            command = REG_PATH + " copy \"" + source + "\" \"" + target + "\" /s /f" + REG_64_KEY;
        }

        int exitCode = runCmd(command, true);

        if (exitCode != 0)
        {
            throw new OperationFailedException("WindowsRegistry.copyKey-> Operation failed with errorCode: " + exitCode);
        }

        // A zero exit code alone is not trusted; the target must also be found by a fresh query.
        if (keyExists(target))
        {
            logger.debug("[WindowsRegistry] CopyKey: key '{}' copied to '{}'", source, target);
        }
        else
        {
            throw new OperationFailedException("WindowsRegistry.copyKey-> could not copy " + source + " to " + target + ". No error was reported from command.");
        }
    }

    /**
     * A missing key is an error here, unlike in deleteKeyIfExist. The key is removed with `reg
     * delete "key" /f`, and success requires both a zero exit code and a follow-up query that no
     * longer finds the key.
     */
    @Override
    public void deleteKey(String key) throws DeletingRegKeyException, IOException, InterruptedException
    {

        //Checks if the Reg exists
        if (!keyExists(key))
        {
            throw new DeletingRegKeyException("Key does not exist: " + key);
        }

        int exitCode = 0;
        // Any exception from building or running the command is wrapped, so callers see only
        // DeletingRegKeyException from this step.
        try
        {
            String command = REG_PATH + DELETE_KEY + key + FORCE_KEY;
            if (isCyvivio64Installation(key))
            {
                command = REG_PATH + DELETE_KEY + key + FORCE_KEY + REG_64_KEY;
            }
            //delete the key
            exitCode = runCmd(command, true);

        }
        catch (Exception e)
        {
            throw new DeletingRegKeyException("Can not delete key: " + key, e);
        }

        if (exitCode != 0)
        {
            throw new DeletingRegKeyException("Could not delete key: " + key);
        }

        //check if key deleted
        if (!keyExists(key))
        {
            logger.debug("[WindowsRegistry] DeleteKey: key [{}] deleted", key);
        }
        else
        {
            throw new DeletingRegKeyException("Could not delete key: " + key);
        }

    }

    //modify verifies that deletion succeeded and throws ex if delete failed
    @Override
    public void modifyKey(String regPath, String key, String newValue) throws DeletingRegKeyException, CouldNotCreateRegKeyException
    {

        // Replaces a value in two steps: delete it, then add it again with the new data and no /t,
        // which reg add treats as REG_SZ. readRegistry runs first and throws if the value is
        // absent, so the value must already exist; that exception is wrapped as
        // DeletingRegKeyException.
        int exitCode = 0;
        String oldValue = "";

        try
        {
            //delete first     
            oldValue = readRegistry(regPath, key);
            // `reg delete "path" /v "name" /f` removes only the named value, not the key.
            String command = REG_PATH + DELETE_KEY + regPath + V_KEY + key + FORCE_KEY;
            if (isCyvivio64Installation(regPath))
            {
                command = REG_PATH + DELETE_KEY + regPath + V_KEY + key + FORCE_KEY + REG_64_KEY;
            }
            exitCode = runCmd(command, true);

        }
        catch (Exception e)
        {
            throw new DeletingRegKeyException("Could not delete " + regPath + KEY_NAME_KEY + key + " while modifying it to new value: " + newValue, e);
        }
        // If the delete exits nonzero, the add is skipped and control falls through to the final
        // check below.
        if (exitCode == 0)
        {

            try
            {
                //add new value
                String command = REG_PATH + ADD_KEY + regPath + V_KEY + key + D_KEY + newValue + "\"";
                if (isCyvivio64Installation(regPath))
                {
                    command = REG_PATH + ADD_KEY + regPath + V_KEY + key + D_KEY + newValue + "\"" + REG_64_KEY;
                }
                exitCode = runCmd(command, true);

            }
            catch (Exception e)
            {
                throw new CouldNotCreateRegKeyException("Could not create " + regPath + KEY_NAME_KEY + key + " value " + newValue + " while modifying the key", e);
            }

            //it means that the old value was deleted from the registry, but for some reason it didn't write the new value!!!
            //even if the add operation failed the ex is thrown just in order to notify the problem
            if (exitCode != 0)
            {
                logger.error("While modifying key {}{}{} the old value {} was deleted, but new value {} could not be added", regPath, "\\", key, oldValue, newValue);
                //FIXME: throw ex that decribes this problem
                throw new CouldNotCreateRegKeyException("Could not create " + regPath + KEY_NAME_KEY + key + " value " + newValue + " while modifying the key");
            }

        }

        // Only a failed delete can reach this point with a nonzero code, because a failed add has
        // already thrown above.
        if (exitCode != 0)
        {
            logger.error("While modifying key {}{}{} the deletion of the old value did not succeed", regPath, "\\", key);
            throw new DeletingRegKeyException("Could not delete " + regPath + KEY_NAME_KEY + key + " while modifying it to new value: " + newValue);
        }
    }

    /**
     * Creates every missing ancestor, then the key itself, then, when both a name and non-empty
     * data are given, adds the value with /f, which overwrites an existing value without a prompt.
     * Exit codes are not checked here; only exceptions become CouldNotCreateRegKeyException,
     * including the NullPointerException raised when key is null.
     */
    @Override
    public void createKey(String regPath, String key, String newValue) throws CouldNotCreateRegKeyException
    {

        try
        {
            // reg add with /f succeeds when the key already exists, so repeated calls are
            // harmless.
            buildFullKeyPath(regPath);   // create all parent registry keys for reg path if not existed

            // create the base RegKey
            //do not update values if they are already existed
            String command = REG_PATH + ADD_KEY + regPath + FORCE_KEY;
            if (isCyvivio64Installation(regPath))
            {
                command = REG_PATH + ADD_KEY + regPath + FORCE_KEY + REG_64_KEY;
            }
            runCmd(command, true);

            //create the RegValue
            if (!key.equals("") && newValue != null && !newValue.equals(""))
            {
                // Built as `reg add "path" /v "name" /d "data" /f`; no /t is given, so reg add
                // stores the value as REG_SZ.
                command = REG_PATH + ADD_KEY + regPath + V_KEY + key + D_KEY + newValue + FORCE_KEY;
                if (isCyvivio64Installation(regPath))
                {
                    command = REG_PATH + ADD_KEY + regPath + V_KEY + key + D_KEY + newValue + FORCE_KEY + REG_64_KEY;
                }
            }
            else
            {
                // With no name or no data, the key creation is simply run a second time.
                command = REG_PATH + ADD_KEY + regPath + FORCE_KEY;
                if (isCyvivio64Installation(regPath))
                {
                    command = REG_PATH + ADD_KEY + regPath + FORCE_KEY + REG_64_KEY;
                }
            }

            runCmd(command, true);

        }
        catch (Exception e)
        {
            throw new CouldNotCreateRegKeyException(e.getMessage(), e);
        }

    }

    /**
     * Adds each prefix of the path in turn, starting with the second segment. For example,
     * HKLM\SOFTWARE\A\B runs reg add for HKLM\SOFTWARE, then HKLM\SOFTWARE\A, then
     * HKLM\SOFTWARE\A\B; the root on its own is never added. Exit codes are only logged.
     */
    private void buildFullKeyPath(String regPath) throws IOException, InterruptedException
    {

        // With returnDelims false, doubled or trailing backslashes produce no empty segments.
        StringTokenizer tokenizer = new StringTokenizer(regPath, "\\", false);

        StringBuilder currentPath = new StringBuilder();
        if (tokenizer.hasMoreTokens())
        {
            currentPath = new StringBuilder(tokenizer.nextToken());
        }

        String nextPathNode;
        int regPathCreated;
        String command;

        while (tokenizer.hasMoreTokens())
        {
            nextPathNode = tokenizer.nextToken();
            currentPath.append("\\").append(nextPathNode);

            command = REG_PATH + ADD_KEY + currentPath + FORCE_KEY;
            // The view is decided from the full path, not from the prefix being added.
            if (isCyvivio64Installation(regPath))
            {
                command = REG_PATH + ADD_KEY + currentPath + FORCE_KEY + REG_64_KEY;
            }
            logger.info("creating registry path (if not existed): {}", currentPath);
            regPathCreated = runCmd(command, true);
            logger.info("registry path {} creation finished with exit code: {}", currentPath, regPathCreated);
        }

    }

    /**
     * Copies the key, optionally copies its ACL, and then deletes the source. If copyKey throws,
     * the source is left untouched. If the later delete fails, both keys remain.
     */
    private void renameKey(String source, String target) throws IOException, InterruptedException, OperationFailedException, DeletingRegKeyException
    {
        copyKey(source, target);
        // The view passed to AclCopier depends only on Wow6432Node in the path, without the
        // machine check that isCyvivio64Installation makes.
        String srcType = source.contains(WOW_64_32_NODE_KEY) ? "x32" : "x64";
        String dstType = target.contains(WOW_64_32_NODE_KEY) ? "x32" : "x64";
        // ACLs are copied only on Windows versions 6.0 and later
        if (osVersion >= 6)
        {
            AclCopier.copyRegistryAcl(source, target, srcType, dstType);
        }

        deleteKey(source);

        logger.debug("[WindowsRegistry] RenameKey: key '{}' renamed to '{}'", source, target);

    }

    /**
     * True exactly when `reg query "key"` exits with 0; any nonzero code counts as absent. The
     * error log is suppressed because absence is an expected outcome. Each call also logs the
     * command at info level.
     */
    @Override
    public boolean keyExists(String key) throws IOException, InterruptedException
    {
        String command = REG_PATH + QUERY_KEY + "\"" + key + "\" ";
        if (isCyvivio64Installation(key))
        {
            command = REG_PATH + QUERY_KEY + "\"" + key + "\"" + REG_64_KEY;
        }
        int exitCode = runCmd(command, false);
        logger.info("command = {} key = {} exitcode = {}", command, key, exitCode);
        if (exitCode != 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * The contains test is case-sensitive, so a path spelling the node differently in case is
     * treated as a 64-bit path.
     */
    private boolean isCyvivio64Installation(String key)
    {

        return !(key.contains(WOW_64_32_NODE_KEY)) && is64BitMachine;
    }

    /**
     * An absent key returns silently; deleteKey then queries the key again, so a present key is
     * queried three times in total.
     */
    @Override
    public void deleteKeyIfExist(String key) throws IOException, InterruptedException, DeletingRegKeyException
    {

        if (!keyExists(key))
        {
            return;
        }

        deleteKey(key);

    }

    /**
     * Does nothing when the source is absent; otherwise delegates to renameKey, whose copyKey
     * checks the source once more.
     */
    @Override
    public void renameKeyIfExist(String source, String target) throws IOException, InterruptedException, OperationFailedException, DeletingRegKeyException
    {

        logger.trace("WindowsRegistry.renameKeyIfExist-> rename {} to {}", source, target);

        if (!keyExists(source))
        {
            logger.debug("WindowsRegistry.renameKeyIfExist-> key {} does not exist! Do nothing....", source);
            return;
        }
        renameKey(source, target);

    }

    /**
     * Returns an empty list for a missing key; otherwise it parses the query output into value
     * names and wraps any parse failure in OperationFailedException.
     */
    @Override
    public List<String> getAllValueNamesInKey(String key) throws IOException, InterruptedException, OperationFailedException
    {
        if (!keyExists(key))
        {
            logger.debug("{} does not exist! Nothing to do...", key);
            return new ArrayList<>();
        }
        String command = REG_PATH + QUERY_KEY + "\"" + key + "\" ";
        if (isCyvivio64Installation(key))
        {
            command = REG_PATH + QUERY_KEY + "\"" + key + "\"" + REG_64_KEY;
        }
        // runQuery prefers stderr, so if reg writes anything to stderr, that text is what gets
        // parsed.
        String queryResult = runQuery(command);
        try
        {
            return retrieveValueNamesFromQueryOutput(queryResult);
        }
        catch (Exception e)
        {
            logger.error("Problem occurred while parsing output of command: {}", command, e);
            throw new OperationFailedException(e);
        }

    }

    /**
     * Expects reg query text: a header line with the key path, then one line per value, then a
     * blank line before any subkeys. For example, "    Foo    REG_SZ    bar" yields "Foo".
     */
    private List<String> retrieveValueNamesFromQueryOutput(String queryResult)
    {
        List<String> res = new ArrayList<>();

        // Splitting on LF leaves a trailing CR on each line; the per-line trim removes it.
        String[] lines = queryResult.trim().split("\\n");
        String line;
        // Starts at index 1 to skip the header. Stopping at the first blank line keeps subkey
        // paths out of the result.
        for (int i = 1; i < lines.length; i++)
        {
            line = lines[i].trim();
            if (line.isEmpty())
            {
                break;
            }

            // A line without "REG_" gives -1 here, and substring then throws;
            // getAllValueNamesInKey wraps that exception.
            int endOfValueExclusive = line.indexOf("REG_");
            res.add(line.substring(0, endOfValueExclusive).trim());
        }
        return res;
    }

    /**
     * Copies the stream byte by byte into a string, each byte becoming one char (0xE9 becomes
     * U+00E9), and closes it at its end. On IOException, whatever was read so far stays in the
     * result.
     */
    static class StreamReader extends Thread
    {

        /**
         * The stream is owned by this thread and is closed by run when reading ends.
         */
        private InputStream is;
        private StringWriter sw = new StringWriter();

        StreamReader(InputStream is)
        {
            this.is = is;
        }

        @Override
        public void run()
        {
            // Reads one byte at a time until end of stream, which comes when the child process
            // closes that pipe.
            try (InputStream in = is)
            {
                int c;
                while ((c = in.read()) != -1)
                {
                    sw.write(c);
                }
            }
            catch (IOException e)
            {
                logger.error(e.getMessage(), e);
            }
        }

        /**
         * Gives the complete text only after the thread has finished; callers join before calling
         * it.
         */
        String getResult()
        {
            return sw.toString();
        }
    }

    /**
     * Writes a value, replacing any existing one. An existing value is first read and deleted; an
     * absent one (RegKeyDoesNotExistException) is accepted with exitCode 0. The value is then
     * added with /t set to REG_DWORD when type is 1, and to REG_SZ for any other type. For
     * example, type 1 and value "5" builds `reg add "path" /v "name" /d "5" /t REG_DWORD`.
     */
    @Override
    public void createValue(String regPath, String key, int type, String value) throws DeletingRegKeyException, CouldNotCreateRegKeyException
    {

        int exitCode = 0;
        String oldValue = "";

        try
        {
            //delete first     
            oldValue = readRegistry(regPath, key);
            String command = REG_PATH + DELETE_KEY + regPath + V_KEY + key + FORCE_KEY;
            if (isCyvivio64Installation(regPath))
            {
                command = REG_PATH + DELETE_KEY + regPath + V_KEY + key + FORCE_KEY + REG_64_KEY;
            }
            exitCode = runCmd(command, true);

        }
        catch (RegKeyDoesNotExistException ex)
        {
            //not existed value does not need to delete, it's ok
            exitCode = 0;
        }
        catch (Exception e)
        {

            throw new DeletingRegKeyException("Could not delete " + regPath + KEY_NAME_KEY + key + " while modifying it to new value: " + value, e);
        }

        String types = "REG_SZ";

        if (type == 1)
        {
            types = "REG_DWORD";
        }

        // Reached with a nonzero code only when the delete of an existing value failed, in which
        // case the add is skipped.
        if (exitCode == 0)
        {

            try
            {
                //add new value
                String command = REG_PATH + ADD_KEY + regPath + V_KEY + key + D_KEY + value + "\"" + T_KEY + types;
                // In this variant the /reg:64 switch comes before /t in the command.
                if (isCyvivio64Installation(regPath))
                {
                    command = REG_PATH + ADD_KEY + regPath + V_KEY + key + D_KEY + value + "\"" + REG_64_KEY + T_KEY + types;
                }
                exitCode = runCmd(command, true);

            }
            catch (Exception e)
            {

                throw new CouldNotCreateRegKeyException("Could not create " + regPath + KEY_NAME_KEY + key + " value " + value + " while modifying the key", e);
            }

            //it means that the old value was deleted from the registry, but for some reason it didn't write the new value!!!
            if (exitCode != 0)
            {
                logger.error("While modifying key {}{}{} the old value {} was deleted, but new value {} could not be added", regPath, "\\", key, oldValue, value);
                //FIXME: throw ex that decribes this problem
                throw new CouldNotCreateRegKeyException("Could not create " + regPath + KEY_NAME_KEY + key + " value " + value + " while modifying the key");
            }

        }

        // As in modifyKey, a failed add has already thrown, so only a failed delete leads here.
        if (exitCode != 0)
        {
            logger.error("While modifying key {}{}{} the deletion of the old value did not succeed", regPath, "\\", key);
            throw new DeletingRegKeyException("Could not delete " + regPath + KEY_NAME_KEY + key + " while modifying it to new value: " + value);
        }
    }
}
