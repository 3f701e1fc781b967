/*
 * Collects an email and password and either signs in or creates an account with Firebase Auth,
 * using one validation path for the log-in and register buttons. onCreateView binds the views,
 * fetches the auth instance, applies the fonts and hides the invalid-credentials label. Each click
 * handler rejects a non-empty malformed email, then an empty email or password, and only then
 * calls signIn with a flag that picks account creation or sign-in. A failure marks both fields,
 * shows the label and toasts the error; the forgot-password link hands the typed email to the host
 * activity.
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
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.quabetia.broadcastme.R;
import com.quabetia.broadcastme.main.register.LoginRegisterActivity;
import com.quabetia.broadcastme.util.Util;

public class LogInFragment  extends Fragment {

  @BindView(R.id.email_edit_text)
  EditText emailEditText;
  @BindView(R.id.password_edit_text)
  EditText passwordEditText;
  @BindView(R.id.forgot_pass)
  TextView forgotPasswordTextView;
  @BindView(R.id.click_here)
  TextView clickHereTextView;
  /**
   * Hidden at creation and shown by markFieldInError; nothing in this class hides it again
   * afterwards.
   */
  @BindView(R.id.invalid_credetials_text)
  TextView invalidCredentialsTextView;

  private FirebaseAuth firebaseAuth;

  public LogInFragment() {}


  /**
   * Besides the red styling, this reveals the invalid-credentials label and calls the host's
   * showViews. A malformed email alone therefore also shows that label.
   */
  private void markFieldInError(EditText editText){

    editText.setBackground(getResources().getDrawable(R.drawable.error_field));
    editText.setTextColor(getResources().getColor(R.color.errorRed));
    editText.setHintTextColor(getResources().getColor(R.color.errorRed));

    invalidCredentialsTextView.setVisibility(View.VISIBLE);
    ((LoginRegisterActivity)getActivity()).showViews();

  }

  private void applyTypeface(){

    Typeface normal = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/Lato/Lato-Light.ttf");
    // The italic face is used only for clickHereTextView; every other bound view gets the light
    // face.
    Typeface italic = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/Lato/Lato-Italic.ttf");

    emailEditText.setTypeface(normal);
    passwordEditText.setTypeface(normal);
    forgotPasswordTextView.setTypeface(normal);
    clickHereTextView.setTypeface(italic);
    invalidCredentialsTextView.setTypeface(normal);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

     View view = inflater.inflate(R.layout.fragment_log_in, container, false);
    ButterKnife.bind(LogInFragment.this,view);


    // Initialize Firebase Auth
    firebaseAuth = FirebaseAuth.getInstance();

    applyTypeface();

    // Makes the label start hidden whatever the layout declares.
    hideInvalidCredentials();

   return view;
  }

  @OnClick(R.id.login_button)
  public void logInAction(){

    String email = emailEditText.getText().toString();
    String password = passwordEditText.getText().toString();

    // The order of checks decides the message. For email "abc" and any password, only the
    // invalid-email toast appears. An empty email skips the first branch, because isNotEmpty is
    // false, and reaches the empty-field toast. A valid email with an empty password also reaches
    // it.
    if(Util.isNotEmpty(email) && !Util.isEmailValid(email)){
      Toast.makeText(getActivity(), "Email provided is not valid", Toast.LENGTH_LONG).show();
      markFieldInError(emailEditText);

    }else if(!Util.isNotEmpty(email) || !Util.isNotEmpty(password)){
      Toast.makeText(getActivity(), "Email or password must not be empty", Toast.LENGTH_LONG).show();
    }
    else{
      signIn(email, password,false);
    }

  }


  /**
   * Uses the same validation as logInAction; the only difference is the true flag passed to
   * signIn.
   */
  @OnClick(R.id.register_button)
  public void registerAction(){

    String email = emailEditText.getText().toString();
    String password = passwordEditText.getText().toString();

    if(Util.isNotEmpty(email) && !Util.isEmailValid(email)){
      Toast.makeText(getActivity(), "Email provided is not valid", Toast.LENGTH_LONG).show();
      markFieldInError(emailEditText);

    }else if(!Util.isNotEmpty(email) || !Util.isNotEmpty(password)){
      Toast.makeText(getActivity(), "Email or password must not be empty", Toast.LENGTH_LONG).show();
    }
    else{
      signIn(email, password,true);
    }
  }

  /**
   * With isRegister true, a new account is created; with false, an existing one is signed in. Both
   * return the same Task type, so one failure listener covers both.
   */
  private void signIn(String email, String password,boolean isRegister){
    // On success the activity's auth listener opens the streamer, so only failures are handled.
    Task<AuthResult> task = isRegister ? firebaseAuth.createUserWithEmailAndPassword(email, password)
      : firebaseAuth.signInWithEmailAndPassword(email, password);
    task.addOnFailureListener(getActivity(), new OnFailureListener() {
      @Override
      public void onFailure(@NonNull Exception exception) {
        markFieldInError(emailEditText);
        markFieldInError(passwordEditText);
        Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
      }
    });
  }
  
  private void hideInvalidCredentials(){
    invalidCredentialsTextView.setVisibility(View.GONE);
  }


  /**
   * Passes the current email text, which may be empty or invalid, to the host without any check.
   */
  @OnClick(R.id.forgot_pass_layout)
  public void forgotPasswordAction(){
   ((LoginRegisterActivity)getActivity()).goToForgotPasswordFragment(emailEditText.getText().toString());
  }

}
