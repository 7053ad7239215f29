/*
 * Feeds synthetic touch streams to a GLFrameSurface measured at exactly 100x200. It checks the
 * zoom and pan its GlRenderer ends up with, and which gestures reach the app's listener. touch
 * builds each MotionEvent by hand on a clock that advances 10 ms per event, so gesture timing is
 * fixed. The gesture test also moves that clock and the main looper past the double-tap timeout to
 * keep taps apart.
 */
package com.obravia.avplayer.surface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLFrameSurfaceTest {
    private static final float DELTA = 1e-4f;
    private GLFrameSurface surface;
    private GlRenderer renderer;
    private final List<String> gestures = new ArrayList<>();
    /**
     * Event clock in milliseconds, shared by every touch so event times stay ordered.
     */
    private long time;

    @Before
    public void setUp() {
        surface = new GLFrameSurface(RuntimeEnvironment.getApplication());
        surface.setEGLContextClientVersion(2);
        renderer = new GlRenderer(surface);
        surface.setRenderer(renderer);
        // Sizes the view so pixel moves convert to fractions of a known 100 x 200 area.
        surface.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        surface.setOnGestureListener(new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return gestures.add("tap");
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return gestures.add("double tap");
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return gestures.add("fling");
            }
        });
    }

    /** Sends one touch event, 10 ms after the last, with a pointer at each (x, y) pair. */
    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow position in the argument list, so the first pair is always
            // pointer 0 from one event to the next.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 10;
        // downTime 0, precision 1 and no meta state or flags; only eventTime changes between
        // events.
        surface.onTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void assertView(float scale, float transX, float transY) {
        assertEquals(scale, renderer.getScale(), DELTA);
        assertEquals(transX, renderer.getTransX(), DELTA);
        assertEquals(transY, renderer.getTransY(), DELTA);
    }

    @Test
    public void dragPansWithinTheZoomAndPinchKeepsTheScaleInRange() {
        surface.setEnableZoom(true);
        renderer.scaleTo(1.5f);
        touch(MotionEvent.ACTION_DOWN, 50, 100);
        touch(MotionEvent.ACTION_MOVE, 60, 100);
        // 10 pixels across the 100-pixel width is a tenth of the view, and with the view spanning
        // 2 GL units that gives 0.2.
        assertView(1.5f, 0.2f, 0);
        touch(MotionEvent.ACTION_MOVE, 100, 150);
        // Larger moves stop at ±(scale − 1) = ±0.5, and a downward move gives a negative y.
        assertView(1.5f, 0.5f, -0.5f);
        touch(MotionEvent.ACTION_MOVE, 0, 0);
        // Dragging to the top-left corner reaches the opposite limits, -0.5 and 0.5.
        assertView(1.5f, -0.5f, 0.5f);

        // A second pointer, index 1 in the action bits, goes down at (0, 100), 100 pixels below
        // the first.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 0, 0, 100);
        touch(MotionEvent.ACTION_MOVE, 0, 0, 0, 10);
        // Pinching the pointers to 10 pixels apart lowers the scale, and the translation shrinks
        // with it to stay within ±(scale − 1) = ±0.41.
        assertView(1.41f, -0.41f, 0.41f);
        for (int i = 0; i < 5; i++) {
            touch(MotionEvent.ACTION_MOVE, 0, 0, 0, 10);
        }
        // Repeated pinching stops at the minimum scale of 1, where no pan is left.
        assertView(1, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 0, 0, 0, 1000);
        touch(MotionEvent.ACTION_MOVE, 0, 0, 0, 1000);
        // Spreading to 1000 pixels stops at the maximum scale of 2, and the translation stays 0.
        assertView(2, 0, 0);
    }

    private void tap(float x) {
        touch(MotionEvent.ACTION_DOWN, x, 100);
        touch(MotionEvent.ACTION_UP, x, 100);
    }

    private void gesturesAtScale(float scale) {
        renderer.scaleTo(scale);
        tap(50);
        // Idles past the double-tap timeout so the detector confirms the first tap as a single
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 1));
        tap(50);
        // The 40 ms gap keeps the next tap within the double-tap timeout, so the two taps form a
        // double tap.
        time += 40;
        tap(50);
        // Moves the clock past the timeout so the drag's down is not read as part of another
        // double tap.
        time += ViewConfiguration.getDoubleTapTimeout() + 1;
        // 80 pixels in 20 ms, fast enough to count as a fling at scale 1.
        touch(MotionEvent.ACTION_DOWN, 10, 100);
        touch(MotionEvent.ACTION_MOVE, 50, 100);
        touch(MotionEvent.ACTION_UP, 90, 100);
        // Delivers any confirmation still queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapsReachTheAppAndDoubleTapsAndFlingsOnlyWhenNotZoomed() {
        gesturesAtScale(1);
        assertEquals(Arrays.asList("tap", "double tap", "fling"), gestures);
        gestures.clear();
        gesturesAtScale(1.5f);
        // Zoomed in, the double tap and the drag are not reported to the app, leaving only the
        // confirmed tap.
        assertEquals(Arrays.asList("tap"), gestures);
    }
}
