/*
 * Binds Java to the AVPlayer and avplayercodec native libraries. The static block loads both
 * libraries and creates the port-to-instance map, init and unInit start and stop the native
 * library once, and subclasses call the protected native methods with a port they obtain. Native
 * code reports back through three private static methods: decode and record callbacks look up the
 * owning instance by port in avCodecMap, while encode callbacks go to one static listener shared
 * by every instance. Each listener field has a read-write lock; setters take the write lock and
 * dispatch takes the read lock.
 */
package com.obravia.avplayer.jni;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obravia.avplayer.contact.DecType;
import com.obravia.avplayer.contact.RecEventType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public  abstract class AvPlayerCodec {

    /**
     * A plain static flag that turns a second init, or an unInit without a prior init, into a
     * no-op that still returns true.
     */
    private static boolean isInit;

    public static boolean init() {
        if (!isInit) {
            nativeInit(0, "");
            isInit = true;
        }
        return true;
    }

    public static boolean unInit() {
        if (isInit) {
            nativeUnInit();
            isInit = false;
        }
        return true;
    }

    static {
        // Runs on first use of the class, so both libraries are loaded before any native method or
        // init call; AVPlayer is loaded first.
        System.loadLibrary("AVPlayer");
        System.loadLibrary("avplayercodec");
        avCodecMap = new ConcurrentHashMap<>();
    }
    private static native long nativeInit(int debug, String path);

    private static native long nativeUnInit();

    protected native long nativeGetPort();

    protected native long nativeFreePort(long port);

    protected native long nativeSetVolume(long port, boolean isPlay, int level);

    protected native long nativeSetDecType(long port, int type);

    protected native long nativeSetBuffSize(long port, int type, int min, int max);

    protected native long nativePutFrame(long port, byte[] frameBuff, int frameLen, int mediaType);

    protected native long nativePlay(long port, int hardware);

    protected native long nativeStop(long port);

    protected native long nativeAVSwsScale(long port, int screen, int width, int height);

    protected native long nativeCaptureIframe(long port, String imagePath, String videoPath, byte[] pheadDataBuf, int countSize);

    protected native long nativeCapture(long port, String fileName);

    protected native long nativeSetFileName(long port, int type, String filePath, int saveType);

    protected native long nativeSetRecTime(long port, long time);

    protected native long nativeSetRecParam(long port, int width, int height, int frameRate, int iFrameInterval);

    protected native long nativeGetRecTime(long port);

    protected native long nativeStartRecord(long port, String fileName, int type);

    protected native long nativeStopRecord(long port);

    protected native long nativeOpenRecFile(long port, String fileName, int playType);

    protected native long nativeCloseRecFile(long port);

    protected native long nativeRecPause(long port, int isPause);

    protected native long nativeRecSetSpeed(long port, int speed);

    protected native long nativeRecGetSpeed(long port);

    protected native long nativeRecSeek(long port, int time, String imagePath);

    public static native int nativeEncodePCMtoG711A(int voice, int micSize, byte[] pcmBytes, int frameLen, byte[] g711aBytes);

    public static native int nativeEncodeAACStart(int aacBitrate, int sampleRatesIndex, int channels);

    public static native int nativeAACPutBuffer(byte[] frameBytes, int frameLength);

    public static native int nativeEncodeAACStop();

    protected native long nativeSetH264FileRecParam(long port, int flag, String fileName, int startTime, int totalTime);

    protected native long nativeStartDecH264File(long port, String filePath, int isRand, int flag);

    protected native long nativeAddDecH264File(long port, String filePath);

    protected native long nativeStopDecH264File(long port);

    protected native long nativeSplitRecFile(long port, String oldFile, String outFile, String totalTimeFile);

    public static native void nativePcmGain(byte[] source, double gainFactor);

    public static native void nativeYUV420PtoRGB565(int width, int height, byte[] yuv, short[] rgb);

    protected native long nativeYUV420PtoJpg(long port, String jpegPath, int quantity, int width, int height, byte[] yuv420p, int yuv420pLen);

    /** 裁剪YUV420P图像 */
    public static native long nativeCutYuv(byte[] input, byte[] output, int inWidth, int inHeight, int outX, int outY, int outWidth, int outHeight);

    /*********************************** 回调 ****************************************/

    static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static because the encode listener is static and shared by every instance, while decLock and
     * recLock belong to each instance, as their listeners do.
     */
    protected static ReentrantReadWriteLock encLock = new ReentrantReadWriteLock();
    protected ReentrantReadWriteLock decLock = new ReentrantReadWriteLock();
    protected ReentrantReadWriteLock recLock = new ReentrantReadWriteLock();
    /**
     * -1 means no native port is held; subclass methods skip their native calls until a port is
     * assigned.
     */
    protected long port = -1;
    /** avCodecMap 管理播放通道 */
    protected static Map<Long, AvPlayerCodec> avCodecMap;
    protected OnDecCallBack mDecCallBack;
    protected OnRecCallBack mRecCallBack;
    protected static OnEncCallBack mEncCallBack;
    private static void nativeDecCallBack(int port, int decType, byte[] data, int dataSize, int width, int height,
                                          int rate, int ch, int flag, int frameNo, String infoStr) {
        // The native int port is widened to long so that the lookup boxes it to a Long and matches
        // the stored keys. An Integer key would never equal them, and every lookup would miss.
        AvPlayerCodec codec = avCodecMap.get((long) port);
        // Copies the buffer so the listener receives its own array rather than the one passed in
        // from native code. The copy is made even when no instance is registered for the port.
        byte[] dataCopy = new byte[data.length];
        System.arraycopy(data, 0, dataCopy, 0, data.length);
        // Callbacks for a port with no registered instance, for example after releasePort removed
        // it, are dropped.
        if (codec != null) {
            codec.decCallBack(DecType.getType(decType), dataCopy, dataSize, width, height, rate, ch, flag, frameNo,
                    infoStr);
        }
    }
    private static void nativeRecCallBack(int port, int eventType, int data, int flag) {
        Log.d("RecCallBack", "port=" + port + ",eventType=" + eventType + ",data=" + data + ",flag=" + flag);
        AvPlayerCodec codec = avCodecMap.get((long) port);
        if (codec != null) {
            codec.recCallBack(RecEventType.getType(eventType), data, flag);
        }
    }
    /**
     * Runs the shared encode listener synchronously under the read lock, on the thread that
     * delivered the callback, and passes the native array without copying it.
     */
    private static void nativeEncCallBack(byte[] data, int dataLen, int dataFlag) {
        encLock.readLock().lock();
        try {
            if (mEncCallBack != null) {
                mEncCallBack.encCallBack(data, dataLen, dataFlag);
            }
        } finally {
            encLock.readLock().unlock();
        }
    }
    /**
     * Replaces the single listener for all instances, and passing null stops encode delivery. It
     * needs the write lock, so it waits for any encode callback in progress.
     */
    public static void setOnEncCallBack(OnEncCallBack callBack) {
        encLock.writeLock().lock();
        try {
            mEncCallBack = callBack;
        } finally {
            encLock.writeLock().unlock();
        }
    }

    /**
     * Per instance; the write lock makes it wait until a running decCallBack dispatch releases its
     * read lock.
     */
    public void setOnDecCallBack(OnDecCallBack decCallBack) {
        decLock.writeLock().lock();
        try {
            mDecCallBack = decCallBack;
        } finally {
            decLock.writeLock().unlock();
        }
    }

    public void setOnRecCallBack(OnRecCallBack recCallBack) {
        recLock.writeLock().lock();
        try {
            mRecCallBack = recCallBack;
        } finally {
            recLock.writeLock().unlock();
        }
    }

    protected abstract void decCallBack(DecType type, byte[] data, int dataSize, int width, int height, int rate, int ch, int flag, int frameNo, String infoStr);

    protected abstract void recCallBack(final RecEventType type, final int data, final int flag);

    /**
     * Queues the Runnable on the main thread's looper through the static handler created at class
     * load.
     */
    protected static void postMainThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**************************************** 回调监听 ****************************************/

    public interface OnDecCallBack {
        void decCallBack(DecType type, byte[] data, int dataSize, int width, int height, int rate, int ch, int flag, int frameNo, String infoStr);
    }

    public interface OnRecCallBack {
        /**
         * Takes data and flag as long, while the abstract recCallBack receives int, so
         * implementations widen the values.
         */
        void recCallBack(final RecEventType type, final long data, final long flag);
    }

    public interface OnEncCallBack {
        void encCallBack(byte[] data, int dataLen, int dataFlag);
    }
}
