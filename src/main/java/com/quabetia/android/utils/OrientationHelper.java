/*
 * Computes a rotation in degrees for camera frames from the camera's facing, its sensor angle, a
 * requested orientation given as a Configuration constant, and the display's current rotation. The
 * display rotation maps to a ScreenOrientation through one of two tables, chosen by a boolean
 * resource that marks tablets. getCameraRotation prefers the camera2 sensor angle and falls back
 * to the legacy CameraInfo value; computeCameraRotation uses only the legacy value. With sensor
 * angles from 0 to 359, both methods return values from 0 to 359.
 */
package com.quabetia.android.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import com.quabetia.publisher.R;

public class OrientationHelper {

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private int getSensorOrientation(int cameraId,Context context) throws CameraAccessException {

        // The legacy numeric id is passed to camera2 as its decimal string, e.g. 1 becomes "1".
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics cameraCharacteristics = manager.getCameraCharacteristics(Integer.toString(cameraId));

        // The Integer is unboxed; a null value would throw, and the caller's catch turns that into
        // the legacy fallback.
        return cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }


    private ScreenOrientation getPhoneOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Rotation 90 gives landscape and 270 gives reverse landscape; 0 and 180 both give
        // portrait, so upside-down is reported as portrait.
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return ScreenOrientation.LANDSCAPE;
            case Surface.ROTATION_270:
                return ScreenOrientation.REVERSE_LANDSCAPE;
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
            default:
                return ScreenOrientation.PORTRAIT;
        }
    }

    private ScreenOrientation getTabletOrientation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Treats rotation 0 as landscape and 180 as reverse landscape; 90 and 270 both give
        // portrait.
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return ScreenOrientation.PORTRAIT;
            case Surface.ROTATION_180:
                return ScreenOrientation.REVERSE_LANDSCAPE;
            case Surface.ROTATION_0:
                return ScreenOrientation.LANDSCAPE;
            case Surface.ROTATION_270:
            default:
                return ScreenOrientation.PORTRAIT;
        }
    }

    private boolean isTablet(Context context) {
        // Reads a boolean resource, so the map used depends on the resource set for the device
        // configuration.
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Portrait keeps the sensor angle, and for a front camera too, with no mirror compensation.
     * Landscape adds an offset that depends on whether the screen itself is landscape. Any other
     * value gives 0.
     */
    public int getCameraRotation(int cameraId, int orientation , Context context) {
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);


        int screenRotation;
        try {
            // Despite its name, this holds the sensor angle. Any exception, including an access
            // error, falls back to the legacy CameraInfo orientation.
            screenRotation = getSensorOrientation(cameraId,context);
        }catch (Exception e){
            screenRotation = info.orientation;
        }

        int rotate=0;
        switch (orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        rotate = (screenRotation) % 360;
                } else {  // back-facing
                    // A back camera with sensor angle 90 gives 90.
                    rotate =  (360 + screenRotation) % 360;
                }

                break;
            case Configuration.ORIENTATION_LANDSCAPE:

                // Landscape depends on the table result: only LANDSCAPE takes this branch, and
                // reverse landscape and portrait take the other.
                if(getScreenOrientation(context)== ScreenOrientation.LANDSCAPE){

                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        rotate = (90 + screenRotation) % 360;
                        rotate = (360 - rotate) % 360;  // compensate the mirror
                    } else {  // back-facing
                        // A back camera with sensor angle 90 gives (270+90)%360 = 0 here and
                        // (90+90)%360 = 180 in the other branch.
                        rotate = (270 + screenRotation) % 360;
                    }
                }else {


                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        // With a front sensor angle of 270 this gives 180, then 360-180 = 180.
                        // With angle 0 it gives -90, and (360+90)%360 = 90 keeps the result
                        // non-negative.
                        rotate = (screenRotation - 90) % 360;
                        rotate = (360 - rotate) % 360;  // compensate the mirror
                    } else {  // back-facing
                        rotate = (90 + screenRotation) % 360;
                    }
                }

                break;
        }
        // Any orientation other than portrait or landscape leaves rotate at 0.
        return rotate % 360;

    }


    public ScreenOrientation getScreenOrientation(Context context) {
        if (isTablet(context))
            return getTabletOrientation(context);
        return getPhoneOrientation(context);
    }




    /**
     * Same as getCameraRotation but uses only the legacy CameraInfo orientation, and here
     * portrait mirrors the front camera.
     */
    public int computeCameraRotation(int currentCameraId, int orientation, Context

            context) {
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, info);
        int rotate=0;
        switch (orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // Front camera with a legacy angle of 270: (360-270)%360 = 90, whereas
                    // getCameraRotation would return 270.
                    rotate = (360 - info.orientation % 360) % 360;
                } else {  // back-facing
                    rotate =  (360 + info.orientation) % 360;
                }

                break;
            case Configuration.ORIENTATION_LANDSCAPE:

                if(getScreenOrientation(context)== ScreenOrientation.LANDSCAPE){
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        rotate = (90 + info.orientation) % 360;
                        rotate = (360 - rotate) % 360;  // compensate the mirror
                    } else {  // back-facing
                        // A back camera with legacy angle 90 gives 0 in landscape, matching
                        // getCameraRotation for the same angle.
                        rotate = (270 + info.orientation) % 360;
                    }
                }else {
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        rotate = (info.orientation - 90) % 360;
                        rotate = (360 - rotate) % 360;  // compensate the mirror
                    } else {  // back-facing
                        rotate = (90 + info.orientation) % 360;
                    }
                }

                break;
        }
        return rotate % 360;
    }


    public enum ScreenOrientation {
        PORTRAIT, LANDSCAPE, REVERSE_LANDSCAPE
    }


}
