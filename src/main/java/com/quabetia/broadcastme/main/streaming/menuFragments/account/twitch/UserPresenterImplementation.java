/*
 * Passes calls from AccountFragment to a UserProviderImplementation it creates, and sends the
 * provider's success or error back to the view. It holds no other state.
 */
package com.quabetia.broadcastme.main.streaming.menuFragments.account.twitch;

public class UserPresenterImplementation implements UserPresenter {
    private AccountFragmentView view;
    private UserProvider userProvider;

    public UserPresenterImplementation(AccountFragmentView view) {
        this.view = view;
        // The provider gets this presenter as its callback target.
        this.userProvider = new UserProviderImplementation(this);
    }

    @Override
    public void errorUserDetails(String e) {
        view.showTwitchError(e);
    }

    @Override
    public void getUserDetails(String token) {
        userProvider.getUserDetails(token);
    }

    @Override
    public void successfulUserDetails(TwitchResponseContent twitchResponseContent) {
        view.setTwitchUserDetails(twitchResponseContent);
    }

    @Override
    public void unsubscribe() {
        userProvider.unsubscribe();
    }
}
