/*
 * Connects a slide view's skip and done buttons to CustomSlide.skipTutorial, and detaches them
 * again on unbind. Either id may be absent from a page layout, so each lookup is checked for null,
 * and only the views that were found are kept for cleanup.
 */
package com.quabetia.broadcastme.main.intro;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.quabetia.broadcastme.R;

public class CustomSlide_ViewBinding implements Unbinder {
  private CustomSlide target;

  private View skipTutorialView;

  private View doneTutorialView;

  @UiThread
  public CustomSlide_ViewBinding(final CustomSlide target, View source) {
    this.target = target;

    View view;
    view = source.findViewById(R.id.skip_tutorial);
    if (view != null) {
      skipTutorialView = view;
      // The debouncing listener drops rapid repeat clicks, so a double tap doesn't call
      // skipTutorial twice.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.skipTutorial();
        }
      });
    }
    view = source.findViewById(R.id.done_tutorial);
    if (view != null) {
      doneTutorialView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.skipTutorial();
        }
      });
    }
  }

  @Override
  @CallSuper
  public void unbind() {
    CustomSlide target = this.target;
    // target doubles as the bound flag, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    if (skipTutorialView != null) {
      skipTutorialView.setOnClickListener(null);
      skipTutorialView = null;
    }
    if (doneTutorialView != null) {
      doneTutorialView.setOnClickListener(null);
      doneTutorialView = null;
    }
  }
}
