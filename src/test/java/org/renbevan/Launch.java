/*
 * Runs the app from its splash screen under Robolectric with native graphics, follows each started
 * intent until no screen starts another, then prints the class of the activity reached and draws
 * its window into target/screen.png.
 */
package org.renbevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: `mvn test -Dtest=Launch` runs the app from its launcher, as Android would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		AppDriver.startHost();
		Activity activity = Robolectric.setupActivity(SplashActivity.class);
		Intent next;
		// A launched screen may start yet another, so the loop follows the chain until nothing is
		// left started.
		while ((next = AppDriver.lastStarted()) != null)
			activity = AppDriver.launch(next);
		System.out.println("Reached " + activity.getClass().getSimpleName());

		View root = activity.getWindow().getDecorView().getRootView();
		// The bitmap takes the root view's size, and native graphics mode makes drawing into it
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
