/*
 * Drives the streaming control overlay, switching between a primary bar (start/stop button and
 * arrow) and a secondary menu bar. It forwards camera, flash, microphone and stream actions to the
 * hosting activity through PlayerControllerProvider, and opens account, help or settings fragments
 * into R.id.container under the back stack name "RTMP". The start button's tag holds the stream
 * state: 1 means the next click starts, 0 means it stops. After each start or stop click the
 * button stays disabled until an IStreamingState callback enables it again. The activity must
 * implement PlayerControllerProvider, and the flash handler also casts it to StreamerActivity.
 */
package com.quabetia.broadcastme.controlls;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.google.firebase.auth.FirebaseAuth;
import com.quabetia.broadcastme.IStreamingState;
import com.quabetia.broadcastme.OnBackPressed;
import com.quabetia.broadcastme.R;
import com.quabetia.broadcastme.main.streaming.StreamerActivity;
import com.quabetia.broadcastme.main.streaming.menuFragments.account.AccountFragment;
import com.quabetia.broadcastme.main.streaming.menuFragments.info.InfoFragment;
import com.quabetia.broadcastme.main.streaming.menuFragments.settings.SettingsFragment;
import com.quabetia.broadcastme.util.PersistedPreferences;

public class PlayerControllersFragment extends Fragment implements IStreamingState, OnBackPressed, IButtonsEnable {

    @BindView(R.id.start_streaming) ImageView startStreaming;
    @BindView(R.id.close_button) ImageView closeButton;
    @BindView(R.id.flip_camera_button)
    ImageView flipCameraButton;
    @BindView(R.id.flash_button)
    ToggleButton flashButton;
    @BindView(R.id.help_button) ToggleButton helpButton;
    @BindView(R.id.account_settings_button) ToggleButton accountSettingsButton;
    @BindView(R.id.mic_button) ToggleButton microphoneButton;
    @BindView(R.id.arrow_button) RelativeLayout arrowButton;
    @BindView(R.id.secondary_controls) RelativeLayout secondaryControlsLayout;
    @BindView(R.id.primary_controls) RelativeLayout primaryControlsLayout;
    @BindView(R.id.close_layout) View closeLayout;
    @BindView(R.id.settings_button) ToggleButton settingsButton;
    @BindView(R.id.chronometer) Chronometer chronometer;

    /**
     * Static, so it is shared by every instance; set true when the secondary bar opens and false
     * whenever the primary bar is restored.
     */
    public static boolean isVisible = false;

    /**
     * The hosting activity, cast once in onCreate; every camera, flash, mic and stream action goes
     * through it.
     */
    private PlayerControllerProvider controllerProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the activity does not implement PlayerControllerProvider,
        // so the fragment can only be hosted by such an activity.
        controllerProvider = (PlayerControllerProvider) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_controllers, container, false);
        // Must run before any bound field is touched; until then every view field below is null.
        ButterKnife.bind(this, view);

        // set tag that streaming will start/stop on startStreaming click
        startStreaming.setTag(1);

        // uncheck menu buttons
        settingsButton.setChecked(false);
        helpButton.setChecked(false);
        return view;
    }


// ===========================================================
// Methods of butterknife, button listeners
// ===========================================================

    // flip camera ====================================================
       @OnClick(value = {R.id.flip_camera_button, R.id.camera_button})
       @Optional
    public void setFlipCameraButton() {
           // Reached from flip_camera_button and, when the layout has one, camera_button;
           // @Optional lets the binding skip camera_button if it is absent.
           controllerProvider.flipCamera();
    }

     // close secondary layout, ===========================================

    @OnClick(R.id.close_button)
    public void setCloseButton() {
        // Both the close icon and a tap on the close layout end in the same restore path.
        showPrimaryControls();
    }

    @OnClick(R.id.close_layout)
    public void setCloseLayout() {
        showPrimaryControls();
    }

    //  arrow button ======================================================
    @OnClick(R.id.arrow_button)
    public void setArrowButton() {
        isVisible = true;
        // Start/stop is disabled while the menu bar is open, so streaming cannot be toggled from
        // behind the menu; showPrimaryControls and onBackPressed enable it again.
        startStreaming.setEnabled(false);
        primaryControlsLayout.setVisibility(View.GONE);
        secondaryControlsLayout.setVisibility(View.VISIBLE);
        arrowButton.setVisibility(View.INVISIBLE);
    }

    // mute microphone ====================================================
    @OnClick(R.id.mic_button)
    public void setMicrophoneButton() {
        controllerProvider.audioMute();
    }

    // turn on/off flash ===================================================
    @OnClick(value = {R.id.flash_button, R.id.flash_button_menu})
    @Optional
    public void setFlashButton() {
        // With the front camera active the button is forced back to checked and switchFlash is not
        // called, so the provider only ever toggles flash for the rear camera.
        if (((StreamerActivity) getActivity()).isFacingFront()) {
            flashButton.setChecked(true);
        } else {
            controllerProvider.switchFlash();
        }
    }

    // set account settings =================================================
    @OnClick(R.id.account_settings_button)
    public void setAccountSettingsButton() {
        // A ToggleButton flips its checked state before the click handler runs, so isChecked here
        // is the new state: true means the user just opened this menu.
        if (accountSettingsButton.isChecked()) {
            // in this case we check account button only, so first uncheck other buttons
            uncheckMenuButtons();
            // then open new fragment (accountSettings in this case)
            accountSettingsButton.setChecked(true);
            // Replaces whatever menu fragment is in the container and pushes another "RTMP" back
            // stack entry.
            showFragment(new AccountFragment(), "account");

        } else {
            // Inclusive pop removes the consecutive "RTMP" entries at the top of the stack; after
            // opening help and then account there are two, and both are popped, leaving the
            // container as it was before any menu opened.
            getFragmentManager().popBackStack("RTMP", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    // set help menu ====================================================
    @OnClick(R.id.help_button)
    public void setHelpButton() {

        if (helpButton.isChecked()) {
            uncheckMenuButtons();
            helpButton.setChecked(true);
            showFragment(new InfoFragment(), "info");
        } else {
            getFragmentManager().popBackStack("RTMP", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    // set settings menu ================================================
    @OnClick(R.id.settings_button)
    public void setSettingsButton() {

        if (settingsButton.isChecked()) {
            uncheckMenuButtons();
            settingsButton.setChecked(true);
            showFragment(new SettingsFragment(), "settings");
        } else {
            getFragmentManager().popBackStack("RTMP", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    // start/stop streaming ================================================
    @OnClick(R.id.start_streaming)
    public void setStartStreaming() {

        // The instanceof checks keep a null or non-Integer tag from unboxing; with any other tag
        // the click does nothing.
        if(startStreaming.getTag() instanceof Integer && (Integer) startStreaming.getTag() == 1) {
            startStreaming.setEnabled(false);
            // Start branch: button disabled, stop icon shown, arrow hidden so the menu cannot open
            // while live, and the chronometer restarts at zero because its base is set to the
            // current elapsed time.
            startStreaming.setBackground(getActivity().getResources().getDrawable(R.drawable.stop_rec));
            arrowButton.setVisibility(View.GONE);
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
            controllerProvider.startStreaming();
            // Tag flipped after the provider call, so the next click takes the stop branch.
            startStreaming.setTag(0);

        } else if(startStreaming.getTag() instanceof Integer && (Integer) startStreaming.getTag() == 0) {
            // Stop branch mirrors start: timer reset, button disabled until streamingStopped,
            // start icon and arrow restored, tag back to 1.
            stopChronometer();
            startStreaming.setEnabled(false);
            startStreaming.setBackground(getActivity().getResources().getDrawable(R.drawable.start_rec));
            controllerProvider.stopStreaming();
            startStreaming.setTag(1);
            arrowButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the first true flag is handled: (true, true, false) unchecks settings alone. This only
     * changes the toggle state and pops no fragments.
     */
    @Override
    public void setUnchecked(boolean isSettings, boolean isHelp, boolean isAccount) {
        if (isSettings) {
            settingsButton.setChecked(false);
        } else if (isHelp) {
            helpButton.setChecked(false);
        } else if (isAccount) {
            accountSettingsButton.setChecked(false);
        }
    }

// ===================================================
// Private methods
// ===================================================

    private void showPrimaryControls() {
        // If a menu fragment is showing, it is popped and all toggles are cleared before the
        // primary bar returns, so no toggle stays checked over an empty container.
        if (helpButton.isChecked() || settingsButton.isChecked() || accountSettingsButton.isChecked()) {
            uncheckMenuButtons();
            getFragmentManager().popBackStack("RTMP", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        isVisible=false;
        primaryControlsLayout.setVisibility(View.VISIBLE);
        secondaryControlsLayout.setVisibility(View.INVISIBLE);
        arrowButton.setVisibility(View.VISIBLE);
        startStreaming.setEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // With the primary bar visible, back asks whether to quit. With the secondary bar visible,
        // back restores the primary bar like showPrimaryControls, but leaves toggles and menu
        // fragments in place. If neither is visible, nothing happens.
        if(primaryControlsLayout.getVisibility() == View.VISIBLE) {
            showQuitDialog();
        } else if(secondaryControlsLayout.getVisibility() == View.VISIBLE) {
            isVisible=false;
            primaryControlsLayout.setVisibility(View.VISIBLE);
            secondaryControlsLayout.setVisibility(View.INVISIBLE);
            arrowButton.setVisibility(View.VISIBLE);
            startStreaming.setEnabled(true);
        }
    }

    private void showQuitDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.quit_alert_dialog);

        Button yesButton = dialog.findViewById(R.id.yes_button);
        Button cancelButton = dialog.findViewById(R.id.cancel_button);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no signed-in Firebase user, stored preferences are cleared before the
                // activity finishes.
                if(FirebaseAuth.getInstance().getCurrentUser() == null) {
                    PersistedPreferences.getInstance().clearPreferences(getActivity());
                }
                dialog.dismiss();
                // Finishing the activity closes the whole streaming screen, not only this
                // fragment.
                getActivity().finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Every menu fragment shares the back stack name "RTMP", which is what lets one inclusive pop
     * clear them all; the title is the fragment tag.
     */
    private void showFragment(Fragment fragment, String title) {
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment, title);
        fragmentTransaction.addToBackStack("RTMP");
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();
    }

    // when open a fragment like accountsettings
    // the check on "help" or "settings" should unchecked.
    private void uncheckMenuButtons() {
        // setChecked does not fire click listeners, so clearing the toggles here does not re-enter
        // the menu handlers.
        helpButton.setChecked(false);
        settingsButton.setChecked(false);
        accountSettingsButton.setChecked(false);
    }

    private void stopChronometer() {
        // Setting the base to now redraws the display at zero before ticking stops, so a stopped
        // timer shows 00:00 and not the last duration.
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.stop();
    }

// =======================================================
// IStreamingState callbacks
// =======================================================
    @Override
    public void streamingStarted() {
        // Re-enables the button that setStartStreaming disabled, once the activity reports the
        // stream is live.
        startStreaming.setEnabled(true);
    }

    @Override
    public void streamingStopped() {
        startStreaming.setEnabled(true);
    }

    @Override
    public void streamingError() {
        // Puts the controls back into the idle state (tag 1, start icon, arrow shown) without
        // calling stopStreaming, so the next click starts a new stream.
        stopChronometer();
        startStreaming.setEnabled(true);
        startStreaming.setTag(1);
        startStreaming.setBackground(getActivity().getResources().getDrawable(R.drawable.start_rec));
        arrowButton.setVisibility(View.VISIBLE);
    }

// =======================================================
// Public methods
// =======================================================
    public ToggleButton getAccountSettingsButton() {
        // Gives outside code direct access to the account toggle, for example to change its
        // checked state.
        return accountSettingsButton;
    }
}
