/*
 * Connects LogInFragment's five annotated view fields and three click handlers to views in the
 * inflated log-in layout, and detaches them on unbind. Each lookup is by id and fails with a
 * message naming the field or method when the view is absent or has the wrong type. The three
 * clickable views are kept in fields, so unbind can clear their listeners after it nulls the
 * fragment's fields; a second unbind throws.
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

public class LogInFragment_ViewBinding implements Unbinder {
  private LogInFragment target;

  /**
   * These three views are held only so unbind can remove their click listeners.
   */
  private View registerButton;
  private View loginButton;
  private View forgotPasswordLayout;

  @UiThread
  public LogInFragment_ViewBinding(final LogInFragment target, View source) {
    this.target = target;

    View view;
    // Every lookup is required, so the layout must contain all of these ids or binding throws
    // before any listener is set.
    target.invalidCredentialsTextView = Utils.findRequiredViewAsType(source, R.id.invalid_credetials_text, "field 'invalidCredentialsTextView'", TextView.class);
    target.emailEditText = Utils.findRequiredViewAsType(source, R.id.email_edit_text, "field 'emailEditText'", EditText.class);
    target.passwordEditText = Utils.findRequiredViewAsType(source, R.id.password_edit_text, "field 'passwordEditText'", EditText.class);
    target.forgotPasswordTextView = Utils.findRequiredViewAsType(source, R.id.forgot_pass, "field 'forgotPasswordTextView'", TextView.class);
    target.clickHereTextView = Utils.findRequiredViewAsType(source, R.id.click_here, "field 'clickHereTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.register_button, "method 'registerAction'");
    registerButton = view;
    // Each button gets its own debouncing listener, which filters rapid repeated taps so that one
    // tap starts one auth request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.registerAction();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_button, "method 'logInAction'");
    loginButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.logInAction();
      }
    });
    // The click target is the forgot_pass_layout container, not the forgot_pass text view itself.
    view = Utils.findRequiredView(source, R.id.forgot_pass_layout, "method 'forgotPasswordAction'");
    forgotPasswordLayout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.forgotPasswordAction();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LogInFragment target = this.target;
    // target is nulled right after this check, so only the first unbind gets past it.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.invalidCredentialsTextView = null;
    target.emailEditText = null;
    target.passwordEditText = null;
    target.forgotPasswordTextView = null;
    target.clickHereTextView = null;

    // Clearing the listeners drops the anonymous listeners, each of which holds a reference to the
    // fragment.
    registerButton.setOnClickListener(null);
    registerButton = null;
    loginButton.setOnClickListener(null);
    loginButton = null;
    forgotPasswordLayout.setOnClickListener(null);
    forgotPasswordLayout = null;
  }
}
