/*
 * Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector of Google Play Services
 * (vision), which is not served here. It really decodes: QR codes are read from each frame with
 * ZXing (com.google.zxing:core).
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class BarcodeDetector extends Detector<Barcode> {

	private final int formats;

	private BarcodeDetector(int formats) {
		this.formats = formats;
	}

	@Override
	public SparseArray<Barcode> detect(Bitmap frame) {
		SparseArray<Barcode> found = new SparseArray<Barcode>();
		// Unlike the library, only one QR code per frame is found, and other formats never are.
		if ((formats & Barcode.QR_CODE) == 0)
			return found;
		int w = frame.getWidth(), h = frame.getHeight();
		int[] pixels = new int[w * h];
		frame.getPixels(pixels, 0, w, 0, 0, w, h);
		try {
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
			found.append(0, new Barcode(text));
		} catch (ReaderException e) {
			// no QR code in this frame
		}
		return found;
	}

	public static class Builder {
		private int formats;

		public Builder(Context context) {
		}

		public Builder setBarcodeFormats(int formats) {
			this.formats = formats;
			return this;
		}

		public BarcodeDetector build() {
			return new BarcodeDetector(formats);
		}
	}
}
