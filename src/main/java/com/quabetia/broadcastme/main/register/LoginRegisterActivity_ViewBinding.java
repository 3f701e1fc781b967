/*
 * Binds LoginRegisterActivity's five text views and its two click targets, the logo and the skip
 * control, from a given root view, and undoes all of this on unbind. Every lookup here is
 * required, so binding throws, naming the field or method, if any id is missing from the layout.
 * The one-argument constructor uses the activity window's decor view as the root.
 */
package com.quabetia.broadcastme.main.register;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quabetia.broadcastme.R;

public class LoginRegisterActivity_ViewBinding implements Unbinder {
  private LoginRegisterActivity target;

  private View logoTextClickView;

  private View skipActionView;

  @UiThread
  public LoginRegisterActivity_ViewBinding(LoginRegisterActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginRegisterActivity_ViewBinding(final LoginRegisterActivity target, View source) {
    this.target = target;

    View view;
    target.broadcastMeTextView = Utils.findRequiredViewAsType(source, R.id.broadcast_me_text, "field 'broadcastMeTextView'", TextView.class);
    // The logo view is looked up once and serves both as the logoTextView field and as the tap
    // target for goToTutorial.
    view = Utils.findRequiredView(source, R.id.logo_text, "field 'logoTextView' and method 'goToTutorial'");
    target.logoTextView = Utils.castView(view, R.id.logo_text, "field 'logoTextView'", TextView.class);
    logoTextClickView = view;
    // Debouncing drops rapid repeat taps, so one press opens one tutorial.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.goToTutorial();
      }
    });
    target.developerEditionTextView = Utils.findRequiredViewAsType(source, R.id.dev_edition_text, "field 'developerEditionTextView'", TextView.class);
    target.skipTextView = Utils.findRequiredViewAsType(source, R.id.skip_text, "field 'skipTextView'", TextView.class);
    target.startStreamingTextView = Utils.findRequiredViewAsType(source, R.id.start_streaming, "field 'startStreamingTextView'", TextView.class);
    // skip_this is a separate view from the skipTextView field; only its click is bound.
    view = Utils.findRequiredView(source, R.id.skip_this, "method 'skipAction'");
    skipActionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.skipAction();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginRegisterActivity target = this.target;
    // A null target means unbind has already run, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields leaves the activity holding no bound views after unbind.
    target.broadcastMeTextView = null;
    target.logoTextView = null;
    target.developerEditionTextView = null;
    target.skipTextView = null;
    target.startStreamingTextView = null;

    // Removing the listeners stops the views from calling back into the activity once unbound;
    // both views are non-null here, since the constructor required them.
    logoTextClickView.setOnClickListener(null);
    logoTextClickView = null;
    skipActionView.setOnClickListener(null);
    skipActionView = null;
  }
}
