package com.quabetia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;

import com.quabetia.android.handlers.RtmpHandler;
import com.quabetia.android.rtmp.io.RtmpConnection;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Publishes to a local nginx-rtmp and reads the recorded FLV back; then the error branches. */
@RunWith(RobolectricTestRunner.class)
public class RtmpPublisherTest {

    private static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x0d, (byte) 0xda, 0x05, 0x07, (byte) 0xe4};
    private static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static final byte[] START = {0, 0, 0, 1};
    private static NginxRtmpServer server;

    /** Every RtmpListener and RtmpConnection.Listener call, as "method arg". */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{RtmpHandler.RtmpListener.class, RtmpConnection.Listener.class},
            (proxy, method, args) -> {
                events.add(method.getName() + (args == null ? "" : " " + args[0]));
                return null;
            });
    private final RtmpPublisher publisher = new RtmpPublisher(
            new RtmpHandler((RtmpHandler.RtmpListener) recorder), (RtmpConnection.Listener) recorder);

    @BeforeClass
    public static void startServer() throws Exception {
        server = new NginxRtmpServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void publishesVideoAndAudioThatNginxRecords() throws Exception {
        String name = "test" + System.nanoTime();
        publisher.setVideoResolution(320, 240);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        video.setByteBuffer("csd-0", ByteBuffer.wrap(concat(START, SPS)));
        video.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
        publisher.setVideoFormat(video);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        audio.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x10}));
        publisher.setAudioFormat(audio);
        publisher.startPublish(server.url("live", name));
        // Frames given while connecting are queued; a codec config buffer is not a frame.
        send(true, concat(START, SPS, START, PPS), MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0);
        for (int i = 0; i < 10; i++) {
            send(true, concat(START, nal(i)), i % 5 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, i * 40000);
            send(false, new byte[]{0x21, (byte) i, 0x40}, 0, i * 23220);
        }
        await("onRtmpConnected");
        publisher.stopPublish();
        await("onRtmpStopped");
        assertTrue(events.contains("onRtmpVideoStreaming"));
        assertTrue(events.contains("onRtmpAudioStreaming"));
        assertTrue(events.contains("onRtmpDisconnected"));
        assertFalse(events.toString().contains("Exception"));

        byte[] flv = server.awaitRecording(name);
        List<byte[]> videoTags = new ArrayList<>();
        List<byte[]> audioTags = new ArrayList<>();
        List<Integer> videoTimes = new ArrayList<>();
        for (int p = 13; p + 11 <= flv.length; ) {
            int size = int24(flv, p + 1);
            int time = int24(flv, p + 4) | (flv[p + 7] & 0xff) << 24;
            byte[] body = Arrays.copyOfRange(flv, p + 11, p + 11 + size);
            if (flv[p] == 9) {
                videoTags.add(body);
                videoTimes.add(time);
            } else if (flv[p] == 8) {
                audioTags.add(body);
            }
            p += 11 + size + 4;
        }
        String log = server.log();
        assertTrue(log.contains("codec: data frame: width=320 height=240"));
        assertTrue(log.contains("codec: avc header profile=66, compat=192, level=13"));
        assertTrue(log.contains("codec: aac header profile=2, sample_rate=44100, chan_conf=2"));
        assertArrayEquals(concat(new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xc0, 0x0d, (byte) 0xff,
                (byte) 0xe1, 0, 8}, SPS, new byte[]{1, 0, 4}, PPS), videoTags.get(0));
        assertEquals(11, videoTags.size());
        for (int i = 0; i < 10; i++) {
            byte[] expected = concat(new byte[]{(byte) (i % 5 == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 4},
                    nal(i));
            assertArrayEquals(expected, videoTags.get(i + 1));
            assertEquals(i * 40, (int) videoTimes.get(i + 1));
        }
        // nginx writes the AAC header it keeps before the first audio frame as well.
        assertArrayEquals(new byte[]{(byte) 0xaf, 0, 0x12, 0x10}, audioTags.get(0));
        List<byte[]> audioFrames = audioTags.subList(audioTags.size() - 10, audioTags.size());
        for (int i = 0; i < 10; i++) {
            assertArrayEquals(new byte[]{(byte) 0xaf, 1, 0x21, (byte) i, 0x40}, audioFrames.get(i));
        }
    }

    @Test
    public void wrongAppGivesErrorsAndStopsTheListener() throws Exception {
        publisher.startPublish(server.url("nosuchapp", "x"));
        awaitError();
        assertFalse(events.contains("onRtmpConnected"));
        publisher.stopPublish();
        await("onRtmpStopped");
    }

    @Test
    public void stoppedServerGivesErrors() throws Exception {
        publisher.startPublish("rtmp://127.0.0.1:" + NginxRtmpServer.freePort() + "/live/x");
        awaitError();
    }

    @Test
    public void credentialsAreSentWithTheConnect() throws Exception {
        publisher.startPublish("rtmp://user:secret@" + server.url("live", "cred").substring(7));
        await("onRtmpConnected");
        await("onRtmpAuthenticationg rtmp://127\\.0\\.0\\.1:");
        assertFalse(events.toString().contains("secret"));
        publisher.stopPublish();
        await("onRtmpStopped");
    }

    @Test
    public void malformedUrlIsAnIllegalArgument() throws Exception {
        publisher.startPublish("rtmp://127.0.0.1:19350");
        await("onRtmpIllegalArgumentException");
    }

    /** A small IDR (every fifth) or non-IDR slice NAL unit. */
    private static byte[] nal(int i) {
        return new byte[]{(byte) (i % 5 == 0 ? 0x65 : 0x41), (byte) 0x88, (byte) i, 0x7f};
    }

    private void send(boolean video, byte[] data, int flags, long ptsUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, ptsUs, flags);
        if (video) {
            publisher.publishVideoData(ByteBuffer.wrap(data), info);
        } else {
            publisher.publishAudioData(ByteBuffer.wrap(data), info);
        }
    }

    /** Waits for the handler's error event and the engine's listener call. */
    private void awaitError() throws InterruptedException {
        await("onRtmp(Socket|IO)Exception");
        await("on(Socket|IO)Exception");
    }

    /** Idles the main looper until an event matches the regular expression (at its start). */
    private void await(String regex) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String e : events) {
                if (e.matches("(?s)" + regex + ".*")) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No " + regex + " in " + events);
    }

    private static int int24(byte[] b, int p) {
        return (b[p] & 0xff) << 16 | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff);
    }

    private static byte[] concat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            int n = all.length;
            all = Arrays.copyOf(all, n + part.length);
            System.arraycopy(part, 0, all, n, part.length);
        }
        return all;
    }
}
