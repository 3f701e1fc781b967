/*
 * Callbacks for a streaming session starting, stopping or failing.
 */
package com.quabetia.broadcastme;

public interface IStreamingState {
    void streamingStarted();
    void streamingStopped();
    void streamingError();
}
