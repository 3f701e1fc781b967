package com.quabetia.android;

/**
 * Outcome of a setting change on the streaming engine.
 */
public enum ResultCode {
    /**
     * Anything but SUCCESS means the change was not made.
     */
    SUCCESS, FAIL_STREAMING_ON
}
