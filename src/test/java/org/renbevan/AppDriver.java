package org.renbevan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.renbevan.types.CardType;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Plays the user and the host for the tests: taps, typed text, started screens, toasts. */
class AppDriver {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The host grants what the manifest asks for; AsyncTasks run at once, their results on idle; the app's process is new. */
	static void startHost() throws Exception {
		// Statics outlive a test, so flags set by an earlier test would otherwise carry over.
		GlobalVar.autoSyncDone = GlobalVar.premiumService = false;
		// Grants every permission the manifest asks for, so no permission request stops a screen.
		for (String p : app().getPackageManager().getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
			shadowOf(app()).grantPermissions(p);
		// The background part runs inline on the calling thread. Results are still posted to the
		// main looper, which is why callers idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Lets time pass on the main thread (splash delay, posted results). */
	static void idle() {
		// 1500 ms must stay longer than any delay the screens wait on before starting the next
		// one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	/** The activity started last since the previous call, the one Android puts on top (Robolectric hands the newest first). */
	static Intent lastStarted() {
		// Idles first, so starts posted by the last action are recorded.
		idle();
		Intent last = shadowOf(app()).getNextStartedActivity();
		// Drains the rest, so the next call sees only starts made after this one. Gives null when
		// nothing was started.
		while (shadowOf(app()).getNextStartedActivity() != null)
			;
		return last;
	}

	static Activity launch(Intent intent) throws ClassNotFoundException {
		return start(intent).get();
	}

	/** Like launch, keeping the controller to bring the screen back later. */
	@SuppressWarnings("unchecked")
	static ActivityController<Activity> start(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component; without one getComponent() is null and this
		// throws.
		Class<Activity> c = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<Activity> ac = Robolectric.buildActivity(c, intent).setup();
		idle();
		return ac;
	}

	/** The screen comes back on top, as when the one started over it has finished. */
	static void comeBack(ActivityController<?> ac) {
		// The same order Android uses when a stopped screen returns, so code in onRestart and
		// onResume runs as on a device.
		ac.pause().stop().restart().start().resume();
		idle();
	}

	/** Picks an item of the options menu. */
	static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		idle();
	}

	/** Taps a row of a list. */
	static void pick(AdapterView<?> list, int position) {
		// No row view and id 0: a click listener that reads either gets null or 0.
		list.performItemClick(null, position, 0);
		idle();
	}

	static <T extends Activity> T launch(Class<T> c) {
		T a = Robolectric.buildActivity(c).setup().get();
		idle();
		return a;
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(View v) {
		v.performClick();
		idle();
	}

	static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String dialogText() {
		return ((TextView) dialog().findViewById(R.id.textEncDecMsg)).getText().toString();
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Only a DOWN event, at (10, 10), is sent, never an UP.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	/** Lifts a finger on the icon at the right end of a text box. */
	static void tapIcon(View v) {
		long t = SystemClock.uptimeMillis();
		// UP at x = width - 1 lands on the right edge, where the icon of the box sits.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, v.getWidth() - 1, 10, 0));
	}

	/** Text of the custom toast shown last, or null when none was shown. */
	static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// The app's toasts use a custom layout, and their text is in R.id.textView1 of that
		// layout.
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.textView1)).getText().toString();
	}

	static String str(int id) {
		return app().getString(id);
	}

	/** Registers the master password through the registration screen, taps included. */
	static void register(String password, String hint) throws Exception {
		// Marks the first run as done before the registration screen opens.
		app().getSharedPreferences("QIDPrefs", 0).edit().putBoolean("firstrun", false).commit();
		RegistrationActivity reg = launch(RegistrationActivity.class);
		type(reg, R.id.editTextMasterPassword, password);
		type(reg, R.id.editTextReMasterPassword, password);
		type(reg, R.id.editTextDeclSentence, hint);
		click(reg, R.id.buttonConfirm);
		Dialog touch = dialog();
		for (int i = 0; i < 20; i++)
			tap(touch.findViewById(R.id.imageViewTouch));
		click(touch.findViewById(R.id.buttonEncrypt));
		// Closes the dialog that follows encryption. lastStarted then drains the screens started
		// meanwhile.
		click(dialog().findViewById(R.id.buttonNo));
		lastStarted();
	}

	/** Saves a card through CardOper as the card screens do, returning its file name. */
	static String saveCard(int template, String description, String... contents) throws Exception {
		// template indexes initCards(). contents fill the fields in order, and more contents than
		// fields throw IndexOutOfBoundsException.
		CardType card = CardStructure.initCards().get(template);
		card.description = description;
		for (int i = 0; i < contents.length; i++)
			card.fields.get(i).content = contents[i];
		return saveCard(card);
	}

	static String saveCard(CardType card) throws Exception {
		String fileName = CardOper.getNextCardFileName(app());
		CardOper.saveTheCard(fileName, card, app());
		return fileName;
	}

	/** Starts the host, registers StartupTest.PASSWORD and logs in with it, as most tests begin. */
	static void loggedIn() throws Exception {
		startHost();
		register(StartupTest.PASSWORD, "");
		login(StartupTest.PASSWORD);
		// Drains the starts of registration and login, so a test's first lastStarted sees only its
		// own.
		lastStarted();
	}

	/** Types the password on the login screen and confirms. */
	static StartActivity login(String password) {
		StartActivity start = launch(StartActivity.class);
		type(start, R.id.editTextPass, password);
		click(start, R.id.buttonEncrypt);
		return start;
	}

	/** Opens the settings screen from the main screen's options menu (the user is logged in). */
	static RelSettingsActivity openSettings() throws Exception {
		MainScreenActivity main = launch(MainScreenActivity.class);
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// The menu item only starts the settings screen, so it is built here from the recorded
		// intent.
		return (RelSettingsActivity) launch(lastStarted());
	}

	/** Taps the row of the settings list that shows the preference with this key. */
	static void clickPref(PreferenceActivity a, String key) {
		ListView list = a.getListView();
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (key.equals(((Preference) rows.getItem(i)).getKey())) {
				// Passes the real row view and its id, since a preference click reads them.
				list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
				idle();
				return;
			}
		throw new AssertionError("not shown: " + key);
	}

	/** Plays the document picker: answers the screen's last request with the file; returns the request. */
	static Intent pickFile(Activity a, File file) {
		// The screen must have started an activity for result. Otherwise req is null and this
		// throws.
		IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		idle();
		return req.intent;
	}

	/** Puts a QR code of the text in front of the stand-in camera: a PNG that camera.frame names. */
	static void showToCamera(String text) throws Exception {
		// 300 x 300 pixels with one pixel per matrix cell: set cells black (0), the rest white
		// (0xFFFFFF).
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < m.getWidth(); x++)
			for (int y = 0; y < m.getHeight(); y++)
				image.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
		File file = File.createTempFile("qrcode", ".png");
		// Removed when the JVM exits. tearDown clears camera.frame.
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		System.setProperty("camera.frame", file.getPath());
	}

	/** Opens the scanner from the main screen's menu with the code in front of the camera; the host creates the preview surface. */
	static NewCameraActivity scan(String text) throws Exception {
		showToCamera(text);
		menu(launch(MainScreenActivity.class), R.id.action_scanqrcode);
		NewCameraActivity scanner = (NewCameraActivity) launch(lastStarted());
		SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.camerapreview);
		// Robolectric's fake holder never creates a surface, so the scanner's surfaceCreated
		// callbacks are called here by hand.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(preview.getHolder());
		idle();
		return scanner;
	}
}
