/*
 * Lets the user request a password-reset e-mail through Firebase Auth. onCreateView inflates the
 * layout and binds the views with ButterKnife. It then applies the light font and copies any
 * "email" argument into the input before it fetches the auth instance. A click on the reset button
 * reads the input: a non-empty address goes to sendPasswordResetEmail, and an empty one only
 * restyles the field. Success shows a toast and asks the host LoginRegisterActivity to return to
 * the log-in screen; failure restyles the field and toasts the exception message.
 */
package com.quabetia.broadcastme.main.register.fragments;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.quabetia.broadcastme.R;
import com.quabetia.broadcastme.main.register.LoginRegisterActivity;
import com.quabetia.broadcastme.util.Util;

public class ForgotPasswordFragment extends Fragment{


  /**
   * Holds the last address read on a click. It is reset to "" in onCreateView, and the parameter
   * of sendResetEmail shadows it.
   */
  private String email;

  @BindView(R.id.email_edit_text)
  EditText emailEditText;
  @BindView(R.id.explanation_text)
  TextView explanationTextView;

  private FirebaseAuth firebaseAuth;


  public ForgotPasswordFragment() { }

  /**
   * Changes the background, text and hint colour to the error style; nothing in this class
   * restores the earlier style, so the field stays red after a later valid entry.
   */
  private void markFieldInError(EditText editText){

    editText.setBackground(getResources().getDrawable(R.drawable.error_field));
    editText.setTextColor(getResources().getColor(R.color.errorRed));
    editText.setHintTextColor(getResources().getColor(R.color.errorRed));
  }

  /**
   * The field stays empty when there is no argument bundle or when the "email" value fails
   * Util.isNotEmpty. This must run after ButterKnife.bind, since emailEditText is unset before it.
   */
  private void prefillEmail(){
    if(getArguments()!=null){
      String emailLogInScreen = getArguments().getString("email");
      if(Util.isNotEmpty(emailLogInScreen)){
        emailEditText.setText(emailLogInScreen);
      }
    }
  }

  private void applyTypeface(){

    // Loads the font from the app assets on every view creation, so the fragment must be attached
    // to an activity here.
    Typeface normal = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/Lato/Lato-Light.ttf");

    emailEditText.setTypeface(normal);
    explanationTextView.setTypeface(normal);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
    // Binding has to come first, because applyTypeface and prefillEmail both use the bound views.
    ButterKnife.bind(ForgotPasswordFragment.this,view);

    applyTypeface();
    prefillEmail();

    email = "";

    // Initialize Firebase Auth
    firebaseAuth = FirebaseAuth.getInstance();

    return  view;
  }

  @OnClick(R.id.reset_pass_button)
  public void resetPasswordAction(){
    // The text is read on every click, so edits made after the prefill are used.
    email = emailEditText.getText().toString();

    if(Util.isNotEmpty(email)){
      sendResetEmail(email);
    }else{
      markFieldInError(emailEditText);
    }

  }

  private void sendResetEmail(String email){
    // Both listeners are registered against the activity. The success path casts the host to
    // LoginRegisterActivity, so any other host fails with a ClassCastException.
    firebaseAuth.sendPasswordResetEmail(email)
      .addOnSuccessListener(getActivity(), new OnSuccessListener<Void>() {
        @Override
        public void onSuccess(Void aVoid) {
          Toast.makeText(getActivity(), "A password reset e-mail was sent", Toast.LENGTH_LONG).show();
          ((LoginRegisterActivity)getActivity()).goToLogInFragment();
        }
      })
      .addOnFailureListener(getActivity(), new OnFailureListener() {
        @Override
        public void onFailure(@NonNull Exception exception) {
          markFieldInError(emailEditText);
          Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
        }
      });
  }


}
