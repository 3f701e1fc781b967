package com.quabetia.broadcastme.main;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.quabetia.broadcastme.R;
import com.quabetia.broadcastme.main.intro.TutorialActivity;
import com.quabetia.broadcastme.main.streaming.StreamerActivity;
import com.quabetia.broadcastme.util.PersistedPreferences;

import java.util.List;

/**
 * Entry screen. On the first run it opens the tutorial. On later runs it waits until camera and
 * microphone permission are granted, then moves on to StreamerActivity.
 */
public class SplashscreenActivity extends AppCompatActivity {

    private boolean tutorialShown = false;
    private final Handler handler = new Handler();

    /**
     * Asks for CAMERA and RECORD_AUDIO together. It returns at once while a Dexter request is in
     * progress, so repeated resumes and retries don't stack dialogs. If either permission is
     * refused, a toast is shown and the request is made again, unless one was refused for good;
     * then the next resume asks again. The streamer opens only once both are granted.
     */
    private void checkAllPermissions() {
        if (Dexter.isRequestOngoing()) {
            return;
        }
        Dexter.checkPermissions(new MultiplePermissionsListener() {
            @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    launchStreamerAfterDelay();
                } else {
                    Toast.makeText(SplashscreenActivity.this, "Please allow all the permissions in order for BroadcastMe to function correctly!", Toast.LENGTH_LONG).show();
                    if (!report.isAnyPermissionPermanentlyDenied()) {
                        checkAllPermissions();
                    }
                }
            }

            // Go on with the system dialog without showing a rationale screen.
            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.continuePermissionRequest();
            }
        },  Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO);
    }

    private void startStreamerActivity() {
        Intent i = new Intent(SplashscreenActivity.this, StreamerActivity.class);
        startActivity(i);

        // Enter animation for StreamerActivity, exit animation for this activity (see res/anim).
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);

        // Close the activity so the user won't able to go back this activity pressing Back button
        finish();
    }

    /**
     * The Handler is created with the activity on the main thread, so the check runs there 2000 ms
     * later; onPause drops it, and onResume posts it again.
     */
    private void retryPermissionCheckLater() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAllPermissions();
            }
        }, 2000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        ButterKnife.bind(this);
        // Dexter must be initialized before isRequestOngoing or checkPermissions is called.
        Dexter.initialize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the tutorial starts, so it opens only once. When the user
        // comes back from it, onResume runs again with the flag false and the permission check
        // begins.
        if(isFirstTime()) {
            tutorialShown = true;
            setFirstTime(false);
            Intent i = new Intent(SplashscreenActivity.this, TutorialActivity.class);
            startActivity(i);
        } else {
            retryPermissionCheckLater();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * A missing key counts as the first run.
     */
    private boolean isFirstTime() {
        return PersistedPreferences.getInstance().getBooleanValue(this, "first_time", true);
    }

    /**
     * Waits 500 ms before switching screens.
     */
    private void launchStreamerAfterDelay() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startStreamerActivity();
            }
        }, 500);
    }

    private void setFirstTime(boolean firstTime) {
        PersistedPreferences.getInstance().persistBoolean(this, "first_time", firstTime);
    }
}
