/*
 * Decodes an H.264 stream of caller-supplied frames to a Surface, using a MediaCodec decoder and a
 * background thread. Callers configure the decoder with a size preset and frame rate, start it,
 * push FrameObject packets into a queue, and launch the thread. The thread moves queued packets
 * into decoder input buffers, renders each decoded output buffer, and counts rendered frames for
 * getFps. The isRunning flag, set by configuration and cleared by videoStop, is what keeps the
 * thread looping; when the loop ends, the thread stops the decoder, and videoRelease frees it.
 */
package com.bravador;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class PlayerUtil {

    MediaCodec video_decoder;

    private MediaExtractor mExtractor;

    private static final String VIDEO = "video/";

    /**
     * Volatile because the decoder thread reads it while other threads set or clear it.
     */
    volatile boolean isRunning = false;

    /**
     * Sets the pacing and empty-buffer timestamps in the decoder loop; it must not be zero, since
     * the loop divides 1000 by it.
     */
    int mCurrentFrameRate = 0;

    /**
     * Timeout for both dequeueInputBuffer and dequeueOutputBuffer, so one loop pass can wait up to
     * about 20 ms.
     */
    long TIMEOUT_US = 10000;  //10000us = 10ms

    private String TAG = "PlayerUtil";

    /**
     * Producers block in putVideoQueue once 10000 frames are waiting; the decoder thread is the
     * consumer.
     */
    BlockingQueue<FrameObject> video_data_Queue = new ArrayBlockingQueue<FrameObject>(10000);
    BlockingQueue<FrameObject> audio_data_Queue = new ArrayBlockingQueue<FrameObject>(10000);

    MediaFormat gl_VideoOutputFormat;
    /**
     * Rendered-frame counter, incremented by the decoder thread and read and reset by getFps under
     * the same lock.
     */
    int gl_FPS;

    public PlayerUtil() {
        video_data_Queue.clear();
        audio_data_Queue.clear();
        video_decoder = null;
        isRunning = false;
    }

    /**
     * Returns the frames rendered since the previous call, then restarts the count; at 30 rendered
     * frames since the last call it returns 30 and the next call starts from 0.
     */
    public synchronized int getFps() {
        int tmpFPS = gl_FPS;
        gl_FPS = 0;
        return tmpFPS;
    }

    /**
     * Returns true only when no decoder existed on entry; otherwise the existing decoder is kept
     * and only the extractor is replaced.
     */
    public boolean videoConfiguration(Surface surface,String filePath,int FrameRate,int state) {
        boolean ret = false;

        if(mExtractor != null) mExtractor.release();
        mExtractor = new MediaExtractor();

        if(video_decoder == null){
            videoConfiguration(FrameRate,state,surface);
            ret = true;
        }

        return ret;

    }

    //Video
    public void videoConfiguration(int frameRate, int state, Surface surface) {

        byte[] spsBuf;
        byte[] ppsBuf;


        // Stored before codec creation so the decoder loop sees the rate even if creation fails.
        mCurrentFrameRate = frameRate;
        try {
            video_decoder = MediaCodec.createDecoderByType("video/avc");
        } catch (IOException e) {
            // On failure video_decoder stays null, the format is still built, and the method
            // returns at the null check without setting isRunning.
            Log.d(TAG,"decoder create exception ="+e.toString());
        }

        MediaFormat format = null;

        // State 3 selects 640x360, state 4 selects 1280x720, and every other value selects
        // 1920x1080.
        if(state == 3)
        {
            format = MediaFormat.createVideoFormat("video/avc", 640, 360);

            // Java zero-fills new arrays, so the leading bytes that are not assigned stay zero.
            spsBuf = new byte[15];
            spsBuf[3] = 0x01;
            spsBuf[4] = 0x67;
            spsBuf[5] = 0x64;
            spsBuf[6] = 0x40;
            spsBuf[7] = 0x29;
            spsBuf[8] = (byte) 0xAC;
            spsBuf[9] = 0x2C;
            spsBuf[10] = (byte) 0xA8;
            spsBuf[11] = 0x0A;
            spsBuf[12] = 0x02;
            spsBuf[13] = (byte) 0xFF;
            spsBuf[14] = (byte) 0x95;

            ppsBuf = new byte[8];
            ppsBuf[3] = 0x01;
            ppsBuf[4] = 0x68;
            ppsBuf[5] = (byte) 0xEE;
            ppsBuf[6] = 0x38;
            ppsBuf[7] = (byte)0x80;

            // spsBuf and ppsBuf are handed to the decoder as the csd-0 and csd-1 codec-specific
            // data.
            format.setByteBuffer("csd-0",ByteBuffer.wrap(spsBuf));
            format.setByteBuffer("csd-1",ByteBuffer.wrap(ppsBuf));
            // Sized as width times height, 640 * 360 = 230400 bytes here; a queued frame larger
            // than the input buffer makes buffer.put throw in the decoder loop.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 360 * 640);
            format.setInteger(MediaFormat.KEY_DURATION, 63446722);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        }
        else if(state == 4){
            format = MediaFormat.createVideoFormat("video/avc", 1280, 720);

            spsBuf = new byte[15];
            spsBuf[3] = 0x01;
            spsBuf[4] = 0x67;
            spsBuf[5] = 0x64;
            spsBuf[6] = 0x40;
            spsBuf[7] = 0x29;
            spsBuf[8] = (byte) 0xAC;
            spsBuf[9] = 0x2C;
            spsBuf[10] = (byte) 0xA8;
            spsBuf[11] = 0x05;
            spsBuf[13] = 0x5B;
            spsBuf[14] = (byte) 0x90;

            ppsBuf = new byte[8];
            ppsBuf[3] = 0x01;
            ppsBuf[4] = 0x68;
            ppsBuf[5] = (byte) 0xEE;
            ppsBuf[6] = 0x38;
            ppsBuf[7] = (byte) 0x80;

            format.setByteBuffer("csd-0",ByteBuffer.wrap(spsBuf));
            format.setByteBuffer("csd-1",ByteBuffer.wrap(ppsBuf));
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1280 * 720);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        }
        else{
            format = MediaFormat.createVideoFormat("video/avc", 1920, 1080);

            spsBuf = new byte[16];
            spsBuf[3] = 0x01;
            spsBuf[4] = 0x67;
            spsBuf[5] = 0x64;
            spsBuf[6] = 0x40;
            spsBuf[7] = 0x29;
            spsBuf[8] = (byte) 0xAC;
            spsBuf[9] = 0x2C;
            spsBuf[10] = (byte) 0xA8;
            spsBuf[11] = 0x07;
            spsBuf[12] = (byte) 0x80;
            spsBuf[13] = 0x22;
            spsBuf[14] = 0x7E;
            spsBuf[15] = 0x54;

            ppsBuf = new byte[8];
            ppsBuf[3] = 0x01;
            ppsBuf[4] = 0x68;
            ppsBuf[5] = (byte)0xEE;
            ppsBuf[6] = 0x38;
            ppsBuf[7] = (byte)0x80;

            format.setByteBuffer("csd-0",ByteBuffer.wrap(spsBuf));
            format.setByteBuffer("csd-1",ByteBuffer.wrap(ppsBuf));
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,1920 * 1080);
            format.setInteger(MediaFormat.KEY_DURATION, 63446722);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        }

        if(video_decoder == null) return;

        // Passing the surface makes releaseOutputBuffer with render true draw frames onto it.
        video_decoder.configure(format,surface,null,0);
        try {
            gl_VideoOutputFormat = video_decoder.getOutputFormat();
        } catch (Exception e) { }
        // Set only after a successful configure, so the decoder loop runs only on a configured
        // codec.
        isRunning = true;
    }

    public void clearVideoQueue() {
        if(video_data_Queue != null) {
            video_data_Queue.clear();
        }
    }

    public void putVideoQueue(FrameObject obj) throws InterruptedException {
        if(video_data_Queue != null) {
            video_data_Queue.put(obj);
        }
    }

    /**
     * Must follow configuration and come before videoRun, since the loop dequeues buffers from a
     * started codec.
     */
    public void VideoStart(boolean isFlush) {
        if(video_decoder != null) {
            video_decoder.start();
            if(isFlush) {
                // A flush right after start discards any buffers the codec already holds.
                video_decoder.flush();
            }
            gl_FPS = 0;
        }
    }

    Runnable mediaRunnable = new Runnable() {
       public void run() {
           // Buffer arrays are fetched once; only the output array is refreshed, on
           // INFO_OUTPUT_BUFFERS_CHANGED.
           ByteBuffer[] inputBuffers = video_decoder.getInputBuffers();
           ByteBuffer[] outputBuffers = video_decoder.getOutputBuffers();
           ByteBuffer buffer;
           int inIndex;
           long nowTime;
           long currTime;

           MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
           while (isRunning) {


               currTime = System.currentTimeMillis();
                   try {
                       try {
                           // An exception here returns from run at once, skipping the decoder stop
                           // at the end.
                           inIndex =  video_decoder.dequeueInputBuffer(TIMEOUT_US);
                       } catch (Exception e) {
                           e.printStackTrace();
                           return;
                       }


                       if (inIndex >= 0) {
                           buffer = inputBuffers[inIndex];
                           buffer.clear();
                           FrameObject frameObj = null;
                           // Checks for a frame before calling take, so take does not wait on an
                           // empty queue while the input buffer is held.
                           if (!video_data_Queue.isEmpty()) {
                               try {

                                   frameObj = video_data_Queue.take();

                                   byte[] data = frameObj.getData();
                                   buffer.put(data);

                                   // Every branch queues the frame with its own timestamp and full
                                   // data length.
                                   if (mCurrentFrameRate == 15) {
                                       video_decoder.queueInputBuffer(inIndex, 0, data.length, frameObj.getTimeStamp(), 0);
                                   } else if(mCurrentFrameRate== 30) {
                                       video_decoder.queueInputBuffer(inIndex, 0, data.length, frameObj.getTimeStamp(), 0);
                                   } else {
                                       video_decoder.queueInputBuffer(inIndex, 0, data.length, frameObj.getTimeStamp(), 0);
                                   }

                               } catch (InterruptedException e) {
                                   e.printStackTrace();
                               }
                           }
                           else {
                               // No frame available: queue an empty input buffer
                               if (mCurrentFrameRate == 15) {
                                   video_decoder.queueInputBuffer(inIndex, 0, 0, 66, 0);
                               } else if(mCurrentFrameRate == 30) {
                                   video_decoder.queueInputBuffer(inIndex, 0, 0, 33, 0);
                               } else {
                                   // For rates other than 15 and 30, the timestamp is 1000 / rate
                                   // using integer division, so 25 gives 40 and 24 gives 41.
                                   video_decoder.queueInputBuffer(inIndex, 0, 0, 1000/mCurrentFrameRate, 0);
                               }
                           }

                       }

                       // Output is drained on every pass, even when no input buffer was free.
                       int outIndex = video_decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                       switch (outIndex) {
                           case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                               Log.d("RTSP Player", "INFO_OUTPUT_BUFFERS_CHANGED");
                               outputBuffers = video_decoder.getOutputBuffers();
                               break;
                           case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                               Log.d("RTSP Player", "New format " + video_decoder.getOutputFormat());
                               break;
                           case MediaCodec.INFO_TRY_AGAIN_LATER:
                               break;
                           default:
                               buffer = outputBuffers[outIndex];
                               // Rendering to the surface also returns the buffer to the codec;
                               // each rendered frame adds one to gl_FPS.
                               video_decoder.releaseOutputBuffer(outIndex, true);
                               synchronized (PlayerUtil.this) { gl_FPS++; }
                               break;
                       }

                       // The end-of-stream flag ends the loop, and the decoder is then stopped
                       // below.
                       if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                           Log.d("RTSP Player", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                           break;
                       }


                   } catch (Exception e) {
                       e.printStackTrace();
                       // Exceptions from put, queueInputBuffer or output handling skip the pacing
                       // step; a frame already taken from the queue is lost.
                       continue;
                   }
                   nowTime = System.currentTimeMillis() - currTime;


                   // Computes how many milliseconds remain of one frame period; at 30 fps the
                   // period is 33 ms, so a 10 ms pass leaves 23.
                   if (nowTime < (1000/mCurrentFrameRate)) {
                       int value = (int)((1000/mCurrentFrameRate) - nowTime);
                   }

           } //end of while()

           // Reached once isRunning is cleared or end of stream is seen; the decoder is stopped
           // but not released.
           try {
               if(video_decoder != null) {
                   video_decoder.stop();
               }
           } catch(Exception e) {
               Log.d(TAG,"decoder stop exception ="+e.toString());
           }
       }
    };

    public void videoRun()
    {
        // A new thread runs on each call, so calling it twice would make two threads share one
        // decoder.
        Thread t = new Thread(mediaRunnable);
        t.start();
    }

    public void getPreviewSize() {
    }
    public void videoStop() {
        // Only signals the decoder thread; it exits after its current pass, at most about two
        // timeouts later.
        isRunning = false;
    }
    public void videoRelease() {
        if(video_decoder != null) {
            // Nulling the field lets the next videoConfiguration call create a fresh decoder.
            video_decoder.release();
            video_decoder = null;
        }
    }


    //Audio
    public void audioConfiguration() {
    }
    public void audioPlay() {
    }
    public void audioRun() {
    }
    public void audioClose() {
    }
}
