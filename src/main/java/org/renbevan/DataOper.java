package org.renbevan;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Patterns;
import android.widget.TextView;

import it.gt50.CryptoOper;

import org.renbevan.types.CardType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Files in the app's private directory, dates, password strength and the app reset.
 */
public class DataOper {

	// key files written at registration and read at login
	public static String file_rs1 = "rs1.bin";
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
		try {
			FileInputStream fis = context.openFileInput(fileName);
			byte[] data = readAll(fis);
			fis.close();
			return data;
		} catch (FileNotFoundException e) {
			return new byte[0];
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	public static boolean saveInternalFile(String fileName, byte[] data, Context context) {
		try {
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			fos.write(data);
			fos.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean delInteralFile(String fileName, Context context) {
		return context.deleteFile(fileName);
	}

	/**
	 * Saves data encrypted with the SHA-256 of the password.
	 */
	public static boolean saveInternalFileQID(String fileName, String password, byte[] data, Context context) {
		byte[] key = CryptoOper.baCalculateSHA256(password.getBytes(StandardCharsets.UTF_8));
		return saveInternalFile(fileName, CryptoOper.JNIEncryptAES256(data, key), context);
	}

	/**
	 * Reads a file of the external storage; dir is relative to its root and ends with "/". A
	 * missing file gives an empty array.
	 */
	public static byte[] loadExternalTextFile(String dir, String fileName) {
		File file = new File(Environment.getExternalStorageDirectory(), dir + fileName);
		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] data = readAll(fis);
			fis.close();
			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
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
		String[] parts = s.split(",");
		if (parts.length == 2) {
			try {
				return new int[] { Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()) };
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		int limit = QIDSettings.loadPwderrsFromSettings(context);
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
		String[] allfiles = activity.fileList();
		for (int i = 0; i < allfiles.length; i++) {
			if (allfiles[i].contains(CardOper.cardFileExt))
				delInteralFile(allfiles[i], activity);
		}
		delInteralFile(GlobalVar.settingsFileName, activity);
		delInteralFile(CryptoOper.uniqueKeyFilename, activity);
		delInteralFile(QIDSettings.encryptedHintFilename, activity);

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
		textView.setText(textView.getText().toString() + "\n" + context.getString(R.string.reg_yourpsw) + " "
				+ String.format("%.0f", time) + " " + unit + " " + context.getString(R.string.reg_currhw));
	}

	// DATES (all as yyyyMMddHHmmss strings)
	public static String getCurrentDateTime() {
		return new SimpleDateFormat(dateTimeFormat).format(new Date());
	}

	public static String getCurrentUTCDateTime() {
		SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat);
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
		return Math.round((to.getTime() - from.getTime()) / (24 * 60 * 60 * 1000.0));
	}

	/**
	 * Minutes from "later" back to "earlier", i.e. later minus earlier: 12:00 and 10:00 give 120,
	 * swapped they give -120.
	 */
	public static long getDateDiffMinutes(Date later, Date earlier) {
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
		if (lastCheck == null || now - lastCheck.getTime() > GlobalVar.validTimedriftInDays * 24L * 60 * 60 * 1000)
			return "DRIFT_ERR:" + context.getString(R.string.otp_driftquestion);
		// 30-second steps of the server's clock minus those of the device clock
		long seconds = now / 1000;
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
		try {
			FileInputStream fis = new FileInputStream(absPath);
			byte[] data = readAll(fis);
			fis.close();
			return new String(data, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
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
		if (!date.matches("\\d{4}-\\d{2}-\\d{2}|\\d{2}/\\d{2}/\\d{2}"))
			return false;
		SimpleDateFormat sdf = new SimpleDateFormat(date.length() == 10 ? "yyyy-MM-dd" : "dd/MM/yy");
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
		try {
			FileOutputStream fos = new FileOutputStream(absPath);
			fos.write(data);
			fos.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
