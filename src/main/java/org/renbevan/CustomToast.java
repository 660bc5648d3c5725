/*
 * Shows a custom-styled Toast whose layout is picked by a colour code. Each of the four show
 * overloads inflates one of four toast layouts, writes the message into its textView1, and shows
 * it for the given duration. The overloads differ in how they get the inflater and the Toast
 * context: either an Activity's inflater and base context, or the system inflater service and the
 * passed Context. They also differ in whether the text is a String or a string resource id. Only
 * the Context-plus-resource-id variant also forces the text colour to black.
 */
package org.renbevan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class CustomToast {

	/**
	 * Colour codes are compared by value in show; any other int keeps the blue layout that is
	 * inflated first as the default.
	 */
	public static int TOAST_GREEN = 0;

	public static int TOAST_YELLOW = 1;

	public static int TOAST_RED = 2;

	public static int TOAST_BLUE = 3;

	/**
	 * length goes straight to Toast.setDuration, so callers pass Toast.LENGTH_SHORT or
	 * Toast.LENGTH_LONG.
	 */
	public static void show(Activity activity, String msg, int toastCol, int length) {
		LayoutInflater inflater = activity.getLayoutInflater();

		// DEFAULT toast
		View layout = inflater.inflate(R.layout.blue_toast, null);

		// pick the layout for the requested colour
		if (toastCol == TOAST_GREEN) {
			layout = inflater.inflate(R.layout.green_toast, null);
		}
		if (toastCol == TOAST_YELLOW) {
			layout = inflater.inflate(R.layout.yellow_toast, null);
		}
		if (toastCol == TOAST_RED) {
			layout = inflater.inflate(R.layout.red_toast, null);
		}
		if (toastCol == TOAST_BLUE) {
			layout = inflater.inflate(R.layout.blue_toast, null);
		}
		// Every colour layout must contain a TextView with id textView1, otherwise findViewById
		// returns null and setText throws a NullPointerException.
		TextView text = (TextView) layout.findViewById(R.id.textView1);
		text.setText(msg);

		// The Toast is built on the activity's base context, while the layout comes from the
		// activity's own inflater.
		Toast toast = new Toast(activity.getBaseContext());
		toast.setView(layout);
		toast.setDuration(length);
		toast.show();
	}

	public static void show(Activity activity, int strId, int toastCol, int length) {
		LayoutInflater inflater = activity.getLayoutInflater();

		// DEFAULT toast
		View layout = inflater.inflate(R.layout.blue_toast, null);

		// pick the layout for the requested colour
		if (toastCol == TOAST_GREEN) {
			layout = inflater.inflate(R.layout.green_toast, null);
		}
		if (toastCol == TOAST_YELLOW) {
			layout = inflater.inflate(R.layout.yellow_toast, null);
		}
		if (toastCol == TOAST_RED) {
			layout = inflater.inflate(R.layout.red_toast, null);
		}
		if (toastCol == TOAST_BLUE) {
			layout = inflater.inflate(R.layout.blue_toast, null);
		}
		TextView text = (TextView) layout.findViewById(R.id.textView1);
		// The id is resolved through the activity's resources; an unknown id throws
		// Resources.NotFoundException before any toast is shown.
		text.setText(activity.getResources().getString(strId));

		Toast toast = new Toast(activity.getBaseContext());
		toast.setView(layout);
		toast.setDuration(length);
		toast.show();
	}

	public static void show(Context context, String msg, int toastCol, int length) {
		// Taking the inflater from the system service lets this overload work with any Context,
		// not only an Activity.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// DEFAULT toast
		View layout = inflater.inflate(R.layout.blue_toast, null);

		// pick the layout for the requested colour
		if (toastCol == TOAST_GREEN) {
			layout = inflater.inflate(R.layout.green_toast, null);
		}
		if (toastCol == TOAST_YELLOW) {
			layout = inflater.inflate(R.layout.yellow_toast, null);
		}
		if (toastCol == TOAST_RED) {
			layout = inflater.inflate(R.layout.red_toast, null);
		}
		if (toastCol == TOAST_BLUE) {
			layout = inflater.inflate(R.layout.blue_toast, null);
		}
		TextView text = (TextView) layout.findViewById(R.id.textView1);
		text.setText(msg);

		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setDuration(length);
		toast.show();
	}

	public static void show(Context context, int strId, int toastCol, int length) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// DEFAULT toast
		View layout = inflater.inflate(R.layout.blue_toast, null);

		// pick the layout for the requested colour
		if (toastCol == TOAST_GREEN) {
			layout = inflater.inflate(R.layout.green_toast, null);
		}
		if (toastCol == TOAST_YELLOW) {
			layout = inflater.inflate(R.layout.yellow_toast, null);
		}
		if (toastCol == TOAST_RED) {
			layout = inflater.inflate(R.layout.red_toast, null);
		}
		if (toastCol == TOAST_BLUE) {
			layout = inflater.inflate(R.layout.blue_toast, null);
		}
		TextView text = (TextView) layout.findViewById(R.id.textView1);
		// Only this overload overrides the text colour; the others keep whatever colour the chosen
		// layout defines.
		text.setTextColor(Color.BLACK);
		text.setText(context.getResources().getString(strId));

		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setDuration(length);
		toast.show();
	}
}
