/*
 * Runs a camera preview on this surface and hands out its NV21 frames. startCamera opens the
 * camera by id and picks the supported preview size nearest in pixel area to the requested one. It
 * sets the display rotation and registers this view as the preview callback. Each frame then goes
 * through onPreviewFrame: first to a pending one-shot snapshot as a Bitmap, then as raw bytes to
 * the frame listener. The surface callbacks track whether a display surface exists, so the camera
 * may start before or after the surface appears. Zoom and torch act only on an open camera.
 */
package com.quabetia.android;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.quabetia.android.utils.OrientationHelper;
import com.quabetia.android.utils.Size;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera preview surface inside CameraPreview: opens the camera, shows its preview and hands
 * each NV21 preview frame to the frame listener.
 */
public class CameraController extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "CameraController";

    /**
     * A Configuration.ORIENTATION_* value; CameraPreview lays the preview out by it.
     */
    public int orientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * Non-null only from a successful open until stopCamera; stopCamera removes the preview
     * callback before releasing, since onPreviewFrame reads this field without a null check.
     */
    private Camera camera;
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int previewWidth = 640;
    private int previewHeight = 480;
    /**
     * When false, startCamera previews without a display and surfaceCreated attaches the display
     * later.
     */
    private boolean surfaceReady;
    private PreviewFrameListener frameListener;
    /**
     * One-shot: onPreviewFrame clears it, so each takeSnapshot call is answered by a single frame.
     */
    private CameraPreview.SnapshotCallback snapshotCallback;

    public CameraController(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public CameraController(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setPreviewFrameListener(PreviewFrameListener listener) {
        frameListener = listener;
    }

    public void setPreviewOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * The frame size asked for; startCamera uses the nearest size the camera supports.
     */
    public void setPreviewResolution(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * Takes effect on the next startCamera.
     */
    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * Opens the camera, starts its preview and delivers its frames; false when there is no camera
     * or it can't be opened. An open camera is left as it is.
     */
    public boolean startCamera() {
        // A camera that is already open keeps its old id, size and rotation; stopCamera then
        // startCamera applies new settings.
        if (camera != null) {
            return true;
        }
        // Camera ids run from 0 to count - 1, so an id at or above the count is refused without
        // trying to open.
        if (cameraId >= Camera.getNumberOfCameras()) {
            return false;
        }
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters params = camera.getParameters();
            // closestSize gives null only for an empty list, and then the camera's own default
            // size stays.
            Camera.Size size = closestSize(params.getSupportedPreviewSizes());
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
            }
            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);
            // The rotation is worked out once here, so a later setPreviewOrientation takes effect
            // only after a restart.
            camera.setDisplayOrientation(new OrientationHelper().getCameraRotation(cameraId, orientation, getContext()));
            camera.setPreviewCallback(this);
            if (surfaceReady) {
                camera.setPreviewDisplay(getHolder());
            }
            camera.startPreview();
            return true;
        } catch (RuntimeException | IOException e) {
            Log.e(TAG, "Camera failed to start", e);
            // Releases a camera that opened but failed a later step, so the next startCamera opens
            // it afresh.
            stopCamera();
            return false;
        }
    }

    public void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The preview sizes of the current camera, opened briefly when it is not running.
     */
    public List<Size> getSupportedPreviewSizes() {
        List<Size> sizes = new ArrayList<>();
        // True when this call opens the camera itself, so it closes it again afterwards; a running
        // camera is left running.
        boolean opened = camera == null;
        if (opened && !startCamera()) {
            return sizes;
        }
        for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
            sizes.add(new Size(size.width, size.height));
        }
        if (opened) {
            stopCamera();
        }
        return sizes;
    }

    public int getZoom() throws CameraSettingFailedException {
        return zoomParameters().getZoom();
    }

    public int[] getZoomRange() throws CameraSettingFailedException {
        return new int[]{0, zoomParameters().getMaxZoom()};
    }

    public void setZoom(int value) throws CameraSettingFailedException {
        Camera.Parameters params = zoomParameters();
        // Clamped to the codec range; with a max of 30, a value of 45 becomes 30 and -5 becomes 0.
        params.setZoom(Math.max(0, Math.min(value, params.getMaxZoom())));
        camera.setParameters(params);
    }

    /**
     * False when the camera is closed or doesn't list torch mode.
     */
    public boolean startTorch() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void stopTorch() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * The next preview frame is turned into a Bitmap and handed to the callback.
     */
    public void takeSnapshot(CameraPreview.SnapshotCallback callback) {
        snapshotCallback = callback;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // The size is read from the camera for each frame; an NV21 frame holds width*height*3/2
        // bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (snapshotCallback != null) {
            // Cleared before the call, so a takeSnapshot made inside the callback stays pending
            // for the next frame instead of being wiped.
            CameraPreview.SnapshotCallback callback = snapshotCallback;
            snapshotCallback = null;
            callback.onSnapshotTaken(nv21ToBitmap(data, size.width, size.height));
        }
        if (frameListener != null) {
            frameListener.onPreviewFrame(data, size.width, size.height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        // A camera started before the surface existed gets its preview restarted with the display
        // attached.
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                Log.e(TAG, "Preview display failed", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera keeps running; a later surfaceCreated attaches the new surface.
        surfaceReady = false;
    }

    /**
     * BT.601 conversion of an NV21 frame to an ARGB bitmap.
     */
    private static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int lum = (nv21[y * width + x] & 0xff) - 16;
                // The chroma plane follows the luma plane, one V,U pair per 2x2 block, with width
                // bytes per chroma row; for width 640, pixel (5,3) reads at 640*480 + 1*640 + 4.
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // Limited-range input: a luma byte of 235 with neutral chroma gives 1.164*219 =
                // 254.9, truncated to 254.
                int r = clamp((int) (1.164f * lum + 1.596f * v));
                int g = clamp((int) (1.164f * lum - 0.813f * v - 0.391f * u));
                int b = clamp((int) (1.164f * lum + 2.018f * u));
                // Alpha is always fully opaque.
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            // Compares area only, ignoring aspect ratio; a strict < keeps the earlier size on a
            // tie. For 640x480 (307200), 800x600 differs by 172800 and 352x288 by 205824, so
            // 800x600 wins.
            if (best == null || Math.abs(size.width * size.height - previewWidth * previewHeight)
                    < Math.abs(best.width * best.height - previewWidth * previewHeight)) {
                best = size;
            }
        }
        return best;
    }

    /**
     * Shared by getZoom, getZoomRange and setZoom, so each of them throws for a closed camera or
     * one without zoom.
     */
    private Camera.Parameters zoomParameters() throws CameraSettingFailedException {
        if (camera == null) {
            throw new CameraSettingFailedException("Camera is not open");
        }
        Camera.Parameters params = camera.getParameters();
        if (!params.isZoomSupported()) {
            throw new CameraSettingFailedException("Zoom is not supported");
        }
        return params;
    }

    private boolean setFlashMode(String mode) {
        if (camera == null) {
            return false;
        }
        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        // A null list (no flash) or a missing mode gives false without changing the camera.
        if (modes == null || !modes.contains(mode)) {
            return false;
        }
        params.setFlashMode(mode);
        camera.setParameters(params);
        return true;
    }

    /**
     * Receives each NV21 preview frame with its size.
     */
    public interface PreviewFrameListener {
        /**
         * Called after any pending snapshot has been served from the same frame.
         */
        void onPreviewFrame(byte[] data, int width, int height);
    }
}
