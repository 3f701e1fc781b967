/*
 * Connects ForgotPasswordFragment's annotated view fields and its reset click handler to views in
 * an inflated layout, and undoes that on unbind. The constructor looks up each required view by id
 * and fails with a message naming the field or method when a view is missing or has the wrong
 * type. unbind clears the fragment's fields and the button listener, and it may run only once.
 */
package com.quabetia.broadcastme.main.register.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quabetia.broadcastme.R;

public class ForgotPasswordFragment_ViewBinding implements Unbinder {
  private ForgotPasswordFragment target;

  /**
   * Kept only so unbind can detach the click listener.
   */
  private View resetPasswordButton;

  @UiThread
  public ForgotPasswordFragment_ViewBinding(final ForgotPasswordFragment target, View source) {
    this.target = target;

    View view;
    target.explanationTextView = Utils.findRequiredViewAsType(source, R.id.explanation_text, "field 'explanationTextView'", TextView.class);
    target.emailEditText = Utils.findRequiredViewAsType(source, R.id.email_edit_text, "field 'emailEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.reset_pass_button, "method 'resetPasswordAction'");
    resetPasswordButton = view;
    // The debouncing listener filters rapid repeated taps, so a quick double tap does not send two
    // reset requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.resetPasswordAction();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ForgotPasswordFragment target = this.target;
    // target is nulled on the first call, so a second unbind always throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.explanationTextView = null;
    target.emailEditText = null;

    resetPasswordButton.setOnClickListener(null);
    resetPasswordButton = null;
  }
}
