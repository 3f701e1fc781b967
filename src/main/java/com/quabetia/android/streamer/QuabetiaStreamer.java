/*
 * A thin public facade that creates one StreamerEngine from the given Context and forwards every
 * call to it, adding only a byte cap on audio sizes and a check on resolution support. The engine
 * creates its encoder only in setEncoderHandler, so calls that reach the encoder need that setter
 * first. Publishing, recording, encoder choice and resolution all share the engine's streaming and
 * recording state.
 */
package com.quabetia.android.streamer;

import android.content.Context;

import com.quabetia.android.ResultCode;
import com.quabetia.android.handlers.EncoderHandler;
import com.quabetia.android.handlers.RecordHandler;
import com.quabetia.android.handlers.RtmpHandler;
import com.quabetia.android.utils.Size;

/**
 * The public QuabetiaStreamer API exposed to clients
 */
public class QuabetiaStreamer {
    /**
     * Holds all state; this class keeps none of its own.
     */
    private StreamerEngine streamerEngine;

    public QuabetiaStreamer(Context context) {
        streamerEngine = new StreamerEngine(context);
    }

    public Size getCurrentVideoOutputResolution() {
        return streamerEngine.getCurrentVideoOutputResolution();
    }

    public int getFramerate() {
        return streamerEngine.getFramerate();
    }

    public int getKeyframeInterval() {
        return streamerEngine.getKeyframeInterval();
    }

    public boolean isAudioSoftEncode() {
        return streamerEngine.isAudioSoftEncode();
    }

    public boolean isResolutionSupported(Size resolution) {
        // The engine wraps the size in a one-element list and filters it as landscape, so a
        // non-empty result means this exact size passed.
        return !streamerEngine.getSupportedResolutions(resolution).isEmpty();
    }

    public void pauseRecord() {
        streamerEngine.pauseRecord();
    }

    public void resumeRecord() {
        streamerEngine.resumeRecord();
    }

    public void sendAudioFrames(byte[] pcmBuffer) {
        // The size argument is capped at 4096 bytes: an 8192-byte buffer is sent with size 4096
        // and a 1000-byte buffer with size 1000. The timestamp is always null.
        streamerEngine.sendAudioFrames(pcmBuffer, Math.min(pcmBuffer.length, 4096), null);
    }

    public void sendVideoFrames(byte[] yuv420Frames) {
        streamerEngine.sendVideoFrames(yuv420Frames);
    }

    public boolean setAudioSoftEncode(boolean enable) {
        // False while a publish is active; the mode is then left unchanged.
        return streamerEngine.setAudioSoftEncode(enable);
    }

    public void setCameraId(int cameraId) {
        streamerEngine.setCameraId(cameraId);
    }

    public void setColorFormat(int color) {
        streamerEngine.setColorFormat(color);
    }

    public void setEncoderHandler(EncoderHandler handler) {
        streamerEngine.setEncoderHandler(handler);
    }

    public void setEncodingOrientation(int orientation) {
        streamerEngine.setEncodingOrientation(orientation);
    }

    public boolean setFramerate(int fps) {
        // The engine returns false while streaming and true otherwise; the fps value is not
        // applied beyond that check.
        return streamerEngine.setFramerate(fps);
    }

    public void setKeyframeInterval(int interval) {
        streamerEngine.setKeyframeInterval(interval);
    }

    public void setRecordEventHandler(RecordHandler handler) {
        streamerEngine.setRecordEventHandler(handler);
    }

    public void setRtmpHandler(RtmpHandler handler) {
        streamerEngine.setRtmpHandler(handler);
    }

    public void setVideoBitRate(int kbps) {
        streamerEngine.setVideoBitRate(kbps);
    }

    /**
     * Gives the engine's result code, so the caller sees a change refused while streaming.
     */
    public ResultCode setVideoOutputResolution(int width, int height) {
        return streamerEngine.applyVideoOutputResolution(width, height);
    }

    public void startPublish(String rtmpUrl) {
        // Gives no result: a failed license check is reported only through a toast and a log entry
        // from the engine.
        streamerEngine.startPublish(rtmpUrl);
    }

    public boolean startRecord(String savePath) {
        // True only when a record handler was set and the recorder reported a successful start.
        return streamerEngine.startRecord(savePath);
    }

    public void stopPublish() {
        streamerEngine.stopPublish();
    }

    public void stopRecord() {
        streamerEngine.stopRecord();
    }

    public void switchToHardEncoder() {
        streamerEngine.switchToHardEncoder();
    }

    public void switchToSoftEncoder() {
        streamerEngine.switchToSoftEncoder();
    }
}
