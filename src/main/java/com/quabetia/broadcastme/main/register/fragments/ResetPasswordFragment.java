/*
 * Sets a new password through Firebase Auth's confirmPasswordReset, using a code taken from the
 * fragment's arguments. onCreateView binds the views, applies the light font, reads the "code"
 * argument and fetches the auth instance. A click checks that both password fields are non-empty
 * and equal, and only then sends the reset. The result listeners check isAdded before they touch
 * the UI; success returns to the log-in screen, and failure marks both fields and toasts the
 * message.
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

public class ResetPasswordFragment extends Fragment {

  /**
   * Stays null when the fragment has no arguments or no "code" key, and it reaches
   * confirmPasswordReset unchanged, with no local check.
   */
  private String code;



  @BindView(R.id.new_pass_text)
  EditText newPasswordEditText;
  @BindView(R.id.retype_new_pass_text)
  EditText retypeNewPasswordEditText;
  @BindView(R.id.explanation_text)
  TextView explanationTextView;

  private FirebaseAuth firebaseAuth;

  public ResetPasswordFragment() {
  }


  private void markFieldInError(EditText editText){

    editText.setBackground(getResources().getDrawable(R.drawable.error_field));
    editText.setTextColor(getResources().getColor(R.color.errorRed));
    editText.setHintTextColor(getResources().getColor(R.color.errorRed));
  }

  /**
   * Returns true only when both fields are non-empty and match exactly under String.equals. For
   * "abc" and "abd", or for two empty fields, both fields are marked and the result is false.
   */
  private boolean validatePasswords(){

    String newPassword = newPasswordEditText.getText().toString();
    String retypedNewPassword = retypeNewPasswordEditText.getText().toString();

    if( !Util.isNotEmpty(newPassword) || !Util.isNotEmpty(retypedNewPassword) ||
      !newPassword.equals(retypedNewPassword)){
      markFieldInError(newPasswordEditText);
      markFieldInError(retypeNewPasswordEditText);
      return false;
    }else{
      return true;
    }
  }

  private void applyTypeface(){

    Typeface normal = Typeface.createFromAsset(getActivity().getAssets(),  "fonts/Lato/Lato-Light.ttf");

    newPasswordEditText.setTypeface(normal);
    retypeNewPasswordEditText.setTypeface(normal);
    explanationTextView.setTypeface(normal);
  }



  /**
   * When there are no arguments, code keeps its earlier value, which is null on a fresh instance.
   */
  public void getExtras(){
    if(getArguments()!=null){
      code = getArguments().getString("code");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_reset_password, container, false);
    ButterKnife.bind(ResetPasswordFragment.this,view);

    applyTypeface();
    getExtras();

    // Initialize Firebase Auth
    firebaseAuth = FirebaseAuth.getInstance();

    return  view;
  }

  @OnClick(R.id.reset_pass_button)
  public void resetPasswordAction(){

     if(validatePasswords()){

       // Re-reads the first field; validatePasswords has just confirmed that it equals the retyped
       // one.
       String newPassword = newPasswordEditText.getText().toString();

       // Runs asynchronously, and the result arrives through the listeners below, which do nothing
       // once the user has left this screen. On success the host, which must be a
       // LoginRegisterActivity, returns to the log-in screen.
       firebaseAuth.confirmPasswordReset(code, newPassword)
         .addOnSuccessListener(getActivity(), new OnSuccessListener<Void>() {
           @Override
           public void onSuccess(Void aVoid) {
             if (!isAdded()) {
               return;
             }
             ((LoginRegisterActivity)getActivity()).goToLogInFragment();
           }
         })
         .addOnFailureListener(getActivity(), new OnFailureListener() {
         // Both listeners are scoped to the activity, so they are removed when the activity stops.
         @Override
         public void onFailure(@NonNull Exception exception) {
           if (!isAdded()) {
             return;
           }
           // Both fields are marked, and the Firebase exception message is shown as it is.
           markFieldInError(newPasswordEditText);
           markFieldInError(retypeNewPasswordEditText);
           Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
         }
       });
     }

  }

}
