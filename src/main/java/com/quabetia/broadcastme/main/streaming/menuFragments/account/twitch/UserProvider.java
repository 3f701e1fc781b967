/*
 * Starts a channel lookup for an access token, and cancels pending lookups.
 */
package com.quabetia.broadcastme.main.streaming.menuFragments.account.twitch;

public interface UserProvider {
    void getUserDetails(String token);
    void unsubscribe();
}
