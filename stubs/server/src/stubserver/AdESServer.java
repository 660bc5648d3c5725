/*
 * Stand-in for the maker's AdES back end, which cannot be had: the addresses that K1 and R codes
 * name in their URL field, written from NewCameraActivity's posts. SyncServer serves its paths,
 * so https://syncserver.example/ades/... reaches it with the same certificate and host mapping.
 *
 *   /ades/enrol (K1)  form fields csr (PEM PKCS#10 signed with SHA-256 and RSA) and serial. The
 *       request's signature is checked; a stand-in CA, an RSA key made when the server starts,
 *       issues an X.509 certificate for the request's subject, key and requested extensions,
 *       valid for two years and kept under the serial (a later request replaces it). Answer:
 *       ERR:0;EXPIRY:<last day, yyyyMMdd>;CRT:<Base64 DER>;
 *   /ades/sign?serial=<serial>&digest=<hex> (R)  form field signed_hash (Base64): it must be the
 *       RSA PKCS#1 v1.5 signature of that SHA-256 digest by the key of the certificate kept under
 *       that serial. Answer: ERR:0;
 *   Errors: ERR:10; a field missing or unreadable, ERR:11; no certificate for the serial,
 *   ERR:12; the signature does not verify, ERR:13; the certificate has expired.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

public class AdESServer {

	static final String ERR_OK = "0", ERR_REQUEST = "10", ERR_SERIAL = "11", ERR_SIGNATURE = "12", ERR_EXPIRED = "13";
	static final long VALIDITY_MS = 730L * 24 * 3600 * 1000;
	// DER: AlgorithmIdentifier sha256WithRSAEncryption; OIDs commonName and extensionRequest
	static final byte[] SHA256_RSA = { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b, 0x05, 0x00 };
	static final byte[] OID_CN = { 0x06, 0x03, 0x55, 0x04, 0x03 };
	static final byte[] OID_EXT_REQUEST = { 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x09, 0x0e };
	// DER head of a SHA-256 DigestInfo; the 32 digest bytes follow it
	static final byte[] SHA256_DIGEST_INFO = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01,
			0x05, 0x00, 0x04, 0x20 };
	static final byte[] ISSUER = der(0x30, der(0x31, der(0x30, OID_CN, der(0x0c, "Stand-in AdES CA".getBytes(StandardCharsets.UTF_8)))));

	private final SecureRandom random = new SecureRandom();
	private final KeyPair ca;
	private final Map<String, X509Certificate> issued = new HashMap<String, X509Certificate>();

	public AdESServer() throws GeneralSecurityException {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		ca = gen.generateKeyPair();
	}

	public void addContexts(HttpServer server) {
		server.createContext("/ades/enrol", ex -> handle(ex, true));
		server.createContext("/ades/sign", ex -> handle(ex, false));
	}

	private void handle(HttpExchange ex, boolean enrol) throws IOException {
		// form and query are UTF-8, as the app encodes them
		Map<String, String> form = SyncServer.params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
		Map<String, String> query = SyncServer.params(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
		SyncServer.send(ex, "text/plain; charset=UTF-8", (enrol ? enrol(form.get("csr"), form.get("serial"))
				: verify(query.get("serial"), query.get("digest"), form.get("signed_hash"))).getBytes(StandardCharsets.UTF_8));
	}

	synchronized String enrol(String csrPem, String serial) {
		byte[] csr;
		try {
			csr = Base64.getMimeDecoder().decode(csrPem.replaceAll("-----[A-Z ]+-----", ""));
		} catch (RuntimeException e) {
			return "ERR:" + ERR_REQUEST + ";";
		}
		if (serial == null || serial.isEmpty())
			return "ERR:" + ERR_REQUEST + ";";
		try {
			// CertificationRequest: info {version, subject, subjectPKInfo, [0] attributes}, algorithm, signature
			List<byte[]> req = children(csr), info = children(req.get(0));
			byte[] spki = info.get(2), extensions = null;
			if (!Arrays.equals(req.get(1), SHA256_RSA))
				return "ERR:" + ERR_REQUEST + ";";
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki)));
			sig.update(req.get(0));
			byte[] bits = req.get(2);
			// the BIT STRING's content: a byte of unused bits (0), then the signature
			if (!sig.verify(Arrays.copyOfRange(bits, element(bits, 0)[0] + 1, bits.length)))
				return "ERR:" + ERR_REQUEST + ";";
			for (byte[] attribute : info.size() > 3 ? children(info.get(3)) : new ArrayList<byte[]>())
				if (Arrays.equals(children(attribute).get(0), OID_EXT_REQUEST))
					extensions = der(0xa3, children(children(attribute).get(1)).get(0));
			long now = System.currentTimeMillis();
			X509Certificate cert;
			String b64;
			// the app takes each answer key at its last occurrence, so none may be inside the Base64
			do {
				cert = issue(info.get(1), spki, extensions, new Date(now), new Date(now + VALIDITY_MS));
				b64 = Base64.getEncoder().encodeToString(cert.getEncoded());
			} while (b64.contains("ERR") || b64.contains("EXPIRY") || b64.contains("CRT"));
			issued.put(serial, cert);
			return "ERR:" + ERR_OK + ";EXPIRY:" + SyncServer.utc("yyyyMMdd", cert.getNotAfter()) + ";CRT:" + b64 + ";";
		} catch (GeneralSecurityException | RuntimeException e) {
			return "ERR:" + ERR_REQUEST + ";";
		}
	}

	/** A v3 certificate of the stand-in CA with a new random serial number. */
	private X509Certificate issue(byte[] subject, byte[] spki, byte[] extensions, Date from, Date to) throws GeneralSecurityException {
		byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[] { 2 })), der(0x02, new BigInteger(64, random).add(BigInteger.ONE).toByteArray()),
				SHA256_RSA, ISSUER, der(0x30, der(0x17, SyncServer.utc("yyMMddHHmmss'Z'", from).getBytes(StandardCharsets.US_ASCII)),
						der(0x17, SyncServer.utc("yyMMddHHmmss'Z'", to).getBytes(StandardCharsets.US_ASCII))),
				subject, spki, extensions == null ? new byte[0] : extensions);
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initSign(ca.getPrivate());
		sig.update(tbs);
		byte[] cert = der(0x30, tbs, SHA256_RSA, der(0x03, new byte[] { 0 }, sig.sign()));
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
	}

	synchronized String verify(String serial, String digestHex, String signedHash) {
		X509Certificate cert = issued.get(serial);
		byte[] digest, signature;
		try {
			digest = HexFormat.of().parseHex(digestHex);
			signature = Base64.getDecoder().decode(signedHash);
		} catch (RuntimeException e) {
			return "ERR:" + ERR_REQUEST + ";";
		}
		if (digest.length != 32)
			return "ERR:" + ERR_REQUEST + ";";
		if (cert == null)
			return "ERR:" + ERR_SERIAL + ";";
		try {
			cert.checkValidity();
			Signature sig = Signature.getInstance("NONEwithRSA");
			sig.initVerify(cert.getPublicKey());
			sig.update(SHA256_DIGEST_INFO);
			sig.update(digest);
			return "ERR:" + (sig.verify(signature) ? ERR_OK : ERR_SIGNATURE) + ";";
		} catch (CertificateExpiredException e) {
			return "ERR:" + ERR_EXPIRED + ";";
		} catch (GeneralSecurityException e) {
			return "ERR:" + ERR_SIGNATURE + ";";
		}
	}

	/** The whole DER elements inside the one that der holds from its start. */
	static List<byte[]> children(byte[] der) {
		List<byte[]> list = new ArrayList<byte[]>();
		int[] outer = element(der, 0);
		for (int off = outer[0]; off < outer[1];) {
			int end = element(der, off)[1];
			list.add(Arrays.copyOfRange(der, off, end));
			off = end;
		}
		return list;
	}

	/** {content start, end} of the DER element at off. */
	static int[] element(byte[] der, int off) {
		int len = der[off + 1] & 0xff, p = off + 2;
		if (len >= 0x80) {
			int n = len & 0x7f;
			len = 0;
			while (n-- > 0)
				len = (len << 8) | (der[p++] & 0xff);
		}
		if (len < 0 || p + len > der.length)
			throw new IllegalArgumentException("bad DER length");
		return new int[] { p, p + len };
	}

	/** A DER element of the tag holding the parts one after another. */
	static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : parts)
			body.writeBytes(part);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int len = body.size();
		if (len < 0x80)
			out.write(len);
		else {
			byte[] n = BigInteger.valueOf(len).toByteArray();
			int skip = n[0] == 0 ? 1 : 0;
			out.write(0x80 | (n.length - skip));
			out.write(n, skip, n.length - skip);
		}
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}
}
