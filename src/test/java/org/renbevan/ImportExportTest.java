/*
 * Exercises the import and export screen end to end. Cards are saved straight through CardOper,
 * the screen is opened from the main menu, and pickFile answers the document picker with a file in
 * the cache directory. Export needs a password or the ticked no-password box, then writes a CSV
 * whose quoted values escape commas, quotes and line breaks as HTML entities. An encrypted export
 * puts an ASCII header and a zero byte before AES data keyed by the SHA-256 of the password. cards
 * flattens the stored cards into sorted lines, so results compare as strings.
 */
package org.renbevan;

import static org.junit.Assert.*;
import static org.renbevan.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import it.gt50.CryptoOper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renbevan.types.CardType;
import org.renbevan.types.FieldType;
import org.renbevan.types.OTPType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Export of the cards to a CSV backup, plain or encrypted, and import from one. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

	/**
	 * What cards() gives for the two exportable samples after a round trip: the note keeps its
	 * comma, quotes and line break, and the web card keeps its empty Note field.
	 */
	static final String NOTE = "Shopping, list | 6 | icn_card_notes | [home, work] | NOTE:Note:milk, \"eggs\"\nbread";
	static final String WEB = "Web mail | 1 | icn_card_weblogin | [] | URL:URL:https://mail.example | USERID:UserID:me | PASSWORD:Password:pw1234 | NOTE:Note:";

	@Before
	public void setUp() throws Exception {
		loggedIn();
	}

	/** A note with tags, a web login and an OTP card, which backups leave out. */
	static void saveSamples() throws Exception {
		// The note is reloaded in full and saved under the same file name, so the tags are stored
		// with it.
		String note = saveCard(8, "Shopping, list", "milk, \"eggs\"\nbread");
		CardType card = CardOper.loadTheCard(note, CardOper.LOADCARD_MODE_FULL, app());
		card.tags.addAll(List.of("home", "work"));
		CardOper.saveTheCard(note, card, app());
		saveCard(13, "Web mail", "https://mail.example", "me", "pw1234");
		CardType otp = CardStructure.initCards().get(0);
		otp.description = "Token";
		otp.otp = new OTPType("", 6, 30, "", "", "", "", "", "JBSWY3DPEHPK3PXP", 0, true);
		CardOper.saveTheCard(CardOper.getNextCardFileName(app()), otp, app());
	}

	/**
	 * The controller of the screen's latest start, kept so a test can recreate the activity as a
	 * rotation would.
	 */
	static ActivityController<Activity> screen;

	static ImportExportActivity open() throws Exception {
		menu(launch(MainScreenActivity.class), R.id.action_impexp);
		ImportExportActivity ie = (ImportExportActivity) (screen = start(lastStarted())).get();
		// Each poll removes one recorded start-for-result, so the loop needs no body, and
		// afterwards getNextStartedActivityForResult sees only starts the test itself caused.
		while (shadowOf(ie).getNextStartedActivityForResult() != null)
			; // the main screen's start of this screen
		return ie;
	}

	/** Fills the export dialog (no password when null) and confirms. */
	static void exportDialog(ImportExportActivity ie, String password) {
		click(ie, R.id.buttonExport);
		Dialog d = dialog();
		if (password == null)
			((CheckBox) d.findViewById(R.id.checkBoxNoPassword)).setChecked(true);
		else
			((EditText) d.findViewById(R.id.editInput)).setText(password);
		click(d.findViewById(R.id.buttonEncrypt));
	}

	static File file(String name, String text) throws Exception {
		// Input files are written as UTF-8 in the cache directory.
		File f = new File(app().getCacheDir(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static void typeAndDecrypt(String password) {
		((EditText) dialog().findViewById(R.id.editInput)).setText(password);
		// The password dialog of an encrypted import confirms with buttonDecrypt, unlike the
		// export dialog.
		click(dialog().findViewById(R.id.buttonDecrypt));
	}

	static void deleteCards() {
		// Only files ending in the card extension are removed, so the settings and the other app
		// files stay.
		for (String f : app().fileList())
			if (f.endsWith(CardOper.cardFileExt))
				app().deleteFile(f);
	}

	/** Each card in one line: description | category | icon | tags | intLabel:label:content of each field. */
	static List<String> cards() throws Exception {
		List<String> rows = new ArrayList<String>();
		for (String f : CardOper.getCardsFileNames(app())) {
			CardType c = CardOper.loadTheCard(f, CardOper.LOADCARD_MODE_FULL, app());
			// Tags print through the collection's toString, hence a line such as [home, work].
			String row = c.description + " | " + c.categoryId + " | " + c.iconResource + " | " + c.tags;
			for (FieldType field : c.fields)
				row += " | " + field.intLabel + ":" + field.label + ":" + field.content;
			rows.add(row);
		}
		// Sorting makes the result independent of file order, so expected lists are written in
		// natural string order.
		rows.sort(Comparator.naturalOrder());
		return rows;
	}

	static String header(int fields) {
		// Each column triple carries a fixed 0 before its index, so header(4) ends in
		// FieldContent-03, and every column name, the last too, is followed by a comma and space.
		String h = "\"CardDescription\", \"CardType\", \"IconType\", \"Tags\", ";
		for (int c = 0; c < fields; c++)
			h += "\"FieldType-0" + c + "\", \"FieldDesc-0" + c + "\", \"FieldContent-0" + c + "\", ";
		return h;
	}

	@Test
	public void exportsThePlainCsvWithOneRecordPerNonOtpCard() throws Exception {
		saveSamples();
		ImportExportActivity ie = open();
		exportDialog(ie, null);
		File out = new File(app().getCacheDir(), "out.csv");
		Intent request = pickFile(ie, out);
		// A plain export asks the picker to create a text/csv document and ends with a warning
		// that the file is unprotected.
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
		assertEquals("text/csv", request.getType());
		assertEquals("Export complete. Keep the backup file safe: without a password anyone can read it.", dialogText());

		String csv = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		// Inside values a comma becomes &#44;, a quote &#34; and a line break &#10;, and tags are
		// joined with a trailing |. A card with fewer fields is padded with empty triples up to
		// the widest card: the one-field note gets three empty triples to reach four.
		String note = "\"Shopping&#44; list\", \"6\", \"icn_card_notes\", \"home|work|\", \"NOTE\", \"Note\", \"milk&#44; &#34;eggs&#34;&#10;bread\", "
				+ "\"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\", \"\"";
		String web = "\"Web mail\", \"1\", \"icn_card_weblogin\", \"\", \"URL\", \"URL\", \"https://mail.example\", \"USERID\", \"UserID\", \"me\", "
				+ "\"PASSWORD\", \"Password\", \"pw1234\", \"NOTE\", \"Note\", \"\"";
		assertTrue(csv.startsWith(header(4)));
		assertTrue(csv.contains(note) && csv.contains(web));
		// records follow one another, each closed by ", " except where the last card of the list was cut
		assertEquals(header(4).length() + note.length() + web.length() + 4, csv.length() + (csv.endsWith(", ") ? 0 : 2));

		exportDialog(ie, null);
		pickFile(ie, new File(app().getCacheDir(), "gone/out.csv")); // a document that cannot be written
		assertEquals(str(R.string.impexp_expfailed), dialogText());
	}

	@Test
	public void exportsWithAPasswordOfAtLeastFourCharactersBehindThePlainHeader() throws Exception {
		saveSamples();
		ImportExportActivity ie = open();
		// A three-character password gets the too-short toast and no picker starts, so the next
		// start can only come from a valid password.
		exportDialog(ie, "abc");
		assertEquals(str(R.string.impexp_passtooshort), toast());
		assertNull(shadowOf(ie).getNextStartedActivityForResult());

		((EditText) dialog().findViewById(R.id.editInput)).setText("backup pass");
		click(dialog().findViewById(R.id.buttonEncrypt));
		File out = new File(app().getCacheDir(), "out.csv.enc");
		// The picker is answered on the recreated instance, so the pending password must survive
		// recreation for the output to be encrypted.
		ie = (ImportExportActivity) screen.recreate().get(); // turned while the picker is open
		// An encrypted export asks for any type instead of text/csv.
		assertEquals("*/*", pickFile(ie, out).getType());

		byte[] bytes = Files.readAllBytes(out.toPath());
		int zero = 0;
		// Finds the first zero byte, which ends the plain header.
		while (bytes[zero] != 0)
			zero++;
		assertTrue(new String(bytes, 0, zero, StandardCharsets.US_ASCII).endsWith(" CSV Android v1.0"));
		byte[] body = Arrays.copyOfRange(bytes, zero + 1, bytes.length);
		assertFalse(new String(body, StandardCharsets.ISO_8859_1).contains("CardDescription"));
		// The body decrypts with CryptoOper's AES-256 under the SHA-256 digest of the UTF-8
		// password, giving a CSV with the plain export's header.
		byte[] plain = CryptoOper.JNIDecryptAES256(body, CryptoOper.baCalculateSHA256("backup pass".getBytes(StandardCharsets.UTF_8)));
		assertTrue(new String(plain, StandardCharsets.UTF_8).contains(header(4)));
	}

	@Test
	public void importsAPlainCsvAndTheMainScreenListsTheCards() throws Exception {
		// Two records after a two-field header: the first card has one field and one empty triple,
		// the second has two fields, and the entities inside values are decoded on import.
		File in = file("in.csv", header(2)
				+ "\"Gym locker\", \"13\", \"icn_card_membership\", \"sport|keys|\", \"PASSWORD\", \"Combination\", \"12&#44;34\", \"\", \"\", \"\", "
				+ "\"Wifi at home\", \"1\", \"icn_card_wifi\", \"\", \"USERID\", \"\", \"homenet\", \"PASSWORD\", \"\", \"pa&#34;ss\"");
		ImportExportActivity ie = open();
		click(ie, R.id.buttonImport);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickFile(ie, in).getAction());

		assertTrue(dialogText().startsWith("Import complete. Cards imported: 2. "));
		// An empty field label is filled from its type (UserID, Password) while a given label such
		// as Combination is kept, and the |-separated tags become a list.
		assertEquals(List.of("Gym locker | 13 | icn_card_membership | [sport, keys] | PASSWORD:Combination:12,34",
				"Wifi at home | 1 | icn_card_wifi | [] | USERID:UserID:homenet | PASSWORD:Password:pa\"ss"), cards());
		// The imported cards show in the main screen's list as well.
		assertEquals(List.of("Gym locker", "Wifi at home"), MainScreenTest.listed(launch(MainScreenActivity.class)));
	}

	@Test
	public void importsAnEncryptedBackupWithItsPasswordOnly() throws Exception {
		saveSamples();
		ImportExportActivity ie = open();
		exportDialog(ie, "backup pass");
		File backup = new File(app().getCacheDir(), "b.csv.enc");
		pickFile(ie, backup);
		// Deleting the cards first means that whatever cards() lists afterwards came from the
		// import.
		deleteCards();

		click(ie, R.id.buttonImport);
		pickFile(ie, backup);
		// A too-short and then a wrong password are both refused, and nothing is imported.
		typeAndDecrypt("abc");
		assertEquals(str(R.string.impexp_passtooshort), toast());
		typeAndDecrypt("wrong pass");
		assertEquals("Cannot decrypt the file: wrong password or damaged file.", dialogText());
		assertEquals(List.of(), cards());

		click(ie, R.id.buttonImport);
		pickFile(ie, backup);
		typeAndDecrypt("backup pass");
		// Only the two non-OTP samples come back, line for line as they were saved.
		assertTrue(dialogText().startsWith(str(R.string.impexp_impcomplete) + "2. "));
		assertEquals(List.of(NOTE, WEB), cards());

		click(ie, R.id.buttonImport);
		// Plain text without the CSV header is refused as invalid.
		pickFile(ie, file("notes.txt", "milk, eggs, bread"));
		assertEquals(str(R.string.impexp_csvnotvalid), dialogText());
	}

	@Test
	public void importKeepsOnlyValuesThatFitTheirField() throws Exception {
		// 70 characters, which import cuts to 64.
		String longName = "L".repeat(70);
		File in = file("in.csv", header(3)
				+ "\"\", \"99\", \"no_such_icon\", \"\", \"\", \"\", \"skipped\", \"WHATEVER\", \"Locker\", \"7\", \"EXPDATE\", \"\", \"31/02/24\", "
				+ "\"" + longName + "\", \"x7\", \"\", \"a | b\", \"DATE\", \"\", \"2024-05-01\", \"\", \"\", \"\", \"ISSUEDATE\", \"\", \"01/02/03\"");
		ImportExportActivity ie = open();
		click(ie, R.id.buttonImport);
		pickFile(ie, in);
		// First record: an empty description becomes Unnamed Card, category 99 and an unknown icon
		// fall back to 12 and the blank document icon, the triple with no type is dropped,
		// WHATEVER becomes NOTE keeping the label Locker, and the impossible date 31/02/24 becomes
		// 0000-00-00. Second record: category x7 also gives 12, a | b gives tags [a, b], and
		// 01/02/03 is read day first as 2003-02-01. The empty third triple is dropped.
		assertEquals(List.of(
				"L".repeat(64) + " | 12 | icn_card_blankdoc | [a, b] | DATE:Date:2024-05-01 | ISSUEDATE:Issue Date:2003-02-01",
				"Unnamed Card | 12 | icn_card_blankdoc | [] | NOTE:Locker:7 | EXPDATE:Expiry Date:0000-00-00"), cards());
	}

	@Test
	public void refusesFilesWithoutTheHeaderOrFieldsAndExportsWithoutCards() throws Exception {
		ImportExportActivity ie = open();
		click(ie, R.id.buttonImport);
		// The first column must be named CardDescription; Description alone is refused.
		pickFile(ie, file("a.csv", "\"Description\", \"CardType\", \"IconType\", \"Tags\", \"FieldType-00\", \"FieldDesc-00\", \"FieldContent-00\""));
		assertEquals(str(R.string.impexp_csvnotvalid), dialogText());
		click(ie, R.id.buttonImport);
		// A header without the FieldType, FieldDesc and FieldContent columns is refused too.
		pickFile(ie, file("b.csv", "\"CardDescription\", \"CardType\", \"IconType\", \"Tags\", \"Notes\""));
		assertEquals(str(R.string.impexp_csvnotvalid), dialogText());

		// With only an OTP card stored, export stops at the no-exportable-cards message instead of
		// the password dialog.
		CardType otp = CardStructure.initCards().get(0);
		otp.otp = new OTPType("", 6, 30, "", "", "", "", "", "JBSWY3DPEHPK3PXP", 0, true);
		CardOper.saveTheCard(CardOper.getNextCardFileName(app()), otp, app());
		click(ie, R.id.buttonExport);
		assertEquals(str(R.string.impexp_nocardsexportable), dialogText());
	}
}
