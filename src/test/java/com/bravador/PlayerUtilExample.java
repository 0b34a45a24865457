/*
 * Plays ten tiny frames through PlayerUtil on a Robolectric host and prints what happened. A codec
 * registered for "video/avc" counts each non-empty input it is handed. The player is configured,
 * started without flush and set running before any frame is queued. Frames are then put on its
 * queue and the thread sleeps so decoding can proceed. getFps is printed once a second. Teardown
 * runs stop, release and then the Surface release. Nothing is asserted: the last line compares
 * frames queued with frames the codec took in.
 */
package com.bravador;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The library's example, run with {@code mvn -B test -Dtest=PlayerUtilExample}: Robolectric is the
 * Android host, and its MediaCodec stands in for the device's decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerUtilExample {

    @Test
    public void playFewFrames() throws Exception {
        // The host's part: a stand-in "video/avc" decoder and the Surface a SurfaceView would give.
        AtomicInteger takenIn = new AtomicInteger();
        // Input and output buffers are 1280 * 720 = 921600 bytes, far above the 6-byte frames. The
        // callback copies input to output and counts only inputs with bytes left, so empty buffers
        // are not counted.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1280 * 720, 1280 * 720,
                (in, out) -> {
                    if (in.hasRemaining()) {
                        takenIn.incrementAndGet();
                    }
                    out.put(in);
                }));
        Surface surface = new Surface(new SurfaceTexture(0));

        PlayerUtil player = new PlayerUtil();
        // State 4 gives a 1280x720 format, as PlayerUtilTest checks, at 30 frames per second.
        player.videoConfiguration(surface, "", 30, 4);
        player.VideoStart(false);
        player.videoRun();

        int queued = 10;
        for (int i = 0; i < queued; i++) {
            // Start code 0,0,0,1, NAL header 0x65, then i, so every frame's bytes differ.
            byte[] frame = {0, 0, 0, 1, 0x65, (byte) i};
            // Timestamps step by 1000000 / 30: i = 1 gives 33333 and i = 9 gives 300000.
            player.putVideoQueue(new FrameObject(frame, i * 1000000L / 30));
        }
        for (int second = 1; second <= 3; second++) {
            Thread.sleep(1000);
            System.out.println("getFps() after " + second + " s: " + player.getFps());
        }
        // Stop comes before release, and the Surface is freed only after the player is done with
        // it.
        player.videoStop();
        player.videoRelease();
        surface.release();

        System.out.println("frames queued: " + queued + ", frames the decoder took in: " + takenIn.get());
    }
}
