/*
 * Checks the main screen after login: the card list built from stored cards, its search box, and
 * the clock drift check made when a network is up. listed renders each adapter row and reads its
 * description text, so it reports what the user sees, in order. The drift test reuses CardsTest's
 * OTP card, timing and dialog helpers.
 */
package org.renbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.renbevan.AppDriver.*;
import static org.renbevan.CardsTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.renbevan.types.CardType;
import org.renbevan.types.OTPType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The card list of the main screen and its search box. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() throws Exception {
		loggedIn();
	}

	static List<String> listed(MainScreenActivity main) {
		// getView is called without a recycled view for every position, so each row is inflated
		// afresh and the count covers the whole adapter, not just the visible rows.
		ListView list = (ListView) main.findViewById(R.id.listCards);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvDesc)).getText().toString());
		return rows;
	}

	@Test
	public void listsTheCardsSortedWithTheirIconsAndSearches() throws Exception {
		// A bank card with four values; the later search for cobadeff matches only the last value
		// of the other bank card, showing that search looks into field contents.
		saveCard(1, "Zeta bank", "zuser", "secret", "IT60X0542811101000000123456", "BPPIITRR");
		CardType note = CardStructure.initCards().get(0);
		note.tags.add("travel");
		String noteFile = CardOper.getNextCardFileName(app());
		// two cards come sorted whichever of their files is read first: the note's name on either side
		for (String name : new String[] { "zz note", "alpha note" }) {
			note.description = name;
			// The note is saved again under its one file name, so the list still holds two cards.
			CardOper.saveTheCard(noteFile, note, app());
			assertEquals(Stream.of("Zeta bank", name).sorted(String.CASE_INSENSITIVE_ORDER).toList(), listed(launch(MainScreenActivity.class)));
		}
		saveCard(1, "Mid bank", "muser", "other", "DE89370400440532013000", "COBADEFF");
		MainScreenActivity main = launch(MainScreenActivity.class);
		// alpha note comes before Mid bank although uppercase M sorts before lowercase a in plain
		// string order, which shows the list sorts without regard to case.
		assertEquals(List.of("alpha note", "Mid bank", "Zeta bank"), listed(main));
		ListView list = (ListView) main.findViewById(R.id.listCards);
		ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.list_image);
		// The note, made from a blank card, shows the blank document icon, checked through the
		// resource its drawable was created from.
		assertEquals(R.drawable.icn_card_blankdoc, org.robolectric.Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());

		type(main, R.id.editTextSearch, "cobadeff");
		assertEquals(List.of("Mid bank"), listed(main));
		// Search also matches tags (travel) and ignores case (BANK finds both banks), and an empty
		// search brings all three cards back.
		type(main, R.id.editTextSearch, "travel");
		assertEquals(List.of("alpha note"), listed(main));
		type(main, R.id.editTextSearch, "BANK");
		assertEquals(List.of("Mid bank", "Zeta bank"), listed(main));
		type(main, R.id.editTextSearch, "");
		assertEquals(3, listed(main).size());
	}

	@Test
	public void checksTheClockWhenTheNetworkIsUpSoATotpCodeShowsAtOnce() throws Exception {
		ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = network.getActiveNetworkInfo();
		// A drift of 500 checked at time 0, so any new check would overwrite it.
		storeDrift(500, new Date(0));
		// With no active network the launch keeps the stored drift.
		shadowOf(network).setActiveNetworkInfo(null);
		launch(MainScreenActivity.class);
		QIDSettings settings = new QIDSettings();
		settings.loadSettings(app());
		assertEquals(500, settings.lasttimedrift);

		shadowOf(network).setActiveNetworkInfo(up);
		launch(MainScreenActivity.class);
		settings.loadSettings(app());
		// With the network back, the launch measures the drift again: within 1 of zero against
		// Robolectric's clock, with the check time stored as yyyyMMddHHmmss less than a minute
		// ago.
		assertTrue(Math.abs(settings.lasttimedrift) <= 1);
		long age = System.currentTimeMillis() - DataOper.convertStringToDate(settings.lastdriftcheck, "yyyyMMddHHmmss").getTime();
		assertTrue(age >= 0 && age < 60000);
		CardViewActivity view = (CardViewActivity) launch(viewIntent(otpCard(OTPType.OPR_TOTP, 0)));
		// A code from either side of the click is accepted, since the time step may change between
		// the two readings.
		long before = now();
		click(view.buttOTP);
		assertOneOf(dialogValue(R.id.textPass), totp(before), totp(now()));
		assertNotNull(((ImageView) dialog().findViewById(R.id.imageQRCode)).getDrawable());
	}
}
