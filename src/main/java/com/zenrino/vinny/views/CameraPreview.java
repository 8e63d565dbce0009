/*
 * A SurfaceView that registers for its own surface callbacks and acts only in surfaceChanged. The
 * preview therefore starts once the surface has a size and restarts each time the surface changes.
 * The camera and both callbacks come from the constructor and are used as given.
 */
package com.zenrino.vinny.views;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenrino.vinny.util.Trace;

/**
 * Shows the camera's preview. The activity opens and releases the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera _camera;
	private Camera.PreviewCallback _previewCb;
	private Camera.AutoFocusCallback _autoFocusCb;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
			Camera.AutoFocusCallback autoFocusCb) {
		super(context);
		_camera = camera;
		_previewCb = previewCb;
		_autoFocusCb = autoFocusCb;
		getHolder().addCallback(this);
	}

	/**
	 * Nothing happens here; surfaceChanged always follows creation and carries the size needed to
	 * start the preview.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * (Re)starts the preview in portrait on the new surface, with the scan callback, and starts
	 * focusing.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try {
			// The running preview is stopped before its display, orientation and callback are
			// changed, then started again.
			_camera.stopPreview();
			// Rotates the preview image a quarter turn clockwise for portrait display.
			_camera.setDisplayOrientation(90);
			_camera.setPreviewDisplay(holder);
			_camera.setPreviewCallback(_previewCb);
			_camera.startPreview();
			_camera.autoFocus(_autoFocusCb);
		} catch (Exception e) {
			// Any failure is only logged, and Trace logs it only in debug builds.
			Trace.e("Camera", "Preview failed: " + e.getMessage());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
