/*
 * Pairs a byte payload with a PRIORITY and a timestamp. Only getters are offered, but getData
 * returns the stored array itself, so callers can still change its bytes.
 */
package com.evvarex.model;

import com.evvarex.util.Constants.PRIORITY;

public class Frame {
    private byte[] data;
    private PRIORITY priority;
    private long timestamp;

    public Frame(byte[] data, PRIORITY priority, long timestamp) {
        this.data = data;
        this.priority = priority;
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public PRIORITY getPriority() {
        return priority;
    }
}
