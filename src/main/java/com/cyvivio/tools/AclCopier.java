/*
 * Copies the ACL of one registry key to another by running CopyAcl.exe from the process working
 * directory and logging its output; failures are logged and not thrown to the caller.
 */
package com.cyvivio.tools;

import com.cyvivio.utilities.WindowsUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows copying Windows ACL of Registry branch
 */
class AclCopier {

    private static final Logger logger = LoggerFactory.getLogger(AclCopier.class);

    private AclCopier() {
    }

    static void copyRegistryAcl(String fromRegKey, String toRegKey, String srcType, String dstType) {
        String copyAclFileName = System.getProperty("user.dir") + File.separator + "CopyAcl.exe";
        // The whole command line is a single list element, so the join below yields that same
        // string for the log.
        List<String> copyAclCmd = Collections.singletonList(String.format("%s -s %s -d %s -a %s -b %s",
                copyAclFileName, fromRegKey, toRegKey, srcType, dstType));

        String commandAsString = String.join(",", copyAclCmd);
        logger.debug("Going to execute: {}", commandAsString);

        StringBuilder output = new StringBuilder();

        // Output gathered before a failure is still included in the error log below.
        try {
            WindowsUtils.runProcessAndGetOutput(copyAclCmd, 0L, output);
            logger.info("Command executed successfully with message: {}", output);
        } catch (Exception e) {
            logger.error("Failed to execute copyAcl command: {}, output: {}, Exception: {}",
                    commandAsString, output, e.getMessage(), e);
        }
    }
}
