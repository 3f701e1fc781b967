package com.quabetia.android;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.quabetia.android.handlers.RtmpHandler;
import com.quabetia.android.rtmp.io.RtmpConnection;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Publishes the encoder's H.264 and AAC output to an RTMP server.
 * <p>
 * The publish calls copy the data into FLV tag bodies on the calling thread and queue them; a
 * sending thread connects, sends the metadata and the sequence headers before the first frames,
 * then the queued frames. Events go to the {@link RtmpHandler}; network failures also go to the
 * {@link RtmpConnection.Listener}.
 */
public class RtmpPublisher {

    private static final String TAG = "RtmpPublisher";
    /** Video frames kept while the network is slow; past it frames are dropped to the next key frame. */
    private static final int MAX_VIDEO_CACHE = 300;
    /**
     * These are H.264 nal_unit_type values, the low five bits of a NAL unit's first byte.
     */
    private static final int NAL_IDR = 5;
    private static final int NAL_SPS = 7;
    private static final int NAL_PPS = 8;
    private static final int NAL_AUD = 9;

    private final RtmpHandler handler;
    private final RtmpConnection.Listener listener;
    private Session session;
    /**
     * Written on the caller's thread and read by the sending thread when it sends onMetaData.
     */
    private volatile int videoWidth;
    private volatile int videoHeight;
    /** FLV body of the AVC sequence header, null until SPS and PPS are known. */
    private volatile byte[] videoHeader;
    /** FLV body of the AAC sequence header, null until the AudioSpecificConfig is known. */
    private volatile byte[] audioHeader;

    public RtmpPublisher(RtmpHandler handler, RtmpConnection.Listener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Connects to {@code rtmp://[user:password@]host[:port]/app/stream} and publishes off the
     * main thread. A malformed URL is reported as an illegal argument, a call while publishing
     * as an illegal state.
     */
    public synchronized void startPublish(String rtmpUrl) {
        // A finished session, or one that stopPublish has let go of, may be replaced at once.
        if (session != null && !session.isFinished()) {
            handler.notifyRtmpIllegalStateException(new IllegalStateException("Already publishing"));
            return;
        }
        RtmpConnection connection;
        try {
            connection = new RtmpConnection(rtmpUrl);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
            handler.notifyRtmpIllegalArgumentException(e);
            return;
        }
        session = new Session(connection);
        session.start();
    }

    /** Sends what is queued, unpublishes and closes the connection; then reports stopped. */
    public void stopPublish() {
        Session s;
        // After this, publish calls see no session and drop their data; the stop is requested
        // outside the lock.
        synchronized (this) {
            s = session;
            session = null;
        }
        if (s != null) {
            s.requestStop();
        }
    }

    /** The size sent as width and height in onMetaData. */
    public void setVideoResolution(int width, int height) {
        videoWidth = width;
        videoHeight = height;
    }

    /** The encoder's video output format, with csd-0 (SPS) and csd-1 (PPS). */
    public void setVideoFormat(MediaFormat format) {
        List<byte[]> nals = new ArrayList<>();
        for (String key : new String[]{"csd-0", "csd-1"}) {
            if (format.containsKey(key)) {
                // A null info copies from the buffer's position to its limit.
                nals.addAll(splitNals(copy(format.getByteBuffer(key), null)));
            }
        }
        if (!setVideoHeader(nals)) {
            Log.w(TAG, "No SPS and PPS in the video format " + format);
        }
    }

    /** The encoder's audio output format, with csd-0 (AudioSpecificConfig). */
    public void setAudioFormat(MediaFormat format) {
        if (format.containsKey("csd-0")) {
            setAudioHeader(copy(format.getByteBuffer("csd-0"), null));
        } else {
            Log.w(TAG, "No AudioSpecificConfig in the audio format " + format);
        }
    }

    /** One encoded H.264 access unit (Annex-B, as MediaCodec gives it). */
    public void publishVideoData(ByteBuffer data, MediaCodec.BufferInfo info) {
        boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        Session s = currentSession();
        // Config buffers are used even with no session, so the header is ready for the next one.
        if (s == null && !config) {
            return;
        }
        List<byte[]> nals = splitNals(copy(data, info));
        if (config) {
            setVideoHeader(nals);
            return;
        }
        // Takes an SPS and PPS sent in-band when the format had none.
        if (videoHeader == null) {
            setVideoHeader(nals);
        }
        boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        // 5 bytes of FLV tag header, then each NAL with a 4-byte length; this is an upper bound,
        // since AUD units are left out.
        int size = 5;
        for (byte[] nal : nals) {
            size += 4 + nal.length;
        }
        byte[] out = new byte[size];
        int pos = 5;
        for (byte[] nal : nals) {
            int type = nal[0] & 0x1f;
            if (type == NAL_AUD) {
                continue;
            }
            // An IDR unit makes a key frame even without the key frame flag.
            key |= type == NAL_IDR;
            putInt(out, pos, nal.length);
            System.arraycopy(nal, 0, out, pos + 4, nal.length);
            pos += 4 + nal.length;
        }
        // Only AUD units were found, so there is nothing to send.
        if (pos == 5) {
            return;
        }
        // 0x17 is a key frame with AVC (codec 7), and 0x27 an inter frame with AVC.
        out[0] = (byte) (key ? 0x17 : 0x27);
        out[1] = 1; // AVC NALU; composition time 0 (no B-frames)
        byte[] tag = pos == size ? out : Arrays.copyOf(out, pos);
        // s is not null here: without a session only config buffers get past the check, and they
        // return above.
        s.offer(RtmpConnection.MSG_VIDEO, info.presentationTimeUs, tag, key);
    }

    /** One encoded raw AAC frame. */
    public void publishAudioData(ByteBuffer data, MediaCodec.BufferInfo info) {
        byte[] bytes = copy(data, info);
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            setAudioHeader(bytes);
            return;
        }
        Session s = currentSession();
        if (s == null || bytes.length == 0) {
            return;
        }
        int skip = 0;
        // An ADTS frame starts with the 12-bit sync word 0xFFF; the low bit of the second byte is
        // protection_absent.
        if (bytes.length > 7 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xf0) == 0xf0) {
            // ADTS header: 7 bytes, 9 with CRC.
            skip = (bytes[1] & 1) == 1 ? 7 : 9;
        }
        // FLV carries raw AAC frames, so an ADTS header is cut off.
        s.offer(RtmpConnection.MSG_AUDIO, info.presentationTimeUs, aacBody(1, bytes, skip), false);
    }

    /** Video frames queued and not yet sent. */
    public int getVideoFrameCacheNumber() {
        Session s = currentSession();
        return s == null ? 0 : s.videoCache.get();
    }

    private synchronized Session currentSession() {
        return session;
    }

    private boolean setVideoHeader(List<byte[]> nals) {
        byte[] sps = null;
        byte[] pps = null;
        for (byte[] nal : nals) {
            int type = nal[0] & 0x1f;
            // An SPS needs at least 4 bytes, since bytes 1 to 3 fill in the profile and level.
            if (type == NAL_SPS && sps == null && nal.length >= 4) {
                sps = nal;
            } else if (type == NAL_PPS && pps == null) {
                pps = nal;
            }
        }
        if (sps == null || pps == null) {
            return false;
        }
        // FLV video tag body: key frame + AVC, packet type 0, composition time 0, then the
        // AVCDecoderConfigurationRecord.
        byte[] b = new byte[16 + sps.length + pps.length];
        b[0] = 0x17;
        b[5] = 1; // configurationVersion
        b[6] = sps[1]; // profile
        b[7] = sps[2]; // profile compatibility
        b[8] = sps[3]; // level
        b[9] = (byte) 0xff; // 4-byte NALU lengths
        b[10] = (byte) 0xe1; // one SPS
        // Lengths are 16-bit big-endian.
        b[11] = (byte) (sps.length >> 8);
        b[12] = (byte) sps.length;
        System.arraycopy(sps, 0, b, 13, sps.length);
        int p = 13 + sps.length;
        b[p] = 1; // one PPS
        b[p + 1] = (byte) (pps.length >> 8);
        b[p + 2] = (byte) pps.length;
        System.arraycopy(pps, 0, b, p + 3, pps.length);
        // An unchanged header is kept, so that it is not sent again.
        if (!Arrays.equals(b, videoHeader)) {
            videoHeader = b;
        }
        return true;
    }

    private void setAudioHeader(byte[] audioSpecificConfig) {
        byte[] b = aacBody(0, audioSpecificConfig, 0);
        if (!Arrays.equals(b, audioHeader)) {
            audioHeader = b;
        }
    }

    /** FLV audio tag body: AAC (0xAF), packet type 0 = sequence header or 1 = raw frame. */
    private static byte[] aacBody(int packetType, byte[] data, int skip) {
        byte[] b = new byte[2 + data.length - skip];
        b[0] = (byte) 0xaf;
        b[1] = (byte) packetType;
        System.arraycopy(data, skip, b, 2, data.length - skip);
        return b;
    }

    /** Copies the buffer's bytes (from info's offset and size when given). */
    private static byte[] copy(ByteBuffer data, MediaCodec.BufferInfo info) {
        // The duplicate has its own position and limit, so the caller's buffer is left as it was.
        ByteBuffer b = data.duplicate();
        if (info != null) {
            // The limit is set first, because a position past the current limit would be refused.
            b.limit(info.offset + info.size);
            b.position(info.offset);
        }
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        return bytes;
    }

    /**
     * Splits Annex-B data into NAL units without start codes; data without a start code is taken
     * as one NAL unit.
     */
    static List<byte[]> splitNals(byte[] b) {
        List<byte[]> nals = new ArrayList<>();
        int start = -1;
        int i = 0;
        // A start code is 00 00 01; the extra zero of 00 00 00 01 ends up at the end of the
        // previous unit, and addNal cuts it off.
        while (i + 2 < b.length) {
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                if (start >= 0) {
                    addNal(nals, b, start, i);
                }
                i += 3;
                start = i;
            } else {
                i++;
            }
        }
        // With no start code, as in a csd buffer without one, the whole data is one unit.
        if (start < 0) {
            addNal(nals, b, 0, b.length);
        } else {
            addNal(nals, b, start, b.length);
        }
        return nals;
    }

    private static void addNal(List<byte[]> nals, byte[] b, int start, int end) {
        // Trailing zeros are dropped, and a unit that is empty or all zeros is not added.
        while (end > start && b[end - 1] == 0) {
            end--;
        }
        if (end > start) {
            byte[] nal = new byte[end - start];
            System.arraycopy(b, start, nal, 0, nal.length);
            nals.add(nal);
        }
    }

    /**
     * Big-endian, matching the 4-byte NALU lengths declared in the sequence header.
     */
    private static void putInt(byte[] b, int pos, int v) {
        b[pos] = (byte) (v >>> 24);
        b[pos + 1] = (byte) (v >>> 16);
        b[pos + 2] = (byte) (v >>> 8);
        b[pos + 3] = (byte) v;
    }

    /** One queued message. */
    private static class Frame {
        final int type;
        final int timestamp;
        final byte[] body;

        Frame(int type, int timestamp, byte[] body) {
            this.type = type;
            this.timestamp = timestamp;
            this.body = body;
        }
    }

    /** One connection and its sending thread, from startPublish to stopPublish or a failure. */
    private class Session extends Thread {
        /**
         * The stop marker is found by identity, and its null body is never sent.
         */
        private final Frame stop = new Frame(0, 0, null);
        private final RtmpConnection connection;
        private final LinkedBlockingQueue<Frame> queue = new LinkedBlockingQueue<>();
        final AtomicInteger videoCache = new AtomicInteger();
        /**
         * The first frame offered, video or audio, is time zero for the session.
         */
        private long baseTimeUs = -1;
        private boolean waitForKeyFrame;
        private boolean stopRequested;
        private boolean finished;
        // Sending thread state.
        private boolean metaDataSent;
        private byte[] sentVideoHeader;
        private byte[] sentAudioHeader;
        private long statsStart;
        private int statsFrames;
        private long statsVideoBytes;
        private long statsAudioBytes;

        Session(RtmpConnection connection) {
            super("RtmpPublisher");
            this.connection = connection;
        }

        synchronized boolean isFinished() {
            return finished;
        }

        /** Queues a message; timestamps are milliseconds after the first frame of the session. */
        synchronized void offer(int type, long ptsUs, byte[] body, boolean key) {
            if (stopRequested || finished) {
                return;
            }
            if (baseTimeUs < 0) {
                baseTimeUs = ptsUs;
            }
            // Example: base 2,000,000 µs and pts 2,533,000 µs give a timestamp of 533 ms; earlier
            // frames get 0.
            int ts = (int) Math.max(0, (ptsUs - baseTimeUs) / 1000);
            if (type == RtmpConnection.MSG_VIDEO) {
                // Once the cache is full, video is dropped until a key frame finds room, so the
                // stream resumes in a decodable state; audio is never dropped here.
                if (videoCache.get() >= MAX_VIDEO_CACHE || (waitForKeyFrame && !key)) {
                    if (!waitForKeyFrame) {
                        Log.w(TAG, "Network too slow: dropping video up to the next key frame");
                    }
                    waitForKeyFrame = true;
                    return;
                }
                waitForKeyFrame = false;
                // Counted on offer and taken off in send, or cleared all at once when the session
                // ends.
                videoCache.incrementAndGet();
            }
            queue.offer(new Frame(type, ts, body));
        }

        void requestStop() {
            synchronized (this) {
                stopRequested = true;
                if (finished) {
                    // The sending thread ended without seeing the request, so stopped is reported
                    // here; either way it is reported once.
                    handler.notifyRtmpStopped();
                    return;
                }
            }
            // The marker goes behind the frames already queued, so those are sent before the loop
            // ends.
            queue.offer(stop);
            // The failure this causes in run is not reported, since stopRequested is already set.
            if (!connection.isPublishing()) {
                // Still connecting: nothing to send, so the connection is dropped at once.
                connection.close();
            }
        }

        @Override
        public void run() {
            try {
                handler.notifyRtmpConnecting("Connecting to " + connection.getPublicUrl());
                if (connection.hasCredentials()) {
                    handler.notifyRtmpAuthenticating(connection.getPublicUrl());
                }
                connection.connect();
                handler.notifyRtmpConnected("Connected to " + connection.getPublicUrl());
                statsStart = System.currentTimeMillis();
                while (true) {
                    // Waits at most 500 ms so that the reader is checked and stats are reported
                    // even with nothing to send.
                    Frame f = queue.poll(500, TimeUnit.MILLISECONDS);
                    connection.checkReader();
                    if (f == stop) {
                        break;
                    }
                    if (f != null) {
                        send(f);
                    }
                    reportStats();
                }
            } catch (SocketException e) {
                if (!isStopRequested()) {
                    Log.e(TAG, "Socket: " + e.getMessage());
                    handler.notifyRtmpSocketException(e);
                    listener.onSocketException(e);
                }
            } catch (IOException e) {
                if (!isStopRequested()) {
                    Log.e(TAG, "I/O: " + e.getMessage());
                    handler.notifyRtmpIOException(e);
                    listener.onIOException(e);
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "Interrupted");
            } finally {
                if (connection.close()) {
                    handler.notifyRtmpDisconnected();
                }
                // finished is set under the lock that offer and requestStop take, so no frame is
                // queued after this, and stopped is reported once, either here or in requestStop.
                synchronized (this) {
                    finished = true;
                    queue.clear();
                    videoCache.set(0);
                    if (stopRequested) {
                        handler.notifyRtmpStopped();
                    }
                }
            }
        }

        private synchronized boolean isStopRequested() {
            return stopRequested;
        }

        private void send(Frame f) throws IOException {
            // onMetaData goes out once per session, before the first frame, with the size set at
            // that time; AMF numbers are doubles, 7 is AVC and 10 is AAC.
            if (!metaDataSent) {
                Map<String, Object> meta = new LinkedHashMap<>();
                meta.put("width", (double) videoWidth);
                meta.put("height", (double) videoHeight);
                meta.put("videocodecid", 7.0);
                meta.put("audiocodecid", 10.0);
                connection.sendMetaData(meta);
                metaDataSent = true;
            }
            if (f.type == RtmpConnection.MSG_VIDEO) {
                // Counted off even when the frame is dropped below.
                videoCache.decrementAndGet();
                byte[] header = videoHeader;
                if (header == null) {
                    Log.w(TAG, "Video frame dropped: no SPS and PPS yet");
                    return;
                }
                // Compared by reference: setVideoHeader stores a new array only when the content
                // changes, and that header is then sent again before this frame, with its
                // timestamp.
                if (header != sentVideoHeader) {
                    connection.sendMedia(f.type, f.timestamp, header);
                    if (sentVideoHeader == null) {
                        handler.notifyRtmpVideoStreaming();
                    }
                    sentVideoHeader = header;
                }
                statsFrames++;
                statsVideoBytes += f.body.length;
            } else {
                byte[] header = audioHeader;
                if (header == null) {
                    Log.w(TAG, "Audio frame dropped: no AudioSpecificConfig yet");
                    return;
                }
                if (header != sentAudioHeader) {
                    connection.sendMedia(f.type, f.timestamp, header);
                    if (sentAudioHeader == null) {
                        handler.notifyRtmpAudioStreaming();
                    }
                    sentAudioHeader = header;
                }
                statsAudioBytes += f.body.length;
            }
            connection.sendMedia(f.type, f.timestamp, f.body);
        }

        /** Reports the frame rate and bit rates about once a second. */
        private void reportStats() {
            long elapsed = System.currentTimeMillis() - statsStart;
            if (elapsed < 1000) {
                return;
            }
            // bytes × 8000 / ms gives bits per second, so 250,000 bytes in 1,000 ms is 2,000,000.
            double video = statsVideoBytes * 8000.0 / elapsed;
            double audio = statsAudioBytes * 8000.0 / elapsed;
            handler.notifyRtmpVideoFpsChanged(statsFrames * 1000.0 / elapsed);
            handler.notifyRtmpVideoBitrateChanged(video);
            handler.notifyRtmpAudioBitrateChanged(audio);
            handler.notifyRtmpBitrateChanged(video + audio);
            // Advances by the window just measured, so windows follow one another without gaps.
            statsStart += elapsed;
            statsFrames = 0;
            statsVideoBytes = 0;
            statsAudioBytes = 0;
        }
    }
}
