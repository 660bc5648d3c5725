/*
 * Stand-in for com.google.android.gms.vision.Detector of Google Play Services (vision), which is
 * not served here. Only the members that NewCameraActivity uses, plus receiveFrame, through which
 * the stand-in CameraSource hands over each frame.
 */
package com.google.android.gms.vision;

import android.graphics.Bitmap;
import android.util.SparseArray;

public abstract class Detector<T> {

	private Processor<T> processor;

	public void setProcessor(Processor<T> processor) {
		this.processor = processor;
	}

	/** The items found in one frame (empty when none). */
	public abstract SparseArray<T> detect(Bitmap frame);

	/** Detects in one frame and hands what was found to the processor. */
	public void receiveFrame(Bitmap frame) {
		SparseArray<T> items = detect(frame);
		// Without a processor the detections are dropped here, where the library throws.
		if (processor != null)
			processor.receiveDetections(new Detections<T>(items));
	}

	public interface Processor<T> {
		void release();

		void receiveDetections(Detections<T> detections);
	}

	public static class Detections<T> {
		private final SparseArray<T> items;

		public Detections(SparseArray<T> items) {
			this.items = items;
		}

		public SparseArray<T> getDetectedItems() {
			return items;
		}
	}
}
