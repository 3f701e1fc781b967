/*
 * Callbacks the presenter uses to hand a Twitch lookup's outcome back.
 */
package com.quabetia.broadcastme.main.streaming.menuFragments.account.twitch;

public interface AccountFragmentView {
    void showTwitchError(String e);
    void setTwitchUserDetails(TwitchResponseContent twitchResponseContent);
}
