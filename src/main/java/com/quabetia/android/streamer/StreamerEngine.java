/*
 * Holds the state behind the public streamer: an encoder, an RTMP publisher, a record controller,
 * and flags for streaming and recording. setEncoderHandler creates the encoder, setRtmpHandler the
 * publisher and setRecordEventHandler the recorder. Whichever of these runs later attaches the
 * publisher or recorder to the encoder, so their order is free, but most encoder calls have no
 * null check and need the encoder first. startPublish checks the license before it sets the
 * streaming flag and starts the publisher and encoder. A connection IO or socket error posts
 * stopPublish and stopRecord to the main thread, and the streaming flag blocks changes to
 * resolution and audio mode.
 */
package com.quabetia.android.streamer;

import licensing.core.License;
import licensing.core.LicenseExpiredException;
import licensing.core.LicenseManager;
import licensing.core.LicenseNotFoundException;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioTimestamp;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.quabetia.android.Encoder;
import com.quabetia.android.RecordController;
import com.quabetia.android.ResultCode;
import com.quabetia.android.RtmpPublisher;
import com.quabetia.android.rtmp.io.RtmpConnection;
import com.quabetia.android.handlers.EncoderHandler;
import com.quabetia.android.handlers.RecordHandler;
import com.quabetia.android.handlers.RtmpHandler;
import com.quabetia.android.utils.Size;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * utility layer of the publisher
 */
public class StreamerEngine implements RtmpConnection.Listener, Encoder.Listener {
    private Context context;
    private RtmpPublisher rtmpPublisher;
    private RecordController recordController;
    private Encoder encoder;
    private boolean streaming = false;
    private boolean recording = false;
    /**
     * Read by the package and SDK checks only after isLicenseInvalid has passed, so at that point
     * it holds the license that was just loaded.
     */
    private License license;


    StreamerEngine(Context context) {
        this.context = context;

    }

    private boolean isPackageNameValid(Context context, License license) {
        String packageName = context.getPackageName();
        String licensedPackage = license.getPackageName();
        // A licensed package of "unlimited" matches any app; otherwise the names must be equal,
        // e.g. app "a.b" against license "a.b" passes.
        return packageName.equals(licensedPackage) || licensedPackage.equals("unlimited");
    }

    private License loadLicense() {

        LicenseManager licenseManager = LicenseManager.getInstance();
        try {
            // On either exception the field keeps its earlier value, but null is returned, so
            // isLicenseInvalid reports the license as invalid. Only the not-found case shows a
            // toast; expiry is only logged.
            license = licenseManager.loadLicense(context);
        } catch (LicenseNotFoundException e) {
            Log.e("RTMPStreamer", "License not found!");
            Toast.makeText(context, "License not found!", Toast.LENGTH_SHORT).show();

            return null;
        } catch (LicenseExpiredException e) {
            Log.e("RTMPStreamer", "License expired! ------> Please contact the supplier!");
            return null;
        }
        return license;
    }

    private boolean isLicenseInvalid() {
        License license = loadLicense();
        // Reloads on each call, so every startPublish reads the license again.
        return license == null || license.isInvalid();
    }

    private boolean isSdkTooNew() {
        // A null license counts as too new. In startPublish this runs only after a non-null
        // license has loaded.
        return license == null || license.isSdkTooNew();
    }


    private void stopOnUiThread() {
        // Posting to the main looper runs stopPublish and then stopRecord on the main thread,
        // whatever thread reported the error. The flags change only when the runnable runs, not at
        // once.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                stopPublish();
                stopRecord();
            }
        };
        mainHandler.post(myRunnable);


    }

    ResultCode applyVideoOutputResolution(int width, int height) {
        // Only streaming blocks the change; recording does not. On success, the preview, output
        // and encoder sizes are all set to the same width and height.
        if (streaming) {
            return ResultCode.FAIL_STREAMING_ON;
        } else {
            encoder.setPreviewResolution(width, height);
            encoder.setOutputResolution(width, height);
            encoder.setEncoderResolution(width, height);
            return ResultCode.SUCCESS;
        }
    }

    public List<Size> getSupportedResolutions(Size resolution) {
        List<Size> bestResolutionList = new ArrayList<>();
        bestResolutionList.add(resolution);
        // Always filters as landscape, whatever encoding orientation is set, so the result is
        // either empty or holds the given size.
        return encoder.filterSupportedResolutions(bestResolutionList, Configuration.ORIENTATION_LANDSCAPE);
    }

    public void setCameraId(int cameraId) {
       // Default-camera selection is switched off first. Id 0 goes to the back-camera setter and
       // any other id, e.g. 1, goes to the front-camera setter with that id.
       encoder.setUseDefaultCamera(false);
        if(cameraId == 0)
            encoder.setBackCamera(cameraId);
        else
            encoder.setFrontCamera(cameraId);

    }


    @Override
    public void onIOException(IOException e) {
        // Both exception callbacks end in the same deferred shutdown.
        stopOnUiThread();
    }

    @Override
    public void onSocketException(SocketException e) {
        stopOnUiThread();
    }

    public void sendVideoFrames(byte[] yuv420Frames) {
        encoder.sendVideoFrames(yuv420Frames);

    }

    public void sendAudioFrames(byte[] pcmBuffer, int size, AudioTimestamp pts) {
        encoder.sendAudioFrames(pcmBuffer, size, pts);
    }

    @Override
    public boolean isStreaming() {
        // True from a passed license check in startPublish until stopPublish, even when no
        // publisher exists to start.
        return streaming;
    }

    public boolean setAudioSoftEncode(boolean enable) {
        if (streaming) {
            return false;
        } else {
            encoder.setAudioSoftEncode(enable);
            return true;
        }
    }

    public void setColorFormat(int color) {
        // The only setter here that guards against a missing encoder; a color set before
        // setEncoderHandler is dropped, not stored.
        if (encoder != null)
            encoder.setColorFormat(color);
    }

    void setEncoderHandler(EncoderHandler encoderHandler) {
        // Each call builds a new encoder, and this code applies none of the earlier encoder
        // settings to it; only the publisher and recorder are attached again below.
        encoder = new Encoder(encoderHandler, context);
        encoder.setUseDefaultCamera(true);
        encoder.setListener(this);
        // Starts in landscape, which OrientationHelper handles with a check of the screen's
        // orientation.
        encoder.setEncodingOrientation(Configuration.ORIENTATION_LANDSCAPE);
        // Attaching here covers handlers that were set before the encoder existed.
        if (rtmpPublisher != null) {
            encoder.setRtmpPublisher(rtmpPublisher);
        }
        if (recordController != null) {
            encoder.setRecordController(recordController);
        }
    }


    @Override
    public boolean isRecording() {
        // Set only by a successful startRecord and cleared by stopRecord.
        return recording;
    }

    public int getFramerate() {
        return encoder.getFramerate();
    }

    /**
     * Has no effect while streaming or recording.
     *
     * @param recommendedOrientation - screen orientation
     */
    public void setEncodingOrientation(final int recommendedOrientation) {
        if (!streaming && !recording)
            encoder.setEncodingOrientation(recommendedOrientation);
    }


    void setRecordEventHandler(RecordHandler recordEventHandler) {
        // Each call builds a new controller; an existing encoder is switched to it at once.
        recordController = new RecordController(recordEventHandler);

        if (encoder != null) {
            encoder.setRecordController(recordController);
        }
    }

    public int getKeyframeInterval() {
        return encoder.getKeyframeInterval();
    }

    void setRtmpHandler(RtmpHandler h) {
        // Each call builds a new publisher and passes this engine along with the handler.
        rtmpPublisher = new RtmpPublisher(h, this);

        if (encoder != null) {
            encoder.setRtmpPublisher(rtmpPublisher);
        }
    }

    // only reports whether the framerate may still be changed
    public boolean setFramerate(int fps) {
        return !streaming;
    }

    public Size getCurrentVideoOutputResolution() {
        return new Size(encoder.getOutputWidth(), encoder.getOutputHeight());
    }

    public void setKeyframeInterval(int seconds) {
        encoder.setKeyframeInterval(seconds);
    }

    void startPublish(String rtmpUrl) {
        //Check the license
        if (isLicenseInvalid()) {
            Toast.makeText(context, "License not valid!Please check your license!", Toast.LENGTH_SHORT).show();
            Log.e("RTMPStreamer", "License not valid! ------> Please check your license!");
            return;
        } else if (!isPackageNameValid(context, license)) {
            Log.e("RTMPStreamer", "Please chek your package name! Expected : " + license.getPackageName() + "found:" + context.getPackageName());
            Toast.makeText(context, "Package name not valid!", Toast.LENGTH_SHORT).show();
            return;
        } else if (isSdkTooNew()) {
            Toast.makeText(context, "License not valid!Please check your license! Looks like this " +
                    "version of the sdk is too new for your license.", Toast.LENGTH_SHORT).show();
            Log.e("RTMPStreamer", "License not valid! ------> Please check your license! Looks like this " +
                    "version of the sdk is too new for your license.");
            return;
        } else
            streaming = true;


        // Without a publisher the streaming flag is still true, but neither the publisher nor the
        // encoder starts.
        if (rtmpPublisher != null) {
            rtmpPublisher.startPublish(rtmpUrl);
            // The publisher receives the encoder's current output size before the encoder starts.
            rtmpPublisher.setVideoResolution(encoder.getOutputWidth(), encoder.getOutputHeight());
            startEncoder();
        }
    }

    public boolean isAudioSoftEncode() {
        return encoder.isAudioSoftEncode();
    }

    boolean startRecord(String savePath) {
        // The flag follows the start result, so it stays false when the start fails or no
        // recorder exists.
        recording = recordController != null && recordController.startRecord(new File(savePath));
        return recording;
    }

    void setVideoBitRate(final int bitrate) {
        encoder.setVideoBitRate(bitrate);
    }

    public void startEncoder() {
        encoder.start();
    }

    void pauseRecord() {
        if (recordController != null)
            recordController.pauseRecord();
    }

    void resumeRecord() {
        if (recordController != null)
            recordController.resumeRecord();
    }

    void stopEncoder() {
        encoder.stop();
    }

    void stopPublish() {
        // The streaming flag is cleared even without a publisher; the encoder is stopped before
        // the publisher is.
        streaming = false;
        if (rtmpPublisher != null) {
            stopEncoder();
            rtmpPublisher.stopPublish();
        }
    }

    void stopRecord() {
        // Cleared even when no controller exists.
        recording = false;
        if (recordController != null)
            recordController.stopRecord();
    }

    void switchToHardEncoder() {
        encoder.switchToHardEncoder();
    }

    void switchToSoftEncoder() {
        encoder.switchToSoftEncoder();
    }

}
