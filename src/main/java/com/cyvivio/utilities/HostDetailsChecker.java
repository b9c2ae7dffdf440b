/*
 * Reports facts about the local host through static calls. One call joins the JVM's OS name and
 * version. The other measures the total and usable bytes of the system drive's file store and
 * returns them in an immutable CalcResult.
 */
package com.cyvivio.utilities;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * OS name and system drive figures of this host.
 */
public class HostDetailsChecker {

    private HostDetailsChecker() {
    }

    public static String getOsLocally() throws IOException {
        // A missing property would print as the text null, since string concatenation renders a
        // null that way.
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }

    /**
     * The drive named by %SystemDrive%; without it (off Windows) the file store of the working
     * folder.
     */
    public static CalcResult executeFreeSpaceCalculateLocally() throws IOException {
        String systemDrive = System.getenv("SystemDrive");
        // The trailing backslash makes C: the root C:\ rather than that drive's current folder.
        // Off Windows, the empty path resolves to the working folder.
        Path path = systemDrive != null ? Paths.get(systemDrive + "\\") : Paths.get("").toAbsolutePath();
        FileStore store = Files.getFileStore(path);
        // Usable space counts only the bytes this JVM may write, so it can be lower than the
        // drive's unallocated total.
        return new CalcResult(store.getTotalSpace(), store.getUsableSpace());
    }

    /**
     * Sizes in bytes.
     */
    public static class CalcResult {
        private final long size;
        private final long freeSpace;

        public CalcResult(long size, long freeSpace) {
            this.size = size;
            this.freeSpace = freeSpace;
        }

        public long getSize() {
            return size;
        }

        public long getFreeSpace() {
            return freeSpace;
        }
    }
}
