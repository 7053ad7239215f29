/*
 * Stand-in for the native library libavplayercodec, which the real app gets from the decoder's
 * maker and this project can't have. It implements the static conversion and encoder methods of
 * com.obravia.avplayer.jni.AvPlayerCodec: G.711 A-law, PCM gain, I420 to RGB565 and the YUV cut
 * are computed for real; it has no AAC encoder, so nativeAACPutBuffer hands its input unchanged to
 * nativeEncCallBack.
 */
#include <jni.h>
#include <string.h>

#define NATIVE(name) Java_com_obravia_avplayer_jni_AvPlayerCodec_##name

/* G.711 A-law of one 16-bit sample: sign, 3-bit segment, 4-bit step, even bits inverted. */
static unsigned char linearToAlaw(int pcm) {
    int mask = 0xD5;
    int seg = 0;
    pcm >>= 3;
    if (pcm < 0) {
        mask = 0x55;
        pcm = -pcm - 1;
    }
    while (seg < 8 && pcm >= (0x20 << seg)) {
        seg++;
    }
    if (seg >= 8) {
        return 0x7F ^ mask;
    }
    return ((seg << 4) | ((pcm >> (seg < 2 ? 1 : seg)) & 0x0F)) ^ mask;
}

static int clip(int value, int min, int max) {
    return value < min ? min : value > max ? max : value;
}

JNIEXPORT jint JNICALL NATIVE(nativeEncodePCMtoG711A)(JNIEnv *env, jclass cls, jint voice, jint micSize,
                                                     jbyteArray pcmBytes, jint frameLen, jbyteArray g711aBytes) {
    jbyte *pcm = (*env)->GetByteArrayElements(env, pcmBytes, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, g711aBytes, NULL);
    for (int i = 0; i < frameLen / 2; i++) {
        out[i] = linearToAlaw((short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)));
    }
    (*env)->ReleaseByteArrayElements(env, g711aBytes, out, 0);
    (*env)->ReleaseByteArrayElements(env, pcmBytes, pcm, JNI_ABORT);
    return frameLen / 2;
}

JNIEXPORT jint JNICALL NATIVE(nativeEncodeAACStart)(JNIEnv *env, jclass cls, jint bitrate, jint sampleRatesIndex, jint channels) {
    return 0;
}

JNIEXPORT jint JNICALL NATIVE(nativeAACPutBuffer)(JNIEnv *env, jclass cls, jbyteArray frameBytes, jint frameLength) {
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "nativeEncCallBack", "([BII)V");
    jbyteArray data = (*env)->NewByteArray(env, frameLength);
    jbyte *bytes = (*env)->GetByteArrayElements(env, frameBytes, NULL);
    (*env)->SetByteArrayRegion(env, data, 0, frameLength, bytes);
    (*env)->ReleaseByteArrayElements(env, frameBytes, bytes, JNI_ABORT);
    (*env)->CallStaticVoidMethod(env, cls, mid, data, frameLength, 0);
    (*env)->DeleteLocalRef(env, data);
    return frameLength;
}

JNIEXPORT jint JNICALL NATIVE(nativeEncodeAACStop)(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT void JNICALL NATIVE(nativePcmGain)(JNIEnv *env, jclass cls, jbyteArray source, jdouble gainFactor) {
    jsize len = (*env)->GetArrayLength(env, source);
    jbyte *pcm = (*env)->GetByteArrayElements(env, source, NULL);
    for (int i = 0; i + 1 < len; i += 2) {
        short sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
        int gained = clip((int) (sample * gainFactor), -32768, 32767);
        pcm[i] = gained & 0xff;
        pcm[i + 1] = (gained >> 8) & 0xff;
    }
    (*env)->ReleaseByteArrayElements(env, source, pcm, 0);
}

/* BT.601 with integer coefficients, Y in [16, 235] and U, V centred on 128. */
JNIEXPORT void JNICALL NATIVE(nativeYUV420PtoRGB565)(JNIEnv *env, jclass cls, jint width, jint height,
                                                    jbyteArray yuv, jshortArray rgb) {
    jbyte *in = (*env)->GetByteArrayElements(env, yuv, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, rgb, NULL);
    unsigned char *y = (unsigned char *) in;
    unsigned char *u = y + width * height;
    unsigned char *v = u + (width / 2) * (height / 2);
    for (int row = 0; row < height; row++) {
        for (int col = 0; col < width; col++) {
            int uv = (row / 2) * (width / 2) + col / 2;
            int c = y[row * width + col] - 16, d = u[uv] - 128, e = v[uv] - 128;
            int r = clip((298 * c + 409 * e + 128) >> 8, 0, 255);
            int g = clip((298 * c - 100 * d - 208 * e + 128) >> 8, 0, 255);
            int b = clip((298 * c + 516 * d + 128) >> 8, 0, 255);
            out[row * width + col] = (jshort) (((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3));
        }
    }
    (*env)->ReleaseShortArrayElements(env, rgb, out, 0);
    (*env)->ReleaseByteArrayElements(env, yuv, in, JNI_ABORT);
}

static void copyRect(const unsigned char *in, int inWidth, unsigned char *out, int x, int y, int width, int height) {
    for (int row = 0; row < height; row++) {
        memcpy(out + row * width, in + (y + row) * inWidth + x, width);
    }
}

JNIEXPORT jlong JNICALL NATIVE(nativeCutYuv)(JNIEnv *env, jclass cls, jbyteArray input, jbyteArray output, jint inWidth,
                                            jint inHeight, jint outX, jint outY, jint outWidth, jint outHeight) {
    if (outX < 0 || outY < 0 || outWidth < 0 || outHeight < 0 || outX + outWidth > inWidth || outY + outHeight > inHeight) {
        return -1;
    }
    jbyte *inBytes = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *outBytes = (*env)->GetByteArrayElements(env, output, NULL);
    unsigned char *in = (unsigned char *) inBytes, *out = (unsigned char *) outBytes;
    int inChroma = (inWidth / 2) * (inHeight / 2), outChroma = (outWidth / 2) * (outHeight / 2);
    copyRect(in, inWidth, out, outX, outY, outWidth, outHeight);
    in += inWidth * inHeight;
    out += outWidth * outHeight;
    copyRect(in, inWidth / 2, out, outX / 2, outY / 2, outWidth / 2, outHeight / 2);
    copyRect(in + inChroma, inWidth / 2, out + outChroma, outX / 2, outY / 2, outWidth / 2, outHeight / 2);
    (*env)->ReleaseByteArrayElements(env, output, outBytes, 0);
    (*env)->ReleaseByteArrayElements(env, input, inBytes, JNI_ABORT);
    return 0;
}
