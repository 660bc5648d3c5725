package org.renbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.renbevan.AppDriver.*;
import static org.renbevan.CardsTest.dialogValue;
import static org.renbevan.MainScreenTest.listed;
import static org.renbevan.StartupTest.PASSWORD;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.SyncServer;

/** Sync from the main screen's menu against the stand-in sync server (stubs/server), started in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * User, password and expiry match the first account the server is given below.
	 */
	static final String U_CODE = "SQ:U;USR:syncuser;PWD:syncpw;EXP:20991231;";

	private SyncServer server;

	@Before
	public void setUp() throws Exception {
		startHost();
		// The second account, "olduser", expired on 20200101.
		server = new SyncServer("syncuser:syncpw:20991231", "olduser:oldpw:20200101");
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
		// Cleared so that a frame set by a scan does not carry into the next test.
		System.clearProperty("camera.frame");
	}

	/** A fresh device: registers the master password, logs in and, given one, scans the U code of a sync account and returns to the main screen. */
	private static void newDevice(String password, String uCode) throws Exception {
		register(password, "");
		login(password);
		lastStarted();
		if (uCode != null) {
			scan(uCode);
			// Confirming the scan result starts the main screen again, which is then launched.
			click(dialog().findViewById(R.id.buttonNo));
			launch(lastStarted());
		}
	}

	/** Picks "Sync" in the main screen's menu. */
	private static Activity sync() throws Exception {
		Activity main = launch(MainScreenActivity.class);
		menu(main, R.id.action_sync);
		return main;
	}

	/** Answers the master-password dialog of a device new to the account. */
	private static void enterMasterPassword(String password) {
		assertEquals(str(R.string.syncback_newdevice), dialogValue(R.id.textMessage));
		((EditText) dialog().findViewById(R.id.editInput)).setText(password);
		click(dialog().findViewById(R.id.buttonOk));
	}

	/** What tells one device from another here: the contents of the app's files (Base64), its sync log left out. */
	private static Map<String, String> files() throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		for (File f : app().getFilesDir().listFiles())
			if (!f.getName().equals("lastsync.log"))
				m.put(f.getName(), Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
		return m;
	}

	/** Turns this app into the device whose files were taken. */
	private static void become(Map<String, String> device) throws Exception {
		// Every current file is deleted first, so none of this device's files are left beside the
		// copied ones.
		for (File f : app().getFilesDir().listFiles())
			f.delete();
		for (Map.Entry<String, String> e : device.entrySet())
			Files.write(new File(app().getFilesDir(), e.getKey()).toPath(), Base64.getDecoder().decode(e.getValue()));
	}

	private static Set<String> ids(String... files) {
		Set<String> ids = new HashSet<String>();
		for (String f : files)
			ids.add(f.replace(CardOper.cardFileExt, ""));
		return ids;
	}

	@Test
	public void syncUploadsTheSavedCards() throws Exception {
		newDevice(PASSWORD, U_CODE);
		String a = saveCard(0, "first note"), b = saveCard(0, "second note");
		// the server goes down once it has answered the first request: the sync ends with an error
		shadowOf(launch(MainScreenActivity.class)).clickMenuItem(R.id.action_sync);
		server.stop();
		idle();
		assertEquals(str(R.string.syncback_generr), dialogText());
		(server = new SyncServer("syncuser:syncpw:20991231")).start();
		sync();
		assertEquals(str(R.string.syncback_complete), toast());
		assertEquals(ids(a, b), server.cardIds("syncuser"));
	}

	@Test
	public void theMainScreenSyncsByItselfOnceAfterLogin() throws Exception {
		newDevice(PASSWORD, U_CODE);
		// Taken before the card is saved, so this copy does not have the card.
		Map<String, String> other = files(); // the account's other device, synced before the card was saved
		saveCard(0, "from device one");
		sync();

		become(other);
		// Cleared so the login below triggers the automatic sync again.
		GlobalVar.autoSyncDone = false; // the app starts afresh on the other device
		login(PASSWORD);
		launch(lastStarted());
		int posts = server.posts();
		assertEquals(List.of("from device one"), listed(launch(MainScreenActivity.class)));
		// A second opening of the main screen sends nothing more: the automatic sync runs only
		// once.
		assertEquals(posts, server.posts());
	}

	@Test
	public void secondDeviceAdoptsTheAccountKeysWithTheSameMasterPasswordOnly() throws Exception {
		newDevice(PASSWORD, U_CODE);
		saveCard(0, "from device one");
		// Device one's data is wiped, while the server keeps the account and its cards.
		DataOper.resetApp(sync());

		newDevice("An0ther!Passw0rd", U_CODE);
		sync();
		enterMasterPassword("An0ther!Passw0rd");
		assertEquals(str(R.string.syncback_errmpdifferent), dialogText());
		// err 92 leads into the new-device flow only: no "Sync error." left under it, no "Generic error" logged
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
		assertFalse(SyncOper.readSyncLogFile(app()).contains("Generic error"));
		DataOper.resetApp(launch(MainScreenActivity.class));

		newDevice(PASSWORD, U_CODE);
		saveCard(0, "from device two");
		sync();
		enterMasterPassword(PASSWORD);
		assertEquals(str(R.string.syncback_successkeyschn), dialogText());
		click(dialog().findViewById(R.id.buttonNo));
		// After taking on the account's keys, the app goes back to the login screen.
		assertEquals(StartActivity.class.getName(), lastStarted().getComponent().getClassName());
		login(PASSWORD);
		lastStarted();
		sync();
		assertEquals(str(R.string.syncback_complete), toast());
		assertEquals(Set.of("from device one", "from device two"), Set.copyOf(listed(launch(MainScreenActivity.class))));
	}

	@Test
	public void cardDeletedOnOneDeviceIsGoneFromTheOtherAfterBothSync() throws Exception {
		newDevice(PASSWORD, U_CODE);
		String gone = saveCard(0, "old note"), kept = saveCard(0, "kept note");
		sync();
		// the other device: synced with the same account and keys
		Map<String, String> other = files();

		CardOper.markCardDeleted(gone, app());
		sync();
		assertEquals(ids(kept), server.cardIds("syncuser"));
		assertEquals(List.of("kept note"), listed(launch(MainScreenActivity.class)));

		become(other);
		login(PASSWORD);
		lastStarted();
		// Before its own sync, the other device still lists the deleted card.
		assertEquals(Set.of("kept note", "old note"), Set.copyOf(listed(launch(MainScreenActivity.class))));
		sync();
		assertEquals(str(R.string.syncback_complete), toast());
		assertEquals(List.of("kept note"), listed(launch(MainScreenActivity.class)));
		assertEquals(List.of(kept), CardOper.getSavedCardList(app()));
	}

	@Test
	public void wrongSyncPasswordAndExpiredAccountAreRefusedAndNoCardChanges() throws Exception {
		newDevice(PASSWORD, "SQ:U;USR:syncuser;PWD:wrong;EXP:20991231;");
		String card = saveCard(0, "note");
		String before = files().get(card);
		sync();
		assertEquals(str(R.string.syncback_srverr65), dialogText());
		scan("SQ:U;USR:olduser;PWD:oldpw;EXP:20200101;");
		click(dialog().findViewById(R.id.buttonNo));
		sync();
		assertEquals(str(R.string.syncback_srverr22), dialogText());
		assertEquals(List.of(card), CardOper.getSavedCardList(app()));
		assertEquals(before, files().get(card));
		// Neither account received a card.
		assertTrue(server.cardIds("syncuser").isEmpty() && server.cardIds("olduser").isEmpty());
	}

	@Test
	public void withoutASyncAccountNothingIsSentAndNothingChanges() throws Exception {
		newDevice(PASSWORD, null);
		String card = saveCard(0, "note"), before = files().get(card);
		sync();
		// Without an account, not a single request reaches the server.
		assertEquals(0, server.posts());
		assertEquals(List.of(card), CardOper.getSavedCardList(app()));
		assertEquals(before, files().get(card));
	}
}
