/*
 * Copies an add-version setup file from the repository into a new temporary directory, and
 * setupFileForRunning then points at that copy. loadSetupFileFromRepository checks that the source
 * exists and kills processes under its name. It then calls copyFileByChunk, which may wait for the
 * shared CopyAllowed permit before executeCopyByChunk copies the file with retries. Progress 4 is
 * reported when copying starts. Progress 5 and a CopyEnd message are sent once it ends, whether or
 * not it succeeded.
 */
package com.cyvivio.operations;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.core.XATransactionManager;
import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.protocol.AddVersionMessage;
import com.cyvivio.protocol.AgentCommandMessageWrapper;
import com.cyvivio.protocol.CopyEndMessage;
import com.cyvivio.versionconfiguration.CyvivioServicesUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.transaction.SystemException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddVersionOperation extends AddVersionBaseOperation {
    private static final Logger logger = LoggerFactory.getLogger(AddVersionOperation.class);
    /**
     * Shared by all instances as a one-shot permit for throttled copies. copyFileByChunk takes a
     * true value with compareAndSet, so each true lets one waiting copy through.
     */
    public static AtomicBoolean CopyAllowed = new AtomicBoolean(false);


    public AddVersionOperation(AddVersionMessage message) {
        // A limit of -1 stays -1, which execute treats as no limit. Any other limit is extended by
        // the start delay in seconds, e.g. 600 s with a 30000 ms delay gives 630 s.
        super(message.getCyvivioSite(), message.getVersion().getVersion(), message.getVersion().getHotfix(), message.getVersion().getRevision(), message.getMaxTimeExecutionSec() == -1 ? message.getMaxTimeExecutionSec() : message.getMaxTimeExecutionSec() + message.getDelayStartInstallationMillis() / 1000);
        this.message = message;
    }

    @Override
    protected void loadSetupFileFromRepository() throws IOException {
        File setupFileFromRepository = new File(VersionInfoBase.getSetupFileName(message.getRepository(), version, hotfix, revision, message.isUseTorrent(), message.getPrefixes()));
        // A missing file fails the operation before any temp directory is made or process killed.
        // The message is marked not installed and stamped with date and host, two error logs go to
        // the server, and the IOException carries the second text.
        if (!setupFileFromRepository.exists()) {
            agent.sendAgentUserLogToServer(LogLevel.ERROR, String.format("[Agent] - Missing Setup file: %s", setupFileFromRepository.getAbsolutePath()), cyvivioSite, version, hotfix, revision, 0);
            //message execution report should indicate operation failed and why
            message.setInstalled(false);
            message.setAgentDate(new Date());
            message.setHost(DisAgentImpl.getInstance().getHostName());

            String msg = String.format("[Agent] - Cannot find the setup file [%s]", setupFileFromRepository.getAbsolutePath());
            agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, cyvivioSite, version, hotfix, revision, 0);
            throw new IOException(msg);
        }
        // Each call makes a new DIS_ directory under the system temp location, so the copy never
        // lands on an earlier run's file while keeping the repository file name.
        setupFileForRunning = new File(Files.createTempDirectory("DIS_").toFile(), setupFileFromRepository.getName());

        logger.info("setup file local location: {}", setupFileForRunning.getAbsolutePath());

        CyvivioServicesUtil.killProcessByName(setupFileFromRepository.getName());

        String msg = String.format("[Agent] - Copying file %s to %s", setupFileFromRepository.getAbsolutePath(), setupFileForRunning.getAbsolutePath());
        agent.sendAgentUserLogToServer(LogLevel.INFO, msg, cyvivioSite, version, hotfix, revision, 0);
        logger.info("setup file {} copying...", setupFileForRunning.getAbsolutePath());

        // The finally block reports progress 5 and sends CopyEnd whether the copy succeeded or
        // threw. Both senders swallow their own errors, so the copy's exception still reaches the
        // caller.
        try {
            // Only the sign of the speed value is used: a negative value copies at once, and zero
            // or more waits for the CopyAllowed permit.
            copyFileByChunk(setupFileFromRepository.getAbsolutePath(), setupFileForRunning.getAbsolutePath(), message.getMaxSpeenKb(), cyvivioSite, DisAgentImpl.getLocalHostName());
        } finally {
            sendProgressMessageToServer(5, "Copying setup file from Repository DONE");
            sendCopyEndToServer(cyvivioSite, DisAgentImpl.getLocalHostName());
        }

        logger.info("setup file {} finished", setupFileForRunning.getAbsolutePath());
        msg = String.format("[Agent] - File [%s] copied to [%s]", setupFileFromRepository.getAbsolutePath(), setupFileForRunning.getAbsolutePath());
        agent.sendAgentUserLogToServer(LogLevel.INFO, msg, cyvivioSite, version, hotfix, revision, 0);
    }

    @Override
    protected void sendCopyEndToServer(String site, String host) {
        logger.info("sendCopyEndToServer");
        UserTransactionManager utx = XATransactionManager.getInstance().getUtx();
        try {
            // The timeout applies to the transactions begun after it is set.
            utx.setTransactionTimeout(120);
            utx.begin();
            CopyEndMessage copyEndMessage = new CopyEndMessage();
            copyEndMessage.setHost(host);
            copyEndMessage.setSite(site);
            agent.getResponseToServerSender().sendTextMessage(new AgentCommandMessageWrapper(copyEndMessage).getContentAsString());
            utx.commit();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            try {
                utx.rollback();
            } catch (SystemException | IllegalStateException se) {
                logger.error(se.getMessage(), se);
            }
        }
    }

    /**
     * A negative maxSpeed skips the wait. Otherwise the permit is polled every 100 ms and taken
     * by one copy only. An interrupt while waiting ends the copy with InterruptedIOException, the
     * interrupt flag set again.
     */
    private void copyFileByChunk(String source, String target, double maxSpeed, String site, String host) throws IOException {
        //maxSpeed >= 0 - speed limit: wait until copying is allowed
        while (maxSpeed >= 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting to copy " + source);
            }
            // When several copies are waiting, only one can take a given permit; the others keep
            // polling until the flag is set true again.
            if (CopyAllowed.compareAndSet(true, false)) break;
        }
        // Runs on both paths, so a copy with a negative speed also discards any pending permit.
        CopyAllowed.set(false);
        sendProgressMessageToServer(4, "Copying setup file from Repository...");

        executeCopyByChunk(source, target);
    }

    /**
     * Copies in 16 KB reads and retries every 2 s after any IOException. It stops once as many
     * bytes as the source held when first measured have been written, and throws when the source
     * ends before that (it was cut or replaced) or when the thread is interrupted.
     */
    public static void executeCopyByChunk(String source, String target) throws IOException {
        // The size is measured once. A source that grows afterwards is still copied to its end,
        // since each pass reads until EOF.
        long totallyReadBytes = 0;
        long sourceFileSize;
        try (FileInputStream fis = new FileInputStream(source)) {
            sourceFileSize = fis.getChannel().size();
            logger.info("Source file size {}", sourceFileSize);
        }
        File targetFile = new File(target);
        // Every pass opens the target in append mode, so a leftover file of 10 bytes would
        // otherwise prefix the copy.
        if(targetFile.exists()){
            Files.delete(targetFile.toPath());
        }
        // on error, reopen the source and resume appending after the bytes already copied
        while (totallyReadBytes < sourceFileSize) {
            try (BufferedInputStream in = new BufferedInputStream(
                    new FileInputStream(source));
                 FileOutputStream fileOutputStream = new FileOutputStream(target, true)
            ) {
                byte[] dataBuffer = new byte[1024 * 16];  //16k
                int bytesRead = 0;
                // After a failed pass both files are reopened, and the source is skipped past the
                // bytes already counted so the append resumes there.
                long skipped = in.skip(totallyReadBytes);
                logger.debug("Skipped {} bytes", skipped);
                while ((bytesRead = in.read(dataBuffer, 0, 1024 * 16)) != -1) {
                    fileOutputStream.write(dataBuffer, 0, bytesRead);
                    totallyReadBytes += bytesRead;
                }
                // EOF short of the measured size means the source shrank, and retrying cannot
                // help. E.g. size 102400 with EOF at 61440 leaves the loop, and the check below
                // throws ended after 61440 of 102400 bytes.
                if (totallyReadBytes < sourceFileSize) {
                    break;
                }

            } catch (IOException e) {
                // IOExceptions are retried without limit after a 2 s pause, unless the thread is
                // interrupted.
                logger.error("The agent got an error [{}] but will go on the setup file download", e.getMessage(), e);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    logger.error(ex.getMessage(), ex);
                    // The interrupt flag is restored and the copy ends.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted while copying " + source);
                }
            }
        }
        if (totallyReadBytes < sourceFileSize) {
            throw new IOException(String.format("The source file %s ended after %d of %d bytes", source, totallyReadBytes, sourceFileSize));
        }
    }
}
