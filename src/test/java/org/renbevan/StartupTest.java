/*
 * Walks the path from first launch through welcome and registration to login, then the
 * failed-login counter that resets the app on the fifth wrong password, using Robolectric
 * controllers and the AppDriver helpers. Each test starts the host and sets nobody logged in,
 * since GlobalVar's static fields outlive a single test in the same JVM. Background work is
 * finished with idle(), and activities are recreated mid-task to check that results reach the new
 * instance. A last test covers storing and comparing the news page.
 */
package org.renbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.renbevan.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.widget.EditText;

import it.gt50.CryptoOper;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launch, welcome, registration, login, the attempts counter, the hint and session expiry. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/**
	 * Long and mixed enough to pass the strength check without the weak-password prompt.
	 */
	static final String PASSWORD = "Str0ng!Passw0rd";

	@Before
	public void setUp() throws Exception {
		startHost();
		GlobalVar.isLogged = false;
	}

	@Test
	public void freshInstallGoesFromSplashThroughWelcomeToRegistration() throws Exception {
		// On a fresh install the splash starts two activities; each shadowNext call takes a
		// different one.
		Robolectric.setupActivity(SplashActivity.class);
		idle();
		Intent start = shadowNext();
		Intent main = shadowNext();
		assertEquals(MainScreenActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
		// Back from login does not reveal the card list: it closes while nobody is logged in.
		assertTrue(launch(main).isFinishing());

		// The first login screen, with nothing registered, opens welcome; after Next it opens
		// registration instead.
		launch(start);
		Intent welcome = lastStarted();
		assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
		Activity w = launch(welcome);
		click(w, R.id.buttonNext);
		Intent back = lastStarted();
		assertEquals(StartActivity.class.getName(), back.getComponent().getClassName());
		launch(back);
		assertEquals(RegistrationActivity.class.getName(), lastStarted().getComponent().getClassName());
	}

	/**
	 * Robolectric's getNextStartedActivity removes the intent it returns, so repeated calls yield
	 * successive starts.
	 */
	private static Intent shadowNext() {
		return org.robolectric.Shadows.shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void registrationRefusesBadPasswordsAndWritesTheKeys() throws Exception {
		ActivityController<RegistrationActivity> left = Robolectric.buildActivity(RegistrationActivity.class).setup();
		RegistrationActivity reg = left.get();
		// Each row holds password, repeat and the name of the expected toast string, resolved to
		// its id below.
		String[][] cases = { { "", "", "toastmsg_mpempty" }, { "Ab1!x", "Ab1!x", "toastmsg_mptooshort" },
				{ PASSWORD, PASSWORD + "x", "toastmsg_passnotequals" } };
		for (String[] c : cases) {
			type(reg, R.id.editTextMasterPassword, c[0]);
			type(reg, R.id.editTextReMasterPassword, c[1]);
			click(reg, R.id.buttonConfirm);
			assertEquals(str(app().getResources().getIdentifier(c[2], "string", app().getPackageName())), toast());
		}
		// No refused case may leave a master password stored.
		assertFalse(DataOper.isMasterPasswordIn(app()));
		// left with back: the screen's timer stops
		reg.onBackPressed();
		left.pause().stop().destroy();
		// Once the activity is destroyed, running pending work must not advance the timer value.
		long ticks = reg.finalTime;
		idle();
		assertEquals(ticks, reg.finalTime);

		ActivityController<RegistrationActivity> rotated = Robolectric.buildActivity(RegistrationActivity.class).setup();
		type(rotated.get(), R.id.editTextMasterPassword, PASSWORD);
		type(rotated.get(), R.id.editTextReMasterPassword, PASSWORD);
		click(rotated.get(), R.id.buttonConfirm);
		Dialog touch = dialog();
		// Twenty taps on the touch area before its OK start the key making.
		for (int i = 0; i < 20; i++)
			tap(touch.findViewById(R.id.imageViewTouch));
		touch.findViewById(R.id.buttonEncrypt).performClick();
		// recreated (rotated) while the keys are made: the result shows on the new screen
		rotated.recreate();
		idle();
		// The result dialog belongs to the recreated activity.
		assertSame(rotated.get(), ((ContextWrapper) dialog().getContext()).getBaseContext());
		click(dialog().findViewById(R.id.buttonNo));
		assertTrue(rotated.get().isFinishing());
		assertTrue(DataOper.isMasterPasswordIn(app()));
		// Success stores the master password and writes the user data file.
		assertTrue(app().getFileStreamPath(DataOper.file_UserData).exists());
	}

	@Test
	public void loginWithTheRightPasswordReachesTheMainScreen() throws Exception {
		register(PASSWORD, "");
		StartActivity start = launch(StartActivity.class);
		EditText pass = start.findViewById(R.id.editTextPass);
		// Index 2 of the compound drawables is the end-side eye icon.
		assertEquals(R.drawable.ic_action_see, shadowOf(pass.getCompoundDrawables()[2]).getCreatedFromResId());
		type(start, R.id.editTextPass, PASSWORD);
		tapIcon(pass);
		// the first tap on the eye shows the password
		assertTrue(pass.getTransformationMethod() instanceof HideReturnsTransformationMethod);
		assertEquals(R.drawable.ic_action_nosee, shadowOf(pass.getCompoundDrawables()[2]).getCreatedFromResId());
		click(start, R.id.buttonEncrypt);
		assertTrue(GlobalVar.isLogged);
		assertEquals(MainScreenActivity.class.getName(), lastStarted().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordsCountDownThenResetTheApp() throws Exception {
		register(PASSWORD, "");
		byte[] key = CryptoOper.getUniqueKey(app());
		// Four wrong logins count down the attempts left from 4 to 1 and leave the user logged
		// out.
		for (int left = 4; left > 0; left--) {
			login("wrong password");
			assertFalse(GlobalVar.isLogged);
			assertEquals(str(R.string.wrong_mb) + "\n" + str(R.string.start_screen_attemptsleft) + " " + left, toast());
		}
		// recreated (rotated) while the last wrong password is checked
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		type(start.get(), R.id.editTextPass, "wrong password");
		start.get().findViewById(R.id.buttonEncrypt).performClick();
		// The fifth wrong password is checked across a recreate; it triggers the reset dialog on
		// the new activity.
		start.recreate();
		idle();
		assertSame(start.get(), ((ContextWrapper) dialog().getContext()).getBaseContext());
		assertEquals(str(R.string.start_screen_resetapp), dialogText());
		// The reset removes the master password, and closing the dialog goes to registration.
		assertFalse(DataOper.isMasterPasswordIn(app()));
		click(dialog().findViewById(R.id.buttonNo));
		assertEquals(RegistrationActivity.class.getName(), lastStarted().getComponent().getClassName());
		// the new registration gets a unique key of its own
		register(PASSWORD, "");
		// The new unique key is 32 bytes and differs from the one before the reset.
		assertEquals(32, CryptoOper.getUniqueKey(app()).length);
		assertFalse(Arrays.equals(key, CryptoOper.getUniqueKey(app())));
	}

	@Test
	public void theHintButtonShowsTheRegisteredHint() throws Exception {
		// A hint with quotes and an accented letter must come back unchanged.
		register(PASSWORD, "the cat's name: \"Fèlix\"");
		StartActivity start = launch(StartActivity.class);
		click(start, R.id.buttonHelp);
		assertEquals("the cat's name: \"Fèlix\"", dialogText());
	}

	@Test
	public void anExpiredSessionGoesBackToLogin() throws Exception {
		register(PASSWORD, "");
		login(PASSWORD);
		lastStarted();
		// a drift beyond the int range, as the clock check stores it for a device clock some 95 years ahead
		CardsTest.storeDrift(3000000000L, new Date());
		ActivityController<MainScreenActivity> main = Robolectric.buildActivity(MainScreenActivity.class).setup();
		// A start time 301 seconds ago makes the resume end the session and log the user out.
		GlobalVar.appStartTime = System.currentTimeMillis() - 301 * 1000L;
		main.pause().resume();
		assertEquals(str(R.string.session_expired), dialogText());
		assertFalse(GlobalVar.isLogged);
		click(dialog().findViewById(R.id.buttonNo));
		assertEquals(StartActivity.class.getName(), lastStarted().getComponent().getClassName());
		// Closing the expired dialog sends the user to login and finishes the main screen.
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void latestNewsKeepsThePageAndTellsAChange() {
		// The check returns true for the stored page and false for a different one.
		assertTrue(LatestNews.saveLocalPage(app(), "<p>news</p>"));
		assertEquals("<p>news</p>", LatestNews.loadLocalPage(app()));
		assertTrue(LatestNews.checkIfNewPageIsUpdated(app(), "<p>news</p>"));
		assertFalse(LatestNews.checkIfNewPageIsUpdated(app(), "<p>more news</p>"));
	}
}
