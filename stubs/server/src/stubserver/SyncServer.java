/*
 * Stand-in for the maker's sync server, which cannot be had: the sync service that
 * org.renbevan.SyncOper posts to at https://syncserver.example/sync-dev/sync.php (protocol 2.3),
 * written from that client. It listens on 127.0.0.1:443 with the certificate in syncserver.p12,
 * which chains to the app's assets qid_ca.pem and qid_syncserver.pem; the host name reaches it
 * through -Djdk.net.hosts.file=stubs/server/hosts. Accounts are given when it starts, as
 * user:password:yyyyMMdd (the last day the account may sync); everything else lives in memory.
 *
 * It never holds the keys behind the challenge answers ("<Base64 Ed25519 public key>:<Base64
 * signature of the challenge>"): the account's first STEP21 stores the public keys of `response`
 * (card key) and `responsekk` (KK) with encDBRRK and RS1, and every later answer must be signed
 * by those keys.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SyncServer {

	static final String KEY_STORE = "stubs/server/syncserver.p12";
	static final char[] KEY_STORE_PASSWORD = "syncserver".toCharArray();
	static final String ERR_OK = "0", ERR_EXPIRED = "22", ERR_ACCOUNT = "65", ERR_REQUEST = "90", ERR_KEYS = "92";
	// DER header of an X.509 Ed25519 public key; the raw 32 key bytes follow it
	static final byte[] ED25519_X509 = { 0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00 };

	static class Card {
		String val, hash, tm;
		int size;
		boolean deleted;
	}

	static class Account {
		String password, expiry, encDBRRK, rs1, cardKey, kkKey;
		final Map<String, Card> cards = new LinkedHashMap<String, Card>();
	}

	/** One sync of one device, from STEP11 to STEP51 or STEP91. */
	static class Session {
		Account account;
		String appid, challenge, time;
		boolean newDevice;
		final Set<String> sent = new HashSet<String>();
		final List<String> back = new ArrayList<String>();
		Deque<String> queue;
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final SecureRandom random = new SecureRandom();
	private HttpsServer server;
	private int posts;

	/** Each account as user:password:yyyyMMdd. */
	public SyncServer(String... accountArgs) {
		for (String arg : accountArgs) {
			int first = arg.indexOf(':'), last = arg.lastIndexOf(':');
			if (first < 1 || first == last || !arg.substring(last + 1).matches("\\d{8}"))
				throw new IllegalArgumentException("account must be user:password:yyyyMMdd: " + arg);
			Account a = new Account();
			a.password = arg.substring(first + 1, last);
			a.expiry = arg.substring(last + 1);
			accounts.put(arg.substring(0, first), a);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.err.println("usage: SyncServer user:password:yyyyMMdd ...");
			System.exit(2);
		}
		new SyncServer(args).start();
		System.out.println("sync server on https://syncserver.example/sync-dev/sync.php (127.0.0.1:443)");
	}

	public void start() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			ks.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEY_STORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/sync-dev/sync.php", this::handle);
		new AdESServer().addContexts(server);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** How many requests have come in since the server started. */
	public synchronized int posts() {
		return posts;
	}

	/** Ids of the account's stored cards that are not deleted. */
	public synchronized Set<String> cardIds(String user) {
		Set<String> ids = new HashSet<String>();
		for (Map.Entry<String, Card> e : accounts.get(user).cards.entrySet())
			if (!e.getValue().deleted)
				ids.add(e.getKey());
		return ids;
	}

	private void handle(HttpExchange ex) throws IOException {
		// the client posts x-www-form-urlencoded ISO-8859-1 (Apache's default)
		Map<String, String> p = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
		send(ex, "text/xml; charset=ISO-8859-1", answer(p).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** x-www-form-urlencoded pairs in that charset; null gives none. */
	static Map<String, String> params(String text, Charset charset) {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
		}
		return p;
	}

	static void send(HttpExchange ex, String contentType, byte[] out) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	synchronized String answer(Map<String, String> p) {
		posts++;
		String oper = p.getOrDefault("oper", ""), trid = p.getOrDefault("trid", ""), appid = p.getOrDefault("appid", "");
		Account a = accounts.get(p.getOrDefault("user", ""));
		if (a == null || !a.password.equals(p.get("pwd")))
			return reply("err", ERR_ACCOUNT);
		if (utc("yyyyMMdd", new Date()).compareTo(a.expiry) > 0)
			return reply("err", ERR_EXPIRED);
		if (oper.equals("STEP11")) {
			// a device's new sync ends its earlier one, which clients never close after a failure
			sessions.values().removeIf(old -> old.account == a && old.appid.equals(appid));
			Session s = new Session();
			s.account = a;
			s.appid = appid;
			s.time = utc("yyyyMMddHHmmss", new Date());
			byte[] c = new byte[24];
			random.nextBytes(c);
			s.challenge = HexFormat.of().formatHex(c);
			sessions.put(trid, s);
			return reply("err", ERR_OK, "currtmsrv", s.time, "expiry", a.expiry + "235959", "challenge", s.challenge);
		}
		Session s = sessions.get(trid);
		if (s == null || s.account != a || !s.appid.equals(appid))
			return reply("err", ERR_REQUEST);
		switch (oper) {
		case "STEP21":
			return step21(s, p);
		case "STEP31":
			return proven(s, p) ? step31(s, p) : reply("err", ERR_KEYS);
		case "STEP41":
			return proven(s, p) ? step41(s) : reply("err", ERR_KEYS);
		case "STEP51":
			if (!proven(s, p))
				return reply("err", ERR_KEYS);
			sessions.remove(trid);
			return reply("err", ERR_OK);
		case "STEP91":
			sessions.remove(trid);
			return reply("err", ERR_OK);
		default:
			return reply("err", ERR_REQUEST);
		}
	}

	/**
	 * The account's first STEP21 sets its keys; a device whose answers are of other keys gets err 92
	 * and the account's RS1, and its second STEP21 in the same sync gets the account's encDBRRK once
	 * its responsekk is of the account's KK (its response is still of its old card key).
	 */
	private String step21(Session s, Map<String, String> p) {
		Account a = s.account;
		String cardKey = signer(p.get("response"), s.challenge), kkKey = signer(p.get("responsekk"), s.challenge);
		if (s.newDevice) {
			if (kkKey != null && kkKey.equals(a.kkKey))
				return reply("err", ERR_OK, "ackresponsekk", "0", "encDBRRK", a.encDBRRK);
			return reply("err", ERR_KEYS, "ackresponsekk", "1");
		}
		if (a.kkKey == null) {
			if (cardKey == null || kkKey == null || p.getOrDefault("encDBRRK", "").isEmpty() || p.getOrDefault("RS1", "").isEmpty())
				return reply("err", ERR_REQUEST);
			a.cardKey = cardKey;
			a.kkKey = kkKey;
			a.encDBRRK = p.get("encDBRRK");
			a.rs1 = p.get("RS1");
		}
		if (!a.kkKey.equals(kkKey) || !a.cardKey.equals(cardKey)) {
			s.newDevice = true;
			return reply("err", ERR_KEYS, "RS1", a.rs1);
		}
		return reply("err", ERR_OK);
	}

	/**
	 * One card of the device. Card times are the server time of the sync that stored them, which is
	 * what the device keeps as the card's last sync time (cardsynctm): a stored time after it means
	 * another device changed the card since, and the server copy wins and goes back in STEP41.
	 */
	private String step31(Session s, Map<String, String> p) {
		String id = p.get("cardid");
		if (id == null)
			return reply("err", ERR_OK);
		s.sent.add(id);
		Card c = s.account.cards.get(id);
		String cmd = p.getOrDefault("cardcommand", "").trim().toUpperCase();
		boolean newer = c != null && !c.deleted && c.tm.compareTo(p.getOrDefault("cardsynctm", "")) > 0;
		if (cmd.equals("D")) {
			if (newer) {
				s.back.add(id);
				return reply("err", ERR_OK, "ack-cardid", id, "ack-command", "E");
			}
			if (c != null)
				c.deleted = true;
			return reply("err", ERR_OK, "ack-cardid", id, "ack-command", "D");
		}
		String val = p.getOrDefault("cardval", "");
		if (!md5(val).equals(p.get("cardhash")) || !String.valueOf(decodedLength(val)).equals(p.get("cardsize")))
			return reply("err", ERR_OK, "ack-cardid", id, "ack-command", "E");
		if (!cmd.equals("N") && !cmd.isEmpty()) {
			if (c != null && c.deleted)
				return reply("err", ERR_OK, "ack-cardid", id, "ack-command", "D");
			if (newer) {
				s.back.add(id);
				return reply("err", ERR_OK, "ack-cardid", id, "ack-command", "C");
			}
			if (cmd.equals("S") && c != null)
				return reply("err", ERR_OK, "ack-cardid", id, "ack-command", "S");
		} else {
			// a new card comes back in STEP41, which is how the device marks it synced
			s.back.add(id);
		}
		c = new Card();
		c.val = val;
		c.hash = p.get("cardhash");
		c.size = decodedLength(val);
		c.tm = s.time;
		s.account.cards.put(id, c);
		return reply("err", ERR_OK, "ack-cardid", id, "ack-command", "S", "tm", c.tm);
	}

	/** One card per request: the cards to send back, then every stored card the device did not send. */
	private String step41(Session s) {
		if (s.queue == null) {
			s.queue = new ArrayDeque<String>(s.back);
			for (String id : s.account.cards.keySet())
				if (!s.sent.contains(id))
					s.queue.add(id);
			s.queue.removeIf(id -> s.account.cards.get(id).deleted);
		}
		String id = s.queue.poll();
		if (id == null)
			return reply("err", ERR_OK, "remcards", "0");
		Card c = s.account.cards.get(id);
		return reply("err", ERR_OK, "remcards", String.valueOf(s.queue.size()), "cardid", id, "val", c.val,
				"hash", c.hash, "size", String.valueOf(c.size), "tm", c.tm);
	}

	/** Base64 public key of an answer whose signature of the challenge verifies, else null. */
	static String signer(String answer, String challenge) {
		try {
			String[] parts = answer.split(":");
			byte[] raw = Base64.getDecoder().decode(parts[0]);
			byte[] x509 = new byte[ED25519_X509.length + raw.length];
			System.arraycopy(ED25519_X509, 0, x509, 0, ED25519_X509.length);
			System.arraycopy(raw, 0, x509, ED25519_X509.length, raw.length);
			Signature sig = Signature.getInstance("Ed25519");
			sig.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(x509)));
			sig.update(challenge.getBytes(StandardCharsets.UTF_8));
			return raw.length == 32 && sig.verify(Base64.getDecoder().decode(parts[1])) ? parts[0] : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** A later answer must be signed by the account's card key, and responsekk, when sent, by its KK. */
	private static boolean proven(Session s, Map<String, String> p) {
		Account a = s.account;
		return a.cardKey != null && a.cardKey.equals(signer(p.get("response"), s.challenge))
				&& (!p.containsKey("responsekk") || a.kkKey.equals(signer(p.get("responsekk"), s.challenge)));
	}

	private static int decodedLength(String b64) {
		try {
			return Base64.getDecoder().decode(b64).length;
		} catch (IllegalArgumentException e) {
			return -1;
		}
	}

	private static String md5(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String utc(String pattern, Date date) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}

	/** One line of XML with a text-only element per name/value pair, as SyncOper.readXML reads it. */
	private static String reply(String... nameValues) {
		StringBuilder sb = new StringBuilder("<sync>");
		for (int i = 0; i < nameValues.length; i += 2)
			sb.append('<').append(nameValues[i]).append('>')
					.append(nameValues[i + 1].replace("&", "&amp;").replace("<", "&lt;"))
					.append("</").append(nameValues[i]).append('>');
		return sb.append("</sync>").toString();
	}
}
