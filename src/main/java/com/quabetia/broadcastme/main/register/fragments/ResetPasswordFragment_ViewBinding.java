/*
 * Connects ResetPasswordFragment's three annotated view fields and its reset click handler to
 * views in an inflated layout, and undoes that on unbind. The constructor finds each required view
 * by id and fails with a message naming the field or method when a view is missing or has the
 * wrong type. unbind clears the fragment's fields and the button listener, and it may run only
 * once.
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

public class ResetPasswordFragment_ViewBinding implements Unbinder {
  private ResetPasswordFragment target;

  /**
   * Kept only so unbind can remove the click listener.
   */
  private View resetPasswordButton;

  @UiThread
  public ResetPasswordFragment_ViewBinding(final ResetPasswordFragment target, View source) {
    this.target = target;

    View view;
    target.explanationTextView = Utils.findRequiredViewAsType(source, R.id.explanation_text, "field 'explanationTextView'", TextView.class);
    target.newPasswordEditText = Utils.findRequiredViewAsType(source, R.id.new_pass_text, "field 'newPasswordEditText'", EditText.class);
    target.retypeNewPasswordEditText = Utils.findRequiredViewAsType(source, R.id.retype_new_pass_text, "field 'retypeNewPasswordEditText'", EditText.class);
    view = Utils.findRequiredView(source, R.id.reset_pass_button, "method 'resetPasswordAction'");
    resetPasswordButton = view;
    // The debouncing listener filters rapid repeated taps, so a double tap does not send
    // confirmPasswordReset twice.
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
    ResetPasswordFragment target = this.target;
    // The first call nulls target, so any later call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.explanationTextView = null;
    target.newPasswordEditText = null;
    target.retypeNewPasswordEditText = null;

    // Removing the listener releases the anonymous listener's reference to the fragment.
    resetPasswordButton.setOnClickListener(null);
    resetPasswordButton = null;
  }
}
