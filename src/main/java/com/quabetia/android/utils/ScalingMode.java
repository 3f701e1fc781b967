package com.quabetia.android.utils;

/**
 * How CameraPreview fits the frame into its view: MARGINS shows the whole frame with bars, TRIM
 * fills the view and crops the rest.
 */
public enum ScalingMode {
    /**
     * CameraPreview starts in TRIM: its test expects crop margins before MARGINS is set.
     */
    MARGINS, TRIM
}
