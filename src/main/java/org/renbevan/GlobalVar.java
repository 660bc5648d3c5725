/*
 * Holds app-wide static state and helpers: the sorted tag list shared across screens, login and
 * background flags, and checks derived from saved settings. Every settings-based helper loads a
 * fresh QIDSettings on each call, so saved changes take effect immediately. isSessionExpired
 * compares the clock with appStartTime and the autolock timeout. backToLoginIfSessionExpired turns
 * an expiry into a blocking dialog that returns to StartActivity. backToLoginIfQuitOnBackground
 * reacts to appIsInBackground, which this class itself only clears.
 */
package org.renbevan;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import it.gt50.CryptoOper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.renbevan.types.CardType;
import org.xmlpull.v1.XmlPullParserException;

public class GlobalVar {
	public static final boolean debug = false;
	static final boolean debugPasswordIn = false;
	

	/**
	 * Rebuilds allTagsList from scratch by loading every card file in light mode, gathering all
	 * tags, dropping exact duplicates with a HashSet and sorting. The dedupe is case-sensitive, so
	 * "Work" and "work" both survive, unlike in addTagToList. An exception while loading a card
	 * propagates before the clear, so the old list stays as it was.
	 */
	public static void fillTagList(Context context) throws XmlPullParserException, IOException {
		// take the card files and for each of them retrieve tags, then merge
		ArrayList<String> cardFiles = CardOper.getCardsFileNames(context);
		CardType card = new CardType();
		ArrayList<String> alltags = new ArrayList<String>();
		alltags.clear();
		for (int i = 0; i < cardFiles.size(); i++) {
			card = CardOper.loadTheCard(cardFiles.get(i), CardOper.LOADCARD_MODE_LIGHT, context);
			if (card.tags.size() > 0) {
				for (int j = 0; j < card.tags.size(); j++) {
					alltags.add(card.tags.get(j));
				}
			}
		}
		allTagsList.clear();
		// eliminate duplicate entries
		HashSet<String> hs = new HashSet<String>();
		hs.addAll(alltags);
		ArrayList<String> auxList = new ArrayList<String>(hs); // avoid possible
																// duplicates
																// with HashSet
		Collections.sort(auxList); // order the list for final use
		// This replaces the reference, so code still holding the previous list object keeps its
		// old contents.
		allTagsList = auxList;
	}

	// avoid to insert tags in the list if already present
	public static void addTagToList(String tag) {
		// The match ignores case: with "Work" present, adding "work" does nothing. The list is
		// re-sorted on every call, even when nothing was added.
		boolean alreadyPresent = false;
		for (int i = 0; i < allTagsList.size(); i++) {
			if (allTagsList.get(i).equalsIgnoreCase(tag)) {
				alreadyPresent = true;
			}
		}
		if (!alreadyPresent) {
			allTagsList.add(tag);
		}
		Collections.sort(allTagsList); // order list for final use
	}

	/**
	 * Millisecond timestamp that the autolock timeout is measured from; each non-expired
	 * isSessionExpired call moves it to now.
	 */
	static long appStartTime;
	static boolean isLogged;
	public static boolean appIsInBackground;
	static boolean autoSyncDone;
	
	static boolean premiumService = false;

	/**
	 * Implements a sliding timeout. With autolock on and autolocktimeout 60, a call more than
	 * 60000 ms after appStartTime clears isLogged and returns true. A call within that window
	 * resets appStartTime to now, extending the session. An expired call leaves appStartTime
	 * alone, so later calls keep returning true. With autolock off the result is always false.
	 */
	public static boolean isSessionExpired(Context context) {
		boolean expired = false;
		QIDSettings settings = new QIDSettings();
		settings.loadSettings(context);
		if (settings.autolock) {
			// The 1000L literal makes the multiplication long, so a large timeout in seconds
			// cannot overflow int.
			if (System.currentTimeMillis() > (appStartTime + (settings.autolocktimeout * 1000L))) {
				isLogged = false;
				expired = true;
			} else {
				appStartTime = System.currentTimeMillis();
			}
		}
		return expired;
	}

	public static void backToLoginIfSessionExpired(final Activity activity) {
		if (isSessionExpired(activity.getApplicationContext()) == true) {
			final Dialog dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.generic_info_dialog);
			// Because the dialog cannot be cancelled, the button is the only way out, and it
			// always leads back to the start screen.
			dialog.setCancelable(false);
			Button choiceButton = (Button) dialog.findViewById(R.id.buttonNo);
			TextView textEncDec = (TextView) dialog.findViewById(R.id.textEncDecMsg);
			Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/futura_c.otf");
			textEncDec.setTypeface(font);
			textEncDec.setTextSize(25f);
			choiceButton.setTypeface(font);
			choiceButton.setTextSize(25f);

			textEncDec.setText(R.string.session_expired);
			choiceButton.setText(R.string.back_to_login);
			choiceButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity.getApplicationContext(), StartActivity.class);
					// CLEAR_TOP removes the activities above an existing StartActivity instead of
					// stacking a new one on top of them.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
					dialog.cancel();
					activity.finish();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Acts only while appIsInBackground is set. If quitonbackground is enabled it returns to
	 * StartActivity and finishes this activity; otherwise it just clears the flag, so later calls
	 * do nothing.
	 */
	public static void backToLoginIfQuitOnBackground(final Activity activity) {
		// go back to login
		if (GlobalVar.appIsInBackground) {
			QIDSettings settings = new QIDSettings();
			settings.loadSettings(activity.getApplicationContext());
			if (settings.quitonbackground) {
				Intent intent = new Intent(activity.getApplicationContext(), StartActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
				activity.finish();
			} else {
				appIsInBackground = false;
			}
		}
	}

	/**
	 * Asks ActivityManager for the single topmost running task and returns true when that task's
	 * top activity belongs to a different package. An empty task list yields false.
	 */
	public static boolean isApplicationSentToBackground(final Context context) {
		boolean isInBackground = false; // it is NOT in background when NO
										// activities are launched
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				// the top activity belongs to another package
				isInBackground = true;
			}
		}
		return isInBackground;
	}

	public static boolean hasTelephony(final Context context) {
		// check if device is phone, tablet, mp3 etc
		boolean hasTelephony;
		PackageManager pm = context.getPackageManager();
		hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		return hasTelephony;
	}

	public static char[] CHARSET_BASICSYMBOLS = "$.,!%^*".toCharArray();
	public static ArrayList<String> allTagsList = new ArrayList<String>();

	static String settingsFileName = "settings.dat";

	static String tagsSeparator = ",";

	static byte[] KK;
	static byte[] _dbrrk;

	// [ISSUERICON]|[ISSUERDOMAIN]
	public static ArrayList<String> retrieveIssuerListData() {
		ArrayList<String> data = new ArrayList<String>();
		data.add("facebook|www.facebook.com");
		data.add("dropbox|www.dropbox.com");
		return data;
	}

	static int validTimedriftInDays = 7; // time driftings higher than these
											// amount of days are not admitted

	static int vibrationLength = 50; // ms

	/**
	 * Premium requires the saved expiry date, sync user and sync password to all be non-empty;
	 * whether that date has passed is left to checkPremiumExpiration.
	 */
	public static boolean checkIfPremium(Context context) {
		boolean isPremium = false;
		QIDSettings settings = new QIDSettings();
		settings.loadSettings(context);
		if ((!settings.syncexpirydate.isEmpty()) && !settings.syncuser.isEmpty() && !settings.syncpassword.isEmpty()) {
			isPremium = true;
		}
		return isPremium;
	}

	/**
	 * Both today and the expiry pass through the same yyyyMMdd format, so the time of day drops
	 * out and DataOper.getDateDiffDays compares whole days. If the stored expiry does not parse,
	 * the exception is printed and 0 is returned.
	 */
	public static int checkPremiumExpiration(Context context) {
		int daysLeft = 0;
		QIDSettings settings = new QIDSettings();
		settings.loadSettings(context);
		final String expDate = settings.syncexpirydate;
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		final String nowDate = sdf.format(cal.getTime());
		Date nowTime = new Date();
		Date expTime = new Date();
		try {
			expTime = sdf.parse(expDate);
			nowTime = sdf.parse(nowDate);
			long diff = DataOper.getDateDiffDays(nowTime, expTime);
			daysLeft = (int) diff;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return daysLeft;
	}

	/**
	 * Blanks exactly the three fields that checkIfPremium tests, so it reports false afterwards;
	 * the method always returns true.
	 */
	public static boolean debug_deletePremium(final Context context) {
		QIDSettings settings = new QIDSettings();
		settings.loadSettings(context);
		settings.syncuser = "";
		settings.syncpassword = "";
		settings.syncexpirydate = "";
		settings.saveSettings(context);
		return true;
	}

	/**
	 * Each call yields a new random UUID in its hyphenated string form, encoded by
	 * CryptoOper.JNIB64Encode from bytes in the platform default charset. An empty string is
	 * returned if UUID generation throws.
	 */
	public static String generateAppID() {
		String uuidStr;
		try {
			// random UUID, base64 encoded below
			UUID uuid = UUID.randomUUID();
			uuidStr = uuid.toString();
		} catch (Exception e) {
			return "";
		}
		return CryptoOper.JNIB64Encode(uuidStr.getBytes());

	}
}
