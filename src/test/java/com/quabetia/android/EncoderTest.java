/*
 * Registers fake encoders in Robolectric's codec list, builds an Encoder wired to this test as its
 * listeners and to a Publisher subclass that records what it is given, then feeds raw NV21 frames
 * and audio and checks the result. The fake codecs append tag bytes to their input, so the
 * published bytes show which encoder handled each frame. Callbacks are only recorded, and the
 * isStreaming flag lets a test switch publishing off and on between frames; posted results are
 * checked after idling the main looper.
 */
package com.quabetia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.quabetia.android.handlers.EncoderHandler;
import com.quabetia.android.utils.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Encoder branches, with Robolectric's codecs registered as a device would list them. */
@RunWith(RobolectricTestRunner.class)
public class EncoderTest implements EncoderHandler.EncodeListener, Encoder.Listener {
    final Context context = RuntimeEnvironment.getApplication();
    final List<String> events = new ArrayList<>();
    /**
     * Read by the encoder through isStreaming; the publishing test clears it to check that output
     * is dropped while it is false.
     */
    boolean streaming = true;

    /**
     * Registers an encoder (max 1280x720 for video) whose output is its input plus the tags; its
     * output format has an SPS and PPS (video) or an AAC-LC 44100 Hz mono config (audio).
     */
    public static void addCodec(String name, String mime, boolean hardware, final byte... tags) {
        // For video the format caps the size at 1280x720, the limit filterSupportedResolutions is
        // tested against, and lists baseline AVC and YUV420Planar input.
        MediaFormat caps = new MediaFormat();
        caps.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder builder =
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder();
        if (mime.startsWith("video")) {
            caps.setInteger(MediaFormat.KEY_WIDTH, 1280);
            caps.setInteger(MediaFormat.KEY_HEIGHT, 720);
            CodecProfileLevel level = new CodecProfileLevel();
            level.profile = CodecProfileLevel.AVCProfileBaseline;
            level.level = CodecProfileLevel.AVCLevel31;
            builder.setProfileLevels(new CodecProfileLevel[]{level})
                    .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Planar});
        }
        // The codec is registered twice: in the codec list with its hardware flag, which the hard
        // and soft choice is tested on, and as a fake encoder that actually processes buffers.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setIsEncoder(true).setIsHardwareAccelerated(hardware).setIsSoftwareOnly(!hardware)
                .setCapabilities(builder.setMediaFormat(caps).setIsEncoder(true).build()).build());
        // Buffers that hold a 320x240 frame.
        ShadowMediaCodec.addEncoder(name, new CodecConfig(1 << 17, 1 << 17, new CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Output is the input followed by the tags, so a 12-byte frame with one tag comes
                // out as 13 bytes.
                out.put(in).put(tags);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface s, MediaCrypto c, int flags) {
                if (mime.startsWith("video")) {
                    byte[] start = {0, 0, 0, 1};
                    // Each parameter set is prefixed with the 0 0 0 1 start code; the publishing
                    // test checks that csd-1 reaches the publisher's video format.
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(concat(start, RtmpPublisherTest.SPS)));
                    format.setByteBuffer("csd-1", ByteBuffer.wrap(concat(start, RtmpPublisherTest.PPS)));
                } else {
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08}));
                }
            }
        }));
    }

    /**
     * Builds a frame of one repeated value, so frames can be told apart in the published bytes.
     */
    public static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /** Captures what the encoder publishes; the cache size is set by the test. */
    static class Publisher extends RtmpPublisher {
        final ByteArrayOutputStream video = new ByteArrayOutputStream();
        MediaFormat videoFormat;
        int audioFrames;
        /**
         * Returned as the video frame cache count; a test raises it past WEAK_NETWORK_FRAMES to
         * report a weak network, then drops it to 0.
         */
        int cached;

        Publisher() {
            super(null, null);
        }

        @Override
        public void setVideoFormat(MediaFormat format) {
            videoFormat = format;
        }

        /**
         * Appends every published video buffer in order, so tests compare the whole stream against
         * expected bytes.
         */
        @Override
        public void publishVideoData(ByteBuffer data, MediaCodec.BufferInfo info) {
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            video.write(bytes, 0, bytes.length);
        }

        @Override
        public void publishAudioData(ByteBuffer data, MediaCodec.BufferInfo info) {
            audioFrames++;
        }

        @Override
        public int getVideoFrameCacheNumber() {
            return cached;
        }
    }

    /**
     * The listener callbacks only record their names, in call order, for the tests to compare.
     */
    public void onNetworkWeak() {
        events.add("weak");
    }

    public void onNetworkResume() {
        events.add("resume");
    }

    public void onEncodeIllegalArgumentException(IllegalArgumentException e) {
        events.add("illegal");
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isRecording() {
        return false;
    }

    /**
     * Builds an Encoder with this test as handler target and listener and all three resolutions
     * set to one size; a test can still override them before start.
     */
    Encoder encoder(Publisher publisher, int width, int height) {
        Encoder encoder = new Encoder(new EncoderHandler(this), context);
        encoder.setListener(this);
        encoder.setRtmpPublisher(publisher);
        encoder.setPreviewResolution(width, height);
        encoder.setOutputResolution(width, height);
        encoder.setEncoderResolution(width, height);
        return encoder;
    }

    @Test
    public void filterKeepsTheSizesTheEncoderSupports() {
        Encoder encoder = encoder(null, 4, 2);
        List<Size> sizes =
                Arrays.asList(new Size(640, 360), new Size(1280, 720), new Size(1920, 1080));
        // With no encoder registered in this test, no size is kept.
        assertTrue(encoder.filterSupportedResolutions(sizes, 2).isEmpty());
        ShadowMediaCodecList.reset(); // MediaCodecList keeps the list it read first
        addCodec("c2.vendor.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        // 1920x1080 exceeds the registered 1280x720 cap and is dropped; the two smaller sizes stay
        // in order.
        assertEquals(sizes.subList(0, 2), encoder.filterSupportedResolutions(sizes, 2));
    }

    @Test
    public void hardAndSoftEncodersFallBackToTheKindTheDeviceHas() {
        addCodec("c2.vendor.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true, (byte) 'H');
        addCodec("c2.android.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, false, (byte) 'S');
        addCodec("c2.android.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, false);
        Publisher publisher = new Publisher();
        Encoder encoder = encoder(publisher, 4, 2);
        encoder.setAudioSoftEncode(false); // no hardware AAC encoder: the software one is used
        assertTrue(encoder.start());
        encoder.sendVideoFrames(new byte[12]);
        encoder.switchToSoftEncoder();
        encoder.sendVideoFrames(new byte[12]);
        encoder.switchToHardEncoder();
        encoder.sendVideoFrames(new byte[12]);
        byte[] video = publisher.video.toByteArray();
        // Each published frame is 12 input bytes plus one tag, so tags sit at offsets 12, 25 and
        // 38, showing hard, soft, hard.
        assertEquals("HSH", new String(new byte[]{video[12], video[25], video[38]}));
    }

    @Test
    public void frontCameraFramesAreMirroredRotatedAndConverted() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        // Registered under id 1, the id later passed to setFrontCamera.
        addCodec("c2.vendor.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        addCodec("c2.android.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, false);
        Publisher publisher = new Publisher();
        Encoder encoder = encoder(publisher, 4, 2);
        // The 4x2 preview turned upright is 2x4, so the output and encoder sizes are swapped.
        encoder.setOutputResolution(2, 4);
        encoder.setEncoderResolution(2, 4);
        encoder.setUseDefaultCamera(false);
        encoder.setFrontCamera(1);
        encoder.setEncodingOrientation(1);
        encoder.setColorFormat(CodecCapabilities.COLOR_FormatYUV420Planar);
        assertTrue(encoder.start());
        // NV21 4x2: Y rows 0 1 2 3 / 4 5 6 7, then V U pairs (10, 20) (11, 21).
        encoder.sendVideoFrames(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 10, 20, 11, 21});
        // Upright (turned 270 degrees) and mirrored, as I420 2x4.
        assertArrayEquals(new byte[]{7, 3, 6, 2, 5, 1, 4, 0, 21, 20, 11, 10},
                publisher.video.toByteArray());
        // Five bytes are fewer than the 12 a 4x2 NV21 frame needs; the test expects one
        // onEncodeIllegalArgumentException call, checked after idling the main looper.
        encoder.sendVideoFrames(new byte[5]);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("illegal"), events);
    }

    @Test
    public void outputIsPublishedOnlyWhileStreamingAndABackedUpNetworkIsReported() {
        addCodec("c2.vendor.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        addCodec("c2.android.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, false);
        Publisher publisher = new Publisher();
        Encoder encoder = encoder(publisher, 4, 2);
        // Cleared before start, so the first video and audio frames are expected not to be
        // published.
        streaming = false;
        assertTrue(encoder.start());
        encoder.sendVideoFrames(filled(12, 1));
        encoder.sendAudioFrames(new byte[64], 64, null);
        // The video format with its csd-1 still reaches the publisher while not streaming.
        assertNotNull(publisher.videoFormat.getByteBuffer("csd-1"));
        streaming = true;
        encoder.sendVideoFrames(filled(12, 2));
        encoder.sendAudioFrames(new byte[64], 64, null);
        // A cache count above WEAK_NETWORK_FRAMES is expected to drop the frame of 3s and report
        // weak; back at 0 the frame of 5s is published and resume reported.
        publisher.cached = Encoder.WEAK_NETWORK_FRAMES + 1;
        encoder.sendVideoFrames(filled(12, 3));
        publisher.cached = 0;
        encoder.sendVideoFrames(filled(12, 5));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the frames of 2s and 5s, 12 bytes each with no tags, were published.
        assertArrayEquals(concat(filled(12, 2), filled(12, 5)), publisher.video.toByteArray());
        assertEquals(1, publisher.audioFrames);
        assertEquals(Arrays.asList("weak", "resume"), events);
    }

    /**
     * Joins arrays in order; used for expected streams and for the start-code-prefixed parameter
     * sets.
     */
    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
