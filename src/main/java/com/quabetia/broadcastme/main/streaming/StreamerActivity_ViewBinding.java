/*
 * Connects StreamerActivity's views by id to its fields and makes a tap on the status text call
 * copyPlaybackLink; unbind undoes this.
 */
package com.quabetia.broadcastme.main.streaming;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quabetia.broadcastme.R;

public class StreamerActivity_ViewBinding implements Unbinder {
  private StreamerActivity target;

  private View statusTextView;

  @UiThread
  public StreamerActivity_ViewBinding(StreamerActivity target) {
    // Searches the activity's whole decor view for the ids.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public StreamerActivity_ViewBinding(final StreamerActivity target, View source) {
    this.target = target;

    View view;
    // Throws with the given description if the id is missing, so a layout without these views
    // fails at bind time.
    view = Utils.findRequiredView(source, R.id.status_text_view, "field 'statusText' and method 'copyPlaybackLink'");
    target.statusText = Utils.castView(view, R.id.status_text_view, "field 'statusText'", TextView.class);
    statusTextView = view;
    // The debouncing listener drops quick repeat taps before copyPlaybackLink runs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.copyPlaybackLink();
      }
    });
    target.statusAlertView = Utils.findRequiredViewAsType(source, R.id.status_alert_view, "field 'statusAlertView'", RelativeLayout.class);
    target.mCameraView = Utils.findRequiredViewAsType(source, R.id.preview, "field 'mCameraView'", CameraView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StreamerActivity target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.statusText = null;
    target.statusAlertView = null;
    target.mCameraView = null;

    // Removing the listener drops its reference to the activity.
    statusTextView.setOnClickListener(null);
    statusTextView = null;
  }
}
