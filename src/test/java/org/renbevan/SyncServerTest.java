package org.renbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.renbevan.AppDriver.*;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.SyncServer;

/** SyncOper against the stand-in sync server (stubs/server), started in this JVM. */
@RunWith(RobolectricTestRunner.class)
public class SyncServerTest {

	private SyncServer server;

	@Before
	public void setUp() throws Exception {
		startHost();
		server = new SyncServer("syncuser:sync pw:20991231", "olduser:oldpw:20200101");
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Registers (or logs in again when keys are there) and opens the main screen with a sync account. */
	private static Activity loggedIn(boolean register, String user, String pwd) throws Exception {
		if (register)
			register(StartupTest.PASSWORD, "");
		login(StartupTest.PASSWORD);
		Activity main = launch(lastStarted());
		QIDSettings set = new QIDSettings();
		set.loadSettings(app());
		set.syncuser = user;
		set.syncpassword = pwd;
		set.syncexpirydate = "20991231";
		set.saveSettings(app());
		return main;
	}

	private static void sync(Activity main) {
		SyncOper.doSync(main, main, true);
		idle();
	}

	private static List<String> descriptions() throws Exception {
		List<String> d = new ArrayList<String>();
		for (String f : CardOper.getCardsFileNames(app()))
			d.add(CardOper.loadTheCard(f, CardOper.LOADCARD_MODE_FULL, app()).description);
		return d;
	}

	@Test
	public void syncUploadsTheSavedCards() throws Exception {
		Activity main = loggedIn(true, "syncuser", "sync pw");
		String file = saveCard(0, "first note");
		sync(main);
		assertEquals(str(R.string.syncback_complete), toast());
		assertEquals(Set.of(file.replace(CardOper.cardFileExt, "")), server.cardIds("syncuser"));
	}

	@Test
	public void wrongAccountAndExpiredAccountAreRefused() throws Exception {
		Activity main = loggedIn(true, "syncuser", "wrong");
		saveCard(0, "first note");
		sync(main);
		assertEquals(str(R.string.syncback_srverr65), dialogText());
		main = loggedIn(false, "olduser", "oldpw");
		sync(main);
		assertEquals(str(R.string.syncback_srverr22), dialogText());
		assertTrue(server.cardIds("syncuser").isEmpty());
		assertTrue(server.cardIds("olduser").isEmpty());
	}

	@Test
	public void secondDeviceAdoptsTheAccountKeysAndGetsTheCards() throws Exception {
		Activity main = loggedIn(true, "syncuser", "sync pw");
		saveCard(0, "from device one");
		sync(main);

		DataOper.resetApp(main);
		main = loggedIn(true, "syncuser", "sync pw");
		saveCard(0, "from device two");
		sync(main);
		assertEquals(str(R.string.syncback_newdevice), ((TextView) dialog().findViewById(R.id.textMessage)).getText().toString());
		((EditText) dialog().findViewById(R.id.editInput)).setText(StartupTest.PASSWORD);
		click(dialog().findViewById(R.id.buttonOk));
		assertEquals(str(R.string.syncback_successkeyschn), dialogText());
		click(dialog().findViewById(R.id.buttonNo));

		main = loggedIn(false, "syncuser", "sync pw");
		sync(main);
		assertEquals(str(R.string.syncback_complete), toast());
		assertEquals(Set.of("from device one", "from device two"), Set.copyOf(descriptions()));
		assertEquals(2, server.cardIds("syncuser").size());
	}
}
