/*
 * Runs the sign-in screen. It swaps log-in, forgot-password and reset-password fragments into a
 * single container, and opens the streamer either once a user is signed in or after a
 * permission-checked skip. It also opens the tutorial on first run and whenever the logo is
 * tapped. onCreate binds the views, starts the tutorial if needed, builds the auth listener, puts
 * up the log-in page, handles any reset link in the launch intent and seeds default stream
 * settings. The auth listener is added in onStart and removed in onStop, so sign-in changes are
 * acted on only while the activity is visible.
 */
package com.quabetia.broadcastme.main.register;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.quabetia.broadcastme.R;
import com.quabetia.broadcastme.main.intro.TutorialActivity;
import com.quabetia.broadcastme.main.register.fragments.ForgotPasswordFragment;
import com.quabetia.broadcastme.main.register.fragments.LogInFragment;
import com.quabetia.broadcastme.main.register.fragments.ResetPasswordFragment;
import com.quabetia.broadcastme.main.streaming.StreamerActivity;
import com.quabetia.broadcastme.util.PersistedPreferences;

import java.util.Collections;
import java.util.List;

public class LoginRegisterActivity extends Activity {

    private FirebaseAuth firebaseAuth;
    /**
     * Built in onCreate, before onStart registers it with firebaseAuth.
     */
    private FirebaseAuth.AuthStateListener authStateListener;

    /**
     * Filled in when onCreate calls ButterKnife.bind; each of these ids must exist in the layout,
     * or binding throws.
     */
    @BindView(R.id.broadcast_me_text)    TextView broadcastMeTextView;
    @BindView(R.id.logo_text)            TextView logoTextView;
    @BindView(R.id.dev_edition_text)     TextView developerEditionTextView;
    @BindView(R.id.skip_text)            TextView skipTextView;
    @BindView(R.id.start_streaming)      TextView startStreamingTextView;

    /**
     * Skip leads to the streamer without signing in, but only after the permissions are granted.
     */
    @OnClick(R.id.skip_this)
    public void skipAction() {
        checkPermissionsForStreamer();
    }

    /**
     * Same as the splash check, but with WRITE_EXTERNAL_STORAGE added. It returns while a request
     * is ongoing and asks again after each refusal, unless one was refused for good; then the
     * next tap on skip asks again.
     */
    private void checkPermissionsForStreamer() {
        if (Dexter.isRequestOngoing()) {
            return;
        }
        Dexter.checkPermissions(new MultiplePermissionsListener() {
            @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    openStreamerDelayed();
                } else {
                    Toast.makeText(LoginRegisterActivity.this, "Please allow all the permissions in order for BroadcastMe to function correctly!", Toast.LENGTH_LONG).show();
                    if (!report.isAnyPermissionPermanentlyDenied()) {
                        checkPermissionsForStreamer();
                    }
                }
            }
            @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                token.continuePermissionRequest();
            }
        }, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    /**
     * The fade pair must follow startActivity to apply to this transition; finish removes this
     * screen from the back stack.
     */
    private void startStreamerActivity() {
        Intent i = new Intent(LoginRegisterActivity.this, StreamerActivity.class);
        startActivity(i);
        // Enter animation for StreamerActivity, exit animation for this activity (see res/anim).
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
        // Close the activity so the user won't able to go back this activity pressing Back button
        finish();
    }

    /**
     * Public so the password pages can use it: the small logo is hidden and the full title and
     * edition text are shown instead.
     */
    public void showViews() {
        broadcastMeTextView.setVisibility(View.VISIBLE);
        logoTextView.setVisibility(View.GONE);
        developerEditionTextView.setVisibility(View.VISIBLE);
    }

    /**
     * The log-in page's header is the logo alone.
     */
    private void showLogoOnly() {
        logoTextView.setVisibility(View.VISIBLE);
        broadcastMeTextView.setVisibility(View.GONE);
        developerEditionTextView.setVisibility(View.GONE);
    }

    private String getResetCode(Intent intent) {
        Uri uri = intent.getData();
        // The caller has already checked that the intent carries data; a link without this query
        // parameter yields null, which is passed on as the reset code.
        return uri.getQueryParameter("oobCode");
    }

    private void handleResetIntent(Intent intent) {
        // A normal launch carries no data, so the log-in page stays as it is.
        if(intent.getData() == null) {
            return;
        }
        String resetCode = getResetCode(intent);
        goToResetPasswordFragment(resetCode);
    }

    /**
     * The three faces are loaded from app assets on each onCreate; the logo and the two headline
     * texts share the bold face.
     */
    private void applyFonts() {
        Typeface lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/Lato/Lato-Light.ttf");
        Typeface italicTypeface = Typeface.createFromAsset(getAssets(), "fonts/Lato/Lato-Italic.ttf");
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Lato/Lato-Bold.ttf");
        logoTextView.setTypeface(boldTypeface);
        skipTextView.setTypeface(lightTypeface);
        startStreamingTextView.setTypeface(italicTypeface);
        broadcastMeTextView.setTypeface(boldTypeface);
        developerEditionTextView.setTypeface(boldTypeface);
    }

    @SuppressLint("HardwareIds")
    private void initDefaultSettings() {
        // The device id is stored on every call and appended to the default stream URL, which
        // gives each device its own path.
        String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String rtmpUrl = "rtmp://rtmp.broadcast.example/live/" + device_id;
        PersistedPreferences.getInstance().persistString(this, "device_id", device_id);

        // No stored url means the settings were never seeded or have been cleared, so the defaults
        // are written only then, and values the user chose survive later calls.
        String firstTimeAppRun = PersistedPreferences.getInstance().getStringValue(this, "url", null);
        if (firstTimeAppRun == null) {
            int default_bitrate = 500;
            PersistedPreferences.getInstance().persistString(this, "url", rtmpUrl);
            // Resolutions are stored as one-element sets: 640x480 for both portrait and landscape.
            PersistedPreferences.getInstance().persistStringSet(this, "resolution_set", Collections.singleton("640x480"));
            PersistedPreferences.getInstance().persistStringSet(this, "resolution_landscape_set", Collections.singleton("640x480"));
            PersistedPreferences.getInstance().persistInteger(this, "bitrate", default_bitrate);
            PersistedPreferences.getInstance().persistBoolean(this, "use_server_auth", false);
            PersistedPreferences.getInstance().persistBoolean(this, "save_locally", false);
        }
    }

    /**
     * The email is handed over under the key email. The page replaces whatever is in the container
     * and is pushed onto the back stack, so Back returns to the log-in page.
     */
    public void goToForgotPasswordFragment(String email) {
        showViews();
        Fragment forgotPasswordFragment = new ForgotPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("email", email);
        forgotPasswordFragment.setArguments(bundle);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content, forgotPasswordFragment, "ForgotPasswordFragment");
        ft.addToBackStack("ForgotPasswordFragment");
        ft.commit();
    }

    public void goToLogInFragment() {
        showLogoOnly();
        // Popping every back-stack entry first leaves the log-in page as the only entry, so Back
        // then leaves the activity instead of reopening a password page.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment logInFragment = new LogInFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content, logInFragment, "LogInFragment");
        ft.commit();
    }

    /**
     * The reset code goes in under the key code and may be null; this is stacked like the
     * forgot-password page.
     */
    public void goToResetPasswordFragment(String resetCode) {
        showViews();
        Fragment resetPasswordFragment = new ResetPasswordFragment();
        Bundle bundle = new Bundle();
        bundle.putString("code", resetCode);
        resetPasswordFragment.setArguments(bundle);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content, resetPasswordFragment, "ResetPasswordFragment");
        ft.addToBackStack("ResetPasswordFragment");
        ft.commit();
    }

    @OnClick(R.id.logo_text)
    public void goToTutorial() {
        Intent i = new Intent(LoginRegisterActivity.this, TutorialActivity.class);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);
        ButterKnife.bind(this);
        Dexter.initialize(this);
        // first_time counts as true until it is stored. It is set to false before the tutorial
        // starts, so the tutorial appears only once, even if the user leaves it early.
        if(isFirstTime()) {
            setFirstTime(false);
            Intent i = new Intent(LoginRegisterActivity.this, TutorialActivity.class);
            startActivity(i);
        }
        // Both must be ready here, because onStart, which runs next, registers the listener.
        firebaseAuth = FirebaseAuth.getInstance();
        setupAuthListener();
        applyFonts();
        showLogoOnly();
        goToLogInFragment();
        // This runs after the log-in page is placed, so a reset page lands on top of it and Back
        // returns to log-in.
        handleResetIntent(getIntent());
        initDefaultSettings();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reset link delivered to this existing instance is shown the same way as one in the
        // launch intent.
        handleResetIntent(intent);
    }

    private void setupAuthListener() {
        authStateListener = new FirebaseAuth.AuthStateListener() {
            // Firebase calls this when the listener is registered and on every sign-in change. A
            // signed-in user goes straight to the streamer, which finishes this activity. A
            // signed-out state clears the stored preferences and then seeds the defaults again
            // through initDefaultSettings.
            @Override public void onAuthStateChanged(@NonNull FirebaseAuth auth) {
                FirebaseUser firebaseUser = auth.getCurrentUser();
                if (firebaseUser != null) {
                    // User is signed in
                    startStreamerActivity();
                    Toast.makeText(getApplicationContext(), "You are currently signed in", Toast.LENGTH_LONG).show();
                    Log.d("LoginRegisterActivity", "onAuthStateChanged:signed_in:" + firebaseUser.getUid());
                } else {
                    // User is signed out
                    Log.d("LoginRegisterActivity", "onAuthStateChanged:signed_out");
                    PersistedPreferences.getInstance().clearPreferences(LoginRegisterActivity.this);
                    initDefaultSettings();
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStart adds the listener without a check, relying on onCreate having already built it.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    private boolean isFirstTime() {
        return PersistedPreferences.getInstance().getBooleanValue(this, "first_time", true);
    }

    private void openStreamerDelayed() {
        // The Handler is created on the main thread, so startStreamerActivity runs there 500 ms
        // after the permissions are granted.
        new Handler().postDelayed(new Runnable() {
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
