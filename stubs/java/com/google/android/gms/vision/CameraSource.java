/*
 * Stand-in for com.google.android.gms.vision.CameraSource of Google Play Services (vision), which
 * is not served here, and for the camera itself. Its frame is an image file named by the system
 * property camera.frame (e.g. -Dcamera.frame=/path/code.png): each start() reads that file as one
 * frame and hands it to the detector, which calls its processor's receiveDetections once. Without
 * the property the camera sees nothing. The builder's settings only matter to a real camera.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {
	public static final int CAMERA_FACING_BACK = 0;

	private final Detector<?> detector;

	private CameraSource(Detector<?> detector) {
		this.detector = detector;
	}

	public CameraSource start(SurfaceHolder holder) throws IOException {
		String path = System.getProperty("camera.frame");
		if (path != null) {
			Bitmap frame = BitmapFactory.decodeFile(path);
			if (frame == null)
				throw new IOException("cannot read the camera frame " + path);
			detector.receiveFrame(frame);
		}
		return this;
	}

	/** Nothing runs between frames, so there is nothing to stop. */
	public void stop() {
	}

	/** Nor anything to release. */
	public void release() {
	}

	public static class Builder {
		private final Detector<?> detector;

		/**
		 * The library's builder throws on a null context or detector; this stub accepts either.
		 */
		public Builder(Context context, Detector<?> detector) {
			this.detector = detector;
		}

		public Builder setAutoFocusEnabled(boolean autoFocus) {
			return this;
		}

		public Builder setRequestedPreviewSize(int width, int height) {
			return this;
		}

		public Builder setFacing(int facing) {
			return this;
		}

		public Builder setRequestedFps(float fps) {
			return this;
		}

		public CameraSource build() {
			return new CameraSource(detector);
		}
	}
}
