package com.quabetia.android;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.quabetia.android.handlers.RecordHandler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records the encoder's output to an MP4 file.
 *
 * <p>The tracks come from the encoder's output formats, which may arrive before or after
 * {@link #startRecord}. The muxer starts once both formats are known, or with video alone when no
 * audio format has come within a second of video. Samples before that, and while paused, are
 * dropped; the time spent paused is taken out of the timestamps. Calls may come from any thread.
 */
public class RecordController {
    private static final String TAG = "RecordController";
    /**
     * One second, in microseconds.
     */
    private static final long AUDIO_WAIT_US = 1000000;

    private final RecordHandler handler;
    private MediaMuxer muxer;
    private String path;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private int videoTrack;
    private int audioTrack;
    private boolean muxerStarted;
    private boolean paused;
    private long pauseStartUs;
    private long pausedUs;
    private long firstPtsUs;
    private long waitStartUs;
    /**
     * Last written timestamp per track: index 0 is video, 1 is audio.
     */
    private final long[] lastPtsUs = new long[2];

    public RecordController(RecordHandler handler) {
        this.handler = handler;
    }

    /**
     * Opens the MP4 file (ending a recording still open) and answers whether it could. An I/O
     * error or an illegal argument is reported to the handler and gives false.
     */
    public synchronized boolean startRecord(File outputFile) {
        // A recording still open is finished and reported before the new one opens.
        stopRecord();
        String file = outputFile == null ? null : outputFile.getPath();
        try {
            muxer = new MediaMuxer(file, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            Log.e(TAG, "Cannot open " + file, e);
            handler.notifyRecordIOException(e);
            return false;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Cannot open " + file, e);
            handler.notifyRecordIllegalArgumentException(e);
            return false;
        }
        // The formats are kept, since the encoder may have given them before this recording
        // started.
        path = file;
        muxerStarted = false;
        paused = false;
        pausedUs = 0;
        firstPtsUs = -1;
        waitStartUs = -1;
        videoTrack = -1;
        audioTrack = -1;
        handler.notifyRecordStarted(path);
        // Starts at once when both formats are already known.
        startMuxer(false);
        return true;
    }

    /** Drops samples until {@link #resumeRecord()}. */
    public synchronized void pauseRecord() {
        if (muxer != null && !paused) {
            paused = true;
            pauseStartUs = System.nanoTime() / 1000;
            handler.notifyRecordPause();
        }
    }

    /** Writes samples again; their timestamps continue where the recording paused. */
    public synchronized void resumeRecord() {
        if (muxer != null && paused) {
            paused = false;
            // A pause before the first written sample is not counted, since timestamps start from
            // that sample anyway.
            if (firstPtsUs >= 0) {
                // Example: a pause from 5,000,000 to 7,000,000 µs adds 2,000,000 µs to be taken
                // off later samples.
                pausedUs += System.nanoTime() / 1000 - pauseStartUs;
            }
            handler.notifyRecordResume();
        }
    }

    /** Finishes the file and reports it finished; does nothing when not recording. */
    public synchronized void stopRecord() {
        if (muxer == null) {
            return;
        }
        try {
            // A muxer that never started is only released; the file is still reported finished.
            if (muxerStarted) {
                muxer.stop();
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Muxer stop failed", e);
        }
        muxer.release();
        muxer = null;
        handler.notifyRecordFinished(path);
    }

    public synchronized void setVideoFormat(MediaFormat format) {
        videoFormat = format;
        startMuxer(false);
    }

    public synchronized void setAudioFormat(MediaFormat format) {
        audioFormat = format;
        startMuxer(false);
    }

    public void writeVideoSample(ByteBuffer data, MediaCodec.BufferInfo info) {
        write(data, info, true);
    }

    public void writeAudioSample(ByteBuffer data, MediaCodec.BufferInfo info) {
        write(data, info, false);
    }

    /** Adds the tracks and starts the muxer once video and audio (unless not awaited) are known. */
    private void startMuxer(boolean withoutAudio) {
        // Tracks can only be added before start, so this runs at most once per recording.
        if (muxer == null || muxerStarted || videoFormat == null
                || (audioFormat == null && !withoutAudio)) {
            return;
        }
        try {
            videoTrack = muxer.addTrack(videoFormat);
            if (audioFormat != null) {
                audioTrack = muxer.addTrack(audioFormat);
            }
            muxer.start();
            muxerStarted = true;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Muxer refused a track", e);
            handler.notifyRecordIllegalArgumentException(e);
            // The lock is already held here; stopRecord reports the recording finished.
            stopRecord();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Muxer start failed", e);
            stopRecord();
        }
    }

    private synchronized void write(ByteBuffer data, MediaCodec.BufferInfo info, boolean video) {
        // Config buffers are skipped because their data is already in the track format.
        if (muxer == null || paused || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return;
        }
        if (!muxerStarted && video) {
            // The wait is timed from the first video sample's timestamp, not the wall clock: with
            // a first sample at 3,000,000 µs, video goes alone from a sample at 4,000,000 µs.
            if (waitStartUs < 0) {
                waitStartUs = info.presentationTimeUs;
            }
            startMuxer(info.presentationTimeUs - waitStartUs >= AUDIO_WAIT_US);
        }
        int track = video ? videoTrack : audioTrack;
        // Audio that arrives after a start without an audio track is dropped.
        if (!muxerStarted || track < 0) {
            return;
        }
        // The first written sample, video or audio, is time zero for both tracks.
        if (firstPtsUs < 0) {
            firstPtsUs = info.presentationTimeUs;
            lastPtsUs[0] = 0;
            lastPtsUs[1] = 0;
        }
        // Example: first sample at 10,000,000 µs, this one at 13,500,000, paused 1,000,000, so it
        // is written at 2,500,000.
        long ptsUs = info.presentationTimeUs - firstPtsUs - pausedUs;
        int last = video ? 0 : 1;
        // Samples going back in time on their track, or before time zero, are dropped, so each
        // track's timestamps never go down or below zero.
        if (ptsUs < lastPtsUs[last]) {
            return;
        }
        lastPtsUs[last] = ptsUs;
        // A new BufferInfo is used so that the caller's info keeps the encoder's timestamp.
        MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
        sample.set(info.offset, info.size, ptsUs, info.flags);
        try {
            muxer.writeSampleData(track, data, sample);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Muxer refused a sample", e);
            handler.notifyRecordIllegalArgumentException(e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Muxer write failed", e);
        }
    }
}
