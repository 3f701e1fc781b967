/*
 * Account screen that shows the signed-in Firebase user and the linked Twitch channel, and lets
 * the user sign in to or out of either. onCreateView binds the views and picks each row's state.
 * If a Twitch access token is stored, it asks UserPresenterImplementation for the channel, and the
 * answer comes back through setTwitchUserDetails. PersistedPreferences is the shared store for the
 * token, the cached email, the stream key and the login state value. Both sign-in actions start
 * another activity and finish the current one.
 */
package com.quabetia.broadcastme.main.streaming.menuFragments.account;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.quabetia.broadcastme.OnBackPressed;
import com.quabetia.broadcastme.R;
import com.quabetia.broadcastme.WebActivity;
import com.quabetia.broadcastme.controlls.IButtonsEnable;
import com.quabetia.broadcastme.main.register.LoginRegisterActivity;
import com.quabetia.broadcastme.main.streaming.menuFragments.account.twitch.AccountFragmentView;
import com.quabetia.broadcastme.main.streaming.menuFragments.account.twitch.TwitchResponseContent;
import com.quabetia.broadcastme.main.streaming.menuFragments.account.twitch.UserPresenter;
import com.quabetia.broadcastme.main.streaming.menuFragments.account.twitch.UserPresenterImplementation;
import com.quabetia.broadcastme.util.PersistedPreferences;

import java.security.SecureRandom;
import java.util.Random;

public class AccountFragment extends Fragment implements OnBackPressed, AccountFragmentView {

    @BindView(R.id.root_view)
    RelativeLayout rootView;

    @BindView(R.id.username_value)
    TextView userName;

    @BindView(R.id.log_in_text)
    TextView logInText;

    @BindView(R.id.twitch_username_value)
    TextView twitchUserName;

    @BindView(R.id.twitch_log_in_text)
    TextView twitchLogInText;
    /**
     * Looked up in onCreate; null when no fragment sits at R.id.controlls, and then back presses
     * do nothing here.
     */
    private IButtonsEnable controlsFragment;

    /**
     * Created anew in each onCreateView and cancelled in onDestroyView.
     */
    private UserPresenter userPresenter;

    /**
     * Builds an 18-character value from uppercase letters and digits. It stores the value under
     * "twitch_state" before returning it, so the value put in the authorize URL can still be read
     * after this activity finishes.
     */
    private String createTwitchState() {
        StringBuilder sb = new StringBuilder();
        String alphabetNum = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        Random r = new SecureRandom();

        while (sb.length() < 18) {
            // nextFloat lies in [0, 1), so the index falls in 0..35; for example, 0.5 * 36 = 18
            // picks 'S'.
            sb.append(alphabetNum.charAt((int) (r.nextFloat() * alphabetNum.length())));
        }

        String state = sb.toString();

        PersistedPreferences.getInstance().persistString(getActivity(), "twitch_state", state);

        return state;
    }

    /**
     * Precondition: FirebaseAuth has a current user, otherwise getEmail throws; onCreateView
     * checks this before calling.
     */
    private void showLoggedInUser() {
        logInText.setVisibility(View.GONE);
        userName.setVisibility(View.VISIBLE);
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser user = mAuth.getCurrentUser();
        String email = user.getEmail();
        userName.setText(email);
    }

    private void showLoggedOutUser() {
        logInText.setVisibility(View.VISIBLE);
        userName.setVisibility(View.GONE);
    }


    @OnClick(R.id.log_in_text)
    public void logInAction() {
        // Finishing the host activity means pressing back on the login screen does not return
        // here.
        Intent intent = new Intent(getActivity(), LoginRegisterActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    @OnClick(R.id.twitch_log_in_text)
    public void logInTwitch() {
        Intent intent = new Intent(getActivity(), WebActivity.class);
        // A fresh state is made on every tap and replaces the stored one; force_verify=true makes
        // Twitch prompt again even if access was granted before.
        intent.putExtra("url", "https://api.twitch.tv/kraken/oauth2/authorize?response_type=token&client_id=YOUR_TWITCH_CLIENT_ID&redirect_uri=http://redirect.example/com.twitchauth.apps.YOUR_TWITCH_CLIENT_ID&scope=channel_read" + "&state=" + createTwitchState() + "&force_verify=true");
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Full sign-out that ends the Firebase session, calls clearPreferences and resets both rows to
     * their logged-out state. It is reached only from the dialog in userNameAction, unlike the
     * Twitch dialog, which calls clearTwitchInfo and leaves the Firebase session alone.
     */
    public void logOutAction() {
        FirebaseAuth.getInstance().signOut();
        PersistedPreferences.getInstance().clearPreferences(getActivity());
        showLoggedOutUser();
        showTwitchLoggedOut();
    }

    @Override
    public void onBackPressed() {
        // Without the controls fragment, the back press is ignored.
        if (controlsFragment != null) {
            controlsFragment.setUnchecked(false, false, true);
            // POP_BACK_STACK_INCLUSIVE pops the "RTMP" entry itself along with everything above it.
            getFragmentManager().popBackStack("RTMP", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException if the fragment at that id does not implement
        // IButtonsEnable.
        controlsFragment = (IButtonsEnable) getFragmentManager().findFragmentById(R.id.controlls);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        // Must come before any view access below, because the @BindView fields stay null until
        // then.
        ButterKnife.bind(this, view);

        // Created before the token check so that getUserDetails below has a presenter to call.
        userPresenter = new UserPresenterImplementation(this);

        if (FirebaseAuth.getInstance().getCurrentUser() != null)
            showLoggedInUser();
        else
            showLoggedOutUser();

        String accessToken = PersistedPreferences.getInstance().getStringValue(getActivity(), "twitch_access_token", null);
        if (accessToken != null) {
            userPresenter.getUserDetails(accessToken);
            // Shows the email cached by an earlier setTwitchUserDetails at once, or an empty
            // string if there is none; the network answer overwrites it later.
            showTwitchUser(PersistedPreferences.getInstance().getStringValue(getActivity(), "twitch_email", ""));
        } else
            showTwitchLoggedOut();

        return view;
    }

    /**
     * The lookup started in onCreateView ends with the view, so no result arrives once the
     * fragment is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        userPresenter.unsubscribe();
    }

    @Override
    public void setTwitchUserDetails(TwitchResponseContent tw) {
        showTwitchUser(tw.getEmail());
        // Each fresh channel lookup resets the stream-to-Twitch flag to false and replaces the
        // cached stream key and email, which onCreateView reads next time.
        PersistedPreferences.getInstance().persistBoolean(getActivity(), "stream_to_twitch", false);
        PersistedPreferences.getInstance().persistString(getActivity(), "twitch_stream_key", tw.getStream_key());
        PersistedPreferences.getInstance().persistString(getActivity(), "twitch_email", tw.getEmail());
    }

    @Override
    public void showTwitchError(String error) {

    }

    private void showTwitchLoggedOut() {
        twitchLogInText.setVisibility(View.VISIBLE);
        twitchUserName.setVisibility(View.GONE);
    }

    private void showTwitchUser(String username) {
        twitchLogInText.setVisibility(View.GONE);

        twitchUserName.setText(username);
        twitchUserName.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.twitch_username_value)
    public void twitchUserNameAction() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // requestWindowFeature has to run before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.log_out_dialog);

        Button logOut = dialog.findViewById(R.id.log_out_button);
        Button cancel = dialog.findViewById(R.id.alert_cancel);

        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the Twitch data is dropped; the Firebase session stays.
                PersistedPreferences.getInstance().clearTwitchInfo(getActivity());
                showTwitchLoggedOut();
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @OnClick(R.id.username_value)
    public void userNameAction() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.log_out_dialog);

        Button logOut = dialog.findViewById(R.id.log_out_button);
        Button cancel = dialog.findViewById(R.id.alert_cancel);

        logOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // logOutAction also resets the Twitch row.
                logOutAction();
                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
