/*
 * Checks DataOper and LanguageOper rules straight against the Robolectric application, without
 * driving any screen: the password strength bands, the stored wrong-password count with its limit,
 * and the locale picked for a country code.
 */
package org.renbevan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.renbevan.AppDriver.app;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules that login and launch rest on: strength bands, the attempts limit, the language code. */
@RunWith(RobolectricTestRunner.class)
public class DataOperTest {

	@Test
	public void passwordStrengthHasFourBands() {
		// An empty password scores 0, six letters 1 and eight letters 2, while StartupTest's login
		// password reaches the top band, 3.
		assertEquals(0, DataOper.passwordStrenght(""));
		assertEquals(1, DataOper.passwordStrenght("abcdef"));
		assertEquals(2, DataOper.passwordStrenght("abcdefgh"));
		assertEquals(3, DataOper.passwordStrenght(StartupTest.PASSWORD));
	}

	@Test
	public void attemptsLimitComesFromTheSettingsUntilCounted() {
		// The pair is [wrong attempts, limit]: 0 and 5 at first. A saved pwderrs setting changes
		// the limit until saveWPCFile stores both values.
		assertArrayEquals(new int[] { 0, 5 }, DataOper.loadWPCFile(app()));
		QIDSettings settings = new QIDSettings();
		settings.pwderrs = 3;
		settings.saveSettings(app());
		assertArrayEquals(new int[] { 0, 3 }, DataOper.loadWPCFile(app()));
		DataOper.saveWPCFile(2, 3, app());
		assertArrayEquals(new int[] { 2, 3 }, DataOper.loadWPCFile(app()));
	}

	@Test
	public void languageFollowsTheStoredCodeOrTheDeviceCountry() {
		LanguageOper.changeLang("FR", app());
		assertEquals("fr", app().getResources().getConfiguration().getLocales().get(0).getLanguage());
		LanguageOper.changeLang("US", app());
		assertEquals(Locale.ENGLISH.getLanguage(), app().getResources().getConfiguration().getLocales().get(0).getLanguage());
		// CH gives German, so the country code picks a language rather than naming one.
		LanguageOper.changeLang("CH", app());
		assertEquals("de", app().getResources().getConfiguration().getLocales().get(0).getLanguage());
	}
}
