/*
 * Drives GosMediaPlayer end to end under Robolectric against the AvPlayerCodec library, which
 * setUp initialises and tearDown shuts down after releasing every port a test opened. Each player
 * built by newPlayer claims a port. Its decode listener logs into frames and frameData, and its
 * record listener logs into events. Decode callbacks need no looper idling, but record events are
 * posted to the main looper, so tests run idleMain before reading events. The expected strings
 * show frame bytes passing through unchanged, so each test traces exact bytes from input to a
 * listener or a file.
 */
package com.obravia.avplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obravia.avplayer.contact.BufferCacheType;
import com.obravia.avplayer.contact.DecType;
import com.obravia.avplayer.jni.AvPlayerCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GosMediaPlayerTest {
    /**
     * Distinct lengths of 3, 2 and 4 bytes, so every logged size and byte list shows which frame
     * arrived.
     */
    private static final byte[] FRAME_0 = {1, 2, 3};
    private static final byte[] FRAME_1 = {4, 5};
    private static final byte[] FRAME_2 = {6, 7, 8, 9};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every player a test creates, so tearDown can release its port even when an assertion fails
     * first.
     */
    private final List<GosMediaPlayer> players = new ArrayList<>();
    /** What reaches the decode listeners: "port-index type size WxH flag #frameNo [bytes]". */
    private final List<String> frames = new ArrayList<>();
    /**
     * The listener's own arrays, kept for identity checks such as assertNotSame against the
     * caller's buffer.
     */
    private final List<byte[]> frameData = new ArrayList<>();
    /** What reaches the record listeners, on the main thread: "type data". */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        AvPlayerCodec.init();
    }

    @After
    public void tearDown() {
        for (GosMediaPlayer player : players) {
            player.releasePort();
        }
        AvPlayerCodec.unInit();
    }

    private GosMediaPlayer newPlayer() {
        GosMediaPlayer player = new GosMediaPlayer();
        // Taken before add, so the first player is labelled 0 and the second 1, matching the
        // leading number in frames.
        int index = players.size();
        players.add(player);
        // Claims a native port before any listener or setting is applied; releasePort in tearDown
        // gives it back.
        player.getPort();
        player.setOnDecCallBack((type, data, dataSize, width, height, rate, ch, flag, frameNo, infoStr) -> {
            frames.add(index + " " + type + " " + dataSize + " " + width + "x" + height + " " + flag + " #"
                    + frameNo + " " + Arrays.toString(data));
            frameData.add(data);
        });
        player.setOnRecCallBack((type, data, flag) -> events.add(type + " " + data));
        return player;
    }

    private GosMediaPlayer startedPlayer() {
        GosMediaPlayer player = newPlayer();
        player.setDecodeType(DecType.YUV420);
        // This 4x2 output size is what every frame from a started player reports, whatever the
        // data length.
        player.AVSwsScale(0, 4, 2);
        player.start(0);
        return player;
    }

    /**
     * Builds the recording layout the library writes and reads: per frame, its length as one byte
     * plus three zero bytes, then the bytes. write(int) keeps only the low 8 bits, so this matches
     * a 4-byte little-endian length for frames under 256 bytes; FRAME_1 becomes 2, 0, 0, 0, 4, 5.
     */
    private static byte[] recordFile(byte[]... frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            out.write(frame.length);
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    private File file(String name, byte[] content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content);
        return file;
    }

    private static void idleMain() {
        // Runs every message queued on the main looper, which is where record events are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveFramesComeBackDecodedWhileStarted() {
        GosMediaPlayer player = newPlayer();
        player.setDecodeType(DecType.RGB_32);
        // Settings made before start deliver nothing; only the decode type and the 640x480 scale
        // show up in the output.
        player.setBufferSize(BufferCacheType.VIDEO, 1, 8);
        player.AVSwsScale(0, 640, 480);
        player.setVolume(true, 50);
        // Put before start, so it is never decoded and never reaches the listener.
        player.putFrame(FRAME_0, FRAME_0.length, 1);
        player.start(0);
        byte[] frame = FRAME_1.clone();
        // 0 means the frame was accepted; the data is a clone so the test can show that the
        // listener receives a different array.
        assertEquals(0, player.putFrame(frame, frame.length, 1));
        player.putFrame(FRAME_2, FRAME_2.length, 2);
        player.stop();
        // After stop this frame is dropped too, leaving exactly the two frames put while started,
        // numbered from 0.
        player.putFrame(FRAME_0, FRAME_0.length, 1);

        // The flag passed to putFrame comes back unchanged as the fourth field, 1 then 2.
        assertEquals(Arrays.asList("0 RGB_32 2 640x480 1 #0 [4, 5]", "0 RGB_32 4 640x480 2 #1 [6, 7, 8, 9]"), frames);
        assertNotSame(frame, frameData.get(0));
    }

    @Test
    public void eachPortGetsOnlyItsOwnFramesUntilReleased() {
        GosMediaPlayer first = startedPlayer();
        GosMediaPlayer second = startedPlayer();
        first.putFrame(FRAME_0, FRAME_0.length, 1);
        second.putFrame(FRAME_1, FRAME_1.length, 1);
        // Once released, putFrame returns -1 and the frame goes nowhere, while the second port
        // keeps decoding.
        first.releasePort();
        assertEquals(-1, first.putFrame(FRAME_2, FRAME_2.length, 1));
        second.putFrame(FRAME_2, FRAME_2.length, 1);

        // Frame numbers count per port: the second port's frames are #0 and #1 even though the
        // first port decoded a frame before them.
        assertEquals(Arrays.asList("0 YUV420 3 4x2 1 #0 [1, 2, 3]", "1 YUV420 2 4x2 1 #0 [4, 5]",
                "1 YUV420 4 4x2 1 #1 [6, 7, 8, 9]"), frames);
        // The released port, which never started an H.264 decode, refuses addDevH264.
        assertFalse(first.addDevH264(folder.getRoot().getPath()));
    }

    @Test
    public void snapshotsWriteThePictureAndCaptureFailsWithoutOne() throws Exception {
        GosMediaPlayer player = startedPlayer();
        File capture = new File(folder.getRoot(), "capture.jpg");
        // No frame has been decoded yet, so there is no picture to save and no file is created.
        assertFalse(player.capture(capture.getPath()));
        assertFalse(capture.exists());

        player.putFrame(FRAME_2, FRAME_2.length, 1);
        assertTrue(player.capture(capture.getPath()));
        // The capture holds exactly the last decoded frame's bytes.
        assertArrayEquals(FRAME_2, Files.readAllBytes(capture.toPath()));

        File image = new File(folder.getRoot(), "iframe.jpg");
        File video = new File(folder.getRoot(), "iframe.h264");
        // Returns 0 and writes the given bytes to both the picture path and the video path.
        assertEquals(0, player.captureByIframeH264(image.getPath(), video.getPath(), FRAME_1, FRAME_1.length));
        assertArrayEquals(FRAME_1, Files.readAllBytes(image.toPath()));
        assertArrayEquals(FRAME_1, Files.readAllBytes(video.toPath()));

        File jpeg = new File(folder.getRoot(), "yuv.jpg");
        // The last argument limits the output to the first 2 bytes of FRAME_0.
        player.YUV420PtoJPG(jpeg.getPath(), 90, 2, 2, FRAME_0, 2);
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(jpeg.toPath()));
    }

    @Test
    public void recordedFramesLandInTheFileAndEventsReachTheMainThread() throws Exception {
        GosMediaPlayer player = startedPlayer();
        File rec = new File(folder.getRoot(), "live.rec");
        // Parameters and path come before startRecord; setRecTime(2) caps the recording at two
        // frames.
        player.setRecordParam(4, 2, 25);
        player.setFilePath(0, folder.getRoot().getPath(), 0);
        player.setRecTime(2);
        player.startRecord(rec.getPath(), 0);
        player.putFrame(FRAME_0, FRAME_0.length, 1);
        player.putFrame(FRAME_1, FRAME_1.length, 1);
        // The third frame falls past the two-frame limit, so it is decoded but not recorded.
        player.putFrame(FRAME_2, FRAME_2.length, 1);
        player.stopRecord();
        // The events are still queued on the main looper at this point, and none has reached the
        // listener.
        assertTrue(events.isEmpty());
        idleMain();

        // One AVRecRetTime per recorded frame, then AVRecTimeEnd when the limit of 2 is reached.
        assertEquals(Arrays.asList("AVRecRetTime 1", "AVRecRetTime 2", "AVRecTimeEnd 2"), events);
        assertEquals(2, player.getRecTime());
        // The file holds only the first two frames, in recordFile's layout.
        assertArrayEquals(recordFile(FRAME_0, FRAME_1), Files.readAllBytes(rec.toPath()));
    }

    @Test
    public void recordEventsWithoutAListenerAreDropped() throws Exception {
        GosMediaPlayer player = startedPlayer();
        player.setOnRecCallBack(null);
        player.startRecord(new File(folder.getRoot(), "a.rec").getPath(), 0);
        player.putFrame(FRAME_0, FRAME_0.length, 1);
        // An event raised while no listener is set is dropped at once, so setting a listener
        // before the main thread runs does not deliver it.
        player.setOnRecCallBack((type, data, flag) -> events.add(type + " " + data));
        idleMain();
        assertTrue(events.isEmpty());

        // A listener removed before the main thread runs is not called.
        player.putFrame(FRAME_1, FRAME_1.length, 1);
        player.setOnRecCallBack(null);
        idleMain();
        assertTrue(events.isEmpty());
    }

    @Test
    public void playbackOpensSeeksAndReadsBackItsSpeed() throws Exception {
        // A three-frame recording, frames 0 to 2, so the reported total time is 3.
        File rec = file("play.rec", recordFile(FRAME_0, FRAME_1, FRAME_2));
        File image = new File(folder.getRoot(), "seek.jpg");
        GosMediaPlayer player = newPlayer();
        player.AVSwsScale(0, 4, 2);
        // Success is also reported as an AVRecOpenSuccess event on the main thread.
        assertEquals(0, player.openPlayRec(rec.getPath(), 0));
        player.setPlayRecSpeed(4);
        assertEquals(4, player.getPlayRecSpeed());
        player.pausePlayRec(true);
        // Seeking to frame 1 while paused emits AVRetPlayRecTime 1, decodes that one frame as #1
        // with flag 0, and writes it to the image path with an AVRetPlayRecSeekCapture event.
        player.seekPlayRec(1, image.getPath());
        // Frame 3 lies past the last frame, 2, and adds neither an event nor a frame.
        player.seekPlayRec(3, "");
        player.closePlayRec();
        idleMain();

        assertEquals(Arrays.asList("AVRecOpenSuccess 0", "AVRetPlayRecTotalTime 3", "AVRetPlayRecTime 1",
                "AVRetPlayRecSeekCapture 0", "AVRetPlayRecFinish 0"), events);
        // This player never called setDecodeType, yet the frame reports YUV420; playback frames
        // carry flag 0.
        assertEquals(Arrays.asList("0 YUV420 2 4x2 0 #1 [4, 5]"), frames);
        assertArrayEquals(FRAME_1, Files.readAllBytes(image.toPath()));
    }

    @Test
    public void openingAMissingRecordingFails() {
        GosMediaPlayer player = newPlayer();
        // The -1 from openPlayRec comes with an AVRecOpenErr event.
        assertEquals(-1, player.openPlayRec(new File(folder.getRoot(), "missing.rec").getPath(), 0));
        idleMain();
        assertEquals(Arrays.asList("AVRecOpenErr 0"), events);
    }

    @Test
    public void h264FilesAreDecodedCutAndSplit() throws Exception {
        File first = file("first.h264", recordFile(FRAME_0, FRAME_1));
        File second = file("second.h264", recordFile(FRAME_2));
        File cut = new File(folder.getRoot(), "cut.h264");
        GosMediaPlayer player = startedPlayer();
        // Asks for frames 1 through 2 to be cut into cut.h264, counted across every file decoded
        // in this run.
        player.setH264FileRecParam(true, cut.getPath(), 1, 2);
        // No decode has been started yet, so there is nothing to append a file to and adding
        // fails.
        assertFalse(player.addDevH264(second.getPath()));
        // Decodes the two frames of first.h264 as #0 and #1, with flag 0.
        player.startDecH264(first.getPath(), false, 0);
        // Appending while decoding continues the numbering, so the frame of second.h264 arrives as
        // #2.
        assertTrue(player.addDevH264(second.getPath()));
        assertFalse(player.addDevH264(new File(folder.getRoot(), "missing.h264").getPath()));
        player.stopDecH264();

        assertEquals(Arrays.asList("0 YUV420 3 4x2 0 #0 [1, 2, 3]", "0 YUV420 2 4x2 0 #1 [4, 5]",
                "0 YUV420 4 4x2 0 #2 [6, 7, 8, 9]"), frames);
        // Frames 1 and 2 of the combined run, FRAME_1 from the first file and FRAME_2 from the
        // second, make up the cut.
        assertArrayEquals(recordFile(FRAME_1, FRAME_2), Files.readAllBytes(cut.toPath()));

        File out = new File(folder.getRoot(), "split.h264");
        File total = new File(folder.getRoot(), "total.txt");
        // Copies the recording to out unchanged and writes its frame count, 2, as ASCII text to
        // total.
        player.nativeSplitRecFile(first.getPath(), out.getPath(), total.getPath());
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(out.toPath()));
        assertEquals("2", new String(Files.readAllBytes(total.toPath()), "US-ASCII"));
    }
}
