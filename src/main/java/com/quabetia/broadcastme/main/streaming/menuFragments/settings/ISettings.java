/*
 * Callbacks the settings menu uses to report changes to stream destination, authentication
 * address, rotation, local recording, bitrate and resolution.
 */
package com.quabetia.broadcastme.main.streaming.menuFragments.settings;

/**
 * Callbacks for changes made in the settings menu
 */

public interface ISettings {

    public void setUrl(String url);

    public void streamToTwitch();

    public void setAuthUrl(String url);

    public void enableLiveRotation(boolean rotationOn);

    public void saveVideoLocally();

    public void disableVideoLocally();

    public void disableStreamToTwitch();

    public void disableAuthUrl();

    public void setNewBitRate(int bitrate);

    /**
     * Separate setters take portrait and landscape sizes, each given as width then height.
     */
    public void setNewResolution(int width, int height);

    public void setNewLandscapeResolution(int width, int height);
}
