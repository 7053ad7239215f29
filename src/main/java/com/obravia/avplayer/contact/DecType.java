/*
 * Maps the integer codes used by the native decoder to named frame formats and status events, and
 * maps them back again.
 */
package com.obravia.avplayer.contact;

public enum DecType {
    YUV420(0),
    RGB_32(1),
    RGB_24(2),
    RGB_16(3),
    AUDIO(4),
    TF_CAPTURE_FINISH(5),
    TF_RECORD_FINISH(6),
    TF_PLAYBACK_FINISH(7),
    TF_CACHE_BUF_IDLE(8),
    /**
     * Its code 100 breaks the otherwise running sequence from 0 to 12, so code 100 needs its own
     * case in getType.
     */
    TF_CACHE_BUF_FULL(100),
    REC_START_PLAY(9),
    REC_LOADING(10),
    REC_LOAD_SUCCESS(11),
    VIDEO_CUT_YUV(12),
    ;

    private DecType(int value) {
        this.value = value;
    }

    private int value;

    public int getValue() {
        return value;
    }

    /**
     * Converts a native code with an explicit switch rather than by ordinal, because code 100
     * would break an ordinal lookup. Any unlisted code, such as 13 or -1, yields null, which the
     * native dispatch passes through to decode listeners unchanged.
     */
    public static DecType getType(int type) {
        switch (type) {
            case 0:
                return YUV420;
            case 1:
                return RGB_32;
            case 2:
                return RGB_24;
            case 3:
                return RGB_16;
            case 4:
                return AUDIO;
            case 5:
                return TF_CAPTURE_FINISH;
            case 6:
                return TF_RECORD_FINISH;
            case 7:
                return TF_PLAYBACK_FINISH;
            case 8:
                return TF_CACHE_BUF_IDLE;
            case 100:
                return TF_CACHE_BUF_FULL;
            case 9:
                return REC_START_PLAY;
            case 10:
                return REC_LOADING;
            case 11:
                return REC_LOAD_SUCCESS;
            case 12:
                return VIDEO_CUT_YUV;
            default:
                return null;
        }
    }
}
