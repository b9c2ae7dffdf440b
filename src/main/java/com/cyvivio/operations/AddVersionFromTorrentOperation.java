/*
 * Downloads the setup installer through a torrent into a fresh temp folder with the prefix "DIS_".
 * It picks the first file in the torrent whose upper-cased name starts with one of the message's
 * prefixes and ends with "_X64_ENGLISH.EXE", and stores it in setupFileForRunning for the base
 * class. The download runs on a single-thread executor so loadSetupFileFromRepository waits at
 * most ten minutes. On timeout, interruption or an exception from the download, it cancels the
 * task, closes the client and throws an IOException.
 */
package com.cyvivio.operations;

import com.cyvivio.datamodel.LogLevel;
import com.cyvivio.datamodel.VersionInfoBase;
import com.cyvivio.protocol.AddVersionMessage;
import com.cyvivio.torrent.TorrentClient;
import com.turn.ttorrent.client.Client;
import com.turn.ttorrent.client.SharedTorrent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets the setup installer through a torrent download into a new folder under the system temp
 * folder; the base class deletes the setup's folder after the run.
 */
public class AddVersionFromTorrentOperation extends AddVersionBaseOperation {
    private static final Logger logger = LoggerFactory.getLogger(AddVersionFromTorrentOperation.class);

    /**
     * The torrent file's path comes from VersionInfoBase.getSetupFileName, built from the
     * repository, version, hotfix, revision, torrent flag and prefixes.
     */
    private File torrentFile;
    /**
     * The download runs on this executor so the wait below can be bounded; it is shut down once
     * the download ends.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public AddVersionFromTorrentOperation(AddVersionMessage message) {
        // The time limit includes the start delay in whole seconds: 600 s with a 30000 ms delay
        // gives 630 s. A limit of -1 is passed through with no delay added.
        super(message.getCyvivioSite(),
                message.getVersion().getVersion(),
                message.getVersion().getHotfix(),
                message.getVersion().getRevision(), message.getMaxTimeExecutionSec() == -1 ? message.getMaxTimeExecutionSec() :
                        message.getMaxTimeExecutionSec() + message.getDelayStartInstallationMillis() / 1000);
        this.message = message;
        torrentFile = new File(VersionInfoBase.getSetupFileName(message.getRepository(),
                message.getVersion().getVersion(), message.getVersion().getHotfix(),
                message.getVersion().getRevision(), message.isUseTorrent(), message.getPrefixes()));

    }

    @Override
    protected void loadSetupFileFromRepository() throws IOException {
        sendProgressMessageToServer(4, "Copying setup file from Repository...");
        // Each call creates a new, uniquely named temp folder for the download.
        File torrentDir = Files.createTempDirectory("DIS_").toFile();
        Future<Object> future = null;
        TorrentClient torrentClientRef = null;
        try (TorrentClient torrentClient = new TorrentClient(torrentFile, torrentDir.toPath())) {
            torrentClientRef = torrentClient;
            Callable<Object> downloadCallable = new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    try {
                        Client client = torrentClient.start(1).get(0);

                        SharedTorrent torrent = client.getTorrent();

                        List<String> prefixes = message.getPrefixes();
                        // Both name and prefix are compared in upper case, so the match ignores
                        // case. If no file matches, an IOException is thrown before waiting for
                        // the download.
                        String file = torrent.getFilenames()
                                .stream()
                                .filter(name -> {
                                    for (String prefix : prefixes) {
                                        prefix = prefix.toUpperCase();
                                         if (name.toUpperCase().startsWith(prefix) &&
                                                name.toUpperCase().endsWith("_X64_ENGLISH.EXE")) {
                                            return true;
                                        }
                                    }
                                    return false;
                                }).findFirst().orElseThrow(() -> new IOException());

                        // The whole torrent must finish before the chosen file is looked up on
                        // disk.
                        torrentClient.waitForCompletion();

                        // The name is tried as given first, then relative to the download folder.
                        setupFileForRunning = new File(file);
                        if (!setupFileForRunning.exists()) {
                            setupFileForRunning = new File(torrentDir.getAbsolutePath(), file);
                            if (!setupFileForRunning.exists()) {
                                String error = String.format("[Agent] - The downloaded file was not found: %s", file);
                                agent.sendAgentUserLogToServer(LogLevel.ERROR, error, cyvivioSite,
                                        message.getVersion().getVersion(), message.getVersion().getHotfix(),
                                        message.getVersion().getRevision(), 0);
                                throw new IOException(error);
                            }
                        }
                    } catch (NoSuchAlgorithmException e) {
                        // This exception is reported and logged but not rethrown, so the callable
                        // returns normally and future.get completes without error.
                        String msg = String.format("[Agent] - Torrent download failed: %s", e.getMessage());
                        agent.sendAgentUserLogToServer(LogLevel.ERROR, msg, cyvivioSite,
                                message.getVersion().getVersion(), message.getVersion().getHotfix(),
                                message.getVersion().getRevision(), 0);
                        logger.error(e.getMessage(), e);
                    }

                    return null;
                }
            };

            future = executor.submit(downloadCallable);
            // An exception thrown inside the callable, including the missing-file IOException,
            // arrives here wrapped in an ExecutionException and is turned into the IOException
            // below.
            future.get(10, TimeUnit.MINUTES);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            logger.error("download failed", e);
            if (future != null) {
                future.cancel(true);
                if (torrentClientRef != null) {
                    try {
                        // Any exception from close is ignored so that the IOException below is
                        // still thrown.
                        torrentClientRef.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            // Every caught failure, not only a timeout, becomes this IOException naming the
            // torrent file.
            throw new IOException("Timeout download setup: " + torrentFile.getAbsolutePath());
        } finally {
            // The executor is shut down on every path; because it is created with the object, a
            // second call on the same instance would have its submit rejected.
            executor.shutdown();
        }
    }
}
