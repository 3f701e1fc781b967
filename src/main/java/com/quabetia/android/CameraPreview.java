/*
 * Wraps a CameraController child in a black FrameLayout and sizes it through layout margins so the
 * camera image keeps its aspect ratio. configurePreview stores the preview size, computes the
 * margins and restarts the camera with the new orientation. layoutPreview applies one of two
 * scaling modes: MARGINS fits the image inside the view with bars, and TRIM fills the view using
 * negative margins so the child extends past the edges. The remaining methods pass camera, torch,
 * zoom and snapshot calls straight to the child.
 */
package com.quabetia.android;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.quabetia.android.utils.ScalingMode;

public class CameraPreview extends FrameLayout {


	/**
	 * Set by configurePreview; layoutPreview divides by these values, so they should be set before
	 * it runs.
	 */
	private int previewHeight;
	private int previewWidth;
	private ScalingMode scalingMode = ScalingMode.TRIM;


	public CameraController preview;

	public CameraPreview(@NonNull Context context) {

		super(context);

		preview = new CameraController(context);
		addView(preview);

		setBackgroundColor(Color.BLACK);

	}

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		preview = new CameraController(context, attrs);
		addView(preview);

		setBackgroundColor(Color.BLACK);
	}


	public void configurePreview(int previewWidth, int previewHeight, int orientation){
		this.previewHeight = previewHeight;
		this.previewWidth = previewWidth;

		// Margins are computed before the camera restarts, and the camera is stopped before its
		// orientation changes and then started again.
		layoutPreview(orientation, getWidth(), getHeight());

		this.preview.stopCamera();
		this.preview.setPreviewOrientation(orientation);
		this.preview.startCamera();
	}


	public void setPreviewMargins(int left, int top, int right, int bottom){
		// Copies the current params so existing width and height settings are kept and only the
		// margins change.
		LayoutParams params = new LayoutParams(preview.getLayoutParams());
		params.setMargins(left, top, right, bottom);
		preview.setLayoutParams(params);
	}



	/**
	 * In portrait the image is rotated, so its shown aspect is previewHeight to previewWidth.
	 * Example: a 1080x1920 view with a 640x480 preview in MARGINS gives a scaled height of
	 * 640*1080/480 = 1440 and marginY = (1920-1440)/2 = 240. Any other orientation value leaves
	 * the margins unchanged.
	 */
	void layoutPreview(int orientation, int width, int height){
		switch (orientation){
			case Configuration.ORIENTATION_PORTRAIT:
					if(scalingMode == ScalingMode.MARGINS){
		                int marginY = (int) ((height - (float) previewWidth * width / previewHeight) / 2f);
		                setPreviewMargins(0,marginY,0,marginY);
		            }else{
		                //Trim
		                if((float) previewHeight * height / previewWidth > width){
		                    int marginX = (int) ((width - (float) previewHeight * height / previewWidth) / 2f);
		                    setPreviewMargins(marginX, 0,marginX,0);
		                }else{
		                    int marginY = (int) ((height - (float) previewWidth * width / previewHeight) / 2f);
		                    setPreviewMargins(0,marginY,0,marginY);
		                }
		            }
					break;
			case Configuration.ORIENTATION_LANDSCAPE:
					//landscape
					if(scalingMode == ScalingMode.MARGINS){
                        int marginX = (int) ((width - (float) previewWidth * height / previewHeight) / 2f);
                        setPreviewMargins(marginX, 0,marginX,0);


                    }else{
                        //Trim
                        if((float) previewWidth * height / previewHeight > width){
                            int marginX = (int) ((width - (float) previewWidth * height / previewHeight) / 2f);
                            setPreviewMargins(marginX, 0,marginX,0);
                        }else{
                            int marginY = (int) ((height - (float) previewHeight * width / previewWidth) / 2f);
                            setPreviewMargins(0,marginY,0,marginY);
                        }
                    }
					break;

		}

	}


	public int getCameraFacing(){
		return preview.getCameraId();
	}

	public ScalingMode getScalingMode() {
		return scalingMode;
	}

	public int getZoom() throws CameraSettingFailedException {
        return preview.getZoom();
	}

	public int[] getZoomRange() throws CameraSettingFailedException {
        return preview.getZoomRange();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Uses the orientation stored on the child, while setScalingMode reads it from the
		// resources configuration.
		layoutPreview(preview.orientation, w, h);
		// Posted so the new margins take effect in a fresh layout pass instead of the one in
		// progress.
		post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}



	public void setScalingMode(ScalingMode scalingMode) {
		this.scalingMode = scalingMode;
		layoutPreview(getContext().getResources().getConfiguration().orientation, getWidth(), getHeight());
	}

	public void setZoom(int value) throws CameraSettingFailedException {
        preview.setZoom(value);
	}

	public boolean startCamera(){
		return preview.startCamera();
	}

	public boolean startTorch(){
		return preview.startTorch();
	}

	public void stopCamera(){
        preview.stopCamera();
	}

	public void stopTorch(){
        preview.stopTorch();
	}

    public interface SnapshotCallback {
        void onSnapshotTaken(Bitmap snapshot);
    }

    public void takeSnapshot(SnapshotCallback callback) {
        preview.takeSnapshot(callback);
    }
}
