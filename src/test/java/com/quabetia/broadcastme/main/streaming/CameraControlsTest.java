package com.quabetia.broadcastme.main.streaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.quabetia.android.EncoderTest;
import com.quabetia.broadcastme.R;
import com.quabetia.broadcastme.util.PersistedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.HashSet;

/**
 * The camera controls job on the streamer screen: the stored preview sizes, flip, torch, pinch zoom.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        camera.getParameters().set("zoom-supported", "true");
        camera.getParameters().set("max-zoom", "2");
        camera.getParameters().set("flash-mode-values", "off,torch");
        camera.release();
    }

    private static MotionEvent pinch(int action, float spread) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 100;
        coords[1].x = 100 + spread;
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** ButterKnife ignores a second click until the main looper has run. */
    private static void click(StreamerActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void flipTorchAndPinchZoom() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        EncoderTest.addCodec("c2.android.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, false);
        StreamerActivity activity = Robolectric.buildActivity(StreamerActivity.class).setup().get();
        CameraView cameraView = activity.findViewById(R.id.preview);
        // The camera's sizes that the encoder (up to 1280x720) supports, turned for portrait.
        PersistedPreferences prefs = PersistedPreferences.getInstance();
        assertEquals(new HashSet<>(Arrays.asList("240x320", "480x640")),
                prefs.getStringSetValues(activity, "resolution_set", null));
        assertEquals(new HashSet<>(Arrays.asList("320x240", "640x480")),
                prefs.getStringSetValues(activity, "resolution_landscape_set", null));

        click(activity, R.id.flash_button);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open(0).getParameters().getFlashMode());
        click(activity, R.id.flash_button);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Camera.open(0).getParameters().getFlashMode());

        cameraView.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN, 100));
        cameraView.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 150));
        cameraView.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 200));
        cameraView.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 250));
        assertEquals(2, cameraView.getZoom());
        cameraView.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 200));
        assertEquals(1, cameraView.getZoom());

        assertFalse(activity.isFacingFront());
        click(activity, R.id.flip_camera_button);
        assertTrue(activity.isFacingFront());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }
}
