/*
 * Graphics helpers: ZXing-based QR code bitmaps, dp/px conversion using the system display
 * density, reflective lookup of drawable ids by name, and action bar and window styling.
 * encodeAsBitmap sizes its output with dpToPx. getDrawableId falls back to defaultCardIcon when a
 * name is not a known drawable.
 */
package org.renbevan;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;

public class GraphicsClass {
	/**
	 * Must name a static int field on whatever class is passed to getDrawableId, because that is
	 * the fallback it reads.
	 */
	static String defaultCardIcon = "icn_card_blank";
	static String defaultActionBarColor = "#b90623";
	static String whiteActionBarColor = "#ffffff";
	static String darkActionBarColor = "#787878";

	/**
	 * width and height are in pixels, and the method returns null when ZXing cannot encode the
	 * content. Pixels are written one at a time into an RGB_565 bitmap, with a set module drawn
	 * black and the rest white.
	 */
	public static Bitmap encodeToQRCode(String content, int width, int height) {
		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		BitMatrix bitMatrix = null;
		try {
			bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height);
		} catch (WriterException e) {
			e.printStackTrace();
			return null;
		}

		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}

		return bmp;
	}

	/**
	 * Requests a 150 dp square, for example 450 by 450 px at density 3.0; any exception from
	 * encoding makes the method return null.
	 */
	public static Bitmap encodeAsBitmap(String str) {
		BitMatrix result;
		Bitmap bitmap = null;
		try {
			result = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, dpToPx(150), dpToPx(150), null);
		} catch (Exception iae) { // Unsupported format
			return null;
		}
		int w = result.getWidth();
		int h = result.getHeight();
		// The buffer is row-major, so pixel (x, y) sits at y*w + x; with w = 300, pixel (5, 2)
		// lands at index 605.
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, dpToPx(150), 0, 0, w, h);
		return bitmap;
	}

	/**
	 * The cast truncates toward zero: at density 1.5, 5 dp gives 7.5 and becomes 7. System
	 * resources supply the device's density.
	 */
	public static int dpToPx(int dp) {
		int px = (int) (dp * Resources.getSystem().getDisplayMetrics().density);
		return px;
	}

	/**
	 * This inverse also truncates: at density 2.0, 301 px gives 150 dp, so a round trip can lose a
	 * pixel.
	 */
	public static int pxToDp(int px) {
		int dp = (int) (px / Resources.getSystem().getDisplayMetrics().density);
		return dp;
	}

	/**
	 * getIdentifier returns 0 when the name is not a drawable in this package, and then the
	 * defaultCardIcon field of c is read instead. The field is static, so the object passed to
	 * getInt is ignored. A missing field on c throws a RuntimeException that carries the name and
	 * the class.
	 */
	public static int getDrawableId(String resourceName, Class<?> c, Context context) {
		if (context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName()) == 0) {
			// unknown drawable: fall back to the blank card icon
			try {
				Field idField = c.getDeclaredField(defaultCardIcon);
				return idField.getInt(idField);
			} catch (Exception e) {
				throw new RuntimeException("No resource ID found for: " + resourceName + " / " + c, e);
			}
		} else {
			try {
				Field idField = c.getDeclaredField(resourceName);
				return idField.getInt(idField);
			} catch (Exception e) {
				throw new RuntimeException("No resource ID found for: " + resourceName + " / " + c, e);
			}
		}
	}

	public static void setupActionBar(Activity activity) {
		ColorDrawable colorDrawableDefault = new ColorDrawable(Color.parseColor(defaultActionBarColor));

		@SuppressWarnings("unused")
		ColorDrawable colorDrawableDetail = new ColorDrawable(Color.parseColor(whiteActionBarColor));
		@SuppressWarnings("unused")
		ColorDrawable colorDrawableAction = new ColorDrawable(Color.parseColor(darkActionBarColor));

		ActionBar bar = activity.getActionBar();

		// Set background color
		bar.setBackgroundDrawable(colorDrawableDefault);
		bar.setSplitBackgroundDrawable(colorDrawableDefault);

		// Looks up the platform's own action_bar_title view id by name; the view found with it
		// receives the custom font, the size and the app name.
		int actionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		TextView actionBarTitleTextView = (TextView) activity.getWindow().findViewById(actionBarTitle);

		Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/futura_c.otf");
		actionBarTitleTextView.setTypeface(tf);
		actionBarTitleTextView.setTextSize(28.0f);
		actionBarTitleTextView.setText(activity.getString(R.string.app_name));

	}

	/**
	 * FLAG_SECURE keeps the window's contents out of screenshots and non-secure displays. It is
	 * set only on API 11 and above, and the method returns true either way.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static boolean activityPreventScreenshot(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		return true;
	}

	/**
	 * Drawable ids of the selectable card icons; an index into this array keeps meaning the same
	 * icon only while the order stays unchanged.
	 */
	public static int[] iconResourceID = { R.drawable.icn_card_bank, R.drawable.icn_card_bank2, R.drawable.icn_card_calendar, R.drawable.icn_card_cd, R.drawable.icn_card_clock,
			R.drawable.icn_card_creditcard, R.drawable.icn_card_folder, R.drawable.icn_card_folder2, R.drawable.icn_card_key, R.drawable.icn_card_mail, R.drawable.icn_card_mail2,
			R.drawable.icn_card_network, R.drawable.icn_card_notes, R.drawable.icn_card_people, R.drawable.icn_card_screen, R.drawable.icn_card_shop, R.drawable.icn_card_smartphone,
			R.drawable.icn_card_unlock, R.drawable.icn_card_wifi, R.drawable.icn_card_wifi2, R.drawable.icn_card_work, R.drawable.icn_card_otp, R.drawable.icn_card_blankdoc,
			R.drawable.icn_card_plane, R.drawable.icn_card_license, R.drawable.icn_card_passport, R.drawable.icn_card_vehicle, R.drawable.icn_card_membership, R.drawable.icn_card_portal,
			R.drawable.icn_card_smartcard, R.drawable.icn_card_weblogin, R.drawable.icn_card_work2, R.drawable.icn_card_vehicle2, R.drawable.icn_card_unlock2, R.drawable.icn_card_smartcard2,
			R.drawable.icn_card_shop2, R.drawable.icn_card_screen2, R.drawable.icn_card_portal2, R.drawable.icn_card_plane2, R.drawable.icn_card_smartphone2, R.drawable.icn_card_passport2,
			R.drawable.icn_card_otp2, R.drawable.icn_card_notes2, R.drawable.icn_card_network2, R.drawable.icn_card_multi2, R.drawable.icn_card_lock2, R.drawable.icn_card_license,
			R.drawable.icn_card_key2, R.drawable.icn_card_groups, R.drawable.icn_card_groups2, R.drawable.icn_card_creditcard2, R.drawable.icn_card_clock2, R.drawable.icn_card_cd2,
			R.drawable.icn_card_calendar2, R.drawable.icn_card_dropbox, R.drawable.icn_card_facebook, R.drawable.icn_card_gmail, R.drawable.icn_card_gplus, R.drawable.icn_card_instagram,
			R.drawable.icn_card_linkedin, R.drawable.icn_card_twitter, R.drawable.icn_card_youtube, R.drawable.icn_card_amazon, R.drawable.icn_card_evernote };
}
