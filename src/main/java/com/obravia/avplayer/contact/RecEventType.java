/*
 * Maps the integer event codes of native record and playback callbacks to named events and back;
 * the codes run from 0 to 8 in declaration order.
 */
package com.obravia.avplayer.contact;

public enum RecEventType {
    AVRecOpenSuccess(0),
    AVRecOpenErr(1),
    AVRecRetTime(2),
    AVRecTimeEnd(3),
    AVRetPlayRecTotalTime(4),
    AVRetPlayRecTime(5),
    AVRetPlayRecFinish(6),
    AVRetPlayRecSeekCapture(7),
    AVRetPlayRecRecordFinish(8);

    private RecEventType(int value) {
        this.value = value;
    }

    private int value;

    public int getValue() {
        return value;
    }

    /**
     * Returns null for any code outside 0 to 8, and nativeRecCallBack hands that null to
     * recCallBack without a check.
     */
    public static RecEventType getType(int type) {
        switch (type) {
            case 0:
                return AVRecOpenSuccess;
            case 1:
                return AVRecOpenErr;
            case 2:
                return AVRecRetTime;
            case 3:
                return AVRecTimeEnd;
            case 4:
                return AVRetPlayRecTotalTime;
            case 5:
                return AVRetPlayRecTime;
            case 6:
                return AVRetPlayRecFinish;
            case 7:
                return AVRetPlayRecSeekCapture;
            case 8:
                return AVRetPlayRecRecordFinish;
            default:
                return null;
        }
    }
}
