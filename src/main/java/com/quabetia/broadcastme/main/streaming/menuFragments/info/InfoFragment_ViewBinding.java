/*
 * Connects the info fragment to its inflated layout. For each of the five rows, the constructor
 * finds the view by id, casts it into the matching fragment field, keeps a reference to it, and
 * sets a click listener that calls the fragment's handler. unbind reverses all of this once and
 * throws if it is called a second time.
 */
package com.quabetia.broadcastme.main.streaming.menuFragments.info;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quabetia.broadcastme.R;

public class InfoFragment_ViewBinding implements Unbinder {
  private InfoFragment target;

  /**
   * These view references are kept only so unbind can remove their click listeners later.
   */
  private View viewGetInTouch;

  private View viewFaq;

  private View viewTools;

  private View viewTermsAndConditions;

  private View viewPrivacyPolicy;

  /**
   * This must run on the UI thread, after the layout holding all five ids has been inflated.
   */
  @UiThread
  public InfoFragment_ViewBinding(final InfoFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing from the layout, and the quoted text names the
    // field and method in that error.
    view = Utils.findRequiredView(source, R.id.get_in_touch, "field 'getInTouch' and method 'setGetInTouch'");
    target.getInTouch = Utils.castView(view, R.id.get_in_touch, "field 'getInTouch'", TextView.class);
    viewGetInTouch = view;
    // The debouncing listener filters out rapid repeated taps, so a double tap does not start two
    // activities.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setGetInTouch();
      }
    });
    view = Utils.findRequiredView(source, R.id.faq, "field 'faq' and method 'setFaq'");
    target.faq = Utils.castView(view, R.id.faq, "field 'faq'", TextView.class);
    viewFaq = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setFaq();
      }
    });
    view = Utils.findRequiredView(source, R.id.quabetia_streaming_tools, "field 'tools' and method 'setTools'");
    target.tools = Utils.castView(view, R.id.quabetia_streaming_tools, "field 'tools'", TextView.class);
    viewTools = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setTools();
      }
    });
    view = Utils.findRequiredView(source, R.id.terms_and_conditions, "field 'termsAndConditions' and method 'setTermsAndConditions'");
    target.termsAndConditions = Utils.castView(view, R.id.terms_and_conditions, "field 'termsAndConditions'", TextView.class);
    viewTermsAndConditions = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setTermsAndConditions();
      }
    });
    view = Utils.findRequiredView(source, R.id.privacy_policy, "field 'privacyPolicy' and method 'setPrivacyPolicy'");
    target.privacyPolicy = Utils.castView(view, R.id.privacy_policy, "field 'privacyPolicy'", TextView.class);
    viewPrivacyPolicy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setPrivacyPolicy();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InfoFragment target = this.target;
    // Clearing target before anything else makes a second unbind fail with this exception instead
    // of touching views that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.getInTouch = null;
    target.faq = null;
    target.tools = null;
    target.termsAndConditions = null;
    target.privacyPolicy = null;

    // Removing each listener stops the views from holding a reference to the fragment after
    // unbinding.
    viewGetInTouch.setOnClickListener(null);
    viewGetInTouch = null;
    viewFaq.setOnClickListener(null);
    viewFaq = null;
    viewTools.setOnClickListener(null);
    viewTools = null;
    viewTermsAndConditions.setOnClickListener(null);
    viewTermsAndConditions = null;
    viewPrivacyPolicy.setOnClickListener(null);
    viewPrivacyPolicy = null;
  }
}
