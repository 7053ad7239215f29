/*
 * Exercises the static AvPlayerCodec calls directly: starting and stopping the library, PCM to
 * G.711 A-law and gain, the AAC encoder's listener path, and I420 conversion and cropping. The
 * encoder listener is static, so tearDown clears it to keep one test's listener out of the next.
 */
package com.obravia.avplayer.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AvPlayerCodecTest {
    @After
    public void tearDown() {
        AvPlayerCodec.setOnEncCallBack(null);
    }

    @Test
    public void theLibraryStartsAndStops() {
        assertTrue(AvPlayerCodec.init());
        // A second init, and later a second unInit, still return true.
        assertTrue(AvPlayerCodec.init());
        assertTrue(AvPlayerCodec.unInit());
        assertTrue(AvPlayerCodec.unInit());
    }

    @Test
    public void audioIsEncodedToALawAndGained() {
        // Little-endian samples 0, 32767, -32768, 1000.
        byte[] pcm = {0, 0, (byte) 0xff, 0x7f, 0, (byte) 0x80, (byte) 0xe8, 0x03};
        byte[] alaw = new byte[4];
        // Returns the number of A-law bytes written, one per 16-bit sample, so 8 PCM bytes give 4.
        assertEquals(4, AvPlayerCodec.nativeEncodePCMtoG711A(0, 0, pcm, pcm.length, alaw));
        assertArrayEquals(new byte[] {(byte) 0xd5, (byte) 0xaa, 0x2a, (byte) 0xfa}, alaw);

        // Gain 2.0 changes the samples in place: 1000 doubles to 2000 (0x07d0), 0 stays 0, and
        // 32767 and -32768 stay at the 16-bit limits.
        AvPlayerCodec.nativePcmGain(pcm, 2.0);
        assertArrayEquals(new byte[] {0, 0, (byte) 0xff, 0x7f, 0, (byte) 0x80, (byte) 0xd0, 0x07}, pcm);
    }

    @Test
    public void encoderOutputReachesTheListener() {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        AvPlayerCodec.setOnEncCallBack((data, dataLen, dataFlag) -> received.write(data, 0, dataLen));
        byte[] frame = {9, 8, 7};
        assertEquals(0, AvPlayerCodec.nativeEncodeAACStart(64000, 8, 1));
        // Returns the byte count taken, and the listener receives the same bytes back.
        assertEquals(3, AvPlayerCodec.nativeAACPutBuffer(frame, frame.length));
        assertEquals(0, AvPlayerCodec.nativeEncodeAACStop());
        assertArrayEquals(frame, received.toByteArray());
    }

    @Test
    public void picturesAreConvertedAndCut() {
        // A 4x2 I420 picture: Y 8 bytes, then U 2 bytes, then V 2 bytes.
        byte[] yuv = {(byte) 235, (byte) 235, 16, 16, 1, 2, 3, 4, (byte) 128, (byte) 128, (byte) 128, (byte) 128};
        short[] rgb = new short[8];
        // Y 235 with neutral chroma 128 gives white 0xffff, and Y 16 gives black 0.
        AvPlayerCodec.nativeYUV420PtoRGB565(4, 2, yuv, rgb);
        assertEquals((short) 0xffff, rgb[0]);
        assertEquals(0, rgb[2]);

        byte[] cut = new byte[6];
        // Cuts the 2x2 block at x 2, y 0: luma 16, 16 and 3, 4 from the right half of each row,
        // then one U and one V sample, 6 bytes in all.
        assertEquals(0, AvPlayerCodec.nativeCutYuv(yuv, cut, 4, 2, 2, 0, 2, 2));
        assertArrayEquals(new byte[] {16, 16, 3, 4, (byte) 128, (byte) 128}, cut);
        // Moving the cut to x 3, where 3 + 2 passes the width of 4, returns -1.
        assertEquals(-1, AvPlayerCodec.nativeCutYuv(yuv, cut, 4, 2, 3, 0, 2, 2));
    }
}
