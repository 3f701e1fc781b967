package com.quabetia.android;

import android.content.Context;
import android.media.AudioTimestamp;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.quabetia.android.handlers.EncoderHandler;
import com.quabetia.android.utils.OrientationHelper;
import com.quabetia.android.utils.Size;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Encodes camera frames to H.264 and microphone PCM to AAC with MediaCodec.
 *
 * <p>Input is queued and the output drained in the calling thread (the camera thread for frames,
 * the microphone thread for PCM); each codec has its own lock. Encoded output goes to the
 * {@link RtmpPublisher} while {@link Listener#isStreaming()} and to the {@link RecordController}
 * while {@link Listener#isRecording()}; both also get the output formats.
 */
public class Encoder {
    private static final String TAG = "Encoder";

    public static final String VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    public static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    /** The PCM the encoder expects: 44100 Hz, mono, 16-bit. */
    public static final int AUDIO_SAMPLE_RATE = 44100;
    public static final int AUDIO_CHANNELS = 1;
    public static final int AUDIO_BIT_RATE = 64000;
    /**
     * 44100 * 1 * 2 = 88200 bytes of PCM per second, used to time the parts of a split audio
     * buffer.
     */
    private static final int AUDIO_BYTES_PER_SECOND = AUDIO_SAMPLE_RATE * AUDIO_CHANNELS * 2;
    /** Video frames waiting in the publisher above which the network counts as weak. */
    public static final int WEAK_NETWORK_FRAMES = 30;
    private static final long INPUT_TIMEOUT_US = 10000;
    private static final int PLANAR = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    private static final int SEMI_PLANAR =
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

    private final EncoderHandler handler;
    private final Context context;
    private Listener listener;
    private RtmpPublisher publisher;
    private RecordController recordController;

    private boolean useDefaultCamera = true;
    private int cameraId;
    private boolean frontCamera;
    private int orientation = 2;
    private int previewWidth = 1280;
    private int previewHeight = 720;
    private int outputWidth = 1280;
    private int outputHeight = 720;
    private int encoderWidth;
    private int encoderHeight;
    private int colorFormat;
    private int videoBitRate = 1200000;
    private int framerate = 24;
    private int keyframeInterval = 2;
    private boolean videoSoftEncode;
    private boolean audioSoftEncode;

    private final Object videoLock = new Object();
    private final Object audioLock = new Object();
    private MediaCodec videoCodec;
    private MediaCodec audioCodec;
    private int inputColorFormat;
    private int[] lumaMap;
    private int[] chromaMap;
    private byte[] frame;
    private boolean frameProblemReported;
    private boolean networkWeak;
    private boolean wasRecording;
    /**
     * Written under both locks in start and read under either one, so it is volatile.
     */
    private volatile long startUs;

    public Encoder(EncoderHandler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setRtmpPublisher(RtmpPublisher publisher) {
        this.publisher = publisher;
    }

    public void setRecordController(RecordController controller) {
        this.recordController = controller;
    }

    /** The default camera is camera 0, the first back-facing one; its frames are not mirrored. */
    public void setUseDefaultCamera(boolean useDefaultCamera) {
        this.useDefaultCamera = useDefaultCamera;
        cameraChanged();
    }

    /** Frames come from the back camera with this id. */
    public void setBackCamera(int cameraId) {
        this.cameraId = cameraId;
        frontCamera = false;
        cameraChanged();
    }

    /** Frames come from the front camera with this id; they are mirrored like its preview. */
    public void setFrontCamera(int cameraId) {
        this.cameraId = cameraId;
        frontCamera = true;
        cameraChanged();
    }

    /** The orientation value given to {@link OrientationHelper#getCameraRotation}. */
    public void setEncodingOrientation(int orientation) {
        this.orientation = orientation;
        cameraChanged();
    }

    /** The size of the NV21 frames from the camera. */
    public void setPreviewResolution(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        cameraChanged();
    }

    /** The size of the video as published; the encoder resolution follows it until set. */
    public void setOutputResolution(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * The picture size given to the codec; frames are rotated, then centre-cropped and scaled to
     * it. The engine keeps preview, output and encoder resolution equal. Takes effect at start.
     */
    public void setEncoderResolution(int width, int height) {
        encoderWidth = width;
        encoderHeight = height;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    /**
     * Keeps the sizes the video encoder chosen by the hard/soft setting supports, as given (width
     * by height of the encoded picture; the orientation does not change the check). Without any
     * H.264 encoder the list is empty.
     */
    public List<Size> filterSupportedResolutions(List<Size> resolutions, int orientation) {
        List<Size> supported = new ArrayList<>();
        MediaCodecInfo info = findCodec(VIDEO_MIME, videoSoftEncode);
        MediaCodecInfo.VideoCapabilities caps = info == null ? null
                : info.getCapabilitiesForType(VIDEO_MIME).getVideoCapabilities();
        if (caps != null && resolutions != null) {
            for (Size size : resolutions) {
                if (caps.isSizeSupported(size.width, size.height)) {
                    supported.add(size);
                }
            }
        }
        return supported;
    }

    /**
     * COLOR_FormatYUV420Planar (I420) or COLOR_FormatYUV420SemiPlanar (NV12); 0 picks one the codec
     * lists. Other values are ignored. Takes effect at start.
     */
    public void setColorFormat(int colorFormat) {
        if (colorFormat == 0 || colorFormat == PLANAR || colorFormat == SEMI_PLANAR) {
            this.colorFormat = colorFormat;
        } else {
            Log.w(TAG, "Unsupported colour format " + colorFormat + " ignored");
        }
    }

    /** Bits per second; applied to a running codec too. */
    public void setVideoBitRate(int bitrate) {
        // Stored for the next start, and also set on a running codec.
        videoBitRate = bitrate;
        synchronized (videoLock) {
            setParameter(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
        }
    }

    public int getFramerate() {
        return framerate;
    }

    /** Seconds between key frames. */
    public int getKeyframeInterval() {
        return keyframeInterval;
    }

    /** Seconds between key frames; takes effect at start. */
    public void setKeyframeInterval(int seconds) {
        keyframeInterval = seconds;
    }

    public boolean isAudioSoftEncode() {
        return audioSoftEncode;
    }

    /** Prefers a software-only AAC encoder (a hardware one when false); takes effect at start. */
    public void setAudioSoftEncode(boolean enable) {
        audioSoftEncode = enable;
    }

    /** Uses a hardware-accelerated H.264 encoder, or a software one if the device has none. */
    public void switchToHardEncoder() {
        switchVideoEncoder(false);
    }

    /** Uses a software-only H.264 encoder, or a hardware one if the device has none. */
    public void switchToSoftEncoder() {
        switchVideoEncoder(true);
    }

    /**
     * Configures and starts both codecs (restarting them if running). A missing encoder or a
     * configuration the codec refuses is reported as an illegal argument and gives false.
     */
    public boolean start() {
        // Releasing first means a restart never leaves an old codec running.
        stop();
        // The video lock is always taken before the audio lock; the other methods hold only one of
        // them.
        synchronized (videoLock) {
            synchronized (audioLock) {
                // Shared zero point for the timestamps of both streams.
                startUs = System.nanoTime() / 1000;
                networkWeak = false;
                wasRecording = false;
                try {
                    // Opening video sets inputColorFormat and builds the frame maps before the
                    // first frame is converted.
                    videoCodec = open(true);
                    audioCodec = open(false);
                    return true;
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "Encoder start failed", e);
                    notifyIllegalArgument(e);
                    // Either codec may already be running when the other fails; both are released
                    // and left null.
                    videoCodec = release(videoCodec);
                    audioCodec = release(audioCodec);
                    return false;
                }
            }
        }
    }

    /** Stops and releases both codecs. */
    public void stop() {
        synchronized (videoLock) {
            videoCodec = release(videoCodec);
        }
        synchronized (audioLock) {
            audioCodec = release(audioCodec);
        }
    }

    /** Encodes one NV21 frame of the preview resolution; does nothing while stopped. */
    public void sendVideoFrames(byte[] yuvFrame) {
        synchronized (videoLock) {
            if (videoCodec == null) {
                return;
            }
            // An NV21 frame is 1.5 bytes per pixel: 1280x720 gives 921600 * 3 / 2 = 1382400 bytes.
            int expected = previewWidth * previewHeight * 3 / 2;
            try {
                if (yuvFrame == null || yuvFrame.length != expected) {
                    throw new IllegalArgumentException("Frame of " + (yuvFrame == null ? 0
                            : yuvFrame.length) + " bytes, expected " + expected + " for "
                            + previewWidth + "x" + previewHeight);
                }
                convert(yuvFrame);
                long ptsUs = System.nanoTime() / 1000 - startUs;
                // A frame is never split over input buffers: a frame that does not fit raises the
                // IllegalArgumentException caught below.
                queue(videoCodec, frame, 0, frame.length, ptsUs, true);
                drain(videoCodec, true);
            } catch (IllegalArgumentException e) {
                // Reported once per start or camera change, not for every frame.
                if (!frameProblemReported) {
                    frameProblemReported = true;
                    notifyIllegalArgument(e);
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "Video encoding failed", e);
            }
        }
    }

    /**
     * Encodes size bytes of 16-bit mono 44100 Hz PCM; pts is the capture time, or now when null.
     * Does nothing while stopped.
     */
    public void sendAudioFrames(byte[] pcmBuffer, int size, AudioTimestamp pts) {
        synchronized (audioLock) {
            if (audioCodec == null || pcmBuffer == null) {
                return;
            }
            // Both times are nanoseconds; subtracting startUs gives microseconds since start, and
            // negative values are raised to 0 in queue.
            long ptsUs = (pts != null ? pts.nanoTime : System.nanoTime()) / 1000 - startUs;
            // A size beyond the buffer is cut to the buffer's length.
            int length = Math.min(size, pcmBuffer.length);
            try {
                for (int offset = 0; offset < length; ) {
                    // Each part is timed by the bytes before it: at offset 4096, ptsUs +
                    // 4096000000 / 88200 = ptsUs + 46439.
                    long chunkUs = ptsUs + offset * 1000000L / AUDIO_BYTES_PER_SECOND;
                    int queued = queue(audioCodec, pcmBuffer, offset, length - offset, chunkUs,
                            false);
                    // Draining after each part frees input buffers for the next one.
                    drain(audioCodec, false);
                    // With no free input buffer within the timeout, the rest of this PCM is
                    // dropped.
                    if (queued <= 0) {
                        break;
                    }
                    offset += queued;
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "Audio encoding failed", e);
            }
        }
    }

    /** Frames from the camera change shape or orientation: a running encoder maps them anew. */
    private void cameraChanged() {
        synchronized (videoLock) {
            if (videoCodec != null) {
                // A stopped encoder needs nothing here, because open builds the maps.
                buildFrameMap();
            }
        }
    }

    private void switchVideoEncoder(boolean soft) {
        synchronized (videoLock) {
            videoSoftEncode = soft;
            if (videoCodec == null) {
                return;
            }
            // On a failed reopen videoCodec stays null, so frames are ignored until the next
            // start.
            videoCodec = release(videoCodec);
            try {
                videoCodec = open(true);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Video encoder switch failed", e);
                notifyIllegalArgument(e);
            }
        }
    }

    /** Creates, configures and starts the encoder for video or audio. */
    private MediaCodec open(boolean video) throws IOException {
        String mime = video ? VIDEO_MIME : AUDIO_MIME;
        MediaCodecInfo info = findCodec(mime, video ? videoSoftEncode : audioSoftEncode);
        if (info == null) {
            throw new IllegalArgumentException("No encoder for " + mime);
        }
        MediaFormat format;
        if (video) {
            // This choice decides the layout convert writes: I420 for PLANAR, NV12 otherwise.
            inputColorFormat = colorFormat != 0 ? colorFormat : pickColorFormat(info);
            format = MediaFormat.createVideoFormat(mime, pictureWidth(), pictureHeight());
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, inputColorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);
            buildFrameMap();
        } else {
            format = MediaFormat.createAudioFormat(mime, AUDIO_SAMPLE_RATE, AUDIO_CHANNELS);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
            // Larger PCM buffers are split across input buffers in sendAudioFrames.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
        }
        MediaCodec codec = MediaCodec.createByCodecName(info.getName());
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (RuntimeException e) {
            // The codec is released before the error goes on to start, which reports it.
            codec.release();
            throw e;
        }
        Log.i(TAG, "Encoding " + mime + " with " + info.getName());
        return codec;
    }

    /** The first encoder of the wanted kind (software-only or hardware) or else of the other. */
    private static MediaCodecInfo findCodec(String mime, boolean soft) {
        MediaCodecInfo other = null;
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo info : list.getCodecInfos()) {
            boolean supported = false;
            for (String type : info.getSupportedTypes()) {
                // MIME types are compared without case.
                supported |= type.equalsIgnoreCase(mime);
            }
            if (!info.isEncoder() || !supported) {
                continue;
            }
            // The first codec of the wanted kind wins. Otherwise the first of the other kind is
            // used, or null when there is no encoder for the type.
            if (isHardware(info) != soft) {
                return info;
            }
            if (other == null) {
                other = info;
            }
        }
        return other;
    }

    private static boolean isHardware(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= 29) {
            return info.isHardwareAccelerated();
        }
        // Before API 29 there is no flag; codecs named with the platform's software prefixes count
        // as software, all others as hardware.
        String name = info.getName().toLowerCase(Locale.US);
        return !name.startsWith("omx.google.") && !name.startsWith("c2.android.");
    }

    private static int pickColorFormat(MediaCodecInfo info) {
        // The first planar or semi-planar format in the codec's own list order; SEMI_PLANAR when
        // it lists neither.
        for (int format : info.getCapabilitiesForType(VIDEO_MIME).colorFormats) {
            if (format == PLANAR || format == SEMI_PLANAR) {
                return format;
            }
        }
        return SEMI_PLANAR;
    }

    private int pictureWidth() {
        // An encoder size of 0 or less falls back to the output size.
        return encoderWidth > 0 ? encoderWidth : outputWidth;
    }

    private int pictureHeight() {
        return encoderHeight > 0 ? encoderHeight : outputHeight;
    }

    /**
     * Computes where in the NV21 frame each pixel of the encoded picture comes from. Cameras give
     * frames with the long side as width: a preview size given as the picture is seen (portrait)
     * is turned back, so that the rotated frame has the picture's shape.
     */
    private void buildFrameMap() {
        int rotation = 0;
        try {
            int id = useDefaultCamera ? 0 : cameraId;
            rotation = new OrientationHelper().getCameraRotation(id, orientation, context);
        } catch (RuntimeException e) {
            // The frame is still mapped, with rotation 0.
            Log.w(TAG, "Camera rotation unknown, frames are not rotated", e);
        }
        // The default camera is never mirrored, even after setFrontCamera.
        boolean mirror = frontCamera && !useDefaultCamera;
        if (mirror && orientation == 1) {
            // Orientation 1 gives the angle that turns the unmirrored frame upright.
            rotation = (360 - rotation) % 360;
        }
        int width = pictureWidth(), height = pictureHeight();
        int srcWidth = previewWidth, srcHeight = previewHeight;
        // A preview that is already portrait is swapped back when its rotated shape disagrees with
        // the picture. Preview 720x1280, picture 720x1280 and rotation 90 give a 1280x720 shape,
        // so the source becomes 1280x720 and turns into 720x1280.
        boolean turned = rotation % 180 != 0;
        int shapeWidth = turned ? srcHeight : srcWidth;
        int shapeHeight = turned ? srcWidth : srcHeight;
        if ((shapeWidth > shapeHeight && width < height)
                || (shapeWidth < shapeHeight && width > height)) {
            srcWidth = previewHeight;
            srcHeight = previewWidth;
        }
        lumaMap = planeMap(srcWidth, srcHeight, width, height, rotation, mirror, 1);
        // NV21 chroma is half size both ways, and step 2 gives the byte offset of each V,U pair.
        chromaMap = planeMap(srcWidth / 2, srcHeight / 2, width / 2, height / 2,
                rotation, mirror, 2);
        // Y plane plus two chroma planes: 1280x720 gives 921600 + 2 * 230400 = 1382400 bytes.
        frame = new byte[lumaMap.length + 2 * chromaMap.length];
        // A new mapping may fix a reported problem, so the next one is reported again.
        frameProblemReported = false;
    }

    /**
     * Source offsets (in steps of the pixel stride) of a plane: the source is mirrored if asked,
     * turned clockwise by rotation, then centre-cropped and scaled to the destination size.
     */
    private static int[] planeMap(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                  int rotation, boolean mirror, int step) {
        boolean turned = rotation % 180 != 0;
        int turnedWidth = turned ? srcHeight : srcWidth;
        int turnedHeight = turned ? srcWidth : srcHeight;
        // The smaller ratio fills the whole picture and crops the excess. A 1280x720 plane into
        // 640x480 has scale min(2, 1.5) = 1.5, uses 960 columns and starts at left = 160.
        float scale = Math.min(turnedWidth / (float) dstWidth, turnedHeight / (float) dstHeight);
        float left = (turnedWidth - dstWidth * scale) / 2;
        float top = (turnedHeight - dstHeight * scale) / 2;
        int[] map = new int[dstWidth * dstHeight];
        for (int y = 0; y < dstHeight; y++) {
            // Guards float rounding past the last row; tx below does the same for columns.
            int ty = Math.min(turnedHeight - 1, (int) (top + y * scale));
            for (int x = 0; x < dstWidth; x++) {
                int tx = Math.min(turnedWidth - 1, (int) (left + x * scale));
                int sx, sy;
                // Only 90, 180 and 270 turn the plane; any other angle maps like 0.
                switch (rotation) {
                    case 90:
                        sx = ty;
                        sy = srcHeight - 1 - tx;
                        break;
                    case 180:
                        sx = srcWidth - 1 - tx;
                        sy = srcHeight - 1 - ty;
                        break;
                    case 270:
                        sx = srcWidth - 1 - ty;
                        sy = tx;
                        break;
                    default:
                        sx = tx;
                        sy = ty;
                }
                if (mirror) {
                    sx = srcWidth - 1 - sx;
                }
                map[y * dstWidth + x] = (sy * srcWidth + sx) * step;
            }
        }
        return map;
    }

    /** Fills {@link #frame} from an NV21 frame in the codec's colour format (I420 or NV12). */
    private void convert(byte[] nv21) {
        int lumaSize = lumaMap.length;
        int chromaSize = chromaMap.length;
        // Chroma offsets in the maps count from the end of the preview's Y plane.
        int chromaStart = previewWidth * previewHeight;
        for (int i = 0; i < lumaSize; i++) {
            frame[i] = nv21[lumaMap[i]];
        }
        boolean planar = inputColorFormat == PLANAR;
        for (int i = 0; i < chromaSize; i++) {
            int source = chromaStart + chromaMap[i];
            // NV21 stores V before U; I420 wants a whole U plane then a V plane, and NV12 wants
            // U,V pairs.
            byte v = nv21[source];
            byte u = nv21[source + 1];
            if (planar) {
                frame[lumaSize + i] = u;
                frame[lumaSize + chromaSize + i] = v;
            } else {
                frame[lumaSize + 2 * i] = u;
                frame[lumaSize + 2 * i + 1] = v;
            }
        }
    }

    /**
     * Queues up to length bytes into one input buffer and answers how many were queued (0 when
     * no buffer is free). A whole input that does not fit is refused as an illegal argument.
     */
    private static int queue(MediaCodec codec, byte[] data, int offset, int length, long ptsUs,
                             boolean whole) {
        // Waits at most INPUT_TIMEOUT_US (10 ms) for a free buffer.
        int index = codec.dequeueInputBuffer(INPUT_TIMEOUT_US);
        if (index < 0) {
            return 0;
        }
        ByteBuffer input = codec.getInputBuffer(index);
        // Clearing makes the whole capacity available and starts writing at 0.
        input.clear();
        int count = Math.min(length, input.remaining());
        if (whole && count < length) {
            // The dequeued buffer is handed back empty before the throw, so the codec does not
            // lose it.
            codec.queueInputBuffer(index, 0, 0, 0, 0);
            throw new IllegalArgumentException("Input of " + length
                    + " bytes does not fit the codec's buffer of " + input.capacity());
        }
        input.put(data, offset, count);
        // Timestamps before start are raised to 0.
        codec.queueInputBuffer(index, 0, count, Math.max(0, ptsUs), 0);
        return count;
    }

    /** Passes every output ready now to the publisher and the record controller. */
    private void drain(MediaCodec codec, boolean video) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;
        // A timeout of 0 makes this non-blocking. Other negative codes are skipped and the loop
        // goes on.
        while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                if (publisher != null && video) {
                    publisher.setVideoFormat(format);
                } else if (publisher != null) {
                    publisher.setAudioFormat(format);
                }
                if (recordController != null && video) {
                    recordController.setVideoFormat(format);
                } else if (recordController != null) {
                    recordController.setAudioFormat(format);
                }
            } else if (index >= 0) {
                // Codec config buffers are skipped: the formats carry csd-0 and csd-1.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    ByteBuffer data = codec.getOutputBuffer(index);
                    // Consumers see only the valid bytes of the buffer.
                    data.limit(info.offset + info.size).position(info.offset);
                    deliver(data, info, video);
                }
                // Every dequeued buffer is released, including skipped config buffers.
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    private void deliver(ByteBuffer data, MediaCodec.BufferInfo info, boolean video) {
        Listener l = listener;
        // Each consumer gets a duplicate with its own position and limit. The backlog check runs
        // only for video while streaming; audio keeps flowing while the network is weak.
        if (l != null && l.isStreaming() && publisher != null && !(video && videoBackedUp())) {
            if (video) {
                publisher.publishVideoData(data.duplicate(), info);
            } else {
                publisher.publishAudioData(data.duplicate(), info);
            }
        }
        boolean recording = l != null && l.isRecording() && recordController != null;
        // Video deliveries run under the video lock, which setParameter needs; audio never calls
        // it.
        if (recording && video) {
            if (!wasRecording) {
                // A key frame soon after the recording begins.
                setParameter(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            }
            recordController.writeVideoSample(data.duplicate(), info);
        } else if (recording) {
            recordController.writeAudioSample(data.duplicate(), info);
        }
        if (video) {
            // Only video output tracks the recording state, so the key frame request follows the
            // first video output after recording begins.
            wasRecording = recording;
        }
    }

    /**
     * Reports a weak network once when more than {@link #WEAK_NETWORK_FRAMES} video frames wait in
     * the publisher, and drops video frames for it until the queue is empty; then reports the
     * network resumed and asks the codec for a key frame.
     */
    private boolean videoBackedUp() {
        int cached = publisher.getVideoFrameCacheNumber();
        // Entering needs more than 30 waiting frames and leaving needs an empty queue, so the
        // state does not flip at every frame.
        if (!networkWeak && cached > WEAK_NETWORK_FRAMES) {
            networkWeak = true;
            if (handler != null) {
                handler.notifyNetworkWeak();
            }
        } else if (networkWeak && cached == 0) {
            networkWeak = false;
            if (handler != null) {
                handler.notifyNetworkResume();
            }
            // Frames were dropped while weak, so the stream resumes from a key frame.
            setParameter(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        }
        return networkWeak;
    }

    /** Changes a parameter of the running video codec, if any; call with the video lock held. */
    private void setParameter(String key, int value) {
        if (videoCodec == null) {
            return;
        }
        Bundle parameters = new Bundle();
        parameters.putInt(key, value);
        try {
            videoCodec.setParameters(parameters);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Codec refused " + key, e);
        }
    }

    private void notifyIllegalArgument(Exception e) {
        if (handler != null) {
            // Other exceptions, such as IOException, are wrapped so the handler always gets an
            // IllegalArgumentException.
            handler.notifyEncodeIllegalArgumentException(e instanceof IllegalArgumentException
                    ? (IllegalArgumentException) e : new IllegalArgumentException(e));
        }
    }

    private static MediaCodec release(MediaCodec codec) {
        if (codec != null) {
            try {
                // stop can fail on a codec that never started or is in error; release still runs.
                codec.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "Codec stop failed", e);
            }
            codec.release();
        }
        // Always null, so callers clear their field in the same statement.
        return null;
    }

    /**
     * Tells the encoder where its output goes.
     */
    public interface Listener {
        boolean isStreaming();

        boolean isRecording();
    }
}
