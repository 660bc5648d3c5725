/*
 * Drives the clipboard encrypt and decrypt screen through Robolectric as a user would: each test
 * starts logged in, puts text on the system clipboard, picks the clipboard item from the main
 * screen's menu and answers the dialogs that follow. The helpers chain into a round trip. encrypt
 * leaves the encrypted message on the clipboard, so a following decrypt opens the screen again on
 * that message. Card shared keys come from cards that saveKeyCard stores beforehand, which the
 * screen then offers in its lists.
 */
package org.renbevan;

import static org.junit.Assert.*;
import static org.renbevan.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.gt50.CryptoOper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renbevan.types.CardType;
import org.renbevan.types.FieldType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Encryption and decryption of the clipboard text with a password or a card's shared key. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

	@Before
	public void setUp() throws Exception {
		loggedIn();
	}

	static ClipboardManager clipboard() {
		// The tests both fill this clipboard and read the screen's output back from it.
		return (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
	}

	/** Picks the clipboard item of the main screen's menu, which opens the screen for what the clipboard holds. */
	static ClipboardEncDecActivity open() throws Exception {
		// The menu only starts the screen, so the intent it started is launched by hand and cast.
		// This works only when the clipboard holds text, since an empty one gets just a toast and
		// starts nothing.
		menu(launch(MainScreenActivity.class), R.id.action_clipboard);
		return (ClipboardEncDecActivity) launch(lastStarted());
	}

	/** Types into the password dialog and confirms. */
	static void typePassword(String password) {
		((EditText) dialog().findViewById(R.id.editInput)).setText(password);
		// The confirm button has the id buttonEncrypt in the decrypt dialog too, which decrypt
		// relies on.
		click(dialog().findViewById(R.id.buttonEncrypt));
	}

	/** Encrypts the clipboard text with a typed password and copies the message back to it. */
	static String encrypt(String text, String password) throws Exception {
		clipboard().setText(text);
		ClipboardEncDecActivity cb = open();
		// Ok answers the first question with a typed password; No would turn to card shared keys
		// instead.
		click(dialog().findViewById(R.id.buttonOk));
		typePassword(password);
		// Copying replaces the plain text on the clipboard, so what is read back is the encrypted
		// message itself.
		click(cb, R.id.buttonCopyView);
		return clipboard().getText().toString();
	}

	static void decrypt(String password) throws Exception {
		open();
		// Text that is an encrypted message opens with the decrypt-with-password question, which
		// shows the screen recognised it.
		assertEquals(str(R.string.clipboard_decusepass), dialogText());
		click(dialog().findViewById(R.id.buttonOk));
		typePassword(password);
	}

	static String decrypted() {
		// The result is read from the message dialog the screen shows after a successful decrypt.
		return ((TextView) dialog().findViewById(R.id.textMessage)).getText().toString();
	}

	/** A blank card with one Shared Key field per key. */
	static void saveKeyCard(String description, String... keys) throws Exception {
		// An empty key still adds a Shared Key field; the tests pass one first to show that the
		// screen offers only filled keys.
		CardType card = CardStructure.initCards().get(0);
		card.description = description;
		for (String key : keys) {
			FieldType field = CardStructure.getFieldByLabel("SHAREDKEY", CardStructure.initFieldsTypes());
			field.content = key;
			card.fields.add(field);
		}
		CardOper.saveTheCard(CardOper.getNextCardFileName(app()), card, app());
	}

	static AlertDialog alert() {
		// The card and key choices appear as list dialogs, reached through Robolectric's record of
		// the latest alert dialog.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void anEmptyClipboardOnlyGetsAMessage() throws Exception {
		// With nothing on the clipboard the menu item shows a toast and starts no screen, which
		// the null from lastStarted confirms.
		clipboard().clearPrimaryClip();
		menu(launch(MainScreenActivity.class), R.id.action_clipboard);
		assertEquals(str(R.string.clipboard_empty), toast());
		assertNull(lastStarted());
	}

	@Test
	public void encryptsTheClipboardWithATypedPasswordOrACardKey() throws Exception {
		clipboard().setText("Meet at 10, gate B");
		ClipboardEncDecActivity cb = open();
		assertEquals(str(R.string.clipboard_encusepass), dialogText());
		click(dialog().findViewById(R.id.buttonOk));
		// A seven-character password gets the minimum-length toast while eight characters are
		// accepted, so the limit is eight. The dialog stays open, so the second typePassword still
		// reaches it.
		typePassword("seven77");
		assertEquals(str(R.string.clipboard_minlengthpass), toast());
		typePassword("eight888");
		assertEquals(View.VISIBLE, cb.findViewById(R.id.buttonCopyView).getVisibility());
		click(cb, R.id.buttonCopyView);
		assertEquals(str(R.string.clipboard_encmsgcopiedtoclip), toast());
		String msg = clipboard().getText().toString();
		// The message is the CryptoOper header and version lines, a blank line, the body, a blank
		// line and the footer, and none of the plain words show in it.
		assertTrue(msg.startsWith(CryptoOper.crypted_header + "\n" + CryptoOper.crypted_version + "\n\n"));
		assertTrue(msg.endsWith("\n\n" + CryptoOper.crypted_footer));
		assertFalse(msg.contains("gate"));

		saveKeyCard("Team key", "", "team-shared-key"); // the one filled key is not the first
		clipboard().setText("Card keyed text");
		cb = open();
		click(dialog().findViewById(R.id.buttonNo));
		// A card with one filled key is listed by its description alone; with more filled keys a
		// count is added, as in the last test.
		assertEquals("Team key", alert().getListView().getAdapter().getItem(0));
		// With a single filled key, picking the card encrypts at once without a key list.
		shadowOf(alert()).clickOnItem(0);
		click(cb, R.id.buttonCopyView);
		// The card key typed as a password decrypts the message, so card-keyed messages can also
		// be opened on the password path.
		decrypt("team-shared-key");
		assertEquals("Card keyed text", decrypted());
	}

	@Test
	public void decryptsTheMessageWithTheRightPasswordOnly() throws Exception {
		String msg = encrypt("Meet at 10, gate B", "eight888");
		decrypt("eight888");
		assertEquals("Meet at 10, gate B", decrypted());

		clipboard().setText(msg);
		// A wrong password gets the password-error dialog instead of the decrypted text.
		decrypt("wrong pass");
		assertEquals(str(R.string.clipboard_decryptpswerror), dialogText());
		// Retry starts the screen afresh with OPER set to decrypt_text rather than reusing the
		// open one.
		click(dialog().findViewById(R.id.buttonOk)); // Retry
		Intent retry = lastStarted();
		assertEquals("decrypt_text", retry.getStringExtra("OPER"));
		// The clipboard is read again when the password is confirmed, not at launch: emptied in
		// between, it gets the empty toast and the screen finishes.
		clipboard().clearPrimaryClip(); // emptied meanwhile
		Activity cb = launch(retry);
		click(dialog().findViewById(R.id.buttonOk));
		typePassword("eight888");
		assertEquals(str(R.string.clipboard_empty), toast());
		assertTrue(cb.isFinishing());

		// Header and footer around text that is not Base64 is still taken as an encrypted message,
		// but decryption ends in the maybe-not-Base64 message.
		clipboard().setText(CryptoOper.crypted_header + "\nJust some words!\n" + CryptoOper.crypted_footer);
		decrypt("eight888");
		assertEquals(str(R.string.clipboard_maybenotb64), dialogText());
	}

	@Test
	public void wantsAPasswordAndOffersOnlyTheFilledKeysOfCards() throws Exception {
		clipboard().setText("Some text");
		ClipboardEncDecActivity cb = open();
		click(dialog().findViewById(R.id.buttonNo));
		// With no card holding a filled shared key, No gets a message whose Ok goes back to typing
		// a password.
		assertEquals(str(R.string.clipboard_nocardsharedkeymsg), dialogText());
		click(dialog().findViewById(R.id.buttonOk)); // a password of one's own instead
		// An empty password has its own toast, separate from the minimum-length one.
		typePassword("");
		assertEquals(str(R.string.clipboard_emptypass), toast());
		clipboard().clearPrimaryClip(); // emptied meanwhile
		typePassword("eight888");
		assertEquals(str(R.string.clipboard_empty), toast());
		assertTrue(cb.isFinishing());

		// The message is encrypted with the third field's key typed as a password, so picking that
		// key from the card later must open it.
		saveKeyCard("Two keys", "", "first-key-1", "second-key-2");
		encrypt("Two keyed text", "second-key-2");
		open();
		click(dialog().findViewById(R.id.buttonNo));
		// Two filled keys out of three give the count 2, set after two spaces; the empty first key
		// is not counted.
		assertEquals("Two keys  [2]", alert().getListView().getAdapter().getItem(0));
		shadowOf(alert()).clickOnItem(0);
		ListView keys = (ListView) shadowOf(alert()).getView();
		// A key entry shows the field label and the first two characters of the key, masking the
		// rest at full length: second-key-2 has 12 characters, so se plus 10 stars. Entry 1 is the
		// second filled key because the empty field is not listed.
		assertEquals("Shared Key : se**********", keys.getAdapter().getItem(1));
		// Picking a key while the clipboard holds an encrypted message decrypts it right away.
		keys.performItemClick(keys.getAdapter().getView(1, null, keys), 1, 1);
		assertEquals("Two keyed text", decrypted());
	}
}
