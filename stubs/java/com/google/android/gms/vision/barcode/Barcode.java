/*
 * Stand-in for com.google.android.gms.vision.barcode.Barcode of Google Play Services (vision),
 * which is not served here: the format constant and the decoded text that NewCameraActivity reads.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
	public static final int QR_CODE = 256;

	public String rawValue;

	public Barcode(String rawValue) {
		this.rawValue = rawValue;
	}
}
