/*
 * Runs a camera live stream from the phone. onCreate binds the views and builds a publisher around
 * the camera preview, with encoder, RTMP and record handlers that report back to this activity,
 * and then applies stored settings. Settings callbacks from the controls fragment change the
 * stream URL, bitrate, resolution and local-save flag, and write each one to persisted preferences
 * so that later starts and orientation changes reuse it. startStreaming publishes to streamUrl and
 * may also record to a file. stopStreaming ends both and, on Android 10 and later, hands the file
 * to a single background thread to be moved.
 */
package com.quabetia.broadcastme.main.streaming;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quabetia.android.QuabetiaPublisher;
import com.quabetia.android.handlers.EncoderHandler;
import com.quabetia.android.handlers.RecordHandler;
import com.quabetia.android.handlers.RtmpHandler;
import com.quabetia.android.utils.Size;
import com.quabetia.broadcastme.IStreamingState;
import com.quabetia.broadcastme.OnBackPressed;
import com.quabetia.broadcastme.R;
import com.quabetia.broadcastme.controlls.PlayerControllerProvider;
import com.quabetia.broadcastme.controlls.PlayerControllersFragment;
import com.quabetia.broadcastme.main.register.LoginRegisterActivity;
import com.quabetia.broadcastme.main.streaming.menuFragments.settings.ISettings;
import com.quabetia.broadcastme.util.PersistedPreferences;
import com.quabetia.broadcastme.util.Util;

import java.io.IOException;
import java.net.SocketException;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listens for the settings fragment, for the publisher's three handlers and for the camera view's
 * pinch callback; several of these listener methods are left empty.
 */
public class StreamerActivity extends AppCompatActivity implements
        PlayerControllerProvider,
        ISettings,
        RtmpHandler.RtmpListener,
        RecordHandler.RecordListener,
        EncoderHandler.EncodeListener, CameraView.CameraGestures {

    /**
     * Assigned by ButterKnife.bind in onCreate; the binding class writes these fields directly, so
     * they cannot be private.
     */
    @BindView(R.id.preview)
    CameraView mCameraView;

    @BindView(R.id.status_text_view)
    TextView statusText;

    @BindView(R.id.status_alert_view)
    RelativeLayout statusAlertView;

    /**
     * Read by initDeviceId and appended to the stream prefix to form the default stream URL.
     */
    private String deviceId;
    /**
     * The URL passed to startPublish; setUrl, setAuthUrl, streamToTwitch and disableStreamToTwitch
     * each replace it.
     */
    private String streamUrl;
    private boolean saveLocally;
    /**
     * The controls fragment, looked up by id in onCreate; it is told when streaming starts, stops
     * or fails.
     */
    public IStreamingState mIStreamingState;
    private final String logTag = StreamerActivity.class.getSimpleName();
    /**
     * Set by startStreaming when saving locally; on Android 10 and later, stopStreaming clears it
     * once the move is queued.
     */
    private String recordingFileName;

    private QuabetiaPublisher publisher;
    private boolean flashOn;
    /**
     * A single thread, so queued recording moves run one after another and off the UI thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set the device ID
     */
    private void initDeviceId() {
        // A fallback used only when no device_id is stored; each call draws a new number.
        Random rand = new Random();
        String random = String.valueOf(rand.nextInt());
        deviceId = PersistedPreferences.getInstance().getStringValue(this, "device_id", random);
    }

    private String getPlayUrl(){
        // Starts from the stored URL, or from the current streamUrl if none is stored. If the RTMP
        // prefix appears, it is swapped for the playback prefix, so prefix plus id becomes
        // playback prefix plus id; any other URL is returned unchanged.
        String url = PersistedPreferences.getInstance().getStringValue(this, "url", streamUrl);
        String rtmpPrefix = getResources().getString(R.string.stream_url);
        String playbackPrefix = getResources().getString(R.string.play_url);
        if ((url.contains(rtmpPrefix))) {
            url = url.replace(rtmpPrefix, playbackPrefix);
        }
        return url;
    }

    /**
     * Setting the fragment user authentication
     */
    private void setupControlsFragment() {
        // Expects the controls fragment to be present and of this type, because the cast throws
        // otherwise; it then sets its buttons to the signed-in state.
        PlayerControllersFragment fragment =
                (PlayerControllersFragment) getFragmentManager().findFragmentById(R.id.controlls);
        fragment.setArrowButton();
        fragment.getAccountSettingsButton().setChecked(true);
        fragment.setAccountSettingsButton();
    }

    private void handleError(Exception e) {
        // Shows the exception message, stops publishing and tells the controls fragment; any
        // exception from these steps is dropped, so an error callback cannot throw in turn.
        try {
            Toast.makeText(
                    getApplicationContext(),
                    e.getMessage(),
                    Toast.LENGTH_SHORT
            ).show();
            publisher.stopPublish();

            mIStreamingState.streamingStopped();
        } catch (Exception ignored) {
        }
    }

    private void hideSystemUi() {
        // Sets only the fullscreen flag, which hides the status bar.
        final int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void handleTwitchCallback(Intent intent) {

        // An intent with no extras is ignored; otherwise the callback URL is read from the "url"
        // extra.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String myUrl = bundle.getString("url");
            Uri myUri = Uri.parse(myUrl);
            String token = myUri.getQueryParameter("access_token");
            String scope = myUri.getQueryParameter("scope");
            String state = myUri.getQueryParameter("state");
            final String storedState = PersistedPreferences.getInstance().getStringValue(this, "twitch_state", "");
            // Returns without storing a token unless the state in the URL equals the value saved
            // under twitch_state.
            if (state==null || !state.equals(storedState)) {
                return;
            }
            PersistedPreferences.getInstance().persistString(this, "twitch_access_token", token);
            Toast.makeText(this, "You are currently signed into TWITCH", Toast.LENGTH_SHORT).show();
            setupControlsFragment();
        }
    }

    private void applyStoredSettings() {
        final String rtmpPrefix = getResources().getString(R.string.stream_url);
        // The default URL needs deviceId, so initDeviceId must run before this method.
        String defaultUrl = rtmpPrefix + deviceId;
        saveLocally = PersistedPreferences.getInstance().getBooleanValue(this, "save_locally", true);
        streamUrl = PersistedPreferences.getInstance().getStringValue(this, "url", defaultUrl);
        // Stored in kbps and sent in bps, so the default 500 becomes 500000.
        int bitRate = PersistedPreferences.getInstance().getIntegerValue(this, "bitrate", 500);
        publisher.setVideoBitRate(bitRate * 1000);
        // Portrait and landscape each keep their own stored resolution.
        final String resolutionPref = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                "last_resolution" : "last_landscape_resolution";
        String resolution = PersistedPreferences.getInstance().getStringValue(this, resolutionPref, "640x480");
        // Splits "WxH" at the first x, so the default "640x480" gives width 640 and height 480;
        // the stored value must contain an x for the substrings to work.
        int initialWidth = Integer.parseInt(resolution.substring(0, resolution.indexOf("x")));
        int initialHeight = Integer.parseInt(resolution.substring(resolution.indexOf("x")+1));
        publisher.setVideoOutputResolution(initialWidth, initialHeight, getResources().getConfiguration().orientation);
    }

    @Override
    public void disableStreamToTwitch() {
        // Clearing this flag turns streaming to Twitch off in preferences.
        PersistedPreferences.getInstance().persistBoolean(this, "stream_to_twitch", false);
        // Falls back to the saved custom URL, or this device's default URL if none was saved.
        streamUrl = PersistedPreferences.getInstance().getStringValue(this, "url", getResources().getString(R.string.stream_url) + deviceId);
        // Removed, so onRtmpConnected no longer reports the stream as live on Twitch.
        PersistedPreferences.getInstance().persistString(this, "twitch_rtmp_url", null);

    }

    @Override
    public void disableVideoLocally() {
        saveLocally = false;
        PersistedPreferences.getInstance().persistBoolean(this, "save_locally", saveLocally);
    }

    @Override
    public void flipCamera() {
        // Switches only when the device reports more than one camera; with one camera nothing
        // happens.
        boolean multiCamera = Camera.getNumberOfCameras() > 1;
        if (multiCamera) {
            publisher.switchCamera();
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the back press to the first open fragment in the order settings, info, account,
        // then controls; each one must implement OnBackPressed. The activity's own back handling
        // is never called.
        if (getFragmentManager().findFragmentByTag("settings") != null) {
            ((OnBackPressed) getFragmentManager().findFragmentByTag("settings")).onBackPressed();
        } else if (getFragmentManager().findFragmentByTag("info") != null) {
            ((OnBackPressed) getFragmentManager().findFragmentByTag("info")).onBackPressed();
        } else if (getFragmentManager().findFragmentByTag("account") != null) {
            ((OnBackPressed) getFragmentManager().findFragmentByTag("account")).onBackPressed();
        }
        else if(getFragmentManager().findFragmentById(R.id.controlls) !=null ) {
            ((OnBackPressed) getFragmentManager().findFragmentById(R.id.controlls)).onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keep track of the display rotation and direction having changed:
        publisher.setScreenOrientation(newConfig.orientation);
        // It is necessary to reset the video size:
        final String resolutionPref = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ?
                "last_resolution" : "last_landscape_resolution";
        // Parses the stored resolution the same way as applyStoredSettings, but picks the key from
        // the new orientation.
        String resolution = PersistedPreferences.getInstance().getStringValue(this, resolutionPref, "640x480");
        int initialWidth = Integer.parseInt(resolution.substring(0, resolution.indexOf("x")));
        int initialHeight = Integer.parseInt(resolution.substring(resolution.indexOf("x")+1));
        publisher.setVideoOutputResolution(initialWidth, initialHeight, newConfig.orientation);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Disable screen dimming
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_main);

        // Allows every rotation the sensor reports.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        // Must come before any use of mCameraView, statusText or statusAlertView.
        ButterKnife.bind(this);

        hideSystemUi();

        initDeviceId();

        // The controls fragment must implement IStreamingState, or this cast throws.
        mIStreamingState = (IStreamingState) getFragmentManager().findFragmentById(R.id.controlls);

        // The handlers take this activity as their listener, which routes the callbacks below. The
        // publisher must exist before applyStoredSettings, because that method calls its setters.
        publisher = new QuabetiaPublisher(mCameraView, this);
        publisher.setEncoderHandler(new EncoderHandler(this));
        publisher.setRtmpHandler(new RtmpHandler(this));
        publisher.setRecordEventHandler(new RecordHandler(this));
        mCameraView.startCamera();

        applyStoredSettings();

        // Store an access token in persisted storage for future
        handleTwitchCallback(getIntent());

        // Stores the supported sizes for each orientation as string sets under separate keys. A
        // null list is only logged, and the earlier stored set stays as it was.
        List<String> resolutionsPort = Size.sizeArrayToStringArray(publisher.getSupportedPictureSizes(Configuration.ORIENTATION_PORTRAIT));
        if (resolutionsPort != null) {
            Set<String> resolutionSetPort = new HashSet<>(resolutionsPort);
            PersistedPreferences.getInstance().persistStringSet(this, "resolution_set", resolutionSetPort);
        } else {
            Log.e(logTag, "Supported resolutions list is null!");
        }

        List<String> resolutionsLand = Size.sizeArrayToStringArray(publisher.getSupportedPictureSizes(Configuration.ORIENTATION_LANDSCAPE));
        if (resolutionsLand != null) {
            Set<String> resolutionSetLand = new HashSet<>(resolutionsLand);
            PersistedPreferences.getInstance().persistStringSet(this, "resolution_landscape_set", resolutionSetLand);
        } else {
            Log.e(logTag, "Supported resolutions list is null!");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends any publishing and recording before the activity goes away.
        stopStreaming();
        // Lets a queued move finish, then ends the thread.
        executor.shutdown();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the camera facing before the camera is released.
        PersistedPreferences.getInstance().persistInteger(this, "last_camera_id", mCameraView.getCameraFacing());
        mCameraView.stopCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED);
        // With the camera permission, restarts the camera, puts the controls fragment into its
        // error state and stops streaming, so a resume never carries on an earlier stream; without
        // it, opens LoginRegisterActivity.
        if (hasPermission) {
            mCameraView.startCamera();
            mIStreamingState.streamingError();
            stopStreaming();
        } else {
            Intent intent = new Intent(this, LoginRegisterActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onRtmpAudioBitrateChanged(double bitrate) {
        // Truncates to int only to pick the units. For example, 1500.7 gives 1500, and 1500/1000 =
        // 1, so it is logged as 1.500700 kbps; 999 gives 0 and is logged as 999 bps.
        int rate = (int) bitrate;
        if ((rate / 1000) > 0) {
            Log.i(logTag, String.format("Audio bitrate: %f kbps", bitrate / 1000));
        } else {
            Log.i(logTag, String.format("Audio bitrate: %d bps", rate));
        }
    }

    @Override
    public void onRtmpConnected(final String msg) {
        setStatus(msg);
        // A stored Twitch RTMP URL, set by streamToTwitch, means the message reports the Twitch
        // stream instead of a playback link.
        String twitchUrl = PersistedPreferences.getInstance().getStringValue(this, "twitch_rtmp_url", null);
        if (twitchUrl == null) {
            // copyPlaybackLink compares against this exact text to decide whether tapping copies
            // the link.
            statusText.setText("Watch it here: " + getPlayUrl());
        } else {
            statusText.setText("Your stream is live on Twitch.");
        }

        mIStreamingState.streamingStarted();
    }

    @Override
    public void onRtmpConnecting(final String msg) {
        // Shown while connecting and hidden again in onRtmpDisconnected.
        statusAlertView.setVisibility(View.VISIBLE);
        setStatus(msg);
    }

    @Override
    public void onRtmpDisconnected() {
        setStatus("Disconnected");

        mIStreamingState.streamingStopped();
        statusAlertView.setVisibility(View.GONE);
    }

    @Override
    public void onRtmpVideoBitrateChanged(double bitrate) {
        // Uses the same unit choice as onRtmpAudioBitrateChanged.
        int rate = (int) bitrate;
        if ((rate / 1000) > 0) {
            Log.i(logTag, String.format("Video bitrate: %f kbps", bitrate / 1000));
        } else {
            Log.i(logTag, String.format("Video bitrate: %d bps", rate));
        }
    }

    @Override
    public void saveVideoLocally() {
        // Persisted so applyStoredSettings restores it on the next launch.
        saveLocally = true;
        PersistedPreferences.getInstance().persistBoolean(this, "save_locally", saveLocally);
    }

    @Override
    public void setAuthUrl(String url) {
        // Marks server auth as in use and stores the URL so the next launch streams there.
        PersistedPreferences.getInstance().persistBoolean(this, "use_server_auth", true);
        PersistedPreferences.getInstance().persistString(this, "url", url);
        streamUrl = url;
    }

    @Override
    public void setNewBitRate(int bitRate) {
        // Takes kbps, so 800 is sent as 800000 bps; it is stored in kbps, as applyStoredSettings
        // expects.
        publisher.setVideoBitRate(bitRate * 1000);
        PersistedPreferences.getInstance().persistInteger(this, "bitrate", bitRate);
    }

    @Override
    public void setNewLandscapeResolution(int width, int height) {
        // Applied right away only in landscape, but stored either way so applyStoredSettings or
        // onConfigurationChanged uses it next time landscape is active.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            publisher.setVideoOutputResolution(width, height, getResources().getConfiguration().orientation);
        }
        PersistedPreferences.getInstance().persistString(this, "last_landscape_resolution", width + "x" + height);
    }

    @Override
    public void setNewResolution(int width, int height) {
        // The portrait counterpart: applied now only in portrait, and always stored under
        // last_resolution.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            publisher.setVideoOutputResolution(width, height, getResources().getConfiguration().orientation);
        }
        PersistedPreferences.getInstance().persistString(this, "last_resolution", width + "x" + height);
    }

    @OnClick(R.id.status_text_view)
    public void copyPlaybackLink() {

        // Rebuilds the link text and copies only when the status line matches it exactly; any
        // other status makes a tap do nothing.
        String statusLine = statusText.getText().toString();
        String playUrl = getPlayUrl();
        String linkStatus = "Watch it here: " + playUrl;

        if (statusLine.equals(linkStatus)) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard gets the playback URL shown in the text.
            ClipData clip = ClipData.newPlainText("text", playUrl);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "Link has been copied to clipboard", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setUrl(String url) {
        streamUrl = url;
        PersistedPreferences.getInstance().persistString(this, "url", url);
    }

    @Override
    public void startStreaming() {
        // Publishing starts first. When saving locally, Android 10 and later use an app-specific
        // file name and older versions use Util.getVideoFileName, and then recording starts.
        publisher.startPublish(streamUrl);
        if (saveLocally) {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                recordingFileName = Util.getAppVideoFileName(this);
            }else {
                recordingFileName = Util.getVideoFileName();
            }
            publisher.startRecord(recordingFileName);
        }
    }

    @Override
    public void stopStreaming() {
        publisher.stopPublish();
        // A recording started while saving locally is ended even if saving was turned off since.
        if (saveLocally || recordingFileName != null) {
            publisher.stopRecord();
            // The field is cleared before the move is queued, so a second stop cannot queue the
            // same file again; the lambda uses the local copy because the field is now null. Below
            // Android 10 the file stays where it was recorded.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (recordingFileName != null) {
                    final String recordingPath = recordingFileName;
                    recordingFileName = null;
                    executor.execute(() -> publishRecording(recordingPath));
                }
            }
        }
    }

    @Override
    public void streamToTwitch() {
        // Builds the URL from the fixed ingest address plus the stored stream key. It is stored
        // under twitch_rtmp_url so onRtmpConnected shows the Twitch message.
        PersistedPreferences.getInstance().persistBoolean(this, "stream_to_twitch", true);
        final String twitchUrl = "rtmp://live.twitch.tv/app/";
        streamUrl = twitchUrl + PersistedPreferences.getInstance().getStringValue(this, "twitch_stream_key", "" );
        PersistedPreferences.getInstance().persistString(this, "twitch_rtmp_url", streamUrl);
    }

    @Override
    public void switchFlash() {
        // Toggles the torch using flashOn, which starts false and is never read back from the
        // camera.
        if (flashOn) {
            flashOn = false;
            mCameraView.stopTorch();
        } else {
            flashOn = true;
            mCameraView.startTorch();
        }
    }

    /**
     * Pinch zoom is already done inside CameraView, so nothing more happens here.
     */
    @Override
    public void onPinch(MotionEvent e) {
    }

    @Override
    public void onRtmpBitrateChanged(double bitrate) {

    }

    @Override
    public void onRtmpAuthenticating(String url) {

    }

    @Override
    public void onRtmpIOException(IOException e) {
        // Each RTMP, record and encoder exception callback goes to handleError.
        handleError(e);
    }

    @Override
    public void onRtmpSocketException(SocketException e) {
        handleError(e);
    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
        handleError(e);
    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {
        handleError(e);
    }

    @Override
    public void onRtmpVideoStreaming() {
    }

    @Override
    public void onRtmpAudioStreaming() {
    }

    @Override
    public void onRtmpStopped() {
        setStatus("Stopped");
    }

    private void publishRecording(String recordingFileName) {
        // Runs on the executor thread that stopStreaming queues it on.
        Util.moveRecordingToPublic(this, recordingFileName);
    }

    @Override
    public void onRecordPause() {
        Toast.makeText(getApplicationContext(), "Record paused", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordResume() {
        setStatus("Record resumed");
    }

    @Override
    public void onRecordStarted(String msg) {
        setStatus("Recording file: " + msg);
    }

    @Override
    public void onRecordFinished(String msg) {
        setStatus("MP4 file saved: " + msg);
    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException e) {
        handleError(e);
    }

    @Override
    public void onRecordIOException(IOException e) {
        handleError(e);
    }

    private void setStatus(final String status) {
        // Handler callbacks may arrive off the UI thread, so the text change is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText("Status :" + status);
            }
        });
    }

    @Override
    public void onEncodeIllegalArgumentException(IllegalArgumentException e) {
        handleError(e);
    }

    @Override
    public void onNetworkWeak() {

    }

    @Override
    public void onNetworkResume() {

    }

    @Override
    public void onRtmpVideoFpsChanged(double fps) {
        // log the fps for debugging and/or regulating purposes
        Log.i(logTag, String.format("Output Fps: %f", fps));
    }

    @Override
    public void audioMute() {
        publisher.setMute();
    }

    @Override
    public void enableLiveRotation(boolean on) {
    }

    @Override
    public void disableAuthUrl() {
        PersistedPreferences.getInstance().persistBoolean(this, "use_server_auth", false);
    }

    public boolean isFacingFront() {
        // True when the camera view reports the front-facing camera.
        return mCameraView.getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
}
