package com.quabetia.broadcastme;

/**
 * Single back-press callback, taking no argument and returning nothing.
 */
public interface OnBackPressed {
    void onBackPressed();
}
