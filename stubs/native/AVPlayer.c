/*
 * Stand-in for the native library libAVPlayer, which the real app gets from the decoder's maker
 * and this project can't have. It implements the per-port native methods of
 * com.obravia.avplayer.jni.AvPlayerCodec so that the Java code runs unchanged, and calls back
 * nativeDecCallBack and nativeRecCallBack on the calling thread as the real library would.
 * It decodes nothing: a "decoded" frame is the bytes that were put in, a capture or a JPEG is
 * those bytes written to the file, and a recording is the frames in the stand-in's own format
 * (each frame's length as 4 bytes little-endian, then its bytes).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_PORTS 16
/* RecEventType codes */
#define AVRecOpenSuccess 0
#define AVRecOpenErr 1
#define AVRecRetTime 2
#define AVRecTimeEnd 3
#define AVRetPlayRecTotalTime 4
#define AVRetPlayRecTime 5
#define AVRetPlayRecFinish 6
#define AVRetPlayRecSeekCapture 7

typedef struct {
    unsigned char **data;
    int *lens;
    int count;
} Frames;

typedef struct {
    int open;
    int decType, screen, width, height;
    int playing, hardware, volumeOn, volume;
    int buffType, buffMin, buffMax;
    int fileType, saveType;
    char *fileName;
    int recWidth, recHeight, recFrameRate, recIFrameInterval;
    int paused, speed;
    int frameNo;
    unsigned char *last;
    int lastLen;
    FILE *rec;
    long recFrames, recLimit;
    Frames play;
    int h264Flag, h264Start, h264Total, h264Started, h264Index;
    char *h264File;
    FILE *h264Out;
} Port;

static Port ports[MAX_PORTS];

#define PORT_OR_FAIL(p) \
    if ((p) < 0 || (p) >= MAX_PORTS || !ports[p].open) return -1; \
    Port *pt = &ports[p]

static int readFrames(const char *path, Frames *out) {
    FILE *f = fopen(path, "rb");
    unsigned char head[4];
    if (f == NULL) {
        return -1;
    }
    memset(out, 0, sizeof(*out));
    while (fread(head, 1, 4, f) == 4) {
        int len = head[0] | head[1] << 8 | head[2] << 16 | head[3] << 24;
        unsigned char *buf = malloc(len > 0 ? len : 1);
        if (fread(buf, 1, len, f) != (size_t) len) {
            free(buf);
            break;
        }
        out->data = realloc(out->data, (out->count + 1) * sizeof(*out->data));
        out->lens = realloc(out->lens, (out->count + 1) * sizeof(*out->lens));
        out->data[out->count] = buf;
        out->lens[out->count++] = len;
    }
    fclose(f);
    return 0;
}

static void freeFrames(Frames *frames) {
    for (int i = 0; i < frames->count; i++) {
        free(frames->data[i]);
    }
    free(frames->data);
    free(frames->lens);
    memset(frames, 0, sizeof(*frames));
}

static void writeFrame(FILE *f, const unsigned char *buf, int len) {
    unsigned char head[4] = { len & 0xff, (len >> 8) & 0xff, (len >> 16) & 0xff, (len >> 24) & 0xff };
    fwrite(head, 1, 4, f);
    fwrite(buf, 1, len, f);
}

static int writeFile(const char *path, const void *buf, int len) {
    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        return -1;
    }
    int ok = fwrite(buf, 1, len, f) == (size_t) len;
    return fclose(f) == 0 && ok ? 0 : -1;
}

static jclass codecClass(JNIEnv *env) {
    return (*env)->FindClass(env, "com/obravia/avplayer/jni/AvPlayerCodec");
}

static void decCallBack(JNIEnv *env, int port, const unsigned char *buf, int len, int flag, int frameNo) {
    jclass cls = codecClass(env);
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "nativeDecCallBack", "(II[BIIIIIIILjava/lang/String;)V");
    jbyteArray data = (*env)->NewByteArray(env, len);
    jstring info = (*env)->NewStringUTF(env, "");
    Port *pt = &ports[port];
    (*env)->SetByteArrayRegion(env, data, 0, len, (const jbyte *) buf);
    (*env)->CallStaticVoidMethod(env, cls, mid, port, pt->decType, data, len, pt->width, pt->height, 0, 0,
                                 flag, frameNo, info);
    (*env)->DeleteLocalRef(env, data);
    (*env)->DeleteLocalRef(env, info);
    (*env)->DeleteLocalRef(env, cls);
}

static void recCallBack(JNIEnv *env, int port, int eventType, int data) {
    jclass cls = codecClass(env);
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "nativeRecCallBack", "(IIII)V");
    (*env)->CallStaticVoidMethod(env, cls, mid, port, eventType, data, 0);
    (*env)->DeleteLocalRef(env, cls);
}

static void setString(JNIEnv *env, char **field, jstring value) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    free(*field);
    *field = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void closeRecord(Port *pt) {
    if (pt->rec != NULL) {
        fclose(pt->rec);
        pt->rec = NULL;
    }
}

static void stopH264(Port *pt) {
    pt->h264Started = 0;
    if (pt->h264Out != NULL) {
        fclose(pt->h264Out);
        pt->h264Out = NULL;
    }
}

/* Sends a file's frames to the decode callback, and writes those of the stored range to the cut file. */
static jlong decodeH264File(JNIEnv *env, int port, jstring path) {
    Port *pt = &ports[port];
    Frames frames;
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    int result = readFrames(file, &frames);
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (result < 0) {
        return -1;
    }
    for (int i = 0; i < frames.count; i++, pt->h264Index++) {
        if (pt->h264Out != NULL && pt->h264Index >= pt->h264Start && pt->h264Index < pt->h264Start + pt->h264Total) {
            writeFrame(pt->h264Out, frames.data[i], frames.lens[i]);
        }
        decCallBack(env, port, frames.data[i], frames.lens[i], 0, pt->h264Index);
    }
    result = frames.count;
    freeFrames(&frames);
    return result;
}

#define NATIVE(name) Java_com_obravia_avplayer_jni_AvPlayerCodec_##name

JNIEXPORT jlong JNICALL NATIVE(nativeInit)(JNIEnv *env, jclass cls, jint debug, jstring path) {
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeUnInit)(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeGetPort)(JNIEnv *env, jobject thiz) {
    for (int p = 0; p < MAX_PORTS; p++) {
        if (!ports[p].open) {
            memset(&ports[p], 0, sizeof(Port));
            ports[p].open = 1;
            ports[p].speed = 1;
            return p;
        }
    }
    return -1;
}

JNIEXPORT jlong JNICALL NATIVE(nativeFreePort)(JNIEnv *env, jobject thiz, jlong port) {
    PORT_OR_FAIL(port);
    closeRecord(pt);
    stopH264(pt);
    freeFrames(&pt->play);
    free(pt->last);
    free(pt->fileName);
    free(pt->h264File);
    memset(pt, 0, sizeof(Port));
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeSetVolume)(JNIEnv *env, jobject thiz, jlong port, jboolean isPlay, jint level) {
    PORT_OR_FAIL(port);
    pt->volumeOn = isPlay;
    pt->volume = level;
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeSetDecType)(JNIEnv *env, jobject thiz, jlong port, jint type) {
    PORT_OR_FAIL(port);
    pt->decType = type;
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeSetBuffSize)(JNIEnv *env, jobject thiz, jlong port, jint type, jint min, jint max) {
    PORT_OR_FAIL(port);
    pt->buffType = type;
    pt->buffMin = min;
    pt->buffMax = max;
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativePutFrame)(JNIEnv *env, jobject thiz, jlong port, jbyteArray frame, jint len, jint mediaType) {
    PORT_OR_FAIL(port);
    if (!pt->playing) {
        return 0;
    }
    free(pt->last);
    pt->last = malloc(len > 0 ? len : 1);
    pt->lastLen = len;
    (*env)->GetByteArrayRegion(env, frame, 0, len, (jbyte *) pt->last);
    decCallBack(env, (int) port, pt->last, len, mediaType, pt->frameNo++);
    if (pt->rec != NULL) {
        writeFrame(pt->rec, pt->last, len);
        pt->recFrames++;
        recCallBack(env, (int) port, AVRecRetTime, (int) pt->recFrames);
        if (pt->recLimit > 0 && pt->recFrames >= pt->recLimit) {
            closeRecord(pt);
            recCallBack(env, (int) port, AVRecTimeEnd, (int) pt->recFrames);
        }
    }
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativePlay)(JNIEnv *env, jobject thiz, jlong port, jint hardware) {
    PORT_OR_FAIL(port);
    pt->playing = 1;
    pt->hardware = hardware;
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeStop)(JNIEnv *env, jobject thiz, jlong port) {
    PORT_OR_FAIL(port);
    pt->playing = 0;
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeAVSwsScale)(JNIEnv *env, jobject thiz, jlong port, jint screen, jint width, jint height) {
    PORT_OR_FAIL(port);
    pt->screen = screen;
    pt->width = width;
    pt->height = height;
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeCaptureIframe)(JNIEnv *env, jobject thiz, jlong port, jstring imagePath,
                                                    jstring videoPath, jbyteArray buf, jint size) {
    PORT_OR_FAIL(port);
    const char *image = (*env)->GetStringUTFChars(env, imagePath, NULL);
    const char *video = (*env)->GetStringUTFChars(env, videoPath, NULL);
    jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
    int result = writeFile(video, bytes, size) == 0 && writeFile(image, bytes, size) == 0 ? 0 : -1;
    (*env)->ReleaseByteArrayElements(env, buf, bytes, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, videoPath, video);
    (*env)->ReleaseStringUTFChars(env, imagePath, image);
    return result;
}

JNIEXPORT jlong JNICALL NATIVE(nativeCapture)(JNIEnv *env, jobject thiz, jlong port, jstring fileName) {
    PORT_OR_FAIL(port);
    if (pt->last == NULL) {
        return -1;
    }
    const char *file = (*env)->GetStringUTFChars(env, fileName, NULL);
    int result = writeFile(file, pt->last, pt->lastLen);
    (*env)->ReleaseStringUTFChars(env, fileName, file);
    return result;
}

JNIEXPORT jlong JNICALL NATIVE(nativeSetFileName)(JNIEnv *env, jobject thiz, jlong port, jint type, jstring filePath, jint saveType) {
    PORT_OR_FAIL(port);
    pt->fileType = type;
    setString(env, &pt->fileName, filePath);
    pt->saveType = saveType;
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeSetRecTime)(JNIEnv *env, jobject thiz, jlong port, jlong time) {
    PORT_OR_FAIL(port);
    pt->recLimit = time;
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeSetRecParam)(JNIEnv *env, jobject thiz, jlong port, jint width, jint height,
                                                  jint frameRate, jint iFrameInterval) {
    PORT_OR_FAIL(port);
    pt->recWidth = width;
    pt->recHeight = height;
    pt->recFrameRate = frameRate;
    pt->recIFrameInterval = iFrameInterval;
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeGetRecTime)(JNIEnv *env, jobject thiz, jlong port) {
    PORT_OR_FAIL(port);
    return pt->recFrames;
}

JNIEXPORT jlong JNICALL NATIVE(nativeStartRecord)(JNIEnv *env, jobject thiz, jlong port, jstring fileName, jint type) {
    PORT_OR_FAIL(port);
    const char *file = (*env)->GetStringUTFChars(env, fileName, NULL);
    closeRecord(pt);
    pt->rec = fopen(file, "wb");
    pt->recFrames = 0;
    (*env)->ReleaseStringUTFChars(env, fileName, file);
    return pt->rec != NULL ? 0 : -1;
}

JNIEXPORT jlong JNICALL NATIVE(nativeStopRecord)(JNIEnv *env, jobject thiz, jlong port) {
    PORT_OR_FAIL(port);
    closeRecord(pt);
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeOpenRecFile)(JNIEnv *env, jobject thiz, jlong port, jstring fileName, jint playType) {
    PORT_OR_FAIL(port);
    const char *file = (*env)->GetStringUTFChars(env, fileName, NULL);
    freeFrames(&pt->play);
    int result = readFrames(file, &pt->play);
    (*env)->ReleaseStringUTFChars(env, fileName, file);
    if (result < 0) {
        recCallBack(env, (int) port, AVRecOpenErr, 0);
        return -1;
    }
    recCallBack(env, (int) port, AVRecOpenSuccess, 0);
    recCallBack(env, (int) port, AVRetPlayRecTotalTime, pt->play.count);
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeCloseRecFile)(JNIEnv *env, jobject thiz, jlong port) {
    PORT_OR_FAIL(port);
    freeFrames(&pt->play);
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeRecPause)(JNIEnv *env, jobject thiz, jlong port, jint isPause) {
    PORT_OR_FAIL(port);
    pt->paused = isPause;
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeRecSetSpeed)(JNIEnv *env, jobject thiz, jlong port, jint speed) {
    PORT_OR_FAIL(port);
    pt->speed = speed;
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeRecGetSpeed)(JNIEnv *env, jobject thiz, jlong port) {
    PORT_OR_FAIL(port);
    return pt->speed;
}

JNIEXPORT jlong JNICALL NATIVE(nativeRecSeek)(JNIEnv *env, jobject thiz, jlong port, jint time, jstring imagePath) {
    PORT_OR_FAIL(port);
    if (time < 0 || time >= pt->play.count) {
        recCallBack(env, (int) port, AVRetPlayRecFinish, 0);
        return 0;
    }
    decCallBack(env, (int) port, pt->play.data[time], pt->play.lens[time], 0, time);
    recCallBack(env, (int) port, AVRetPlayRecTime, time);
    if (imagePath != NULL && (*env)->GetStringUTFLength(env, imagePath) > 0) {
        const char *image = (*env)->GetStringUTFChars(env, imagePath, NULL);
        int result = writeFile(image, pt->play.data[time], pt->play.lens[time]);
        (*env)->ReleaseStringUTFChars(env, imagePath, image);
        recCallBack(env, (int) port, AVRetPlayRecSeekCapture, result);
    }
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeSetH264FileRecParam)(JNIEnv *env, jobject thiz, jlong port, jint flag, jstring fileName,
                                                          jint startTime, jint totalTime) {
    PORT_OR_FAIL(port);
    pt->h264Flag = flag;
    setString(env, &pt->h264File, fileName);
    pt->h264Start = startTime;
    pt->h264Total = totalTime;
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeStartDecH264File)(JNIEnv *env, jobject thiz, jlong port, jstring filePath, jint isRand, jint flag) {
    PORT_OR_FAIL(port);
    stopH264(pt);
    pt->h264Index = 0;
    if (pt->h264Flag == 1) {
        pt->h264Out = fopen(pt->h264File, "wb");
    }
    jlong count = decodeH264File(env, (int) port, filePath);
    if (count < 0) {
        stopH264(pt);
    } else {
        pt->h264Started = 1;
    }
    return count;
}

JNIEXPORT jlong JNICALL NATIVE(nativeAddDecH264File)(JNIEnv *env, jobject thiz, jlong port, jstring filePath) {
    PORT_OR_FAIL(port);
    if (!pt->h264Started) {
        return -1;
    }
    return decodeH264File(env, (int) port, filePath);
}

JNIEXPORT jlong JNICALL NATIVE(nativeStopDecH264File)(JNIEnv *env, jobject thiz, jlong port) {
    PORT_OR_FAIL(port);
    stopH264(pt);
    return 0;
}

JNIEXPORT jlong JNICALL NATIVE(nativeSplitRecFile)(JNIEnv *env, jobject thiz, jlong port, jstring oldFile, jstring outFile,
                                                   jstring totalTimeFile) {
    PORT_OR_FAIL(port);
    Frames frames = { 0 };
    const char *in = (*env)->GetStringUTFChars(env, oldFile, NULL);
    const char *out = (*env)->GetStringUTFChars(env, outFile, NULL);
    const char *total = (*env)->GetStringUTFChars(env, totalTimeFile, NULL);
    int result = readFrames(in, &frames);
    FILE *f = result == 0 ? fopen(out, "wb") : NULL;
    if (f != NULL) {
        for (int i = 0; i < frames.count; i++) {
            writeFrame(f, frames.data[i], frames.lens[i]);
        }
        fclose(f);
        char text[16];
        snprintf(text, sizeof(text), "%d", frames.count);
        result = writeFile(total, text, strlen(text));
    } else {
        result = -1;
    }
    freeFrames(&frames);
    (*env)->ReleaseStringUTFChars(env, totalTimeFile, total);
    (*env)->ReleaseStringUTFChars(env, outFile, out);
    (*env)->ReleaseStringUTFChars(env, oldFile, in);
    return result;
}

JNIEXPORT jlong JNICALL NATIVE(nativeYUV420PtoJpg)(JNIEnv *env, jobject thiz, jlong port, jstring jpegPath, jint quantity,
                                                  jint width, jint height, jbyteArray yuv, jint len) {
    PORT_OR_FAIL(port);
    const char *path = (*env)->GetStringUTFChars(env, jpegPath, NULL);
    jbyte *bytes = (*env)->GetByteArrayElements(env, yuv, NULL);
    int result = writeFile(path, bytes, len);
    (*env)->ReleaseByteArrayElements(env, yuv, bytes, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, jpegPath, path);
    return result;
}
