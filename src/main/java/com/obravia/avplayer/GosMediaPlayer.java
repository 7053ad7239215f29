/*
 * Wraps the native player API around one port number. getPort asks the native layer for a port and
 * registers this instance in the shared avCodecMap, so that native callbacks can be routed back to
 * it; releasePort frees the port and removes the entry. Every other method forwards its arguments
 * with that port to the matching native call only while port is above -1, so calls made before
 * getPort or after releasePort do nothing. Decode and record events arrive through decCallBack and
 * recCallBack, which pass them to the listeners set on the base class.
 */
package com.obravia.avplayer;

import com.obravia.avplayer.contact.BufferCacheType;
import com.obravia.avplayer.contact.DecType;
import com.obravia.avplayer.contact.RecEventType;
import com.obravia.avplayer.jni.AvPlayerCodec;
import com.obravia.avplayer.util.LogUtil;

public class GosMediaPlayer extends AvPlayerCodec {
    /**
     * Stores whatever port the native call returns without checking it, then maps that value to
     * this instance; the port is boxed to a Long key, which the static native callbacks look up.
     */
    public void getPort() {
        port = nativeGetPort();
        avCodecMap.put(port, this);
    }

    /**
     * Removes the map entry before resetting port to -1, because the key is the old port value. A
     * second call sees -1 and skips the native free, and the method returns true in both cases.
     */
    public boolean releasePort() {
        if (port > -1) {
            nativeFreePort(port);
            avCodecMap.remove(port);
            port = -1;
        }
        return true;
    }

    public boolean setVolume(boolean isPlay, int level) {
        if (port > -1) {
            nativeSetVolume(port, isPlay, level);
        }
        return true;
    }

    /**
     * Like most methods here, returns true whether or not a native call happened; a null type is
     * skipped silently, as is a missing port.
     */
    public boolean setDecodeType(DecType type) {
        if (port > -1 && type != null) {
            nativeSetDecType(port, type.getValue());
        }
        return true;
    }

    public boolean setBufferSize(BufferCacheType type, int min, int max) {
        if (port > -1 && type != null) {
            nativeSetBuffSize(port, type.getValue(), min, max);
        }
        return true;
    }

    /**
     * Returns the native result, or -1 when no port is held.
     */
    public long putFrame(byte[] frameBuff, int frameLen, int mediaType) {
        if (port > -1) {
            return nativePutFrame(port, frameBuff, frameLen, mediaType);
        }
        return -1;
    }

    public boolean start(int hardware) {
        if (port > -1) {
            nativePlay(port, hardware);
        }
        return true;
    }

    public boolean stop() {
        if (port > -1) {
            nativeStop(port);
        }
        return true;
    }

    public boolean AVSwsScale(int screen, int width, int height) {
        if (port > -1) {
            nativeAVSwsScale(port, screen, width, height);
        }
        return true;
    }

    /**
     * Reports false only when the native capture returns a nonzero result; with no port it returns
     * true without capturing anything.
     */
    public boolean capture(String fileName) {
        if (port > -1) {
            long result = nativeCapture(port, fileName);
            if (result == 0) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * With no port, returns the port value itself, which is -1 or below, instead of a native
     * result.
     */
    public long captureByIframeH264(String imagePath, String videoPath, byte[] pheadDataBuf,
                                    int countSize) {
        if (port > -1) {
            return nativeCaptureIframe(port, imagePath, videoPath, pheadDataBuf, countSize);
        }
        return port;
    }

    public boolean setFilePath(int type, String filePath, int saveType) {
        if (port > -1) {
            nativeSetFileName(port, type, filePath, saveType);
        }
        return true;
    }

    public boolean setRecTime(long time) {
        if (port > -1) {
            nativeSetRecTime(port, time);
        }
        return true;
    }

    public long getRecTime() {
        if (port > -1) {
            return nativeGetRecTime(port);
        }
        return -1;
    }

    public boolean startRecord(String fileName, int type) {
        if (port > -1) {
            nativeStartRecord(port, fileName, type);
        }
        return true;
    }

    public boolean setRecordParam(int width, int height, int frameRate) {
        if (port > -1) {
            // Always passes 1 as the last native argument, the iFrameInterval parameter of the
            // native signature.
            nativeSetRecParam(port, width, height, frameRate, 1);
        }
        return true;
    }

    public boolean stopRecord() {
        if (port > -1) {
            nativeStopRecord(port);
        }
        return true;
    }

    public long openPlayRec(String fileName, int playType) {
        if (port > -1) {
            return nativeOpenRecFile(port, fileName, playType);
        }
        return -1;
    }

    public boolean closePlayRec() {
        if (port > -1) {
            nativeCloseRecFile(port);
        }
        return true;
    }

    public boolean pausePlayRec(boolean isPause) {
        if (port > -1) {
            // The boolean reaches native code as 1 to pause and 0 to resume.
            nativeRecPause(port, (isPause ? 1 : 0));
        }
        return true;
    }

    public boolean setPlayRecSpeed(int speed) {
        if (port > -1) {
            nativeRecSetSpeed(port, speed);
        }
        return true;
    }

    public long getPlayRecSpeed() {
        if (port > -1) {
            return nativeRecGetSpeed(port);
        }
        return -1;
    }

    public boolean seekPlayRec(int time, String imagePath) {
        if (port > -1) {
            nativeRecSeek(port, time, imagePath);
        }
        return true;
    }

    public boolean setH264FileRecParam(boolean isRec, String fileName, int startTime, int totalTime) {
        if (port > -1) {
            nativeSetH264FileRecParam(port, (isRec ? 1 : 0), fileName, startTime, totalTime);
        }
        return true;
    }

    public boolean startDecH264(String filePath, boolean isRand, int flag) {
        if (port > -1) {
            nativeStartDecH264File(port, filePath, (isRand ? 1 : 0), flag);
        }
        return true;
    }

    /**
     * Unlike the other methods, reports false when no port is held; otherwise a native result of
     * zero or more counts as success.
     */
    public boolean addDevH264(String filePath) {
        if (port > -1) {
            long result = nativeAddDecH264File(port, filePath);
            return result >= 0;
        }
        return false;
    }

    public boolean stopDecH264() {
        if (port > -1) {
            nativeStopDecH264File(port);
        }
        return true;
    }

    /**
     * Shares its name with the native method but takes no port, so this overload supplies the held
     * port.
     */
    public boolean nativeSplitRecFile(String oldFile, String outFile, String totalTimeFile) {
        if (port > -1) {
            nativeSplitRecFile(port, oldFile, outFile, totalTimeFile);
        }
        return true;
    }

    public boolean YUV420PtoJPG(String jpegPath, int quantity, int width, int height, byte[] yuv420p, int yuv420pLen) {
        if (port > -1) {
            nativeYUV420PtoJpg(port, jpegPath, quantity, width, height, yuv420p, yuv420pLen);
        }
        return true;
    }

    /**************************************** 回调 ********************************************/
    @Override
    public void decCallBack(DecType type, byte[] data, int dataSize, int width, int height, int rate, int ch, int flag, int frameNo, String infoStr) {
        LogUtil.D("rec", "decCallBack port=" + port + " type=" + type + ";data=" + data + ";dataSize="
                + dataSize + ";width=" + width + ";height=" + height + ";rate=" + rate + ";ch=" + ch +
                ";flag=" + flag + ";frameNo=" + frameNo);

        // The listener runs on the thread that delivered the native callback while the read lock
        // is held. setOnDecCallBack needs the write lock, so it waits until any decode callback in
        // progress returns.
        decLock.readLock().lock();
        try {
            if (mDecCallBack != null) {
                mDecCallBack.decCallBack(type, data, dataSize, width, height, rate, ch, flag, frameNo, infoStr);
            }
        } finally {
            decLock.readLock().unlock();
        }
    }

    @Override
    public void recCallBack(final RecEventType type, final int data, final int flag) {
        LogUtil.D("rec", "recCallBack port=" + port + ";type=" + type + ";data=" + data + ";flag=" + flag);

        // This unlocked check avoids posting work when no listener is set. The listener is read
        // again on the main thread because it may change before the Runnable runs.
        if (mRecCallBack == null) {
            return;
        }

        postMainThread(new Runnable() {
            @Override
            public void run() {
                // Copies the listener under the read lock and calls it only after unlocking. A
                // listener that calls setOnRecCallBack therefore does not try to take the write
                // lock while its own thread holds the read lock.
                recLock.readLock().lock();
                OnRecCallBack listener = null;
                try {
                    listener = mRecCallBack;
                } finally {
                    recLock.readLock().unlock();
                }
                if (listener != null) {
                    // The int data and flag are widened to long to fit OnRecCallBack.
                    listener.recCallBack(type, data, flag);
                }
            }
        });
    }
}
