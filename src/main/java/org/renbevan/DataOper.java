package org.renbevan;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import it.gt50.CryptoOper;

import org.renbevan.types.CardType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.renbevan.types.FieldType;
import org.renbevan.types.OTPType;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Files in the app's private directory, dates, password strength and the app reset.
 */
public class DataOper {

	// key files written at registration and read at login
	public static String file_rs1 = "rs1.bin";
	/**
	 * These key files sit with rs1.bin in the private directory; isMasterPasswordIn needs all
	 * three non-empty, and resetApp deletes them first.
	 */
	public static String file_vk = "vk.bin";
	public static String file_dbrrK = "dbrrk.bin";
	// name, surname and e-mail, encrypted with the master password
	public static String file_UserData = "userdata.bin";
	// wrong password counter: "failures,limit"
	static String file_WPC = "wpc.bin";

	// joins name, surname and e-mail in file_UserData
	public static String separator = "|";

	static String dateTimeFormat = "yyyyMMddHHmmss";

	/**
	 * The whole private file, or an empty array when it does not exist or cannot be read.
	 */
	public static byte[] loadInternalFile(String fileName, Context context) {
		return readFile(context.getFileStreamPath(fileName));
	}

	public static boolean saveInternalFile(String fileName, byte[] data, Context context) {
		return writeFile(context.getFileStreamPath(fileName), data);
	}

	public static boolean delInteralFile(String fileName, Context context) {
		return context.deleteFile(fileName);
	}

	/**
	 * Saves data encrypted with the SHA-256 of the password.
	 */
	public static boolean saveInternalFileQID(String fileName, String password, byte[] data, Context context) {
		// The key is the SHA-256 of the UTF-8 password bytes, so the same password always gives
		// the same 32-byte key.
		byte[] key = CryptoOper.baCalculateSHA256(password.getBytes(StandardCharsets.UTF_8));
		return saveInternalFile(fileName, CryptoOper.JNIEncryptAES256(data, key), context);
	}

	/**
	 * Reads a file of the external storage; dir is relative to its root and ends with "/". A
	 * missing file gives an empty array.
	 */
	public static byte[] loadExternalTextFile(String dir, String fileName) {
		return readFile(new File(Environment.getExternalStorageDirectory(), dir + fileName));
	}

	/**
	 * The whole file, or an empty array when it does not exist or cannot be read.
	 */
	private static byte[] readFile(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// read returns -1 only at end of file, so a file of any length is copied whole, 4096
			// bytes at a time.
			while ((n = fis.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			fis.close();
			return out.toByteArray();
		} catch (FileNotFoundException e) {
			return new byte[0];
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	private static boolean writeFile(File file, byte[] data) {
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(data);
			fos.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static int unsignedByteToInt(byte b) {
		return b & 0xFF;
	}

	public static boolean isEmailValid(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * True when the three key files written at registration are there and not empty.
	 */
	public static boolean isMasterPasswordIn(Context context) {
		// && stops at the first empty file, so a missing rs1.bin skips reading the other two.
		return loadInternalFile(file_rs1, context).length > 0
				&& loadInternalFile(file_vk, context).length > 0
				&& loadInternalFile(file_dbrrK, context).length > 0;
	}

	// WRONG PASSWORD COUNTER
	public static boolean saveWPCFile(int failures, int limit, Context context) {
		String s = failures + "," + limit;
		return saveInternalFile(file_WPC, s.getBytes(StandardCharsets.UTF_8), context);
	}

	/**
	 * Returns {failures, limit}. Without a readable file there are no failures and the limit is the
	 * one in the settings (0 means unlimited).
	 */
	public static int[] loadWPCFile(Context context) {
		String s = new String(loadInternalFile(file_WPC, context), StandardCharsets.UTF_8);
		// "3,5" gives {3, 5}. A missing file reads as "", which splits into one part and falls
		// through to the defaults.
		String[] parts = s.split(",");
		if (parts.length == 2) {
			try {
				return new int[] { Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) };
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		int limit = QIDSettings.loadPwderrsFromSettings(context);
		// -1 from the settings falls back to the pwderrs of a freshly built QIDSettings.
		if (limit == -1)
			limit = new QIDSettings().pwderrs;
		return new int[] { 0, limit };
	}

	/**
	 * Deletes keys, cards, settings and the other private files, and forgets the logged in keys,
	 * so the next start goes to registration.
	 */
	public static void resetApp(Activity activity) {
		delInteralFile(file_rs1, activity);
		delInteralFile(file_vk, activity);
		delInteralFile(file_dbrrK, activity);
		delInteralFile(file_UserData, activity);
		delInteralFile(file_WPC, activity);
		// Runs after the named deletions. Any private file whose name contains the card extension
		// anywhere counts as a card and is deleted.
		String[] allfiles = activity.fileList();
		for (int i = 0; i < allfiles.length; i++) {
			if (allfiles[i].contains(CardOper.cardFileExt))
				delInteralFile(allfiles[i], activity);
		}
		delInteralFile(GlobalVar.settingsFileName, activity);
		delInteralFile(CryptoOper.uniqueKeyFilename, activity);
		delInteralFile(QIDSettings.encryptedHintFilename, activity);

		// The files are gone, but the running process would still hold the keys and cards in
		// memory, so these are cleared as well.
		GlobalVar.KK = null;
		GlobalVar._dbrrk = null;
		GlobalVar.isLogged = false;
		MemCardsOper.memCards.clear();
		MemCardsOper.memCardsLoaded = false;
	}

	// PASSWORD STRENGTH (same estimate as the registration screen)
	// pool of characters the password draws from
	private static int passwordPool(String password) {
		int pool = 0;
		if (password.length() > 0) {
			if (password.matches(".*[A-Z].*"))
				pool += 26;
			if (password.matches(".*[a-z].*"))
				pool += 26;
			if (password.matches(".*[0-9].*"))
				pool += 10;
			if (!password.matches("^[A-Za-z0-9]+$"))
				pool += 7;
		}
		return pool;
	}

	// length times log2 of the pool; an empty password gives 0
	private static int passwordBits(String password) {
		// For an empty password the pool is 0, log(0) is -Infinity and 0 times that is NaN;
		// casting NaN to int gives 0. Example: "Abc1" has a pool of 62 and log2(62) ≈ 5.95, so 4 ×
		// 5.95 = 23.8, giving 23 bits.
		return (int) (password.length() * (Math.log(passwordPool(password)) / Math.log(2.0)));
	}

	/**
	 * 0 no password, 1 weak, 2 medium, 3 strong.
	 */
	public static int passwordStrenght(String password) {
		int bits = passwordBits(password);
		if (bits == 0)
			return 0;
		if (bits <= RegistrationActivity.ENTRBITS_MED)
			return 1;
		if (bits <= RegistrationActivity.ENTRBITS_HIGH)
			return 2;
		return 3;
	}

	/**
	 * Writes the strength of the password into the TextView: coloured box, label and, for weak and
	 * medium passwords, the mean time a brute force attack needs.
	 */
	public static void checkPassStrength(String password, Context context, TextView textView) {
		int strength = passwordStrenght(password);
		// pool^length is the whole keyspace, and a search finds the password on average halfway,
		// hence the / 2.
		double seconds = Math.pow(passwordPool(password), password.length()) / RegistrationActivity.dTriesPerSecond / 2;
		double time = seconds;
		String unit;
		switch (strength) {
			case 0:
				textView.setBackgroundResource(R.drawable.round_redbox);
				textView.setText(R.string.pass_strenght_nopass);
				return;
			case 3:
				textView.setBackgroundResource(R.drawable.round_greenbox);
				textView.setText(R.string.pass_strenght_strong);
				return;
			case 1:
				textView.setBackgroundResource(R.drawable.round_redbox);
				textView.setText(R.string.pass_strenght_bad);
				unit = context.getString(R.string.reg_seconds);
				// The thresholds rise, so the last one passed sets the unit. 7200 s passes 60 and
				// 3600 but not 86400, so it shows as 2 hours.
				if (seconds > 60) {
					time = seconds / 60.0;
					unit = context.getString(R.string.reg_minutes);
				}
				if (seconds > 60 * 60) {
					time = seconds / (60.0 * 60);
					unit = context.getString(R.string.reg_hours);
				}
				if (seconds > 24 * 3600) {
					time = seconds / (24.0 * 3600);
					unit = context.getString(R.string.reg_days);
				}
				break;
			default:
				textView.setBackgroundResource(R.drawable.round_orangebox);
				textView.setText(R.string.pass_strenght_medium);
				// Below a day the time is shown in hours, below a 365-day year in days, and above
				// that in years.
				if (seconds < 24 * 3600) {
					time = seconds / 3600;
					unit = context.getString(R.string.reg_hours);
				} else if (seconds < 24 * 3600 * 365) {
					time = seconds / (60 * 60 * 24);
					unit = context.getString(R.string.reg_days);
				} else {
					time = seconds / (60 * 60 * 24 * 365);
					unit = context.getString(R.string.reg_years);
				}
				break;
		}
		// Appends to the label set in the switch. Cases 0 and 3 have already returned, so only
		// weak and medium passwords show a time.
		textView.setText(textView.getText().toString() + "\n" + context.getString(R.string.reg_yourpsw) + " "
				+ String.format("%.0f", time) + " " + unit + " " + context.getString(R.string.reg_currhw));
	}

	// DATES (all as yyyyMMddHHmmss strings)
	public static String getCurrentDateTime() {
		return new SimpleDateFormat(dateTimeFormat).format(new Date());
	}

	public static String getCurrentUTCDateTime() {
		SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
		// UTC makes the result the same whatever the device's time zone.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}

	/**
	 * yyyyMMddHHmmss to "dd/MM/yyyy HH:mm:ss"; a string that is not a date is returned as it is.
	 */
	public static String getPrintableDateTime(String dateTime) {
		try {
			Date d = new SimpleDateFormat(dateTimeFormat).parse(dateTime);
			return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(d);
		} catch (ParseException e) {
			e.printStackTrace();
			return dateTime;
		}
	}

	/**
	 * null when the string does not match the pattern.
	 */
	public static Date convertStringToDate(String date, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Whole days from "from" to "to" (negative when "to" is earlier). Rounded, so a day one hour
	 * shorter or longer for daylight saving still counts as one.
	 */
	public static long getDateDiffDays(Date from, Date to) {
		// Dividing by 1000.0 keeps the quotient fractional so it can be rounded: 23 hours is 0.958
		// days, which becomes 1.
		return Math.round((to.getTime() - from.getTime()) / (24 * 60 * 60 * 1000.0));
	}

	/**
	 * Minutes from "later" back to "earlier", i.e. later minus earlier: 12:00 and 10:00 give 120,
	 * swapped they give -120.
	 */
	public static long getDateDiffMinutes(Date later, Date earlier) {
		// Integer division truncates toward zero: 90 seconds gives 1, and -90 seconds gives -1.
		return (later.getTime() - earlier.getTime()) / (60 * 1000L);
	}

	/**
	 * Removes spaces, tabs and line breaks at both ends; null gives "".
	 */
	public static String stripString(String s) {
		if (s == null)
			return "";
		return s.trim();
	}

	// CARDS (card screens and their OTP)
	/**
	 * yyyyMMddHHmmss in UTC to the same form in this device's time zone; a string that is not a
	 * date is returned as it is.
	 */
	public static String convertUTCDateTimeToLocal(String utcDateTime) {
		SimpleDateFormat utc = new SimpleDateFormat(dateTimeFormat);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// This second formatter uses the default time zone, so the same instant is written as
			// local time.
			return new SimpleDateFormat(dateTimeFormat).format(utc.parse(utcDateTime));
		} catch (ParseException e) {
			e.printStackTrace();
			return utcDateTime;
		}
	}

	public static boolean isUrlValid(String url) {
		return Patterns.WEB_URL.matcher(url).matches();
	}

	/**
	 * The TOTP of the card now, on the device clock corrected by the drift that NetOper stores
	 * (device minus time server, in seconds). When no drift was checked within the last
	 * GlobalVar.validTimedriftInDays days it gives "DRIFT_ERR:" and the question to ask instead;
	 * on "yes" the callers take the code from the uncorrected clock.
	 */
	public static String doGenerateTOTP(Context context, CardType card) {
		QIDSettings settings = new QIDSettings();
		settings.loadSettings(context);
		Date lastCheck = convertStringToDate(settings.lastdriftcheck, dateTimeFormat);
		long now = new Date().getTime();
		// 24L keeps the product in long arithmetic; in int, milliseconds pass 2^31 after about
		// 24.8 days.
		if (lastCheck == null || now - lastCheck.getTime() > GlobalVar.validTimedriftInDays * 24L * 60 * 60 * 1000)
			return "DRIFT_ERR:" + context.getString(R.string.otp_driftquestion);
		// 30-second steps of the server's clock minus those of the device clock
		long seconds = now / 1000;
		// floorDiv rounds toward minus infinity, which keeps negative drifts on the right step.
		// Example: drift 45 and seconds 1000 give floorDiv(955, 30) = 31 and floorDiv(1000, 30) =
		// 33, so the window is -2.
		int timeWindow = (int) (Math.floorDiv(seconds - settings.lasttimedrift, 30) - Math.floorDiv(seconds, 30));
		return CryptoOper.JNIOTPTGen(card.otp.OLN, CryptoOper.JNIHexToB64(card.otp.SEE), timeWindow);
	}

	/**
	 * What the QR code beside a shown OTP holds, in the KEY:value; form of the codes the app
	 * reads: the account (EID, UID) and the OTP, e.g. "EID:bank.example;UID:alice;OTP:123456;".
	 */
	public static String createQRCodeNextOTPString(CardType card, String otp) {
		return "EID:" + card.otp.EID + ";UID:" + card.otp.UID + ";OTP:" + otp + ";";
	}

	// IMPORT/EXPORT AND CLIPBOARD
	/**
	 * Deletes a file given by its absolute path; false when it was not there or could not go.
	 */
	public static boolean deleteFile(String absPath) {
		return new File(absPath).delete();
	}

	/**
	 * The whole file at the absolute path as UTF-8 text, or "" when it cannot be read.
	 */
	public static String loadExternalTextFile(String absPath) {
		return new String(readFile(new File(absPath)), StandardCharsets.UTF_8);
	}

	/**
	 * True only when Integer.valueOf takes the string.
	 */
	public static boolean isNumeric(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * A date as cards store it, "yyyy-MM-dd", or the short "dd/MM/yy" that saveTheCard turns into
	 * it.
	 */
	public static boolean isDateValidFormat(String date) {
		// Only the two shapes pass, so the string here is 10 or 8 characters long.
		if (!date.matches("\\d{4}-\\d{2}-\\d{2}|\\d{2}/\\d{2}/\\d{2}"))
			return false;
		SimpleDateFormat sdf = new SimpleDateFormat(date.length() == 10 ? "yyyy-MM-dd" : "dd/MM/yy");
		// Non-lenient parsing refuses a month 13 or a day 32 instead of rolling it into the next
		// month or year.
		sdf.setLenient(false);
		try {
			sdf.parse(date);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/**
	 * a followed by b; a null b adds nothing.
	 */
	public static byte[] concatenateByteArrays(byte[] a, byte[] b) {
		if (b == null)
			b = new byte[0];
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static boolean saveByteArrayToFile(byte[] data, String absPath) {
		return writeFile(new File(absPath), data);
	}

	// SCANNER (the codes that NewCameraActivity reads)
	// A code is the preamble "SQ:<kind>;" followed by fields written KEY:value; as
	// CardOper.getValueFromCardBuffer reads them; an AU code ends, after its last ";", with the
	// Base64 SHA-256 that NewCameraActivity.checkSQCodeAUhash checks. README has the fields.
	static String sqPreamble = "SQ:";
	static String otpauthPreamble = "otpauth://";
	static String[] sqKinds = { "S", "E", "AU", "U", "R", "K1" };
	// NewCameraActivity.SQCODE_S ... SQCODE_K1, in the order of sqKinds
	static int[] sqModes = { NewCameraActivity.SQCODE_S, NewCameraActivity.SQCODE_E, NewCameraActivity.SQCODE_AU, NewCameraActivity.SQCODE_U, NewCameraActivity.SQCODE_R, NewCameraActivity.SQCODE_K1 };

	/**
	 * The mode of a scanned text: 100 S, 200 E, 201 AU, 400 U, 600 R, 700 K1 for "SQ:<kind>;...",
	 * 2 for an otpauth:// URI, 0 for any other text.
	 */
	public static int checkIfSQCode(String code) {
		if (code.regionMatches(true, 0, otpauthPreamble, 0, otpauthPreamble.length()))
			return 2;
		// Requiring a ';' guarantees an end index for the substring below.
		if (!code.startsWith(sqPreamble) || code.indexOf(';') < 0)
			return 0;
		// The kind must match exactly, case included: "SQ:E;OPR:TOTP;" gives "E", which maps to
		// SQCODE_E.
		String kind = code.substring(sqPreamble.length(), code.indexOf(';'));
		for (int i = 0; i < sqKinds.length; i++) {
			if (sqKinds[i].equals(kind))
				return sqModes[i];
		}
		return 0;
	}

	/**
	 * The text after the preamble: after "SQ:<kind>;" for an SQ code (sqCode true), after
	 * "otpauth://" for an otpauth URI.
	 */
	public static String stripPreamble(String code, boolean sqCode) {
		if (sqCode)
			return code.substring(code.indexOf(';') + 1);
		return code.substring(otpauthPreamble.length());
	}

	/**
	 * The Base64 SHA-256 at the end of an AU code: the text after its last ";" ("" when nothing
	 * follows it).
	 */
	public static String getEndB64SHA256(String code) {
		// With no ';', lastIndexOf gives -1, so the whole string is returned.
		return code.substring(code.lastIndexOf(';') + 1);
	}

	// the value of an SQ code field, "" when the field is absent
	private static String sqField(String fields, String key) {
		String v = CardOper.getValueFromCardBuffer(fields, key);
		return v == null ? "" : v;
	}

	/**
	 * Creates the OTP card of an E code from its fields OPR (TOTP or HOTP), OLN (digits), OIC
	 * (counter), EID, LID, EDE (the card's description; EID when empty), UID (the user), EXD, SEE
	 * (seed in hex) and BKE (1: the card is synced); OIC, LID, EDE, EXD and BKE may be left out.
	 * A code that lacks the others or whose numbers or seed do not read is refused with a message.
	 */
	public static boolean doEnrollment(Activity activity, String code) {
		String f = stripPreamble(code, true);
		OTPType otp;
		try {
			// Prefixing "0" lets an absent optional field parse as 0, and "0" + "5" still reads as
			// 5. A missing OLN throws, so otp becomes null.
			otp = new OTPType(sqField(f, "OPR"), Integer.parseInt(sqField(f, "OLN")),
					Integer.parseInt("0" + sqField(f, "OIC")), sqField(f, "EID"), sqField(f, "LID"), sqField(f, "EDE"),
					sqField(f, "UID"), sqField(f, "EXD"), sqField(f, "SEE"), Integer.parseInt("0" + sqField(f, "BKE")), true);
		} catch (RuntimeException e) {
			otp = null;
		}
		if (otp == null || otp.OPR.isEmpty() || otp.EID.isEmpty() || otp.UID.isEmpty()
				|| otp.SEE.isEmpty() || CryptoOper.JNIHexToB64(otp.SEE) == null) {
			showScanResult(activity, activity.getString(R.string.cameraactivity_badsqcodee));
			return false;
		}
		return saveOTPCard(activity, newOTPCard(otp.EDE.isEmpty() ? otp.EID : otp.EDE, otp));
	}

	/**
	 * Creates an OTP card from an otpauth://totp/ or otpauth://hotp/ URI: label [issuer:]account,
	 * parameters secret (Base32), issuer, digits (6 to 8, default 6), period (30 only), counter
	 * (default 0) and algorithm (SHA1 only). The card is named after the issuer, or the account
	 * without one, and takes the issuer's icon from GlobalVar.retrieveIssuerListData(). False,
	 * with nothing created, for a URI that it cannot take.
	 */
	public static boolean getOTPAUTHcode(String uri, Activity activity) {
		Uri u = Uri.parse(uri);
		String type = u.getHost() == null ? "" : u.getHost().toLowerCase();
		// Drops the path's leading "/", so "/Example:alice" becomes "Example:alice".
		String label = u.getPath() == null ? "" : u.getPath().replaceFirst("^/", "");
		String secret = u.getQueryParameter("secret");
		String seedHex = secret == null ? null : CryptoOper.JNIBase32toHex(secret);
		String algorithm = u.getQueryParameter("algorithm") == null ? "SHA1" : u.getQueryParameter("algorithm");
		int digits, period, counter;
		try {
			digits = Integer.parseInt(u.getQueryParameter("digits") == null ? "6" : u.getQueryParameter("digits"));
			period = Integer.parseInt(u.getQueryParameter("period") == null ? "30" : u.getQueryParameter("period"));
			counter = Integer.parseInt(u.getQueryParameter("counter") == null ? "0" : u.getQueryParameter("counter"));
		} catch (NumberFormatException e) {
			// Returning here leaves no card saved.
			return false;
		}
		if (!(type.equals("totp") || type.equals("hotp")) || seedHex == null || !algorithm.equalsIgnoreCase("SHA1")
				|| digits < 6 || digits > 8 || (type.equals("totp") && period != 30))
			return false;

		// With no ':', indexOf gives -1 and the whole label is the account; "Example:alice" gives
		// "alice".
		String account = label.substring(label.indexOf(':') + 1).trim();
		String issuer = u.getQueryParameter("issuer");
		// An issuer parameter takes precedence over the label's prefix.
		if (issuer == null)
			issuer = label.contains(":") ? label.substring(0, label.indexOf(':')).trim() : "";
		OTPType otp = new OTPType(type.equals("totp") ? OTPType.OPR_TOTP : "HOTP", digits, counter, issuer, "", "",
				account, "", seedHex, 0, true);
		CardType card = newOTPCard(issuer.isEmpty() ? account : issuer, otp);
		ArrayList<String> issuers = GlobalVar.retrieveIssuerListData();
		for (int i = 0; i < issuers.size(); i++) {
			// Each entry is "icon|domain", and the issuer may match either part. The loop does not
			// stop, so the last match sets the icon.
			String[] iconAndDomain = issuers.get(i).split("\\|");
			if (issuer.equalsIgnoreCase(iconAndDomain[0]) || issuer.equalsIgnoreCase(iconAndDomain[1]))
				card.iconResource = "icn_card_" + iconAndDomain[0];
		}
		saveOTPCard(activity, card);
		return true;
	}

	// an OTP card: the account in its UserID field, the otp data, the OTP icon
	private static CardType newOTPCard(String description, OTPType otp) {
		CardType card = new CardType();
		card.categoryId = CardStructure.CardOTPLogin;
		card.type = "OTP";
		card.iconResource = CardStructure.icnCardOTPLogin;
		card.description = description;
		FieldType user = CardStructure.getFieldByNameLabel("UserID", CardStructure.initFieldsTypes());
		user.content = otp.UID;
		card.fields.add(user);
		card.otp = otp;
		return card;
	}

	// saves a new card, tells the user and goes back to the main screen
	private static boolean saveOTPCard(Activity activity, CardType card) {
		boolean saved = false;
		try {
			saved = CardOper.saveTheCard(CardOper.getNextCardFileName(activity), card, activity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (saved)
			CustomToast.show(activity, activity.getString(R.string.cameraactivity_otpcardsaved, card.description), CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
		else
			CustomToast.show(activity, R.string.cameraactivity_otpcardnotsaved, CustomToast.TOAST_RED, Toast.LENGTH_SHORT);
		// The app goes back to the main screen whether or not the save succeeded.
		backToMainScreen(activity);
		return saved;
	}

	/**
	 * Stores the sync account of a U code (fields USR, PWD and EXP, the expiry date as yyyyMMdd)
	 * in the settings and tells the user; a code without them is refused with a message.
	 */
	public static boolean doPremiumRegistration(Activity activity, String code) {
		String f = stripPreamble(code, true);
		String user = sqField(f, "USR"), password = sqField(f, "PWD"), expiry = sqField(f, "EXP");
		// The date is only parsed for validation and display; the settings keep the EXP text
		// exactly as scanned.
		Date expiryDate = convertStringToDate(expiry, "yyyyMMdd");
		if (user.isEmpty() || password.isEmpty() || expiryDate == null) {
			showScanResult(activity, activity.getString(R.string.cameraactivity_badsqcodeu));
			return false;
		}
		QIDSettings settings = new QIDSettings();
		settings.loadSettings(activity);
		settings.syncuser = user;
		settings.syncpassword = password;
		settings.syncexpirydate = expiry;
		boolean saved = settings.saveSettings(activity);
		showScanResult(activity, saved ? activity.getString(R.string.cameraactivity_premiumdone, user, new SimpleDateFormat("dd/MM/yyyy").format(expiryDate))
				: activity.getString(R.string.cameraactivity_premiumnotsaved));
		return saved;
	}

	// a message with an OK button that goes back to the main screen
	private static void showScanResult(final Activity activity, String message) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.generic_info_dialog);
		// Not cancelable, so only the OK button closes the dialog, and it always leads back to the
		// main screen.
		dialog.setCancelable(false);
		((TextView) dialog.findViewById(R.id.textEncDecMsg)).setText(message);
		dialog.findViewById(R.id.buttonNo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
				backToMainScreen(activity);
			}
		});
		dialog.show();
	}

	private static void backToMainScreen(Activity activity) {
		Intent intent = new Intent(activity, MainScreenActivity.class);
		// CLEAR_TOP brings back the existing main screen and finishes the screens above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/**
	 * The file name of the signing-key card (ades) with these EID, UID, LID and KID (case ignored),
	 * or null when there is none.
	 */
	public static String findAdESCard(Context context, String EID, String UID, String LID, String KID) {
		ArrayList<String> names = CardOper.getCardsFileNames(context);
		for (int i = 0; i < names.size(); i++) {
			try {
				CardType card = CardOper.loadTheCard(names.get(i), CardOper.LOADCARD_MODE_FULL, context);
				// Null cards and files that fail to parse are skipped, and the search goes on with
				// the next file.
				if (card != null && card.ades.exist && card.ades.EID.equalsIgnoreCase(EID) && card.ades.UID.equalsIgnoreCase(UID)
						&& card.ades.LID.equalsIgnoreCase(LID) && card.ades.KID.equalsIgnoreCase(KID))
					return names.get(i);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("QID_TEXT", text));
	}

	public static long getCurrentUTCseconds() {
		// Epoch seconds are counted in UTC whatever the device's time zone.
		return System.currentTimeMillis() / 1000;
	}
}
