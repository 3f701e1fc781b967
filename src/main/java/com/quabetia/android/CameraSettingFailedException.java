/*
 * Checked exception with only a message, declared by CameraPreview's zoom methods.
 */
package com.quabetia.android;

public class CameraSettingFailedException extends Exception {

	public CameraSettingFailedException(String message){
		super(message);
	}
}
