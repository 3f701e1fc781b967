package com.quabetia.broadcastme.controlls;

/**
 * This interface will be implemented by the hosting activity
 * and responsable for initialization of the streaming,
 * turning flash on and off, fliping camera or mute audio.
 **/

public interface PlayerControllerProvider {

    void switchFlash();

    void audioMute();

    void flipCamera();

    void startStreaming();

    void stopStreaming();

}
