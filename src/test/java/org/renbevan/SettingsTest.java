/*
 * Drives the settings screen under Robolectric after each test has registered and logged in with
 * the shared password, then checks the effects through stored settings, later logins and the
 * activities started. Settings are read back through a freshly loaded QIDSettings, so a check sees
 * only what reached storage. Slider values are stored only when the settings screen is left with
 * back, while the auto-quit toggle is stored at once. Where a background task is held back and its
 * activity recreated, the test checks that the result dialog lands on the new instance.
 */
package org.renbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.renbevan.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import it.gt50.CryptoOper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The settings screen: password change, user data, language, lock and attempts, information. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Shared with StartupTest so the same registration and login helpers apply to both.
	 */
	static final String PASSWORD = StartupTest.PASSWORD;
	static final String NEW_PASSWORD = "N3w!Secret#Pass";

	@Before
	public void setUp() throws Exception {
		startHost();
		GlobalVar.appIsInBackground = false;
		register(PASSWORD, "first hint");
		login(PASSWORD);
		// The returned intent, the one login started, is not checked here.
		lastStarted();
	}

	/**
	 * Reads a TextView's text by id inside a dialog; the View overload below does the same inside
	 * any view tree.
	 */
	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Moves the slider of the open slider dialog to value and presses its OK. */
	static void slide(int value) {
		// The slider dialog's OK is the view with id buttonEncrypt.
		Dialog d = dialog();
		((SeekBar) d.findViewById(R.id.seekBar)).setProgress(value);
		click(d.findViewById(R.id.buttonEncrypt));
	}

	/**
	 * A new QIDSettings loaded from the app shows what was persisted, not what an open screen
	 * still holds in memory.
	 */
	static QIDSettings saved() {
		QIDSettings s = new QIDSettings();
		s.loadSettings(app());
		return s;
	}

	/**
	 * Fills current, new and repeated password, then confirms; the result arrives as a dialog or a
	 * toast.
	 */
	static void typePasswords(Activity cp, String current, String fresh, String again) {
		type(cp, R.id.editTextChangePswCurrent, current);
		type(cp, R.id.editTextChangePswNew, fresh);
		type(cp, R.id.editTextChangePswNewRe, again);
		click(cp, R.id.buttonConfirm);
	}

	@Test
	public void changingTheMasterPasswordKeepsTheCards() throws Exception {
		// A card with a secret in field 1, read back after the change to prove it still decrypts.
		String file = saveCard(1, "My bank", "buser", "bsecret", "IT60X0542811101000000123456", "BPPIITRR");
		// Sets a sync user before the change, to check at the end that other settings survive the
		// password change.
		QIDSettings sync = saved();
		sync.syncuser = "sync user";
		sync.saveSettings(app());
		RelSettingsActivity settings = openSettings();
		clickPref(settings, "pref_key_security_mp");
		ActivityController<Activity> changing = start(lastStarted());
		Activity cp = changing.get();
		// Each row holds current, new, repeated new and the expected message. "Ab1!x" is 5
		// characters, so the message quotes the 8-character minimum; the last row differs only by
		// a trailing "x".
		String[][] refused = { { "wrong password", NEW_PASSWORD, NEW_PASSWORD, str(R.string.changepsw_msgerrcurrpasswrong) },
				{ PASSWORD, "", "", str(R.string.changepsw_msgerrnonewpsw) },
				{ PASSWORD, "Ab1!x", "Ab1!x", str(R.string.changepsw_msgerrpswtooshort) + " 8 " + str(R.string.changepsw_msgerrcharacters) },
				{ PASSWORD, NEW_PASSWORD, NEW_PASSWORD + "x", str(R.string.changepsw_msgerrpassnoequals) } };
		for (String[] c : refused) {
			typePasswords(cp, c[0], c[1], c[2]);
			assertEquals(c[3], dialogText());
			// Closes the error dialog so the next row starts on a clean screen.
			click(dialog().findViewById(R.id.buttonNo));
		}
		type(cp, R.id.editTextChangePswCurrent, PASSWORD);
		type(cp, R.id.editTextChangePswNew, NEW_PASSWORD);
		type(cp, R.id.editTextChangePswNewRe, NEW_PASSWORD);
		// the screen is recreated (rotated) while the change runs: its progress dialog goes with it,
		// the result shows on the new one
		Runnable[] running = new Runnable[1];
		// The task's runnable is captured instead of run, so the change is still pending when the
		// activity is recreated.
		ShadowPausedAsyncTask.overrideExecutor(r -> running[0] = r);
		cp.findViewById(R.id.buttonConfirm).performClick();
		Dialog progress = dialog();
		changing.recreate();
		assertFalse(progress.isShowing());
		// Direct execution is restored before the held runnable runs, so any task it starts runs
		// inline too.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		running[0].run();
		idle();
		// The result dialog's base context must be the recreated activity, not the destroyed one.
		assertSame(changing.get(), ((ContextWrapper) dialog().getContext()).getBaseContext());
		assertEquals(str(R.string.changepsw_msgalldone), dialogText());
		click(dialog().findViewById(R.id.buttonNo));
		// Closing the done dialog finishes the screen and sends the user to the login screen.
		assertTrue(changing.get().isFinishing());
		assertEquals(StartActivity.class.getName(), lastStarted().getComponent().getClassName());

		login(PASSWORD);
		// The old password now counts as a wrong one; with the default limit the first failure
		// leaves 4 attempts.
		assertEquals(str(R.string.wrong_mb) + "\n" + str(R.string.start_screen_attemptsleft) + " 4", toast());
		login(NEW_PASSWORD);
		assertEquals(MainScreenActivity.class.getName(), lastStarted().getComponent().getClassName());
		assertEquals(List.of("My bank"), MainScreenTest.listed(launch(MainScreenActivity.class)));
		// Field 1 of the full card load is its secret; it must still read "bsecret" under the new
		// keys.
		assertEquals("bsecret", CardOper.loadTheCard(file, CardOper.LOADCARD_MODE_FULL, app()).fields.get(1).content);
		assertEquals("sync user", saved().syncuser);
	}

	@Test
	public void changedUserDataGivesTheNewHintAndRefusesABadEmail() throws Exception {
		clickPref(openSettings(), "pref_key_usrdata");
		Activity data = launch(lastStarted());
		type(data, R.id.editTextDeclSentence, "the dog's name");
		type(data, R.id.editTextEmail, "not an address");
		// With an invalid email nothing is stored: the hint stays "first hint".
		click(data, R.id.buttonConfirm);
		assertEquals(str(R.string.usrdata_mailnotvalid), toast());
		assertEquals("first hint", saved().hint);

		type(data, R.id.editTextEmail, "me@example.org");
		click(data, R.id.buttonConfirm);
		assertEquals(str(R.string.usrdata_msgsaved), toast());
		assertTrue(data.isFinishing());
		// The new hint shows in the login screen's help dialog.
		click(launch(StartActivity.class), R.id.buttonHelp);
		assertEquals("the dog's name", dialogText());
	}

	@Test
	public void choosingALanguageStoresItAndRestartsTheApp() throws Exception {
		RelSettingsActivity settings = openSettings();
		clickPref(settings, "pref_key_language");
		AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = languages.getListView();
		// Five language rows; index 1 is French, with its name and flag checked on the row view.
		assertEquals(5, rows.getAdapter().getCount());
		View french = rows.getAdapter().getView(1, null, rows);
		assertEquals(str(R.string.fr_language), ((TextView) french.findViewById(R.id.tvName)).getText().toString());
		assertEquals(R.drawable.ic_flag_fr, shadowOf(((ImageView) french.findViewById(R.id.list_image)).getDrawable()).getCreatedFromResId());
		shadowOf(languages).clickOnItem(1);
		idle();
		// Stored under the key "language" as the upper-case code, and the app's locale is switched
		// to "fr" right away.
		assertEquals("FR", settings.pref.getString("language", null));
		assertEquals("fr", app().getResources().getConfiguration().getLocales().get(0).getLanguage());

		assertEquals(str(R.string.langch_restarapp), dialogText());
		click(dialog().findViewById(R.id.buttonNo));
		Intent restart = lastStarted();
		assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
		// Only these two flag bits are compared; the intent may carry others.
		int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(newTask, restart.getFlags() & newTask);

		// The restarted splash leads to the login screen, whose texts must now be French.
		launch(restart);
		View start = launch(lastStarted()).getWindow().getDecorView();
		assertEquals("Mot de passe maître", text(start, R.id.textInfoBox));
		assertEquals("Connexion", text(start, R.id.buttonEncrypt));
		login(PASSWORD);
		lastStarted();
		settings = openSettings();
		ListView prefs = settings.getListView();
		// Row 1 of the preference list is the language entry, with title and summary both
		// translated.
		assertEquals("Langue", text(prefs.getAdapter().getView(1, null, prefs), android.R.id.title));
		assertEquals("Langue de l'application", text(prefs.getAdapter().getView(1, null, prefs), android.R.id.summary));

		clickPref(settings, "pref_key_language");
		// Item 0 switches back to English, shown after another restart.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		click(dialog().findViewById(R.id.buttonNo));
		launch(lastStarted());
		assertEquals("Master password", text(launch(lastStarted()).getWindow().getDecorView(), R.id.textInfoBox));
	}

	@Test
	public void lockAndAttemptsFromTheSlidersRuleLoginAndSession() throws Exception {
		shadowOf(launch(MainScreenActivity.class)).clickMenuItem(R.id.action_settings);
		ActivityController<Activity> screen = start(lastStarted());
		RelSettingsActivity settings = (RelSettingsActivity) screen.get();
		clickPref(settings, "pref_key_autoquit");
		// The toggle is stored immediately, unlike the slider values below.
		assertTrue(saved().quitonbackground);
		clickPref(settings, "pref_key_security_errcnt");
		slide(3);
		clickPref(settings, "pref_key_security_timeout");
		slide(3);
		// Both sliders are confirmed, yet the stored attempt limit is still the default 5 until
		// the screen is left.
		assertEquals(5, saved().pwderrs);
		// a sub-screen opened and left keeps what was confirmed here
		clickPref(settings, "pref_key_usrdata");
		comeBack(screen);

		settings.onBackPressed();
		// After back, slider 3 gives 3 attempts and a 180-second timeout, so one wrong login
		// leaves 2.
		assertEquals(3, saved().pwderrs);
		assertEquals(180, saved().autolocktimeout);
		login("wrong password");
		assertEquals(str(R.string.wrong_mb) + "\n" + str(R.string.start_screen_attemptsleft) + " 2", toast());

		ActivityController<MainScreenActivity> main = Robolectric.buildActivity(MainScreenActivity.class).setup();
		// A start time 200 seconds ago is past the 180-second timeout, so resuming the main screen
		// expires the session.
		GlobalVar.appStartTime = System.currentTimeMillis() - 200 * 1000L;
		main.pause().resume();
		assertEquals(str(R.string.session_expired), dialogText());
	}

	@Test
	public void aboutLicenceHelpFaqAndReport() throws Exception {
		saveCard(0, "a note");
		saveCard(0, "another note");
		RelSettingsActivity settings = openSettings();
		clickPref(settings, "pref_key_about");
		Dialog about = dialog();
		// About dialog: app version, crypto library version from its native call and the count of
		// saved cards, here 2.
		assertEquals("v. 3.2.11", text(about, R.id.textEncDecMsg));
		assertTrue(text(about, R.id.tvCryptoLibVer).endsWith(" v." + CryptoOper.JNIOTPLibVersion()));
		assertEquals("2 " + str(R.string.saved_cards), text(about, R.id.textNumOfCards));
		click(about.findViewById(R.id.buttonAboutOk));

		clickPref(settings, "pref_key_license");
		// The licence dialog must show the asset file's text exactly as stored.
		String licence = new String(app().getAssets().open("license.txt").readAllBytes());
		assertTrue(licence.startsWith("Licence"));
		assertEquals(licence, text(dialog(), R.id.textMessage));

		// Pairs of preference key and the link its browser intent must open.
		String[][] links = { { "pref_key_faq", settings.infoFAQLink }, { "pref_key_sendreport", settings.sendReportLink } };
		for (String[] l : links) {
			clickPref(settings, l[0]);
			Intent browser = lastStarted();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(l[1], browser.getDataString());
		}

		clickPref(settings, "pref_key_starthelp");
		Intent welcome = lastStarted();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		// Opening the welcome help finishes settings; Next on the welcome screen brings settings
		// back.
		assertTrue(settings.isFinishing());
		click(launch(welcome), R.id.buttonNext);
		assertEquals(RelSettingsActivity.class.getName(), lastStarted().getComponent().getClassName());
	}

	@Test
	public void zeroOnTheSlidersMeansUnlimitedAttemptsAndNoAutoLock() throws Exception {
		RelSettingsActivity settings = openSettings();
		clickPref(settings, "pref_key_security_errcnt");
		// Zero on both sliders means no attempt limit and no auto-lock.
		slide(0);
		clickPref(settings, "pref_key_security_timeout");
		slide(0);
		settings.onBackPressed();
		// OK on the slider reopened at "Never", unmoved, keeps auto-lock off, also after a cancelled drag
		settings = openSettings();
		clickPref(settings, "pref_key_security_timeout");
		((SeekBar) dialog().findViewById(R.id.seekBar)).setProgress(10);
		dialog().cancel();
		clickPref(settings, "pref_key_security_timeout");
		click(dialog().findViewById(R.id.buttonEncrypt));
		settings.onBackPressed();
		assertFalse(saved().autolock);
		// Six wrong logins, more than the default five, each give only the plain error with no
		// count, and the master password stays stored.
		for (int i = 0; i < 6; i++) {
			login("wrong password");
			assertEquals(str(R.string.wrong_mb), toast());
		}
		assertTrue(DataOper.isMasterPasswordIn(app()));

		ActivityController<MainScreenActivity> main = Robolectric.buildActivity(MainScreenActivity.class).setup();
		// A start time 24 hours back still does not end the session when auto-lock is off.
		GlobalVar.appStartTime = System.currentTimeMillis() - 24 * 3600 * 1000L;
		main.pause().resume();
		assertTrue(GlobalVar.isLogged);
		assertFalse(main.get().isFinishing());
	}

	@Test
	public void aWeakNewPasswordAsksFirstAndCancelKeepsTheOldOne() throws Exception {
		clickPref(openSettings(), "pref_key_security_mp");
		Activity cp = launch(lastStarted());
		// "abcdefgh" has the 8-character minimum length but is weak, so a confirmation dialog
		// comes first.
		typePasswords(cp, PASSWORD, "abcdefgh", "abcdefgh");
		assertEquals(str(R.string.dlg_passnotstrongasracc), dialogText());
		// Declining the weak password and then discarding leaves the old password in force.
		click(dialog().findViewById(R.id.buttonNo));
		click(cp, R.id.buttonDiscard);
		assertEquals(str(R.string.changepsw_msgpswnotchanged), toast());
		assertTrue(cp.isFinishing());
		login(PASSWORD);
		assertEquals(MainScreenActivity.class.getName(), lastStarted().getComponent().getClassName());
	}

	@Test
	public void userDataWithoutChangesSavesNothingAndBackAsksBeforeDropping() throws Exception {
		clickPref(openSettings(), "pref_key_usrdata");
		Intent intent = lastStarted();
		Activity data = launch(intent);
		// Confirm with nothing edited stores nothing and still closes the screen.
		click(data, R.id.buttonConfirm);
		assertEquals(str(R.string.usrdata_msgsavenotneed), toast());
		assertTrue(data.isFinishing());

		data = launch(intent);
		type(data, R.id.editTextDeclSentence, "dropped hint");
		// Back after an edit asks first; buttonNo drops the edit and closes, so the hint stays
		// "first hint".
		data.onBackPressed();
		assertEquals(str(R.string.usrdata_diagmsg), dialogText());
		click(dialog().findViewById(R.id.buttonNo));
		assertTrue(data.isFinishing());
		assertEquals("first hint", saved().hint);
	}
}
