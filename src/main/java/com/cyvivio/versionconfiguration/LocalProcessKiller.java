/*
 * Forcibly kills all mmc.exe processes and their child trees by running TASKKILL, falling back to
 * pskill64 when that command throws IOException.
 */
package com.cyvivio.versionconfiguration;

import com.cyvivio.utilities.WindowsUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LocalProcessKiller {
    private static final Logger logger = LoggerFactory.getLogger(LocalProcessKiller.class);

    /**
     * In seconds. It only decides whether the fallback's failure is logged as a timeout; each
     * command's own limit is 15000 ms.
     */
    private static final long TIMEOUT = 30;

    private void exec(String commandStr1, String commandStr2) throws IOException {
        StringBuilder output = new StringBuilder();
        logger.debug("running cmd: {}", commandStr1);
        List<String> command = Collections.singletonList(commandStr1);

        long deltaTimeMillis = System.currentTimeMillis();

        try {
            WindowsUtils.runProcessAndGetOutput(command, 15000, output);
        } catch (IOException e) {
            try {
                logger.debug("running cmd: {}", commandStr2);
                command = Collections.singletonList(commandStr2);
                WindowsUtils.runProcessAndGetOutput(command, 15000, output);
            } catch (IOException e1) {
                deltaTimeMillis = System.currentTimeMillis() - deltaTimeMillis;
                if (deltaTimeMillis >= TIMEOUT * 1000)
                    logger.debug("Timeout occurred on psKill (timeout is {} sec., actually took {} sec.)", TIMEOUT, deltaTimeMillis/1000);

                logger.debug("Output: {}", output);

                // Output holds text from both commands. If it contains "not found", the failure is
                // taken as no process to kill and is not rethrown; the first command's exception
                // is never rethrown.
                if (!output.toString().contains("not found"))
                    throw e1;
            }
        }
    }

    void killByName() throws IOException {
        String commandStr1 = "TASKKILL /F /IM mmc.exe /T";
        String commandStr2 = "pskill64.exe /accepteula -t -nobanner  mmc.exe";
        exec(commandStr1, commandStr2);
    }
}
