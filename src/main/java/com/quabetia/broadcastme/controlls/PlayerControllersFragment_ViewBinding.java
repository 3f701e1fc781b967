/*
 * Connects PlayerControllersFragment's annotated fields and click handlers to the views of its
 * inflated layout and undoes that in unbind. For each required id the constructor finds the view,
 * casts it into the matching fragment field, keeps its own reference and installs a
 * DebouncingOnClickListener that calls the fragment's handler. A missing required view or one of
 * the wrong type throws IllegalStateException, with a message naming the field and method.
 * camera_button and flash_button_menu are optional: they are wired only if present, and they reuse
 * the flip-camera and flash handlers. unbind may run once; a second call throws.
 */
package com.quabetia.broadcastme.controlls;

import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quabetia.broadcastme.R;

public class PlayerControllersFragment_ViewBinding implements Unbinder {
  /**
   * Also serves as the bound flag: unbind nulls it, and a null value means the bindings were
   * already cleared.
   */
  private PlayerControllersFragment target;

  /**
   * These View fields keep the clickable views so unbind can remove their listeners after the
   * fragment's own fields have been nulled.
   */
  private View startStreamingView;

  private View closeButtonView;

  private View flipCameraButtonView;

  private View flashButtonView;

  private View flashButtonMenuView;

  private View helpButtonView;

  private View accountSettingsButtonView;

  private View microphoneButtonView;

  private View arrowButtonView;

  private View closeLayoutView;

  private View settingsButtonView;

  private View cameraButtonView;

  /**
   * Must run on the UI thread. Each fragment field is assigned as soon as its view is found, so a
   * failure partway leaves the earlier fields set.
   */
  @UiThread
  public PlayerControllersFragment_ViewBinding(final PlayerControllersFragment target,
      View source) {
    this.target = target;

    View view;
    // The description string appears only in the exception thrown when the id is missing from the
    // layout.
    view = Utils.findRequiredView(source, R.id.start_streaming, "field 'startStreaming' and method 'setStartStreaming'");
    target.startStreaming = Utils.castView(view, R.id.start_streaming, "field 'startStreaming'", ImageView.class);
    startStreamingView = view;
    // The debouncing listener filters clicks that arrive in quick succession, so a double tap does
    // not call setStartStreaming twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setStartStreaming();
      }
    });
    view = Utils.findRequiredView(source, R.id.close_button, "field 'closeButton' and method 'setCloseButton'");
    target.closeButton = Utils.castView(view, R.id.close_button, "field 'closeButton'", ImageView.class);
    closeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setCloseButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.flip_camera_button, "field 'flipCameraButton'");
    target.flipCameraButton = Utils.castView(view, R.id.flip_camera_button, "field 'flipCameraButton'", ImageView.class);
    flipCameraButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setFlipCameraButton();
      }
    });
    // flash_button and the optional flash_button_menu both end in setFlashButton.
    view = Utils.findRequiredView(source, R.id.flash_button, "field 'flashButton'");
    target.flashButton = Utils.castView(view, R.id.flash_button, "field 'flashButton'", ToggleButton.class);
    flashButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setFlashButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.help_button, "field 'helpButton' and method 'setHelpButton'");
    target.helpButton = Utils.castView(view, R.id.help_button, "field 'helpButton'", ToggleButton.class);
    helpButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setHelpButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.account_settings_button, "field 'accountSettingsButton' and method 'setAccountSettingsButton'");
    target.accountSettingsButton = Utils.castView(view, R.id.account_settings_button, "field 'accountSettingsButton'", ToggleButton.class);
    accountSettingsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setAccountSettingsButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.mic_button, "field 'microphoneButton' and method 'setMicrophoneButton'");
    target.microphoneButton = Utils.castView(view, R.id.mic_button, "field 'microphoneButton'", ToggleButton.class);
    microphoneButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setMicrophoneButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.arrow_button, "field 'arrowButton' and method 'setArrowButton'");
    target.arrowButton = Utils.castView(view, R.id.arrow_button, "field 'arrowButton'", RelativeLayout.class);
    arrowButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setArrowButton();
      }
    });
    // The two bar layouts only need a typed reference and have no click handler, so no View is
    // kept for them.
    target.secondaryControlsLayout = Utils.findRequiredViewAsType(source, R.id.secondary_controls, "field 'secondaryControlsLayout'", RelativeLayout.class);
    target.primaryControlsLayout = Utils.findRequiredViewAsType(source, R.id.primary_controls, "field 'primaryControlsLayout'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.close_layout, "field 'closeLayout' and method 'setCloseLayout'");
    // closeLayout is declared as a plain View, so no cast is needed.
    target.closeLayout = view;
    closeLayoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setCloseLayout();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_button, "field 'settingsButton' and method 'setSettingsButton'");
    target.settingsButton = Utils.castView(view, R.id.settings_button, "field 'settingsButton'", ToggleButton.class);
    settingsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setSettingsButton();
      }
    });
    target.chronometer = Utils.findRequiredViewAsType(source, R.id.chronometer, "field 'chronometer'", Chronometer.class);
    // findViewById returns null when the layout has no camera_button; the listener is then skipped
    // instead of throwing, matching @Optional on the handler.
    view = source.findViewById(R.id.camera_button);
    if (view != null) {
      cameraButtonView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.setFlipCameraButton();
        }
      });
    }
    view = source.findViewById(R.id.flash_button_menu);
    if (view != null) {
      flashButtonMenuView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.setFlashButton();
        }
      });
    }
  }

  @Override
  @CallSuper
  public void unbind() {
    PlayerControllersFragment target = this.target;
    // A second unbind fails here before touching anything.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fragment's fields stops it from holding views once the binding is released.
    target.startStreaming = null;
    target.closeButton = null;
    target.flipCameraButton = null;
    target.flashButton = null;
    target.helpButton = null;
    target.accountSettingsButton = null;
    target.microphoneButton = null;
    target.arrowButton = null;
    target.secondaryControlsLayout = null;
    target.primaryControlsLayout = null;
    target.closeLayout = null;
    target.settingsButton = null;
    target.chronometer = null;

    // Removing listeners matters because each anonymous listener holds the fragment, so a view
    // that lived on would keep the fragment alive too.
    startStreamingView.setOnClickListener(null);
    startStreamingView = null;
    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
    flipCameraButtonView.setOnClickListener(null);
    flipCameraButtonView = null;
    flashButtonView.setOnClickListener(null);
    flashButtonView = null;
    helpButtonView.setOnClickListener(null);
    helpButtonView = null;
    accountSettingsButtonView.setOnClickListener(null);
    accountSettingsButtonView = null;
    microphoneButtonView.setOnClickListener(null);
    microphoneButtonView = null;
    arrowButtonView.setOnClickListener(null);
    arrowButtonView = null;
    closeLayoutView.setOnClickListener(null);
    closeLayoutView = null;
    settingsButtonView.setOnClickListener(null);
    settingsButtonView = null;
    // The optional views are cleared only if the constructor found and wired them.
    if (cameraButtonView != null) {
      cameraButtonView.setOnClickListener(null);
      cameraButtonView = null;
    }
    if (flashButtonMenuView != null) {
      flashButtonMenuView.setOnClickListener(null);
      flashButtonMenuView = null;
    }
  }
}
