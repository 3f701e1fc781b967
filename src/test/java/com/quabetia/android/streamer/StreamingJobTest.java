/*
 * Runs the full streamer behind its licence check against the nginx rule. QuabetiaPublisher is
 * built with a CameraPreview, fake codec entries and a fake microphone source. Reflection sets the
 * engine's streaming flag and starts the RTMP publish, as the engine would once the check passes;
 * camera callbacks and the audio thread then feed the encoder, and the recorded FLV is checked tag
 * by tag. Other tests build a bare StreamerEngine to check that an unlicensed start opens no
 * connection, that settings are refused while the streaming flag is set, and that network errors
 * stop the engine only on the main looper.
 */
package com.quabetia.android.streamer;

import static com.quabetia.android.EncoderTest.concat;
import static com.quabetia.android.EncoderTest.filled;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;

import com.quabetia.android.CameraPreview;
import com.quabetia.android.EncoderTest;
import com.quabetia.android.NginxRtmpServer;
import com.quabetia.android.QuabetiaPublisher;
import com.quabetia.android.ResultCode;
import com.quabetia.android.RtmpEvents;
import com.quabetia.android.RtmpPublisher;
import com.quabetia.android.RtmpPublisherTest;
import com.quabetia.android.handlers.EncoderHandler;
import com.quabetia.android.utils.Size;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Streaming behind the licence check (always refused) to nginx; the engine's refusals and stop. */
@RunWith(RobolectricTestRunner.class)
public class StreamingJobTest {
    @ClassRule
    public static final NginxRtmpServer server = new NginxRtmpServer();
    private final Context context = RuntimeEnvironment.getApplication();
    private final RtmpEvents events = new RtmpEvents();

    @Test
    public void cameraAndMicrophoneArePublishedToNginx() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        EncoderTest.addCodec("c2.android.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, false);
        EncoderTest.addCodec("c2.android.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, false);
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] pcm, int offset, int size, boolean blocking) {
                // Each read fills the buffer with its own count, 1, 2 and then 3, which the
                // expected audio frames rely on; the fourth read returns 0.
                int n = reads.incrementAndGet();
                Arrays.fill(pcm, offset, offset + size, (byte) n);
                return n <= 3 ? size : 0; // three buffers, then the microphone thread ends
            }
        });
        CameraPreview preview = new CameraPreview(context);
        QuabetiaPublisher publisher = new QuabetiaPublisher(preview, context);
        publisher.setEncoderHandler(new EncoderHandler(null));
        publisher.setRtmpHandler(events.handler());
        publisher.setVideoOutputResolution(320, 240, Configuration.ORIENTATION_LANDSCAPE);
        // The engine is reached through the publisher's streamer field.
        StreamerEngine engine = getField(getField(publisher, "streamer"), "streamerEngine");
        // Behind the licence check: what StreamerEngine.startPublish does once it passes.
        setField(engine, "streaming", true);
        RtmpPublisher rtmp = getField(engine, "rtmpPublisher");
        String name = "job" + System.nanoTime();
        rtmp.startPublish(server.url("live", name));
        // After setVideoOutputResolution, the engine reports 320x240, which is what the publisher
        // announces.
        Size size = engine.getCurrentVideoOutputResolution();
        rtmp.setVideoResolution(size.width, size.height);
        engine.startEncoder();

        // Uniform frames: the encoder's I420 equals the NV21 frame; its first byte is the NAL type.
        byte[] idr = concat(filled(320 * 240, 0x65), filled(320 * 240 / 2, 0x80));
        byte[] slice = concat(filled(320 * 240, 0x41), filled(320 * 240 / 2, 0x80));
        ShadowCamera camera = shadowOf((Camera) getField(preview.preview, "camera"));
        camera.invokePreviewCallback(idr);
        // Audio starts only after the first video frame has been given.
        callInstanceMethod(publisher, "startAudio"); // as startPublish does next
        ((Thread) getField(publisher, "audioThread")).join(10000);
        camera.invokePreviewCallback(slice);
        camera.invokePreviewCallback(idr);
        events.await("onRtmpConnected");
        publisher.stopPublish();
        events.await("onRtmpStopped");
        assertFalse(engine.isStreaming());
        assertFalse(events.list.toString().contains("Exception"));

        byte[] flv = server.awaitRecording(name);
        String log = server.log();
        assertTrue(log.contains("codec: data frame: width=320 height=240"));
        assertTrue(log.contains("codec: aac header profile=2, sample_rate=44100, chan_conf=1"));
        List<byte[]> video = NginxRtmpServer.flvTags(flv, 9, null);
        // One AVC header and three frames make four tags.
        assertEquals(4, video.size());
        assertArrayEquals(RtmpPublisherTest.AVC_HEADER, video.get(0));
        // 0x17 marks the key frames built from idr, and 0x27 marks the slice.
        assertArrayEquals(avc(0x17, idr), video.get(1));
        assertArrayEquals(avc(0x27, slice), video.get(2));
        assertArrayEquals(avc(0x17, idr), video.get(3));
        List<byte[]> audio = NginxRtmpServer.flvTags(flv, 8, null);
        // The header's second byte and the log's chan_conf=1 both differ from the two-channel case
        // in RtmpPublisherTest, so this microphone is published as one channel.
        assertArrayEquals(new byte[]{(byte) 0xaf, 0, 0x12, 0x08}, audio.get(0));
        // Only the last three audio tags are checked, since nginx writes its kept AAC header ahead
        // of them.
        List<byte[]> frames = audio.subList(audio.size() - 3, audio.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(concat(new byte[]{(byte) 0xaf, 1}, filled(4096, i + 1)), frames.get(i));
        }
    }

    @Test
    public void startPublishRefusesWithoutALicenceAndConnectsNowhere() throws Exception {
        StreamerEngine engine = engine();
        // A listening socket catches any connection attempt, and an accept that times out after
        // one second shows none was made.
        try (ServerSocket port = new ServerSocket(0)) {
            port.setSoTimeout(1000);
            engine.startPublish("rtmp://127.0.0.1:" + port.getLocalPort() + "/live/x");
            // Two toasts are shown; showedToast finds the first among all shown, and the latest is
            // the second.
            assertTrue(ShadowToast.showedToast("License not found!"));
            assertEquals("License not valid!Please check your license!",
                    ShadowToast.getTextOfLatestToast());
            assertFalse(engine.isStreaming());
            try {
                port.accept().close();
                fail("a connection was opened");
            } catch (SocketTimeoutException expected) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal reaches no RTMP listener at all.
        assertEquals(Collections.emptyList(), events.list);
    }

    @Test
    public void resolutionAndAacEncoderAreRefusedWhileStreaming() {
        StreamerEngine engine = engine();
        // With the flag set, both settings are refused and the engine keeps its default of
        // 1280x720 with hardware AAC.
        setField(engine, "streaming", true); // as if the check had passed
        assertFalse(engine.setAudioSoftEncode(true));
        assertEquals(ResultCode.FAIL_STREAMING_ON, engine.applyVideoOutputResolution(320, 240));
        assertFalse(engine.isAudioSoftEncode());
        assertEquals(new Size(1280, 720), engine.getCurrentVideoOutputResolution());
        setField(engine, "streaming", false);
        assertTrue(engine.setAudioSoftEncode(true));
        assertEquals(ResultCode.SUCCESS, engine.applyVideoOutputResolution(320, 240));
        assertTrue(engine.isAudioSoftEncode());
        assertEquals(new Size(320, 240), engine.getCurrentVideoOutputResolution());
    }

    @Test
    public void networkErrorsStopTheEngineOnTheMainLooper() throws Exception {
        StreamerEngine engine = engine();
        setField(engine, "streaming", true); // as if the check had passed
        setField(engine, "recording", true);
        RtmpPublisher rtmp = getField(engine, "rtmpPublisher");
        // Nothing listens on this port, so the socket error comes back through the handler.
        rtmp.startPublish("rtmp://127.0.0.1:" + NginxRtmpServer.freePort() + "/live/x");
        // Only the engine's stop, run on the socket error, asks the publisher to stop.
        events.await("onRtmpStopped");
        assertTrue(events.list.toString().contains("onRtmpSocketException"));
        assertFalse(engine.isStreaming());
        // The engine's stop clears recording as well as streaming.
        assertFalse(engine.isRecording());

        setField(engine, "streaming", true);
        // The error comes from another thread, as a network callback would.
        Thread network = new Thread(() -> engine.onIOException(new IOException("reset")));
        network.start();
        network.join();
        // The stop is posted to the main looper, so the flag changes only after idling.
        assertTrue(engine.isStreaming()); // posted, not yet run
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engine.isStreaming());
    }

    private StreamerEngine engine() {
        StreamerEngine engine = new StreamerEngine(context);
        engine.setEncoderHandler(new EncoderHandler(null));
        engine.setRtmpHandler(events.handler());
        return engine;
    }

    /** The FLV body of an AVC NAL unit: frame type, packet type 1, no composition time. */
    private static byte[] avc(int first, byte[] nal) {
        // Nine bytes come before the NAL unit: frame type, packet type 1, three zero
        // composition-time bytes and a big-endian 4-byte length. For the 115200-byte frames this
        // length is 0x00, 0x01, 0xc2, 0x00.
        return ByteBuffer.allocate(9 + nal.length).put(new byte[]{(byte) first, 1, 0, 0, 0})
                .putInt(nal.length).put(nal).array();
    }
}
