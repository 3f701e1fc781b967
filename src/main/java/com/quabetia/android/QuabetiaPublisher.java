/*
 * Wires one CameraPreview to one QuabetiaStreamer. The constructor registers this object as the
 * preview's frame listener, so each preview frame goes to the streamer as it is, and most setters
 * only delegate. Publishing runs one extra thread that reads 16-bit mono PCM from the microphone
 * and forwards it. The publishing and muted flags are volatile because that thread reads them
 * while other threads set them.
 */
package com.quabetia.android;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.quabetia.android.handlers.EncoderHandler;
import com.quabetia.android.handlers.RecordHandler;
import com.quabetia.android.handlers.RtmpHandler;
import com.quabetia.android.streamer.QuabetiaStreamer;
import com.quabetia.android.utils.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Joins the camera preview and the microphone to a QuabetiaStreamer: preview frames and PCM are
 * passed on to be encoded, published and recorded.
 */
public class QuabetiaPublisher implements CameraController.PreviewFrameListener {

    private static final String TAG = "QuabetiaPublisher";
    /**
     * Used both for the minimum-buffer query and for the AudioRecord, so the two always agree.
     */
    private static final int SAMPLE_RATE = 44100;

    private final CameraPreview cameraPreview;
    private final QuabetiaStreamer streamer;
    private Thread audioThread;
    /**
     * Cleared by stopAudio to end the audio loop; the loop checks it only between reads.
     */
    private volatile boolean publishing;
    private volatile boolean muted;

    public QuabetiaPublisher(CameraPreview cameraPreview, Context context) {
        this.cameraPreview = cameraPreview;
        streamer = new QuabetiaStreamer(context);
        cameraPreview.preview.setPreviewFrameListener(this);
    }

    public void setEncoderHandler(EncoderHandler handler) {
        streamer.setEncoderHandler(handler);
    }

    public void setRtmpHandler(RtmpHandler handler) {
        streamer.setRtmpHandler(handler);
    }

    public void setRecordEventHandler(RecordHandler handler) {
        streamer.setRecordEventHandler(handler);
    }

    /**
     * In bits per second.
     */
    public void setVideoBitRate(int bitRate) {
        streamer.setVideoBitRate(bitRate);
    }

    public void setScreenOrientation(int orientation) {
        streamer.setEncodingOrientation(orientation);
    }

    /**
     * Sets the output size as seen on screen; the camera gives frames with the long side as width,
     * so in portrait its preview size is the output size turned. Refused while streaming, and then
     * the preview keeps its size too.
     */
    public void setVideoOutputResolution(int width, int height, int orientation) {
        // In portrait an output of 720x1280 gives a camera preview of 1280x720; otherwise both
        // sizes pass through unchanged.
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        int cameraWidth = portrait ? height : width;
        int cameraHeight = portrait ? width : height;
        // The orientation is set before the resolution check, so it changes even when the size is
        // refused.
        streamer.setEncodingOrientation(orientation);
        if (streamer.setVideoOutputResolution(width, height) != ResultCode.SUCCESS) {
            return;
        }
        cameraPreview.preview.setPreviewResolution(cameraWidth, cameraHeight);
        cameraPreview.configurePreview(cameraWidth, cameraHeight, orientation);
    }

    /**
     * The camera's preview sizes that the encoder supports; in portrait with width and height
     * swapped.
     */
    public List<Size> getSupportedPictureSizes(int orientation) {
        List<Size> sizes = new ArrayList<>();
        for (Size size : cameraPreview.preview.getSupportedPreviewSizes()) {
            // In portrait a camera size of 1920x1080 is tested and returned as 1080x1920; sizes
            // the streamer rejects are left out.
            Size turned = orientation == Configuration.ORIENTATION_PORTRAIT
                    ? new Size(size.height, size.width) : size;
            if (streamer.isResolutionSupported(turned)) {
                sizes.add(turned);
            }
        }
        return sizes;
    }

    /**
     * Restarts the preview on the other camera and tells the streamer.
     */
    public void switchCamera() {
        CameraController controller = cameraPreview.preview;
        // Alternates between ids 0 and 1; any id other than 0 leads back to 0.
        int cameraId = controller.getCameraId() == 0 ? 1 : 0;
        controller.stopCamera();
        controller.setCameraId(cameraId);
        controller.startCamera();
        streamer.setCameraId(cameraId);
    }

    public void startPublish(String rtmpUrl) {
        // The streamer starts before the audio thread, so the first PCM reaches a streamer that is
        // already publishing.
        streamer.startPublish(rtmpUrl);
        startAudio();
    }

    public void stopPublish() {
        // Audio stops first, with a wait of up to one second, so the streamer normally stops after
        // the last PCM is sent.
        stopAudio();
        streamer.stopPublish();
    }

    public boolean startRecord(String path) {
        return streamer.startRecord(path);
    }

    public void stopRecord() {
        streamer.stopRecord();
    }

    /**
     * Toggles sending silence in place of the microphone.
     */
    public void setMute() {
        muted = !muted;
    }

    @Override
    public void onPreviewFrame(byte[] data, int width, int height) {
        streamer.sendVideoFrames(data);
    }

    private void startAudio() {
        // A second start while a thread exists does nothing; only stopAudio sets audioThread back
        // to null.
        if (audioThread != null) {
            return;
        }
        publishing = true;
        audioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The streamer takes at most 4096 bytes a call.
                byte[] pcm = new byte[4096];
                // The recorder's buffer is at least twice the 4096-byte read, that is 8192 bytes,
                // or the platform minimum if that is larger.
                int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                AudioRecord mic;
                try {
                    mic = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size, pcm.length * 2));
                    mic.startRecording();
                } catch (RuntimeException e) {
                    Log.e(TAG, "Microphone failed to start", e);
                    return;
                }
                while (publishing) {
                    int read = mic.read(pcm, 0, pcm.length);
                    // A zero or negative result from read ends the loop, and with it the audio for
                    // this session.
                    if (read <= 0) {
                        break;
                    }
                    if (muted) {
                        // The microphone is still read while muted, so pacing is unchanged; only
                        // the bytes sent become zero.
                        Arrays.fill(pcm, (byte) 0);
                    }
                    // A short read is trimmed by a copy, so a read of 2048 bytes sends a 2048-byte
                    // array.
                    streamer.sendAudioFrames(read == pcm.length ? pcm : Arrays.copyOf(pcm, read));
                }
                mic.stop();
                mic.release();
            }
        }, "QuabetiaAudio");
        audioThread.start();
    }

    private void stopAudio() {
        publishing = false;
        if (audioThread != null) {
            try {
                // After one second the reference is dropped even if the thread is still running.
                audioThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            audioThread = null;
        }
    }
}
