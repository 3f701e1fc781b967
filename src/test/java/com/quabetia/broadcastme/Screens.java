package com.quabetia.broadcastme;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.karumi.dexter.DexterActivity;
import com.quabetia.broadcastme.main.streaming.StreamerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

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

    /** The system dialog of a Dexter request, answered with a refusal of every permission. */
    static void refuse(Intent dexter) {
        DexterActivity asking = Robolectric.buildActivity(DexterActivity.class, dexter).create().get();
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        int[] refused = new int[request.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the system dialog
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
