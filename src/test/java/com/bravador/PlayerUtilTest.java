/*
 * Tests PlayerUtil on Robolectric with a registered "video/avc" codec whose callback records every
 * non-empty input. Each test gets a new player and Surface, and tearDown stops and releases them
 * even if decoding never started. The tests check four things: the format chosen by the state
 * argument, frames reaching the codec in queue order, frames cleared before start never arriving,
 * and an oversized frame being dropped without blocking later ones. Decoding runs apart from the
 * test thread, so results are read by polling with waitUntil.
 */
package com.bravador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class PlayerUtilTest {

    /**
     * This is the codec's input and output buffer size, so a frame of INPUT_SIZE + 1 bytes cannot
     * fit.
     */
    private static final int INPUT_SIZE = 1024;

    private final PlayerUtil player = new PlayerUtil();
    private final Surface surface = new Surface(new SurfaceTexture(0));
    /** Each non-empty input that the stand-in decoder took in, in order. */
    private final List<byte[]> taken = new CopyOnWriteArrayList<>();

    /**
     * Runs after every test, including the configuration test, which never starts decoding.
     */
    @After
    public void tearDown() {
        player.videoStop();
        player.videoRelease();
        surface.release();
    }

    /**
     * State 3 maps to 640x360, 4 to 1280x720 and 7 to 1920x1080. A second configuration returns
     * false and leaves the format unchanged until videoRelease.
     */
    @Test
    public void configureSizesTheFormatByStateAndKeepsAnExistingDecoder() {
        assertTrue(player.videoConfiguration(surface, "", 30, 3));
        assertFormat(640, 360, 30);
        assertFalse(player.videoConfiguration(surface, "", 15, 4));
        assertFormat(640, 360, 30);

        player.videoRelease();
        assertTrue(player.videoConfiguration(surface, "", 15, 4));
        assertFormat(1280, 720, 15);

        player.videoRelease();
        assertTrue(player.videoConfiguration(surface, "", 25, 7));
        assertFormat(1920, 1080, 25);
    }

    @Test
    public void decodeFeedsQueuedFramesInOrderCountsThemAndStops() throws Exception {
        startDecoding(false);
        byte[][] frames = {frame(8, 1), frame(16, 2), frame(32, 3)};
        for (int i = 0; i < frames.length; i++) {
            player.putVideoQueue(new FrameObject(frames[i], i * 33333L));
        }

        waitUntil(() -> taken.size() >= frames.length);
        assertEquals(frames.length, taken.size());
        for (int i = 0; i < frames.length; i++) {
            assertArrayEquals(frames[i], taken.get(i));
        }
        assertTrue(player.getFps() > 0);

        player.videoStop();
        // The 100 ms pause between two reads checks that fps stays at 0 after stopping, not just
        // for one read. pause returns true so it can sit in the && chain.
        waitUntil(() -> player.getFps() == 0 && pause() && player.getFps() == 0);
    }

    @Test
    public void clearedFramesNeverReachTheDecoder() throws Exception {
        player.putVideoQueue(new FrameObject(frame(8, 1), 0));
        player.putVideoQueue(new FrameObject(frame(8, 2), 33333));
        player.clearVideoQueue();
        startDecoding(true);

        byte[] after = frame(8, 3);
        player.putVideoQueue(new FrameObject(after, 66666));
        waitUntil(() -> !taken.isEmpty());
        // This is checked right after the first arrival, so a cleared frame arriving first would
        // make the check fail.
        assertEquals(1, taken.size());
        assertArrayEquals(after, taken.get(0));
    }

    @Test
    public void frameLargerThanTheInputBufferIsDroppedAndLaterFramesArrive() throws Exception {
        startDecoding(false);
        byte[] next = frame(8, 2);
        // 1025 bytes exceeds the 1024-byte input buffer.
        player.putVideoQueue(new FrameObject(frame(INPUT_SIZE + 1, 1), 0));
        player.putVideoQueue(new FrameObject(next, 33333));

        waitUntil(() -> !taken.isEmpty());
        assertEquals(1, taken.size());
        assertArrayEquals(next, taken.get(0));
    }

    /** Registers a stand-in decoder that records its inputs, then configures, starts and runs. */
    private void startDecoding(boolean isFlush) {
        // The codec is registered before videoConfiguration so that configuration finds it.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(INPUT_SIZE, INPUT_SIZE,
                (in, out) -> {
                    if (in.hasRemaining()) {
                        byte[] bytes = new byte[in.remaining()];
                        // duplicate leaves in's position untouched, so out.put(in) still copies
                        // the bytes. Without it, in would be drained first.
                        in.duplicate().get(bytes);
                        taken.add(bytes);
                    }
                    out.put(in);
                }));
        assertTrue(player.videoConfiguration(surface, "", 30, 3));
        player.VideoStart(isFlush);
        player.videoRun();
    }

    private void assertFormat(int width, int height, int frameRate) {
        MediaFormat format = player.gl_VideoOutputFormat;
        assertEquals(width, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(height, format.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(frameRate, format.getInteger(MediaFormat.KEY_FRAME_RATE));
    }

    /** An Annex-B start code, then a NAL header and size - 5 bytes of value. */
    private static byte[] frame(int size, int value) {
        byte[] data = new byte[size];
        data[3] = 0x01;
        data[4] = 0x65;
        for (int i = 5; i < size; i++) {
            data[i] = (byte) value;
        }
        return data;
    }

    private static boolean pause() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // An interrupt fails the test rather than letting the poll continue.
            throw new AssertionError(e);
        }
        return true;
    }

    private static void waitUntil(BooleanSupplier condition) {
        // It polls every 100 ms and fails with "timed out" once 5000 ms have passed without the
        // condition holding.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            pause();
        }
    }
}
