/*
 * Shows an information screen with five text rows that each start another screen. One row opens a
 * chooser to send an email whose subject is the app name, and the other four open web addresses
 * taken from string resources in WebActivity. onCreateView inflates the layout and has ButterKnife
 * fill the view fields and attach the @OnClick handlers. onCreate looks up the controls fragment,
 * and a back press uses it to reset the controls and unwind the back stack.
 */
package com.quabetia.broadcastme.main.streaming.menuFragments.info;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quabetia.broadcastme.OnBackPressed;
import com.quabetia.broadcastme.R;
import com.quabetia.broadcastme.WebActivity;
import com.quabetia.broadcastme.controlls.IButtonsEnable;

/**
 * Shows relevant information to the user
 *
 * Allows the user to open the contact email app
 */

public class InfoFragment extends Fragment implements OnBackPressed {

    /**
     * Controls fragment found by id in onCreate; it stays null if that fragment is absent, and
     * then onBackPressed does nothing.
     */
    private IButtonsEnable buttonsEnable;

    @BindView(R.id.get_in_touch)
    TextView getInTouch;
    @BindView(R.id.faq)
    TextView faq;
    @BindView(R.id.quabetia_streaming_tools)
    TextView tools;
    @BindView(R.id.terms_and_conditions)
    TextView termsAndConditions;
    @BindView(R.id.privacy_policy)
    TextView privacyPolicy;

    /**
     * Opens the mailer program
     */
    private void sendEmail(){

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The "message/rfc822" MIME type limits the chooser to apps that handle email messages.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
        try {
            // If no app can take the intent, the exception is caught and a short toast is shown
            // instead of crashing.
            startActivity(Intent.createChooser(emailIntent, "Send Email"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There are no email clients installed!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the relevant web page in the WebActivity
     *
     * @param url - to be opened
     */
    private void openWebPage(String url) {

        Intent intent = new Intent(getActivity(), WebActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * Unchecks the controls and pops the back stack up to and including the "RTMP" entry
     */
    public void onBackPressed(){

        // Both the reset and the pop happen only when the controls fragment was found.
        if(buttonsEnable != null) {
            buttonsEnable.setUnchecked(false, true, false);
            // POP_BACK_STACK_INCLUSIVE removes the "RTMP" entry as well as every entry added after
            // it.
            getFragmentManager().popBackStack("RTMP", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findFragmentById returns null when nothing has that id, and casting null succeeds. A
        // fragment that does not implement IButtonsEnable would throw ClassCastException here.
        buttonsEnable = (IButtonsEnable) getFragmentManager().findFragmentById(R.id.controlls);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info_fragment, container, false);
        // Binding must come after inflation because it finds the annotated ids inside the new
        // view.
        ButterKnife.bind(this, view);
        return view;
    }

    @OnClick(R.id.get_in_touch)
    public void setGetInTouch(){
        sendEmail();
    }

    @OnClick(R.id.faq)
    public void setFaq(){
        openWebPage(getResources().getString(R.string.faq_url));
    }

    @OnClick(R.id.quabetia_streaming_tools)
    public void setTools(){
        openWebPage(getResources().getString(R.string.quabetia_streaming_tools));
    }

    @OnClick(R.id.terms_and_conditions)
    public void setTermsAndConditions(){
        openWebPage(getResources().getString(R.string.terms_and_conditions_url));
    }

    @OnClick(R.id.privacy_policy)
    public void setPrivacyPolicy(){
        openWebPage(getResources().getString(R.string.privacy_policy_url));
    }
}
