/*
 * Drives the card screens through Robolectric as a logged-in user. Cards are either made through
 * the menus and typed fields or saved directly with AppDriver.saveCard. Each test checks both what
 * the screens show and what CardOper.loadTheCard reads back from the file. Value views are found
 * by numeric ids, 200 plus the field's index, as the typing loops show. mainScreen and start keep
 * controllers, so comeBack can resume a screen after the one over it finishes and check its
 * refreshed content. The OTP tests store a clock drift through QIDSettings and compare the app's
 * codes with hotp, which recomputes RFC 4226 on the same seed.
 */
package org.renbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.renbevan.AppDriver.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renbevan.types.CardType;
import org.renbevan.types.FieldType;
import org.renbevan.types.OTPType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Creating, viewing, using, editing and deleting a card, and the OTP of a card. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

	// the RFC 4226 / RFC 6238 test seed "12345678901234567890", in hex as cards keep it
	static final String SEED_HEX = "3132333435363738393031323334353637383930";

	@Before
	public void setUp() throws Exception {
		// Each test starts from a fresh host with a registered and logged-in user.
		loggedIn();
	}

	static ActivityController<Activity> mainScreen() throws Exception {
		// Returns the controller rather than the activity, so a test can later resume the list and
		// see its refresh.
		return start(new Intent(app(), MainScreenActivity.class));
	}

	static String text(Activity a, int id) {
		// The shown text, masked or not, as the user sees it.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void createsABankAccountCardFromTheMainScreen() throws Exception {
		ActivityController<Activity> main = mainScreen();
		// The new-card menu opens a type list; the item is found by its shown name, so its
		// position can change freely.
		menu(main.get(), R.id.action_newcard);
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(types).clickOnItem(Arrays.asList(shadowOf(types).getItems()).indexOf("Bank Account"));
		// The chosen type reaches the creation screen as the CardType extra.
		Intent intent = lastStarted();
		assertEquals("Bank Account", intent.getStringExtra("CardType"));
		Activity c = launch(intent);

		menu(c, R.id.action_save);
		// With no description, saving only toasts and the screen stays.
		assertEquals(str(R.string.cardcreation_enterdesc), toast());

		menu(c, R.id.action_add);
		pick((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), 10); // "Email"
		// Checks the remove button of the row just added.
		assertRemoveButtonShowsItsImage(c.findViewById(307));
		type(c, R.id.cardDesc, "Home bank");
		// Eight values for ids 200 to 207: the template's fields followed by the added Email,
		// which starts invalid.
		String[] values = { "alice", "s3cret!", "IT60X0542811101000000123456", "BPPIITRR", "12345", "0612345678", "branch in town", "alice@" };
		for (int i = 0; i < values.length; i++)
			type(c, 200 + i, values[i]);
		menu(c, R.id.action_save);
		// The toast names the invalid field by its label, and the save is blocked.
		assertEquals("Email " + str(R.string.cardcreation_mailnotvalid), toast());
		assertFalse(c.isFinishing());

		// Only the email is retyped; the other fields keep what was typed before the failed save.
		values[7] = "alice@example.com";
		type(c, 207, values[7]);
		menu(c, R.id.action_tags); // no tags yet: straight to the new tag
		Dialog tag = dialog();
		((EditText) tag.findViewById(R.id.editInput)).setText("home");
		click(tag.findViewById(R.id.buttonNo));
		menu(c, R.id.action_save);
		assertEquals(str(R.string.cardcreation_cardsaved), toast());
		// A successful save finishes the creation screen.
		assertTrue(c.isFinishing());

		// Resuming refreshes the list with the saved description.
		comeBack(main);
		assertEquals(List.of("Home bank"), MainScreenTest.listed((MainScreenActivity) main.get()));
		// Full mode reads back every field, so the order of contents shows that Email was saved
		// after the template fields.
		CardType saved = CardOper.loadTheCard(((MainScreenActivity) main.get()).fileNameList.get(0), CardOper.LOADCARD_MODE_FULL, app());
		assertEquals("Bank Account", saved.type);
		assertEquals("Home bank", saved.description);
		List<String> contents = new ArrayList<String>();
		for (FieldType f : saved.fields)
			contents.add(f.content);
		assertEquals(Arrays.asList(values), contents);
		assertEquals(List.of("home"), saved.tags);
	}

	static void assertRemoveButtonShowsItsImage(ImageButton remove) {
		// MATCH_PARENT (-1) and WRAP_CONTENT (-2) are negative, so only an explicit width at least
		// as wide as the image passes.
		assertTrue(remove.getLayoutParams().width >= remove.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void failedSaveKeepsTheNewCardOpen() throws Exception {
		// Opened straight by intent, skipping the type menu.
		Activity c = launch(new Intent(app(), CardCreationActivity.class).putExtra("CardType", "Notes"));
		type(c, R.id.cardDesc, "Shopping");
		menu(c, R.id.action_tags); // no tags yet: straight to the new tag
		((EditText) dialog().findViewById(R.id.editInput)).setText("home");
		click(dialog().findViewById(R.id.buttonNo));
		File files = app().getFilesDir(), gone = new File(files + ".gone"); // storage lost: a plain file where the app keeps its files
		// Renaming the directory away and putting a plain file in its place makes every write
		// under it fail.
		assertTrue(files.renameTo(gone) && files.createNewFile());
		menu(c, R.id.action_save);
		assertEquals(str(R.string.cardcreation_problemsave), toast());
		// A failed save keeps the screen, and what was typed, open for a retry.
		assertFalse(c.isFinishing());
		assertTrue(files.delete() && gone.renameTo(files)); // storage back: the retry saves the card as shown
		menu(c, R.id.action_save);
		// The retry's file is the only card, and it keeps the tag set before the failure.
		assertEquals(List.of("home"), CardOper.loadTheCard(CardOper.getCardsFileNames(app()).get(0), CardOper.LOADCARD_MODE_FULL, app()).tags);
	}

	// Taps the generator icon at the right end of the password field.
	static Dialog generator(Activity c) {
		// Id 201 is the password row, the second value typed into the Bank Account card.
		tapIcon(c.findViewById(201));
		return dialog();
	}

	@Test
	public void passwordGeneratorFillsThePasswordField() throws Exception {
		Activity c = launch(new Intent(app(), CardCreationActivity.class).putExtra("CardType", "Bank Account"));
		EditText password = c.findViewById(201);
		Dialog generator = generator(c);
		click(generator.findViewById(R.id.checkBoxLowerCase)); // off
		click(generator.findViewById(R.id.checkBoxSpecialChars)); // off: capitals and digits remain
		click(((RadioGroup) generator.findViewById(R.id.pswGenRadioGroupLength)).getChildAt(3)); // 16
		click(generator.findViewById(R.id.pswGenButtonGenerate));
		String generated = password.getText().toString();
		// The generated value is the failure message, so a wrong password is shown when the match
		// fails.
		assertTrue(generated, generated.matches("[A-Z0-9]{16}"));
	}

	@Test
	public void passwordGeneratorKeepsTheTypedLengthAndTheShownSymbols() throws Exception {
		Activity c = launch(new Intent(app(), CardCreationActivity.class).putExtra("CardType", "Bank Account"));
		Dialog generator = generator(c);
		((EditText) generator.findViewById(R.id.etSymbolSet)).setText("~");
		generator.cancel(); // left without a password: "~" is not saved
		generator = generator(c);
		EditText length = generator.findViewById(R.id.pswGenETcustom);
		TextView proposal = generator.findViewById(R.id.pswGenTextPsw);
		for (int i = 0; i < 30; i++) { // proposals draw only on the sets this opening shows
			// Each new length makes a new proposal; 30 proposals of 64 characters would almost
			// surely show a "~" if the set held one.
			length.setText("64");
			assertFalse(proposal.getText().toString(), proposal.getText().toString().contains("~"));
		}
		length.setText("20");
		click(generator.findViewById(R.id.checkBoxLowerCase)); // off
		// The proposal follows the typed length at once, before Generate is tapped.
		assertEquals(20, proposal.length());
		((EditText) generator.findViewById(R.id.etSymbolSet)).setText("#".repeat(70)); // the field keeps 64
		click(generator.findViewById(R.id.pswGenButtonGenerate));
		generator = generator(c);
		// Generate stored the symbol set, as its length on reopening shows.
		assertEquals(64, ((EditText) generator.findViewById(R.id.etSymbolSet)).length());
		assertEquals(10, ((TextView) generator.findViewById(R.id.pswGenTextPsw)).length()); // the length ticked on opening
	}

	@Test
	public void viewMasksCopiesAndHandsAddressesToTheirApps() throws Exception {
		CardType card = CardStructure.initCards().get(10); // Portal
		card.description = "Mail portal";
		// Values for ids 200 to 205, in the template's field order.
		String[] values = { "alice", "s3cret", "1234", "alice@example.com", "www.example.com", "my notes" };
		for (int i = 0; i < values.length; i++)
			card.fields.get(i).content = values[i];
		// Appended as index 6, so its value view is 206.
		card.fields.add(CardStructure.getFieldByNameLabel("Phone", CardStructure.initFieldsTypes()));
		card.fields.get(6).content = "0612345678";
		String file = saveCard(card);

		ActivityController<Activity> main = mainScreen();
		// The only card is row 0.
		pick((ListView) main.get().findViewById(R.id.listCards), 0);
		Intent intent = lastStarted();
		assertEquals(file, intent.getStringExtra("CARD_FILE_NAME"));
		Activity v = launch(intent);
		assertEquals("alice", text(v, 200));
		// Masked values show one star per character: six for the password and four for the PIN.
		assertEquals("******", text(v, 201));
		assertEquals("****", text(v, 202));
		menu(v, R.id.action_see);
		assertEquals("s3cret", text(v, 201));

		// Tapping a value copies it, and the toast names the field's label.
		click(v.findViewById(200));
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("alice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("UserID " + str(R.string.cardview_clipboardcopied), toast());

		click(v.findViewById(204));
		click(dialog().findViewById(R.id.buttonOk));
		Intent browser = lastStarted();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://www.example.com"), browser.getData());

		// Declares telephony present, so tapping the phone field leads to a dial intent.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		click(v.findViewById(206));
		click(dialog().findViewById(R.id.buttonOk));
		Intent dialer = lastStarted();
		assertEquals(Intent.ACTION_DIAL, dialer.getAction());
		assertEquals(Uri.parse("tel:0612345678"), dialer.getData());

		click(v.findViewById(203));
		click(dialog().findViewById(R.id.buttonOk));
		// The SENDTO intent is carried inside the started intent's EXTRA_INTENT.
		Intent mail = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("alice@example.com", mail.getData().getSchemeSpecificPart());
	}

	@Test
	public void editedCardShowsItsChangeInTheViewAndTheList() throws Exception {
		saveCard(1, "Home bank", "alice", "s3cret");
		ActivityController<Activity> main = mainScreen();
		pick((ListView) main.get().findViewById(R.id.listCards), 0);
		// Kept as a controller, so the view can be resumed after the edit finishes.
		ActivityController<Activity> view = start(lastStarted());
		menu(view.get(), R.id.action_edit);
		Intent edit = lastStarted();
		assertEquals(CardModifyActivity.class.getName(), edit.getComponent().getClassName());

		Activity m = launch(edit);
		menu(m, R.id.action_save);
		// An unchanged card is not saved: the screen toasts and closes.
		assertEquals(str(R.string.cardmodified_nochange), toast());
		assertTrue(m.isFinishing());

		// The same intent opens a new edit screen on the file.
		m = launch(edit);
		type(m, R.id.cardDesc, "Town bank");
		type(m, 200, "bob");
		menu(m, R.id.action_add);
		pick((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), 0); // "Address": the screen is redrawn
		assertRemoveButtonShowsItsImage(m.findViewById(307));
		menu(m, R.id.action_tags); // no tags yet: straight to the new tag
		((EditText) dialog().findViewById(R.id.editInput)).setText("savings"); // a whole word at once, as keyboards commit it
		click(dialog().findViewById(R.id.buttonNo));
		menu(m, R.id.action_save);
		assertEquals(str(R.string.cardmodified_oksaving), toast());
		assertTrue(m.isFinishing());

		// Resuming the view shows the edited values.
		comeBack(view);
		assertEquals("bob", text(view.get(), 200));
		assertEquals("Town bank", text(view.get(), R.id.cardDesc));
		assertEquals(List.of("savings"), CardOper.loadTheCard(edit.getStringExtra("CARD_FILE_NAME"), CardOper.LOADCARD_MODE_FULL, app()).tags);
		comeBack(main);
		// The list shows the new description after resuming.
		assertEquals(List.of("Town bank"), MainScreenTest.listed((MainScreenActivity) main.get()));
	}

	static Activity edit(String file) throws Exception {
		// Opens the edit screen on a saved file, skipping the list and the view.
		return launch(new Intent(app(), CardModifyActivity.class).putExtra("CARD_FILE_NAME", file));
	}

	@Test
	public void backFromAnUntouchedNewOrEditedDatedCardAsksNothing() throws Exception {
		Activity c = launch(new Intent(app(), CardCreationActivity.class).putExtra("CardType", "Credit Card"));
		// An untouched new card closes on back without asking to save.
		c.onBackPressed();
		assertTrue(c.isFinishing());
		Activity m = edit(saveCard(2, "Visa", "4111111111111111", "alice", "2030-12-31")); // Credit Card, expiry date
		// A stored date shown unchanged also counts as untouched.
		m.onBackPressed();
		assertTrue(m.isFinishing());
	}

	@Test
	public void defaultIconOfAnAdESCardIsItsKey() throws Exception {
		// An AdES card with no fields whose icon is icnCardAdES; resetting the icon to default
		// must give back that same icon.
		Activity m = edit(saveCard(new CardType(CardStructure.CardAdES, "AdES", CardStructure.icnCardAdES, "", "My signature",
				new ArrayList<FieldType>(), new ArrayList<String>(), new OTPType("", 0, 0, "", "", "", "", "", "", 0, false))));
		click(m, R.id.iconSelect);
		click(dialog().findViewById(R.id.buttonIconSelBackToDefault));
		menu(m, R.id.action_save);
		assertEquals(str(R.string.cardmodified_nochange), toast()); // the icon is the one the card had
	}

	@Test
	public void viewShowsAnEmptyDateAndClosesOnACardThatCannotBeRead() throws Exception {
		String file = saveCard(2, "Visa", "4111111111111111", "alice", ""); // Credit Card without its expiry date
		ActivityController<Activity> view = start(viewIntent(file));
		// The missing date shows as empty text.
		assertEquals("", text(view.get(), 203));
		app().deleteFile(file); // the card is gone while its view is in the background
		// On resume the file is gone, so the view finishes.
		comeBack(view);
		assertTrue(view.get().isFinishing());
		// Opening it fresh finishes too.
		assertTrue(launch(viewIntent(file)).isFinishing());
		CardOper.saveCard(file, "<card><description>x</card>".getBytes(), app()); // a malformed card
		assertTrue(launch(viewIntent(file)).isFinishing());
	}

	@Test
	public void deletedCardLeavesTheList() throws Exception {
		saveCard(1, "Old bank", "alice");
		saveCard(0, "Keep note");
		ActivityController<Activity> main = mainScreen();
		// The row is found by description, so no list order is assumed.
		int row = MainScreenTest.listed((MainScreenActivity) main.get()).indexOf("Old bank");
		pick((ListView) main.get().findViewById(R.id.listCards), row);
		Activity v = launch(lastStarted());
		menu(v, R.id.action_delete);
		// Delete asks before removing.
		assertEquals(str(R.string.cardview_removecard), dialogText());
		click(dialog().findViewById(R.id.buttonOk));
		assertEquals(str(R.string.cardview_cardremoved), toast());
		// After deletion the view starts the main screen.
		Intent back = lastStarted();
		assertEquals(MainScreenActivity.class.getName(), back.getComponent().getClassName());

		comeBack(main);
		// Both the resumed list and a new one show only the remaining card.
		assertEquals(List.of("Keep note"), MainScreenTest.listed((MainScreenActivity) main.get()));
		assertEquals(List.of("Keep note"), MainScreenTest.listed(launch(MainScreenActivity.class)));
	}

	@Test
	public void otpCardShowsTheRfcCodeAndHotpMovesItsCounterOn() throws Exception {
		// A check made just now, with no drift, lets TOTP run without asking.
		storeDrift(0, new Date());
		CardViewActivity v = (CardViewActivity) launch(viewIntent(otpCard(OTPType.OPR_TOTP, 0)));
		// Time is read before and after the tap; if a 30-second step boundary falls in between,
		// either code is right.
		long before = now();
		click(v.buttOTP);
		assertOneOf(dialogValue(R.id.textPass), totp(before), totp(now()));
		assertEquals("alice", dialogValue(R.id.textUsr));
		// The dialog also shows a QR image.
		assertNotNull(((ImageView) dialog().findViewById(R.id.imageQRCode)).getDrawable());

		String hotpFile = otpCard("HOTP", 5);
		v = (CardViewActivity) launch(viewIntent(hotpFile));
		click(v.buttOTP);
		// The HOTP code uses the card's stored counter, 5.
		assertEquals(hotp(5), dialogValue(R.id.textPass));
		click(dialog().findViewById(R.id.buttonNo));
		// Once the dialog is closed, the file's counter is 6, so the next tap shows the code for
		// 6.
		assertEquals(6, CardOper.loadTheCard(hotpFile, CardOper.LOADCARD_MODE_FULL, app()).otp.OIC);
		click(v.buttOTP);
		assertEquals(hotp(6), dialogValue(R.id.textPass));
	}

	@Test
	public void totpAsksWithoutARecentClockCheckAndAppliesTheStoredDrift() throws Exception {
		String file = otpCard(OTPType.OPR_TOTP, 0);
		CardViewActivity v = (CardViewActivity) launch(viewIntent(file));
		long before = now();
		click(v.buttOTP); // no drift stored
		assertEquals(str(R.string.otp_driftquestion), dialogText());
		// buttonOk goes on without a time check; the code then matches plain Unix time, with no
		// drift.
		click(dialog().findViewById(R.id.buttonOk));
		assertOneOf(dialogValue(R.id.textPass), totp(before), totp(now()));

		// Eight days back is 8 × 24 × 3600 × 1000 = 691,200,000 ms, past the one-week limit, so
		// the question returns.
		storeDrift(0, new Date(now() * 1000 - 8 * 24 * 3600 * 1000L)); // older than a week
		click(v.buttOTP);
		assertEquals(str(R.string.otp_driftquestion), dialogText());

		storeDrift(90, new Date()); // the device runs 90 s ahead of the time server
		CardType card = CardOper.loadTheCard(file, CardOper.LOADCARD_MODE_FULL, app());
		before = now();
		// The drift is subtracted from the clock: at Unix second 3000 with 90 s of drift the step
		// is 2910 / 30 = 97, not 100.
		assertOneOf(DataOper.doGenerateTOTP(app(), card), totp(before - 90), totp(now() - 90));
	}

	@Test
	public void addressAndDateRulesOfTheCardScreens() {
		for (String url : new String[] { "www.example.com", "https://example.com/login?next=1", "example.org" })
			assertTrue(url, DataOper.isUrlValid(url));
		for (String url : new String[] { "not a url", "http//example.com", "" })
			assertFalse(url, DataOper.isUrlValid(url));
		assertTrue(DataOper.isEmailValid("alice@example.com"));
		for (String mail : new String[] { "alice@", "alice example.com", "@example.com" })
			assertFalse(mail, DataOper.isEmailValid(mail));

		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
			// Rome is UTC+1 in winter and UTC+2 in summer, so the same noon UTC gives 13:00 in the
			// winter value and 14:00 in the summer one.
			assertEquals("20240115130000", DataOper.convertUTCDateTimeToLocal("20240115120000"));
			assertEquals("20240715140000", DataOper.convertUTCDateTimeToLocal("20240715120000"));
			// The printable form reorders the value into dd/MM/yyyy HH:mm:ss.
			assertEquals("15/07/2024 14:00:00", DataOper.getPrintableDateTime(DataOper.convertUTCDateTimeToLocal("20240715120000")));
		} finally {
			// Put back even when an assertion fails, so later tests keep their own zone.
			TimeZone.setDefault(zone);
		}
	}

	// An OTP card with the test seed, user "alice", 6 digits.
	static String otpCard(String opr, int counter) throws Exception {
		// The arguments are the algorithm, 6 digits, the starting counter, EID, the user and the
		// seed; exist true marks an OTP card.
		OTPType otp = new OTPType(opr, 6, counter, "bank.example", "", "", "alice", "", SEED_HEX, 0, true);
		// No fields or tags: the OTP data alone makes the card.
		return saveCard(new CardType(CardStructure.CardOTPLogin, "OTP", CardStructure.icnCardOTPLogin, "", opr + " token",
				new ArrayList<FieldType>(), new ArrayList<String>(), otp));
	}

	static Intent viewIntent(String file) {
		return new Intent(app(), CardViewActivity.class).putExtra("CARD_FILE_NAME", file);
	}

	// What NetOper stores after a check against the time server.
	static void storeDrift(long driftSeconds, Date checked) {
		QIDSettings settings = new QIDSettings();
		settings.loadSettings(app());
		settings.lasttimedrift = driftSeconds;
		// Stored as yyyyMMddHHmmss in the default zone.
		settings.lastdriftcheck = new SimpleDateFormat("yyyyMMddHHmmss").format(checked);
		settings.saveSettings(app());
	}

	static String dialogValue(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	static void assertOneOf(String actual, String... expected) {
		assertTrue(actual + " not in " + Arrays.toString(expected), Arrays.asList(expected).contains(actual));
	}

	static long now() {
		// Whole Unix seconds; the milliseconds are truncated.
		return new Date().getTime() / 1000;
	}

	static String totp(long unixSeconds) throws Exception {
		// 30-second steps: second 59 gives step 1, and second 60 gives step 2.
		return hotp(unixSeconds / 30);
	}

	// RFC 4226 with HMAC-SHA1 over the test seed, 6 digits.
	static String hotp(long counter) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("12345678901234567890".getBytes("US-ASCII"), "HmacSHA1"));
		// The counter as 8 big-endian bytes.
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
		// The low 4 bits of the last of the 20 HMAC-SHA1 bytes pick an offset from 0 to 15, so
		// bytes off to off+3 stay within the 20.
		int off = h[19] & 0x0f;
		// Masking the top bit keeps the 31-bit value non-negative.
		int code = ((h[off] & 0x7f) << 24) | ((h[off + 1] & 0xff) << 16) | ((h[off + 2] & 0xff) << 8) | (h[off + 3] & 0xff);
		// Keeps the low six decimal digits, zero-padded: 1234 becomes 001234.
		return String.format("%06d", code % 1000000);
	}
}
