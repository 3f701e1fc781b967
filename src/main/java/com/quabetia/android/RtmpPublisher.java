package com.quabetia.android;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.quabetia.android.handlers.RtmpHandler;
import com.quabetia.android.rtmp.io.RtmpConnection;

import java.nio.ByteBuffer;

/**
 * Publishes the encoder's H.264 and AAC output to an RTMP server.
 */
public class RtmpPublisher {

    public RtmpPublisher(RtmpHandler handler, RtmpConnection.Listener listener) {
    }

    public void startPublish(String rtmpUrl) {
    }

    public void stopPublish() {
    }

    public void setVideoResolution(int width, int height) {
    }

    /** The encoder's video output format, with csd-0 (SPS) and csd-1 (PPS). */
    public void setVideoFormat(MediaFormat format) {
    }

    /** The encoder's audio output format, with csd-0 (AudioSpecificConfig). */
    public void setAudioFormat(MediaFormat format) {
    }

    /** One encoded H.264 access unit (Annex-B, as MediaCodec gives it). */
    public void publishVideoData(ByteBuffer data, MediaCodec.BufferInfo info) {
    }

    /** One encoded raw AAC frame. */
    public void publishAudioData(ByteBuffer data, MediaCodec.BufferInfo info) {
    }

    /** Video frames queued and not yet sent. */
    public int getVideoFrameCacheNumber() {
        return 0;
    }
}
