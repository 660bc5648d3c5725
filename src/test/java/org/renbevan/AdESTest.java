/*
 * Drives the QR scanner from scan to saved card with a SyncServer started for each test. A K1 code
 * makes the app request a signing key and certificate from the server; the user then types a
 * description and an AdES card is saved. An R code then asks that card to sign a digest, which the
 * server checks. enrol and sign wrap the scan and dialog steps. rCode builds the request, whose
 * URL carries the serial and digest the server compares against. Every test assumes setUp ran
 * first and leans on tearDown to undo what scan left behind.
 */
package org.renbevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.renbevan.AppDriver.*;
import static org.renbevan.ScannerTest.cards;
import static org.renbevan.ScannerTest.started;

import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renbevan.types.CardType;
import org.robolectric.RobolectricTestRunner;

import stubserver.SyncServer;

/** AdES through the scanner: K1 enrols a signing key with the stand-in server's CA, R signs a digest that the server verifies. */
@RunWith(RobolectricTestRunner.class)
public class AdESTest {

	/**
	 * Identity values shared by K1 and R codes; an R code finds its card by them, so changing the
	 * UID alone leaves no card to sign with.
	 */
	static final String IDS = "EID:sign.example;LID:l7;UID:alice;KID:k1;";
	/**
	 * Pairs of KEY:value separated by semicolons. Text values go through b64, and the URL is
	 * already percent-encoded. SNU is the serial that the R codes below repeat. The first test
	 * drops KID, KLB or URL one at a time to show that each is required.
	 */
	static final String K1 = "SQ:K1;KLB:2048;CNT:IT;" + IDS + "STA:" + b64("Lazio") + ";LOC:" + b64("Roma") + ";ORG:" + b64("Example Bank")
			+ ";OUN:" + b64("Signing") + ";TTL:" + b64("Clerk") + ";CNA:" + b64("Alice Rossi") + ";GNA:" + b64("Alice") + ";SNA:" + b64("Rossi")
			+ ";EMA:" + b64("alice@example.com") + ";SNU:TINIT-ALC123;EKU:emailProtection;URL:syncserver.example%2Fades%2Fenrol;";

	/**
	 * A new server per test, started in setUp and stopped in tearDown.
	 */
	private SyncServer server;

	@Before
	public void setUp() throws Exception {
		// Every test scans from the main screen, which needs a registered and logged-in user.
		loggedIn();
		server = new SyncServer();
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
		// scan points this property at the last QR image; clearing it keeps a later test from
		// seeing this test's code.
		System.clearProperty("camera.frame");
	}

	static String b64(String s) {
		// UTF-8 bytes, then padded standard Base64, e.g. "Roma" gives "Um9tYQ==".
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] hash(String algorithm, String document) throws Exception {
		// SHA-256 gives 32 bytes and SHA-1 gives 20, which is how the last test offers a digest of
		// the wrong kind.
		return MessageDigest.getInstance(algorithm).digest(document.getBytes(StandardCharsets.UTF_8));
	}

	/** An R code for the card of IDS: sign dig; the server checks it against the digest and the serial in the URL. */
	static String rCode(String ids, byte[] dig, String serial, byte[] urlDigest) throws Exception {
		// The digest goes into the URL as lowercase hex: a 32-byte digest gives 64 characters.
		// Passing a urlDigest that differs from dig makes the server's comparison fail.
		String url = "syncserver.example/ades/sign?serial=" + serial + "&digest=" + HexFormat.of().formatHex(urlDigest);
		// URLEncoder escapes the URL's ?, & and = so it stays one value of the code, while DIG
		// carries the digest itself in Base64.
		return "SQ:R;" + ids + "TID:t1;LBL:" + b64("Loan contract") + ";URL:" + URLEncoder.encode(url, "UTF-8") + ";DIG:"
				+ Base64.getEncoder().encodeToString(dig) + ";";
	}

	/** Scans the code; the server's answer opens the description dialog, where this description is typed and confirmed. */
	static void enrol(String code, String description) throws Exception {
		scan(code);
		((EditText) dialog().findViewById(R.id.editTextServDesc)).setText(description);
		// buttonNo confirms here; the dialog's cancel is ButtonCancel.
		click(dialog().findViewById(R.id.buttonNo));
	}

	/** Scans an R code and says yes to signing the document that its label names. */
	static void sign(String code) throws Exception {
		scan(code);
		// The expected text is built from the decoded label, so this also checks that LBL was
		// Base64-decoded.
		assertEquals(app().getString(R.string.cameraactivity_signconfirm, "Loan contract"), dialogText());
		click(dialog().findViewById(R.id.buttonOk));
	}

	@Test
	public void k1CodeEnrolsASigningKeyWithItsCertificateAndOneWithAnEmptyFieldIsRefused() throws Exception {
		enrol(K1, "My signature");
		assertEquals(str(R.string.cardcreation_cardsaved), toast());
		assertEquals(MainScreenActivity.class.getName(), started());
		// No card existed before this enrolment, so index 0 is the new one.
		CardType card = cards().get(0);
		assertEquals("My signature icn_card_key AdES", card.description + " " + card.iconResource + " " + card.type);
		// The card keeps the DER certificate in Base64; parsing it proves it is X.509 and carries
		// the requested common name.
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(card.ades.Certificate)));
		assertTrue(cert.getSubjectX500Principal().getName().contains("CN=Alice Rossi"));
		// ExpDate is notAfter as a yyyyMMdd day in UTC; formatting in the local zone could land on
		// another day.
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(day.format(cert.getNotAfter()), card.ades.ExpDate);
		assertEquals(List.of("My signature"), MainScreenTest.listed(launch(MainScreenActivity.class)));

		// Each variant lacks one required value, and none of them saves a card, so the count stays
		// 1.
		scan(K1.replace("KID:k1;", "KID:;"));
		assertEquals(str(R.string.cameraactivity_badsqcodek1), dialogText());
		scan(K1.replace("KLB:2048;", ""));
		assertEquals(str(R.string.cameraactivity_badsqcodek1), dialogText());
		scan(K1.replace("URL:", "WEB:"));
		assertEquals(str(R.string.cameraactivity_badsqcodek1), dialogText());
		assertEquals(1, cards().size());
	}

	@Test
	public void rCodeSignsTheDigestWhichTheServerVerifiesAndNeedsAnEnrolledKey() throws Exception {
		enrol(K1, "My signature");
		// Empties the queue of started screens, so the check after signing sees only what signing
		// started.
		lastStarted();
		byte[] digest = hash("SHA-256", "Loan contract");
		// The URL digest matches the signed one and the serial is the enrolled SNU, so the server
		// accepts.
		sign(rCode(IDS, digest, "TINIT-ALC123", digest));
		assertEquals(str(R.string.cameraactivity_docsigned), dialogText());
		click(dialog().findViewById(R.id.buttonNo));
		assertEquals(MainScreenActivity.class.getName(), started());

		// Another UID matches no enrolled card.
		scan(rCode(IDS.replace("alice", "bob"), digest, "TINIT-ALC123", digest));
		assertEquals(str(R.string.cameraactivity_nocardforsign), dialogText());
		// An R code without LBL is malformed.
		scan(rCode(IDS, digest, "TINIT-ALC123", digest).replace("LBL:", "TXT:"));
		assertEquals(str(R.string.cameraactivity_badsqcoder), dialogText());
	}

	@Test
	public void whatCannotBeSignedOrVerifiedIsRefusedWithItsErrorCode() throws Exception {
		// no request can be made for a country that is not two letters: the server refuses the empty one
		scan(K1.replace("CNT:IT;", "CNT:ITA;"));
		// The message ends with the server's error code, and no card is saved.
		assertEquals(str(R.string.cameraactivity_serveradeserror) + "10", dialogText());
		assertEquals(0, cards().size());

		enrol(K1, "My signature");
		lastStarted();
		byte[] digest = hash("SHA-256", "Loan contract");
		// The URL names the digest of another document, so the server rejects the signature with
		// its own code.
		sign(rCode(IDS, digest, "TINIT-ALC123", hash("SHA-256", "Other document")));
		assertEquals(str(R.string.cameraactivity_serveradeserror) + "12", dialogText());
		// only a SHA-256 digest is signed
		sign(rCode(IDS, hash("SHA-1", "Loan contract"), "TINIT-ALC123", digest));
		// This refusal uses the app's signing message rather than the server's, with its own code
		// appended.
		assertEquals(str(R.string.cameraactivity_digestsignfail) + "2", dialogText());
	}

	@Test
	public void enrolmentNeedsADescriptionAndCanBeCancelled() throws Exception {
		// The empty description only toasts, and the dialog stays open for the cancel below.
		enrol(K1, "");
		assertEquals(str(R.string.cardcreation_enterdesc), toast());
		click(dialog().findViewById(R.id.ButtonCancel));
		assertEquals(str(R.string.cameraactivity_nocardwascreated), toast());
		assertEquals(MainScreenActivity.class.getName(), started());
		assertEquals(0, cards().size());
	}
}
