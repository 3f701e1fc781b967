package com.quabetia.android;

import android.content.Context;
import android.media.AudioTimestamp;

import com.quabetia.android.handlers.EncoderHandler;
import com.quabetia.android.utils.Size;

import java.util.List;

/**
 * Encodes camera frames to H.264 and microphone PCM to AAC with MediaCodec.
 */
public class Encoder {

    public Encoder(EncoderHandler handler, Context context) {
    }

    public void setListener(Listener listener) {
    }

    public void setRtmpPublisher(RtmpPublisher publisher) {
    }

    public void setRecordController(RecordController controller) {
    }

    public void setUseDefaultCamera(boolean useDefaultCamera) {
    }

    public void setBackCamera(int cameraId) {
    }

    public void setFrontCamera(int cameraId) {
    }

    public void setEncodingOrientation(int orientation) {
    }

    public void setPreviewResolution(int width, int height) {
    }

    public void setOutputResolution(int width, int height) {
    }

    public void setEncoderResolution(int width, int height) {
    }

    public int getOutputWidth() {
        return 0;
    }

    public int getOutputHeight() {
        return 0;
    }

    public List<Size> filterSupportedResolutions(List<Size> resolutions, int orientation) {
        return resolutions;
    }

    public void setColorFormat(int colorFormat) {
    }

    public void setVideoBitRate(int bitrate) {
    }

    public int getFramerate() {
        return 0;
    }

    public int getKeyframeInterval() {
        return 0;
    }

    public void setKeyframeInterval(int seconds) {
    }

    public boolean isAudioSoftEncode() {
        return false;
    }

    public void setAudioSoftEncode(boolean enable) {
    }

    public void switchToHardEncoder() {
    }

    public void switchToSoftEncoder() {
    }

    public boolean start() {
        return false;
    }

    public void stop() {
    }

    public void sendVideoFrames(byte[] yuvFrame) {
    }

    public void sendAudioFrames(byte[] pcmBuffer, int size, AudioTimestamp pts) {
    }

    /**
     * Tells the encoder where its output goes.
     */
    public interface Listener {
        boolean isStreaming();

        boolean isRecording();
    }
}
