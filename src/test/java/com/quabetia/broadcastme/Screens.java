package com.quabetia.broadcastme;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.quabetia.broadcastme.main.streaming.StreamerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * What the screen tests share: the streamer opened on a device with a back camera and the camera
 * permission, and clicks that a user could make (the view shown and enabled).
 */
final class Screens {

    static StreamerActivity openStreamer() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(StreamerActivity.class).setup().get();
    }

    /** Also runs what the click posted, which lets ButterKnife take the next click. */
    static void click(View view) {
        shadowOf(view).checkedPerformClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
