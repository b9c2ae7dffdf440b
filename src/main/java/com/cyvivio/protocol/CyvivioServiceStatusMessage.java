/*
 * Carries whether CyvivioService runs, written through setRunning.
 */
package com.cyvivio.protocol;

public class CyvivioServiceStatusMessage extends Message {

    private boolean running;

    public void setRunning(boolean running) { this.running = running; }
}
