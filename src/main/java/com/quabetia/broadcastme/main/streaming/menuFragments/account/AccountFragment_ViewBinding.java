/*
 * Wires AccountFragment to its inflated layout. The constructor finds each view by id and stores
 * it in the fragment's field, and for the four clickable views it attaches a listener that calls
 * the matching handler. It keeps its own references to those four views so that unbind can detach
 * their listeners after clearing the fragment's fields. The constructor runs on the UI thread, and
 * unbind may run only once.
 */
package com.quabetia.broadcastme.main.streaming.menuFragments.account;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.quabetia.broadcastme.R;

public class AccountFragment_ViewBinding implements Unbinder {

    /**
     * Set to null by unbind, so a second unbind sees null and throws IllegalStateException.
     */
    private AccountFragment target;

    private View userNameView;

    private View logInTextView;

    private View twitchUserNameView;

    private View twitchLogInTextView;

    @UiThread
    public AccountFragment_ViewBinding(final AccountFragment target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the layout lacks the id, and castView throws if the view is
        // not of the field's type, so a mismatched layout fails here rather than later.
        target.rootView = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'rootView'", RelativeLayout.class);
        view = Utils.findRequiredView(source, R.id.username_value, "field 'userName' and method 'userNameAction'");
        target.userName = Utils.castView(view, R.id.username_value, "field 'userName'", TextView.class);
        userNameView = view;
        // DebouncingOnClickListener drops repeat clicks that arrive before the first one has been
        // handled, so a double tap opens one dialog.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.userNameAction();
            }
        });
        view = Utils.findRequiredView(source, R.id.log_in_text, "field 'logInText' and method 'logInAction'");
        target.logInText = Utils.castView(view, R.id.log_in_text, "field 'logInText'", TextView.class);
        logInTextView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.logInAction();
            }
        });
        view = Utils.findRequiredView(source, R.id.twitch_username_value, "field 'twitchUserName' and method 'twitchUserNameAction'");
        target.twitchUserName = Utils.castView(view, R.id.twitch_username_value, "field 'twitchUserName'", TextView.class);
        twitchUserNameView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.twitchUserNameAction();
            }
        });
        view = Utils.findRequiredView(source, R.id.twitch_log_in_text, "field 'twitchLogInText' and method 'logInTwitch'");
        target.twitchLogInText = Utils.castView(view, R.id.twitch_log_in_text, "field 'twitchLogInText'", TextView.class);
        twitchLogInTextView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.logInTwitch();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        AccountFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rootView = null;
        target.userName = null;
        target.logInText = null;
        target.twitchUserName = null;
        target.twitchLogInText = null;

        // Removing the listeners stops the views from calling back into the fragment once it is
        // unbound.
        userNameView.setOnClickListener(null);
        userNameView = null;
        logInTextView.setOnClickListener(null);
        logInTextView = null;
        twitchUserNameView.setOnClickListener(null);
        twitchUserNameView = null;
        twitchLogInTextView.setOnClickListener(null);
        twitchLogInTextView = null;
    }
}
