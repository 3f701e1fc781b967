package com.quabetia.broadcastme.main.streaming;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.quabetia.android.CameraPreview;
import com.quabetia.android.CameraSettingFailedException;

/**
 * A {@link CameraPreview} view that handles callbacks for pinch events.
 */

public class CameraView extends CameraPreview {

    /**
     * Pointer spacing from the previous pinch step; it is compared on each move to pick the zoom
     * direction and is reset when a second finger goes down.
     */
    private double lastPinchDistance;
    private CameraGestures callback;

    public CameraView(@NonNull Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Straight-line distance between the first two pointers; callers must ensure at least two
     * pointers, or getX(1) fails.
     */
    private double pointerDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Zoom the camera in or out depending on pinch event.
     * @param event The event object containing the motion parameters.
     */
    private void adjustZoom(MotionEvent event) {
        try {
            int[] zoomRange = getZoomRange();
            int max = zoomRange[1];
            int current = getZoom();
            double dist = pointerDistance(event);
            // Zoom moves by one step per move event, however far the fingers travel, and equal
            // distances leave zoom unchanged.
            if (dist > lastPinchDistance) {
                if (current < max) {
                    current++;
                }
            } else if (dist < lastPinchDistance) {
                // The lower bound is fixed at 0 rather than read from zoomRange[0].
                if (current > 0) {
                    current--;
                }
            }
            // Stored before setZoom so the next move compares against this event even if setting
            // zoom throws.
            lastPinchDistance = dist;
            setZoom(current);
        } catch (CameraSettingFailedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles simple double-finger pinch touches.
     * @param event The event object containing multitouch coordinates.
     * @return true if the event was consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Masked, so a second finger's pointer-down matches whatever its pointer index.
        final int action = event.getActionMasked();
        // Single-finger events are ignored but still reported as consumed below.
        if (event.getPointerCount() > 1) {
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // Seeds the baseline so the first move compares against the spacing at touch-down,
                // not a stale pinch.
                lastPinchDistance = pointerDistance(event);
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (callback != null) {
                    callback.onPinch(event);
                }
                adjustZoom(event);
            }
        }
        // Always true, so the view keeps receiving the rest of every gesture, including
        // single-finger ones.
        return true;
    }

    public CameraGestures getCallback() {
        return callback;
    }

    public void setCallback(CameraGestures callback) {
        this.callback = callback;
    }

    public interface CameraGestures {
        void onPinch(MotionEvent e);
    }
}
