/*
 * Answers host compatibility questions with static checks. Each edition test compares the JVM's
 * os.name with one exact name, ignoring case. The .NET test reads the Release value under the .NET
 * 4 key through WindowsRegistry and compares it with the 4.5 threshold. Names match whole only, so
 * isWindows2012 is false on a host that reports Windows Server 2012 R2.
 */
package com.cyvivio.utilities;

import com.cyvivio.tools.WindowsRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The OS editions and the .NET level the product supports. The edition comes from os.name, which
 * the JVM reports as e.g. "Windows Server 2012 R2".
 */
public class OsCompatibilityIdentifier {
    private static final Logger logger = LoggerFactory.getLogger(OsCompatibilityIdentifier.class);

    private static final String NET4_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full";
    // the lowest Release value of .NET Framework 4.5
    private static final long NET45_RELEASE = 378389;

    private OsCompatibilityIdentifier() {
    }

    /**
     * Read from the registry on every call. Any failure to read it counts as no .NET 4.5.
     */
    public static boolean hasNet45() {
        try {
            // trim drops surrounding whitespace. Long.decode accepts decimal or 0x-prefixed hex,
            // so 0x10 reads as 16; any other text throws and is counted as no .NET 4.5.
            String release = WindowsRegistry.getInstance().readRegistry(NET4_KEY, "Release").trim();
            return Long.decode(release) >= NET45_RELEASE;
        } catch (Exception e) {
            // The interrupt flag is restored so callers can still see the interruption, even
            // though false is returned.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            logger.error("Cannot read the .NET 4 release from the registry: {}", e.toString());
            return false;
        }
    }

    public static boolean isWindows7() {
        return isOs("Windows 7");
    }

    public static boolean isWindows2008R2() {
        return isOs("Windows Server 2008 R2");
    }

    public static boolean isWindows2012() {
        return isOs("Windows Server 2012");
    }

    public static boolean isWindows10() {
        return isOs("Windows 10");
    }

    public static boolean isWindows8_1() {
        return isOs("Windows 8.1");
    }

    public static boolean isWindowsServer2012R2() {
        return isOs("Windows Server 2012 R2");
    }

    public static boolean isWindowsServer2016() {
        return isOs("Windows Server 2016");
    }

    /**
     * Calling equalsIgnoreCase on the constant means a null os.name gives false rather than
     * throwing.
     */
    private static boolean isOs(String name) {
        return name.equalsIgnoreCase(System.getProperty("os.name"));
    }
}
