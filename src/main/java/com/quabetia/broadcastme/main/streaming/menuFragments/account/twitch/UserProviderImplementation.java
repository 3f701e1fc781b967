/*
 * Fetches the channel for a Twitch access token through ApiService on an IO thread and reports the
 * outcome to the presenter on the main thread. Each request's Subscription goes into one
 * CompositeSubscription, which unsubscribe clears.
 */
package com.quabetia.broadcastme.main.streaming.menuFragments.account.twitch;

import android.util.Log;

import com.quabetia.broadcastme.network.ApiService;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class UserProviderImplementation implements UserProvider {
    private final String tag = UserProviderImplementation.class.getSimpleName();

    private UserPresenter presenter;
    private ApiService apiService;
    private CompositeSubscription subscriptions;

    public UserProviderImplementation(UserPresenter presenter) {
        this.presenter = presenter;
        this.apiService = ApiService.Factory.create();
        this.subscriptions = new CompositeSubscription();
    }

    @Override
    public void getUserDetails(String token) {
        // The token is sent with an "OAuth " prefix, and results are delivered on the main thread
        // so the presenter can update views.
        Subscription subscription = apiService.getUserChannel("YOUR_TWITCH_CLIENT_ID", "OAuth " + token)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<TwitchResponseContent>() {
                    @Override
                    public void onCompleted() {
                        Log.d(tag, "emailLogin onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(tag, String.valueOf(e.getMessage()));
                        // String.valueOf keeps the log call working when getMessage is null, and
                        // the presenter receives the message as it is, possibly null.
                        presenter.errorUserDetails(e.getMessage());

                    }

                    @Override
                    public void onNext(TwitchResponseContent twitchResponseContent) {
                        presenter.successfulUserDetails(twitchResponseContent);
                    }
                });
        // Added to the composite so that unsubscribe can cancel the request if it is still
        // running.
        subscriptions.add(subscription);
    }

    /**
     * Ends the requests still running, so their results reach no view.
     */
    @Override
    public void unsubscribe() {
        // In RxJava, clear cancels every held request but leaves the composite usable, so a later
        // getUserDetails on the same provider still works.
        subscriptions.clear();
    }
}
