/*
 * Maps each buffer kind to the integer code getValue returns: 0 for video, 1 for audio.
 */
package com.obravia.avplayer.contact;

/**
 * The port's two frame buffers, whose code setBufferSize hands to the native decoder.
 */
public enum BufferCacheType {
    VIDEO(0),
    AUDIO(1),
    ;

    private BufferCacheType(int value) {
        this.value = value;
    }

    private int value;

    public int getValue() {
        return value;
    }
}
