/*
 * Links the account view to the provider: it starts a lookup, takes the result and can cancel the
 * lookup.
 */
package com.quabetia.broadcastme.main.streaming.menuFragments.account.twitch;

public interface UserPresenter {
    void getUserDetails(String token);
    void errorUserDetails(String e);
    void successfulUserDetails(TwitchResponseContent twitchResponseContent);
    void unsubscribe();
}
