/*
 * Runs the whole pipeline in one Robolectric test and drives the GL renderer by hand where a real
 * GL thread would call it. The decode listener is where the two sides meet. Each decoded frame is
 * wrapped, passed to renderer.update and drawn at once, both while live frames are put and while
 * the recording is seeked through. The main looper is idled after each put and each seek, so
 * record events print in step with the frames.
 */
package com.obravia.avplayer.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.obravia.avplayer.GosMediaPlayer;
import com.obravia.avplayer.contact.DecType;
import com.obravia.avplayer.jni.AvPlayerCodec;
import com.obravia.avplayer.surface.GLFrameSurface;
import com.obravia.avplayer.surface.GlRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays the app's part: decodes the raw I420 frames of -Dframes=FILE (each -Dwidth x -Dheight)
 * while recording them to FILE.rec, captures the last picture to FILE.cap, plays the recording
 * back frame by frame, and prints what comes back. Run under Robolectric by
 * mvn -B -q test -Dtest=PlayerExample -Dframes=FILE -Dwidth=W -Dheight=H
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    @Test
    public void run() throws Exception {
        String file = System.getProperty("frames");
        int width = Integer.parseInt(System.getProperty("width"));
        int height = Integer.parseInt(System.getProperty("height"));
        AvPlayerCodec.init();

        // The GL thread's part: the surface is created and sized before the first frame.
        GLFrameSurface surface = new GLFrameSurface(RuntimeEnvironment.getApplication());
        surface.setEGLContextClientVersion(2);
        GlRenderer renderer = new GlRenderer(surface);
        surface.setRenderer(renderer);
        // Called by hand in the order a GL thread would call them, so the renderer is set up and
        // sized before the first update.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);

        GosMediaPlayer player = new GosMediaPlayer();
        player.getPort();
        player.setOnDecCallBack((type, data, dataSize, w, h, rate, ch, flag, frameNo, infoStr) -> {
            System.out.println("decoded frame " + frameNo + ": " + type + " " + w + "x" + h + ", " + dataSize + " bytes");
            // wrap shares the decoded array rather than copying it, and onDrawFrame is called
            // directly because nothing else runs the GL side here.
            renderer.update(ByteBuffer.wrap(data), w, h);
            renderer.onDrawFrame(null);
        });
        player.setOnRecCallBack((type, data, flag) -> System.out.println("record event " + type + " " + data));
        player.setDecodeType(DecType.YUV420);
        player.AVSwsScale(0, width, height);
        player.start(0);

        byte[] frames = Files.readAllBytes(Paths.get(file));
        // An I420 frame is the width x height luma plane plus two quarter-size chroma planes:
        // 640x480 gives 307200 + 2 x 76800 = 460800 bytes.
        int frameSize = width * height * 3 / 2;
        player.startRecord(file + ".rec", 0);
        // Stops before a trailing partial frame, so leftover bytes at the end of the file are
        // ignored.
        for (int offset = 0; offset + frameSize <= frames.length; offset += frameSize) {
            byte[] frame = new byte[frameSize];
            System.arraycopy(frames, offset, frame, 0, frameSize);
            player.putFrame(frame, frameSize, 1);
            // Record events arrive on the main thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
        player.stopRecord();
        player.stop();
        System.out.println("capture " + player.capture(file + ".cap"));

        player.openPlayRec(file + ".rec", 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Seeks to each whole frame index once; each seek sends that frame back through the decode
        // listener, which redraws it.
        for (int i = 0; i < frames.length / frameSize; i++) {
            player.seekPlayRec(i, "");
            shadowOf(Looper.getMainLooper()).idle();
        }
        player.closePlayRec();

        // Reads back the surface after the last redraw, at the video's size.
        Bitmap screenshot = renderer.readPixels(0, 0, width, height);
        System.out.println("screenshot " + screenshot.getWidth() + "x" + screenshot.getHeight());
        player.releasePort();
        AvPlayerCodec.unInit();
    }
}
