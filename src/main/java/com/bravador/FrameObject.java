/*
 * Holds one frame's bytes and timestamp exactly as passed in; the array is kept by reference, so
 * later writes to it by the caller show through getData.
 */
package com.bravador;

/**
 * One encoded H.264 frame and its presentation time, as queued by PlayerUtil.putVideoQueue.
 */
public class FrameObject {

    private byte[] data;
    private long timeStamp;

    public FrameObject(byte[] data, long timeStamp) {
        this.data = data;
        this.timeStamp = timeStamp;
    }

    public byte[] getData() {
        return data;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
