/*
 * Publishes hand-built H.264 and AAC data to the nginx rule and reads the recorded FLV back. The
 * test compares tag bodies and timestamps, and it checks what nginx's debug log says it parsed.
 * Each test gets a fresh publisher wired to an RtmpEvents recorder, both through the handler and
 * as the connection listener. The other tests wait for the events raised for an unknown
 * application, a port with no server, credentials in the URL and a URL with no application path.
 */
package com.quabetia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Publishes to a local nginx-rtmp and reads the recorded FLV back; then the error branches. */
@RunWith(RobolectricTestRunner.class)
public class RtmpPublisherTest {

    /**
     * Bytes 1 to 3 of SPS, 0x42, 0xc0 and 0x0d, are 66, 192 and 13, the profile, compat and level
     * the nginx log is expected to report, and AVC_HEADER repeats them.
     */
    static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x0d, (byte) 0xda, 0x05, 0x07, (byte) 0xe4};
    static final byte[] PPS = {0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    /** The FLV body of the AVC sequence header for SPS and PPS. */
    public static final byte[] AVC_HEADER = concat(new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xc0,
            0x0d, (byte) 0xff, (byte) 0xe1, 0, 8}, SPS, new byte[]{1, 0, 4}, PPS);
    /**
     * The publisher gets Annex B input with start codes; the expected FLV bodies instead carry a
     * 4-byte length before each NAL unit.
     */
    private static final byte[] START = {0, 0, 0, 1};
    @ClassRule
    public static final NginxRtmpServer server = new NginxRtmpServer();

    private final RtmpEvents events = new RtmpEvents();
    private final RtmpPublisher publisher = new RtmpPublisher(events.handler(), events.listener());

    @Test
    public void publishesVideoAndAudioThatNginxRecords() throws Exception {
        // A unique stream name per run keeps this recording apart from others on the shared
        // server, since record_unique is off and the same name would reuse one file.
        String name = "test" + System.nanoTime();
        publisher.setVideoResolution(320, 240);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        // Here csd-0 carries a start code and csd-1 does not; the AVC header nginx records must be
        // the same either way.
        video.setByteBuffer("csd-0", ByteBuffer.wrap(concat(START, SPS)));
        video.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
        publisher.setVideoFormat(video);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        // nginx is expected to log profile 2, 44100 Hz and 2 channels from these two config bytes.
        audio.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x10}));
        publisher.setAudioFormat(audio);
        publisher.startPublish(server.url("live", name));
        // Frames given while connecting are queued; a codec config buffer is not a frame.
        send(true, concat(START, SPS, START, PPS), MediaCodec.BUFFER_FLAG_CODEC_CONFIG, 0);
        for (int i = 0; i < 10; i++) {
            // Video times go up by 40000 us, which should appear as 40 ms steps in the FLV. Frames
            // 0 and 5 are flagged as key frames, and audio times go up by 23220 us.
            send(true, concat(START, nal(i)), i % 5 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, i * 40000);
            send(false, new byte[]{0x21, (byte) i, 0x40}, 0, i * 23220);
        }
        // Everything above was queued before the connection existed; the stop comes only once it
        // is up, so the queue is flushed first.
        events.await("onRtmpConnected");
        publisher.stopPublish();
        events.await("onRtmpStopped");
        assertTrue(events.list.contains("onRtmpVideoStreaming"));
        assertTrue(events.list.contains("onRtmpAudioStreaming"));
        assertTrue(events.list.contains("onRtmpDisconnected"));
        assertFalse(events.list.toString().contains("Exception"));

        byte[] flv = server.awaitRecording(name);
        List<Integer> videoTimes = new ArrayList<>();
        List<byte[]> videoTags = NginxRtmpServer.flvTags(flv, 9, videoTimes);
        List<byte[]> audioTags = NginxRtmpServer.flvTags(flv, 8, null);
        String log = server.log();
        assertTrue(log.contains("codec: data frame: width=320 height=240"));
        assertTrue(log.contains("codec: avc header profile=66, compat=192, level=13"));
        assertTrue(log.contains("codec: aac header profile=2, sample_rate=44100, chan_conf=2"));
        assertArrayEquals(AVC_HEADER, videoTags.get(0));
        // One header tag plus ten frames gives 11 tags; the codec config buffer does not produce a
        // tag of its own.
        assertEquals(11, videoTags.size());
        for (int i = 0; i < 10; i++) {
            // For i = 0 the body is 0x17 (key frame), 1 (NAL unit), three zero composition bytes,
            // the length 0, 0, 0, 4, then 0x65, 0x88, 0, 0x7f.
            byte[] expected = concat(new byte[]{(byte) (i % 5 == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 4},
                    nal(i));
            assertArrayEquals(expected, videoTags.get(i + 1));
            assertEquals(i * 40, (int) videoTimes.get(i + 1));
        }
        // nginx writes the AAC header it keeps before the first audio frame as well.
        assertArrayEquals(new byte[]{(byte) 0xaf, 0, 0x12, 0x10}, audioTags.get(0));
        // Only the last ten audio tags are checked, since nginx writes its AAC header ahead of
        // them.
        List<byte[]> audioFrames = audioTags.subList(audioTags.size() - 10, audioTags.size());
        for (int i = 0; i < 10; i++) {
            assertArrayEquals(new byte[]{(byte) 0xaf, 1, 0x21, (byte) i, 0x40}, audioFrames.get(i));
        }
    }

    @Test
    public void wrongAppGivesErrorsAndStopsTheListener() throws Exception {
        // nginx has no application of this name, so the publish is refused and no connected event
        // may appear.
        publisher.startPublish(server.url("nosuchapp", "x"));
        awaitError();
        assertFalse(events.list.contains("onRtmpConnected"));
        publisher.stopPublish();
        events.await("onRtmpStopped");
    }

    @Test
    public void stoppedServerGivesErrors() throws Exception {
        // freePort returns a port that was free a moment ago, so the connection is refused.
        publisher.startPublish("rtmp://127.0.0.1:" + NginxRtmpServer.freePort() + "/live/x");
        awaitError();
    }

    @Test
    public void credentialsAreSentWithTheConnect() throws Exception {
        publisher.startPublish("rtmp://user:secret@" + server.url("live", "cred").substring(7));
        events.await("onRtmpConnected");
        // The authenticating event's argument must start with the plain address, with the dots
        // escaped for the regular expression.
        events.await("onRtmpAuthenticating rtmp://127\\.0\\.0\\.1:");
        // The password never appears in any recorded event.
        assertFalse(events.list.toString().contains("secret"));
        publisher.stopPublish();
        events.await("onRtmpStopped");
    }

    @Test
    public void malformedUrlIsAnIllegalArgument() throws Exception {
        // The URL has no application or stream path.
        publisher.startPublish("rtmp://127.0.0.1:19350");
        events.await("onRtmpIllegalArgumentException");
    }

    /** A small IDR (every fifth) or non-IDR slice NAL unit. */
    private static byte[] nal(int i) {
        // The first byte, 0x65 or 0x41, gives an IDR or non-IDR slice, matching the key-frame flag
        // given for every fifth frame.
        return new byte[]{(byte) (i % 5 == 0 ? 0x65 : 0x41), (byte) 0x88, (byte) i, 0x7f};
    }

    private void send(boolean video, byte[] data, int flags, long ptsUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The buffer always starts at offset 0 and covers the whole array.
        info.set(0, data.length, ptsUs, flags);
        if (video) {
            publisher.publishVideoData(ByteBuffer.wrap(data), info);
        } else {
            publisher.publishAudioData(ByteBuffer.wrap(data), info);
        }
    }

    /** Waits for the handler's error event and the engine's listener call. */
    private void awaitError() throws InterruptedException {
        // The handler's events start with "onRtmp", while the connection listener's own calls do
        // not, so each wait matches only one of the two.
        events.await("onRtmp(Socket|IO)Exception");
        events.await("on(Socket|IO)Exception");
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
