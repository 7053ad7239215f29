/*
 * Checks GlRenderer's drawing path without a GPU. The RecordingGLES20 shadow replaces GLES20, so
 * texture uploads and draws become strings in calls and glReadPixels copies a prepared byte array.
 * A GLFrameSurface subclass turns each requestRender into a semaphore permit, and drawFrame then
 * plays the GL thread by calling onDrawFrame itself. setUp runs the created and changed callbacks
 * with an 8x4 surface before each test. It also clears calls, because the shadow's list is static.
 */
package com.obravia.avplayer.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlRendererTest.RecordingGLES20.class)
public class GlRendererTest {
    /** Robolectric's GLES20 keeps nothing: this one records the uploads and draws, and fills reads. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        static final List<String> calls = new ArrayList<>();
        /** The bytes glReadPixels hands over, bottom row first. */
        static byte[] screen;

        @Implementation
        protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
                                           int border, int format, int type, Buffer pixels) {
            // One byte per pixel, the size of a luminance plane; duplicate reads the bytes without
            // moving the renderer's buffer position.
            byte[] plane = new byte[width * height];
            ((ByteBuffer) pixels).duplicate().get(plane);
            calls.add("texture " + width + "x" + height + " " + Arrays.toString(plane));
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            calls.add("draw " + count);
        }

        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            ((ByteBuffer) pixels).put(screen);
        }
    }

    /**
     * Counts redraw requests made by the surface, starting at 0 permits.
     */
    private final Semaphore renderRequests = new Semaphore(0);
    private GlRenderer renderer;

    @Before
    public void setUp() {
        RecordingGLES20.calls.clear();
        GLFrameSurface surface = new GLFrameSurface(RuntimeEnvironment.getApplication()) {
            @Override
            public void requestRender() {
                renderRequests.release();
            }
        };
        surface.setEGLContextClientVersion(2);
        renderer = new GlRenderer(surface);
        surface.setRenderer(renderer);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 8, 4);
    }

    /** Hands the renderer a frame and plays the GL thread's part when it asks for a redraw. */
    private void drawFrame(byte[] frame, int width, int height) throws InterruptedException {
        // Drops permits left by earlier calls, so only this update's request counts.
        renderRequests.drainPermits();
        renderer.update(ByteBuffer.wrap(frame), width, height);
        // Waits up to 5 seconds, so a request made from another thread still counts; the test
        // fails if none comes.
        assertTrue(renderRequests.tryAcquire(5, TimeUnit.SECONDS));
        renderer.onDrawFrame(null);
    }

    @Test
    public void anI420FrameIsDrawnThroughItsThreePlanesUntilStopped() throws Exception {
        drawFrame(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, 4, 2);
        // A 4x2 frame of 12 bytes splits into Y at 4x2 (8 bytes), then U and V at 2x1 each,
        // followed by one 4-vertex draw.
        assertEquals(Arrays.asList("texture 4x2 [1, 2, 3, 4, 5, 6, 7, 8]", "texture 2x1 [9, 10]",
                "texture 2x1 [11, 12]", "draw 4"), RecordingGLES20.calls);

        RecordingGLES20.calls.clear();
        renderer.stopDisplay();
        // After stopDisplay, onDrawFrame uploads and draws nothing.
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);
        renderer.release();
        // After release, a new update followed by a redraw records no calls either.
        renderer.update(ByteBuffer.wrap(new byte[12]), 4, 2);
        renderer.onDrawFrame(null);
        assertEquals(Arrays.asList(), RecordingGLES20.calls);
    }

    @Test
    public void framesAreDroppedWhileStoppedByTheUser() throws Exception {
        // While stopped by the user, an update followed by a redraw uploads and draws nothing.
        renderer.setStopByUser(true);
        renderer.update(ByteBuffer.wrap(new byte[6]), 2, 2);
        renderer.onDrawFrame(null);
        renderer.setStopByUser(false);
        drawFrame(new byte[] {1, 2, 3, 4, 5, 6}, 2, 2);
        // A 2x2 frame gives 1x1 chroma planes of one byte each.
        assertEquals(Arrays.asList("texture 2x2 [1, 2, 3, 4]", "texture 1x1 [5]", "texture 1x1 [6]", "draw 4"),
                RecordingGLES20.calls);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aScreenshotComesOutTheRightWayUp() {
        int width = 3, height = 2;
        // RGBA at 4 bytes per pixel, with rows in the bottom-first order of glReadPixels, so row 0
        // is the bottom of the screen.
        ByteBuffer screen = ByteBuffer.allocate(width * height * 4);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Each gray value encodes its row and column: bottom-left 20, bottom-right 100,
                // top-left 120.
                byte gray = (byte) (20 + 100 * row + 40 * col);
                screen.put(gray).put(gray).put(gray).put((byte) 255);
            }
        }
        RecordingGLES20.screen = screen.array();

        Bitmap bitmap = renderer.readPixels(0, 0, width, height);
        assertEquals(width, bitmap.getWidth());
        assertEquals(height, bitmap.getHeight());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Bitmap rows run top down, so bitmap row y is screen row height − 1 − y; pixel
                // (0, 0) expects 120.
                int gray = 20 + 100 * (height - 1 - y) + 40 * x;
                assertEquals("pixel " + x + "," + y, Color.rgb(gray, gray, gray), bitmap.getPixel(x, y));
            }
        }
    }
}
