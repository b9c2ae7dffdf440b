/*
 * Tracks whether the Windows service CyvivioService is running and pushes state changes to the
 * agent. The constructor checks the state once and stores it on the agent before scheduling
 * getStatus. The first scheduled poll runs at once and notifies the server only if the state
 * changed since that check. All polling runs on the executor's single thread until close.
 */
package com.cyvivio.watchdogs;

import com.cyvivio.agent.DisAgentImpl;
import com.cyvivio.utilities.logger.OperationIDStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the Windows service "CyvivioService" through sc.exe once a minute. The server is notified
 * only when the running state changes.
 */
public class CyvivioServiceStatusObserver implements AutoCloseable  {
    protected static final Logger logger = LoggerFactory.getLogger(CyvivioServiceStatusObserver.class);

    private final ScheduledThreadPoolExecutor executorService = new ScheduledThreadPoolExecutor(1);
    private DisAgentImpl agent;

    public CyvivioServiceStatusObserver(DisAgentImpl agent) {
        this.agent = agent;
        this.agent.setCyvivioServiceRunning(isCyvivioServiceRunning());
        executorService.scheduleAtFixedRate(this::getStatus, 0, 1, TimeUnit.MINUTES);
    }

    private void getStatus() {
        OperationIDStorage.clearOperationId();
        boolean dsStatus = isCyvivioServiceRunning();
        if (dsStatus != agent.isCyvivioServiceRunning()) {
            agent.setCyvivioServiceRunning(dsStatus);
            agent.sendCyvivioServiceStatusToServer();
        }
    }

    /**
     * Reads sc.exe's query output to the end and treats the service as running only when the text
     * contains both "STATE" and "RUNNING". A failure to start the process or read its output
     * counts as not running.
     */
    private boolean isCyvivioServiceRunning() {
        try {
            Process process = new ProcessBuilder("C:\\Windows\\System32\\sc.exe", "query", "CyvivioService").start();
            StringBuilder scOutput = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    scOutput.append(line).append("\n");
                }
            }

            if (scOutput.toString().contains("STATE") && scOutput.toString().contains("RUNNING"))
                return true;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        return false;
    }

    @Override
    public void close() {
        // Further periodic runs are cancelled, while a poll already in progress is allowed to
        // finish.
        executorService.shutdown();
    }
}
