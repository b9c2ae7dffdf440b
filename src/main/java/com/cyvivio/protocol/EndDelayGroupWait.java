/*
 * Carries only the group id to release and has no setter.
 */
package com.cyvivio.protocol;

/**
 * Releases the AddVersion operations waiting in a delay group (-1 clears all release marks).
 */
public class EndDelayGroupWait extends Message {

    private long delayGroupId;

    public long getDelayGroupId() { return delayGroupId; }
}
