package com.quabetia.android;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.quabetia.android.handlers.RecordHandler;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Records the encoder's output to an MP4 file.
 */
public class RecordController {

    public RecordController(RecordHandler handler) {
    }

    public boolean startRecord(File outputFile) {
        return false;
    }

    public void pauseRecord() {
    }

    public void resumeRecord() {
    }

    public void stopRecord() {
    }

    public void setVideoFormat(MediaFormat format) {
    }

    public void setAudioFormat(MediaFormat format) {
    }

    public void writeVideoSample(ByteBuffer data, MediaCodec.BufferInfo info) {
    }

    public void writeAudioSample(ByteBuffer data, MediaCodec.BufferInfo info) {
    }
}
