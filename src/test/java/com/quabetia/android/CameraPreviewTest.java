/*
 * Runs CameraPreview and OrientationHelper against two fake cameras registered before each test,
 * back camera 0 at 90 degrees and front camera 1 at 270, checking layout margins per scaling mode,
 * reported rotations, zoom limits and failures, and a one-shot snapshot built from a raw frame.
 */
package com.quabetia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.quabetia.android.utils.OrientationHelper;
import com.quabetia.android.utils.ScalingMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The rules the camera preview rests on: layout by scaling mode, camera rotation, zoom, snapshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPreviewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void addCameras() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Lays out for the given orientation and view size, then reads the margins in left, top,
     * right, bottom order from the preview child's FrameLayout params.
     */
    private static int[] margins(CameraPreview view, int orientation, int width, int height) {
        view.layoutPreview(orientation, width, height);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) view.preview.getLayoutParams();
        return new int[]{p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin};
    }

    @Test
    public void layoutFitsTheFrameByScalingModeInBothOrientations() {
        CameraPreview view = new CameraPreview(context);
        view.configurePreview(640, 480, Configuration.ORIENTATION_PORTRAIT);
        int portrait = Configuration.ORIENTATION_PORTRAIT;
        int landscape = Configuration.ORIENTATION_LANDSCAPE;

        // With no mode set the margins are negative, so the default crops: turned upright the
        // frame is 480x640, and filling 1080x1920 scales it by 3 to 1440x1920, pushing 180 pixels
        // past each side.
        assertArrayEquals(new int[]{-180, 0, -180, 0}, margins(view, portrait, 1080, 1920));
        assertArrayEquals(new int[]{0, -180, 0, -180}, margins(view, landscape, 1920, 1080));
        view.setScalingMode(ScalingMode.MARGINS);
        // MARGINS scales by 1080 / 480 = 2.25 to 1080x1440, leaving 480 pixels split as 240 above
        // and below; landscape mirrors this with 240 left and right.
        assertArrayEquals(new int[]{0, 240, 0, 240}, margins(view, portrait, 1080, 1920));
        assertArrayEquals(new int[]{240, 0, 240, 0}, margins(view, landscape, 1920, 1080));
    }

    @Test
    public void rotationForFrontAndBackCamerasInBothOrientations() {
        OrientationHelper helper = new OrientationHelper();
        int portrait = Configuration.ORIENTATION_PORTRAIT;
        int landscape = Configuration.ORIENTATION_LANDSCAPE;
        assertEquals(90, helper.getCameraRotation(0, portrait, context));
        assertEquals(270, helper.getCameraRotation(1, portrait, context));
        // In landscape on a display reported at rotation 0 both cameras give 180; after the
        // display is set to ROTATION_90 both give 0, so the display rotation feeds the result.
        assertEquals(180, helper.getCameraRotation(0, landscape, context));
        assertEquals(180, helper.getCameraRotation(1, landscape, context));

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        assertEquals(0, helper.getCameraRotation(0, landscape, context));
        assertEquals(0, helper.getCameraRotation(1, landscape, context));
    }

    @Test
    public void zoomStaysWithinItsRangeAndFailsWithoutZoomOrCamera() throws Exception {
        CameraPreview view = new CameraPreview(context);
        try {
            view.getZoom();
            fail("no camera is open");
        } catch (CameraSettingFailedException expected) {
        }
        assertTrue(view.startCamera());
        try {
            // With the camera open but reporting no zoom support, setZoom is expected to fail.
            view.setZoom(1);
            fail("the camera has no zoom");
        } catch (CameraSettingFailedException expected) {
        }
        view.stopCamera();

        // Zoom support and a maximum of 3 are set on camera 0 opened directly and released before
        // startCamera, and the preview's camera is expected to report them.
        Camera camera = Camera.open(0);
        camera.getParameters().set("zoom-supported", "true");
        camera.getParameters().set("max-zoom", "3");
        camera.release();
        assertTrue(view.startCamera());
        assertArrayEquals(new int[]{0, 3}, view.getZoomRange());
        // Out-of-range values are clamped: 5 becomes 3 and -1 becomes 0.
        view.setZoom(5);
        assertEquals(3, view.getZoom());
        view.setZoom(-1);
        assertEquals(0, view.getZoom());
    }

    @Test
    public void snapshotTurnsTheNextFrameIntoABitmap() {
        CameraPreview view = new CameraPreview(context);
        assertTrue(view.startCamera());
        AtomicReference<Bitmap> snapshot = new AtomicReference<>();
        view.takeSnapshot(snapshot::set);
        // A 640x480 frame at 1.5 bytes per pixel: 307200 Y bytes set to 235, then 153600 chroma
        // bytes set to 128, which the test expects to read back as 0xfffefefe.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, 0, 640 * 480, (byte) 235);
        java.util.Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        ShadowCamera camera = shadowOf(cameraOf(view));
        camera.invokePreviewCallback(frame);
        assertEquals(640, snapshot.get().getWidth());
        assertEquals(480, snapshot.get().getHeight());
        assertEquals(0xfffefefe, snapshot.get().getPixel(10, 10));

        // A second frame leaves the cleared reference null, so the snapshot callback fires for one
        // frame only.
        snapshot.set(null);
        camera.invokePreviewCallback(frame);
        assertEquals(null, snapshot.get());
        assertFalse(view.startTorch());
    }

    private static Camera cameraOf(CameraPreview view) {
        // Reads the preview child's private field named camera by reflection; renaming that field
        // breaks these tests.
        return org.robolectric.util.ReflectionHelpers.getField(view.preview, "camera");
    }
}
