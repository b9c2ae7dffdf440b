/*
 * Parses the NT version once, when the class loads, into an eagerly built singleton. On Windows it
 * keeps the leading major.minor of os.version; elsewhere, or when no major.minor is found, it
 * stores 0.
 */
package com.cyvivio.utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Windows NT version of this host (6.1 for Windows 7, 10.0 for Windows 10), read once.
 */
public class OsIdentifier {
    private static final Logger logger = LoggerFactory.getLogger(OsIdentifier.class);

    private static final OsIdentifier instance = new OsIdentifier();

    private final float windowsVersion;

    private OsIdentifier() {
        String name = System.getProperty("os.name");
        String version = System.getProperty("os.version");
        // Only a leading major.minor counts, so os.version 10.0.19045 gives 10.0. A version with
        // no minor part, such as 10, does not match and falls through to 0.
        Matcher matcher = Pattern.compile("^(\\d+\\.\\d+)").matcher(version);
        if (name.startsWith("Windows") && matcher.find()) {
            windowsVersion = Float.parseFloat(matcher.group(1));
        } else {
            // Not Windows: 0 is below every NT version, so no Vista-or-later feature is assumed.
            windowsVersion = 0;
            // The log line also covers a Windows host whose version text does not match, since
            // both cases land here.
            logger.warn("{} {} is not Windows, Windows version taken as 0", name, version);
        }
    }

    public static OsIdentifier getInstance() {
        return instance;
    }

    public float getWindowsVersion() {
        return windowsVersion;
    }
}
