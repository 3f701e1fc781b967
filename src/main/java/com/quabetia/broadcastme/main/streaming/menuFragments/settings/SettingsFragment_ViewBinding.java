/*
 * Wires the settings screen's views into a SettingsFragment. The constructor finds each view by id
 * in the source layout and stores it in the fragment's fields. It also attaches debounced click
 * listeners that forward taps to fragment methods, and keeps its own reference to each clickable
 * view. unbind reverses all of this once: it clears the fragment's fields, detaches every listener
 * and drops the saved views. The constructor must run on the UI thread before the fragment reads
 * those fields, and unbind can succeed only once per binding.
 */
package com.quabetia.broadcastme.main.streaming.menuFragments.settings;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quabetia.broadcastme.R;

public class SettingsFragment_ViewBinding implements Unbinder {
  /**
   * Fragment being bound. unbind sets it to null and uses that null to reject a second call.
   */
  private SettingsFragment target;

  /**
   * Kept so unbind can detach this view's click listener after the fragment's own field is
   * cleared. The other View fields below serve the same purpose for their views.
   */
  private View editUrlView;

  private View saveVideoLocallyCheckView;

  private View saveVideoLocallyCloseView;

  private View useServerAuthCheckView;

  private View useServerAuthCloseView;

  private View useServerAuthUrlRowView;

  private View streamToTwitchCheckView;

  private View streamToTwitchCloseView;

  /**
   * Each lookup throws an IllegalStateException if the id is missing from source or the view is of
   * the wrong class. A layout change that drops or retypes one of these ids therefore fails here,
   * not later with a null field.
   */
  @UiThread
  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;

    // Reused for each clickable view so the same reference can be cast into the fragment field and
    // also stored for unbind.
    View view;
    target.bitRateEditText = Utils.findRequiredViewAsType(source, R.id.bitrate_edit_text, "field 'bitRateEditText'", EditText.class);
    target.setServerUrlRow = Utils.findRequiredViewAsType(source, R.id.set_server_url_row, "field 'setServerUrlRow'", TableRow.class);
    // The description string only feeds the error message raised when the id is absent; it does
    // not change what gets bound.
    view = Utils.findRequiredView(source, R.id.edit_url, "field 'editUrlButton' and method 'setEditUrlButton'");
    target.editUrlButton = Utils.castView(view, R.id.edit_url, "field 'editUrlButton'", TextView.class);
    editUrlView = view;
    // After a click, a DebouncingOnClickListener ignores further clicks on any debounced view
    // until the main thread runs the re-enable step posted by that click. A quick double tap
    // therefore calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setEditUrlButton();
      }
    });
    target.resolutionText = Utils.findRequiredViewAsType(source, R.id.resolution_text, "field 'resolutionText'", TextView.class);
    target.resolutionLandscapeText = Utils.findRequiredViewAsType(source, R.id.resolution_landscape_text, "field 'resolutionLandscapeText'", TextView.class);
    target.serverUrl = Utils.findRequiredViewAsType(source, R.id.server_url, "field 'serverUrl'", TextView.class);
    target.serverUrlValue = Utils.findRequiredViewAsType(source, R.id.server_url_value, "field 'serverUrlValue'", TextView.class);
    // For the save-video and Twitch options, tapping the check icon calls the disabling method and
    // tapping the close icon calls the setup or enabling method.
    view = Utils.findRequiredView(source, R.id.save_video_locally_check, "field 'saveVideoLocallyCheck' and method 'disableSaveVideoLocally'");
    target.saveVideoLocallyCheck = Utils.castView(view, R.id.save_video_locally_check, "field 'saveVideoLocallyCheck'", ImageView.class);
    saveVideoLocallyCheckView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.disableSaveVideoLocally();
      }
    });
    view = Utils.findRequiredView(source, R.id.save_video_locally_close, "field 'saveVideoLocallyClose' and method 'setupSaveVideoLocally'");
    target.saveVideoLocallyClose = Utils.castView(view, R.id.save_video_locally_close, "field 'saveVideoLocallyClose'", ImageView.class);
    saveVideoLocallyCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setupSaveVideoLocally();
      }
    });
    view = Utils.findRequiredView(source, R.id.use_server_auth_check, "field 'useServerAuthCheck' and method 'setServerAuthCheckAction'");
    target.useServerAuthCheck = Utils.castView(view, R.id.use_server_auth_check, "field 'useServerAuthCheck'", ImageView.class);
    useServerAuthCheckView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setServerAuthCheckAction();
      }
    });
    view = Utils.findRequiredView(source, R.id.use_server_auth_close, "field 'useServerAuthClose' and method 'setServerAuthCloseAction'");
    target.useServerAuthClose = Utils.castView(view, R.id.use_server_auth_close, "field 'useServerAuthClose'", ImageView.class);
    useServerAuthCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setServerAuthCloseAction();
      }
    });
    target.useServerAuthUrl = Utils.findRequiredViewAsType(source, R.id.use_server_auth_url, "field 'useServerAuthUrl'", TextView.class);
    // Here the whole table row gets the listener, not a child view, so a tap anywhere in the row
    // calls setServerAuthentication.
    view = Utils.findRequiredView(source, R.id.use_server_auth_url_row, "field 'useServerAuthUrlRow' and method 'setServerAuthentication'");
    target.useServerAuthUrlRow = Utils.castView(view, R.id.use_server_auth_url_row, "field 'useServerAuthUrlRow'", TableRow.class);
    useServerAuthUrlRowView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setServerAuthentication();
      }
    });
    // Bound without a cast, so the fragment field must accept a plain View.
    target.serverAuthSeparator = Utils.findRequiredView(source, R.id.server_auth_separator, "field 'serverAuthSeparator'");
    target.useServerAuthTextView = Utils.findRequiredViewAsType(source, R.id.use_server_auth, "field 'useServerAuthTextView'", TextView.class);
    target.saveVideoLocallyTextView = Utils.findRequiredViewAsType(source, R.id.save_video_locally, "field 'saveVideoLocallyTextView'", TextView.class);
    target.saveVideoLocallyPath = Utils.findRequiredViewAsType(source, R.id.save_video_locally_path, "field 'saveVideoLocallyPath'", TextView.class);
    target.streamToTwitchTextView = Utils.findRequiredViewAsType(source, R.id.stream_to_twitch, "field 'streamToTwitchTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.stream_to_twitch_check, "field 'streamToTwitchCheck' and method 'disableStreamToTwitch'");
    target.streamToTwitchCheck = Utils.castView(view, R.id.stream_to_twitch_check, "field 'streamToTwitchCheck'", ImageView.class);
    streamToTwitchCheckView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.disableStreamToTwitch();
      }
    });
    view = Utils.findRequiredView(source, R.id.stream_to_twitch_close, "field 'streamToTwitchClose' and method 'enableStreamToTwitch'");
    target.streamToTwitchClose = Utils.castView(view, R.id.stream_to_twitch_close, "field 'streamToTwitchClose'", ImageView.class);
    streamToTwitchCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.enableStreamToTwitch();
      }
    });
  }

  /**
   * CallSuper makes lint require that any override calls this method, so the fields and listeners
   * below still get cleared.
   */
  @Override
  @CallSuper
  public void unbind() {
    SettingsFragment target = this.target;
    // A second unbind finds target already null and throws here, rather than failing later on the
    // null view fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling these fields stops the fragment from holding the old views, and any later access
    // fails at once with a NullPointerException.
    target.bitRateEditText = null;
    target.setServerUrlRow = null;
    target.editUrlButton = null;
    target.resolutionText = null;
    target.resolutionLandscapeText = null;
    target.serverUrl = null;
    target.serverUrlValue = null;
    target.saveVideoLocallyCheck = null;
    target.saveVideoLocallyClose = null;
    target.useServerAuthCheck = null;
    target.useServerAuthClose = null;
    target.useServerAuthUrl = null;
    target.useServerAuthUrlRow = null;
    target.serverAuthSeparator = null;
    target.useServerAuthTextView = null;
    target.saveVideoLocallyTextView = null;
    target.saveVideoLocallyPath = null;
    target.streamToTwitchTextView = null;
    target.streamToTwitchCheck = null;
    target.streamToTwitchClose = null;

    // Each anonymous listener captures target, so leaving a listener set would keep the fragment
    // reachable from its view.
    editUrlView.setOnClickListener(null);
    editUrlView = null;
    saveVideoLocallyCheckView.setOnClickListener(null);
    saveVideoLocallyCheckView = null;
    saveVideoLocallyCloseView.setOnClickListener(null);
    saveVideoLocallyCloseView = null;
    useServerAuthCheckView.setOnClickListener(null);
    useServerAuthCheckView = null;
    useServerAuthCloseView.setOnClickListener(null);
    useServerAuthCloseView = null;
    useServerAuthUrlRowView.setOnClickListener(null);
    useServerAuthUrlRowView = null;
    streamToTwitchCheckView.setOnClickListener(null);
    streamToTwitchCheckView = null;
    streamToTwitchCloseView.setOnClickListener(null);
    streamToTwitchCloseView = null;
  }
}
