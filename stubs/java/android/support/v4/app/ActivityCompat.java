/*
 * Stand-in for android.support.v4.app.ActivityCompat of the Android support library, which is not
 * served here: the one member NewCameraActivity calls, handed on to Context.checkSelfPermission.
 */
package android.support.v4.app;

import android.content.Context;

public class ActivityCompat {
	public static int checkSelfPermission(Context context, String permission) {
		// The support library throws on a null permission; this stub passes it on.
		return context.checkSelfPermission(permission);
	}
}
