/*
 * Feeds QR contents to the camera screen through scan and showToCamera and checks what each kind
 * of code does. otpauth URIs and E codes create OTP cards, AU codes show a one-time password for a
 * matching card, U codes store a sync account, S codes resume scanning, and other text can be
 * copied. Expected passwords come from CardsTest's totp or fixed HOTP values, and cards reloads
 * every stored card in full. The camera.frame property is cleared after each test.
 */
package org.renbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.renbevan.AppDriver.*;
import static org.renbevan.CardsTest.assertOneOf;
import static org.renbevan.CardsTest.dialogValue;
import static org.renbevan.CardsTest.now;
import static org.renbevan.CardsTest.totp;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renbevan.types.CardType;
import org.robolectric.RobolectricTestRunner;

/** The QR scanner: otpauth import, OTP enrolment and authentication, premium registration, other codes. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

	static final String SEED_HEX = CardsTest.SEED_HEX;
	/**
	 * The test on this code shows OPR, OLN, EID, LID, UID and SEE stored on the card as given and
	 * EDE used as its description.
	 */
	static final String E_CODE = "SQ:E;OPR:TOTP;OLN:6;EID:bank.example;LID:l1;EDE:My Bank;UID:alice;SEE:" + SEED_HEX + ";BKE:0;";

	@Before
	public void setUp() throws Exception {
		loggedIn();
	}

	@After
	public void tearDown() {
		System.clearProperty("camera.frame");
	}

	/** An AU code: the fields, then Base64 SHA-256(SHA-256(fields) || lid). */
	static String auCode(String fields, String lid) throws Exception {
		// The inner digest covers the field text only and the outer one adds the LID bytes, so a
		// code made for another LID fails the card's check.
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		sha.update(MessageDigest.getInstance("SHA-256").digest(fields.getBytes(StandardCharsets.UTF_8)));
		sha.update(lid.getBytes(StandardCharsets.UTF_8));
		return "SQ:AU;" + fields + Base64.getEncoder().encodeToString(sha.digest());
	}

	static String started() {
		// The class of the last started intent shows where the scanner handed control.
		return lastStarted().getComponent().getClassName();
	}

	static List<CardType> cards() throws Exception {
		List<CardType> cards = new ArrayList<CardType>();
		for (String name : CardOper.getCardsFileNames(app()))
			cards.add(CardOper.loadTheCard(name, CardOper.LOADCARD_MODE_FULL, app()));
		return cards;
	}

	@Test
	public void otpauthUriCreatesAnOtpCardAndOneOfAnotherKindIsNotSupported() throws Exception {
		// the secret is the test seed in Base32
		scan("otpauth://totp/Facebook:alice@example.com?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Facebook");
		// The issuer names the card, and a saved card sends the user back to the main screen.
		assertEquals(app().getString(R.string.cameraactivity_otpcardsaved, "Facebook"), toast());
		assertEquals(MainScreenActivity.class.getName(), started());
		// The issuer also selects a matching card icon.
		assertEquals("icn_card_facebook", cards().get(0).iconResource);
		MainScreenActivity main = launch(MainScreenActivity.class);
		pick((ListView) main.findViewById(R.id.listCards), 0);
		CardViewActivity view = (CardViewActivity) launch(lastStarted());
		long before = now();
		click(view.buttOTP);
		assertOneOf(dialogValue(R.id.textPass), totp(before), totp(now()));
		// The account after the issuer's colon becomes the user shown with the code.
		assertEquals("alice@example.com", dialogValue(R.id.textUsr));

		// A 60-second period is refused as not supported, and no card is made.
		scan("otpauth://totp/Example:bob?secret=GEZDGNBVGY3TQOJQ&period=60");
		assertEquals(str(R.string.otpauth_notsupported), dialogText());
		// After that refusal, an S code answered No still gets the found message, and the store
		// holds only the first card.
		showToCamera("SQ:S;");
		click(dialog().findViewById(R.id.buttonNo));
		assertEquals(str(R.string.cameraactivity_sqcodesfound), dialogText());
		assertEquals(1, cards().size());
	}

	@Test
	public void eCodeEnrolsAnOtpTokenAsANewCard() throws Exception {
		scan(E_CODE);
		assertEquals(app().getString(R.string.cameraactivity_otpcardsaved, "My Bank"), toast());
		assertEquals(MainScreenActivity.class.getName(), started());
		CardType card = cards().get(0);
		assertEquals("My Bank", card.description);
		assertEquals(CardStructure.CardOTPLogin, card.categoryId);
		assertEquals("icn_card_otp", card.iconResource);
		assertTrue(card.otp.exist);
		// The OTP values are stored just as the code gave them.
		assertEquals("TOTP 6 bank.example l1 alice " + SEED_HEX, card.otp.OPR + " " + card.otp.OLN + " " + card.otp.EID + " "
				+ card.otp.LID + " " + card.otp.UID + " " + card.otp.SEE);
	}

	@Test
	public void auCodeShowsTheOtpAndItsUserOrIsRefused() throws Exception {
		scan(E_CODE);
		// Reads off the intent the enrolment started, so that started() later refers to the AU
		// flow's own start.
		lastStarted();

		long before = now();
		// Fields matching the enrolled card, with a digest bound to its LID, give its current
		// TOTP, its user and a QR image.
		scan(auCode("EID:bank.example;UID:alice;LID:l1;", "l1"));
		assertOneOf(dialogValue(R.id.textPass), totp(before), totp(now()));
		assertEquals("alice", dialogValue(R.id.textUsr));
		assertNotNull(((ImageView) dialog().findViewById(R.id.imageQRCode)).getDrawable());
		click(dialog().findViewById(R.id.buttonNo));
		assertEquals(MainScreenActivity.class.getName(), started());

		// A digest over the wrong LID is an invalid code, while a correct digest for a user no
		// card has gets the no-account message instead.
		scan(auCode("EID:bank.example;UID:alice;LID:l1;", "l2"));
		assertEquals(str(R.string.cameraactivity_authcodeinvalid), dialogText());
		scan(auCode("EID:bank.example;UID:bob;LID:l1;", "l1"));
		assertEquals("No associated account found!", dialogText());
	}

	@Test
	public void uCodeStoresTheSyncAccountAndTellsTheUser() throws Exception {
		// EXP is given as yyyyMMdd and shown as dd/MM/yyyy: 20301231 gives 31/12/2030.
		scan("SQ:U;USR:bob;PWD:s3cret;EXP:20301231;");
		assertEquals(app().getString(R.string.cameraactivity_premiumdone, "bob", "31/12/2030"), dialogText());
		QIDSettings settings = new QIDSettings();
		settings.loadSettings(app());
		assertEquals("bob s3cret 20301231", settings.syncuser + " " + settings.syncpassword + " " + settings.syncexpirydate);
		// Once the account is stored, checkIfPremium reports true.
		assertTrue(GlobalVar.checkIfPremium(app()));
		click(dialog().findViewById(R.id.buttonNo));
		assertEquals(MainScreenActivity.class.getName(), started());
	}

	@Test
	public void sCodeResumesScanningAndOtherTextCanBeCopied() throws Exception {
		scan("SQ:S;");
		assertEquals(str(R.string.cameraactivity_sqcodesfound), dialogText());
		// Plain text shown after an S code, answered No, appears in an editable box that can be
		// copied to the clipboard.
		showToCamera("Meet at noon");
		click(dialog().findViewById(R.id.buttonNo));
		assertEquals("Meet at noon", ((EditText) dialog().findViewById(R.id.editQRCodeCont)).getText().toString());
		click(dialog().findViewById(R.id.buttonCopyToClipboard));
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Meet at noon", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(str(R.string.cardview_clipboardcopied), toast());
		assertEquals(MainScreenActivity.class.getName(), started());
	}

	@Test
	public void codeKindsFollowTheirPreamble() {
		String[] codes = { "SQ:S;", "SQ:E;OPR:TOTP;", "SQ:AU;EID:x;", "SQ:U;", "SQ:R;", "SQ:K1;", "OTPAUTH://totp/x?secret=AA", "SQ:X;", "SQ:E",
				"E;SQ:E;", "hello" };
		// Each mode is what checkIfSQCode returns for the code beside it. SQ kinds get 100 and up,
		// an otpauth URI gets 2 whatever its case, and an unknown kind, a preamble without its
		// semicolon, SQ: not at the start, or plain text get 0.
		int[] modes = { 100, 200, 201, 400, 600, 700, 2, 0, 0, 0, 0 };
		for (int i = 0; i < codes.length; i++)
			assertEquals(codes[i], modes[i], DataOper.checkIfSQCode(codes[i]));
	}

	@Test
	public void auDigestBindsTheFieldsAndTheCardsLidAndHotpMovesOn() throws Exception {
		// An HOTP enrolment with OIC:0 and no EDE.
		scan("SQ:E;OPR:HOTP;OLN:6;OIC:0;EID:vpn.example;LID:l9;UID:carol;SEE:" + SEED_HEX + ";");
		lastStarted();
		// without LID in the code, the card's LID is the one bound into the digest
		String au = auCode("EID:vpn.example;UID:carol;", "l9");
		NewCameraActivity scanner = scan(au);
		// The first accepted scan shows 755224 and the next 287082, so each accepted scan moves
		// the HOTP counter on by one.
		assertEquals("755224", dialogValue(R.id.textPass));
		// a later frame of the same code, taken before the camera stopped, is not a second scan
		scanner.barcodeDetector.receiveFrame(BitmapFactory.decodeFile(System.getProperty("camera.frame")));
		idle();
		scan(au);
		assertEquals("287082", dialogValue(R.id.textPass));
		// An added field breaks the digest, since it covers the exact field text.
		scan(au.replace("UID:carol;", "UID:carol;EDE:x;"));
		assertEquals(str(R.string.cameraactivity_authcodeinvalid), dialogText());
		// A digest bound to an empty LID does not match the card's l9.
		scan(auCode("EID:vpn.example;UID:carol;", ""));
		assertEquals(str(R.string.cameraactivity_authcodeinvalid), dialogText());
	}

	@Test
	public void codesItCannotTakeAreRefusedWithoutACard() throws Exception {
		// A seed of XYZ and a U code without EXP are each refused with their own message.
		scan("SQ:E;OPR:TOTP;OLN:6;EID:bank.example;UID:alice;SEE:XYZ;");
		assertEquals(str(R.string.cameraactivity_badsqcodee), dialogText());
		scan("SQ:U;USR:bob;PWD:s3cret;");
		assertEquals(str(R.string.cameraactivity_badsqcodeu), dialogText());
		NewCameraActivity scanner = scan("SQ:S;");
		// getOTPAUTHcode returns false for an unsupported algorithm, a secret with characters
		// outside Base32, a missing secret, 5 HOTP digits and a motp type.
		String[] uris = { "otpauth://totp/x?secret=GEZDGNBV&algorithm=SHA256", "otpauth://totp/x?secret=1!", "otpauth://totp/x",
				"otpauth://hotp/x?secret=GEZDGNBV&digits=5", "otpauth://motp/x?secret=GEZDGNBV" };
		for (String uri : uris)
			assertFalse(uri, DataOper.getOTPAUTHcode(uri, scanner));
		// None of the refused codes left a card or a premium account.
		assertEquals(0, cards().size());
		assertFalse(GlobalVar.checkIfPremium(app()));
	}
}
