package org.renbevan;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.gt50.CryptoOper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.renbevan.types.CardType;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SyncOper {
	/**
	 * Flipped by each tap on the right-hand icon of the master-password field in getNewKeys: set
	 * true when that tap switched the field to masked input and false when it revealed the text;
	 * being static, the state carries over to the next dialog.
	 */
	static boolean passVisibility = false;
	/**
	 * Sent as synctmapp in STEP11 when the settings hold no last-sync time; it has the
	 * 14-character yyyyMMddHHmmss layout that doSync passes to convertStringToDate for server and
	 * local times.
	 */
	public static String normalizationDate = "20000101000000";
	public static String defaultUserAgent = "QID Android Requestor";
	/**
	 * Chosen per run by doSync; when true a progress dialog is shown and most server errors are
	 * reported in dialogs, when false they mostly go only to the sync log.
	 */
	public static boolean manualSync = false;
	/**
	 * Session values: user, pwd, sync_appID and lastSync come from the saved settings in
	 * initBasicSyncStuff, sessionTrid is generated there once per run and sent as trid with every
	 * step, and currentUTCServerTime is taken from the STEP11 reply and stored as the sync time of
	 * each card saved as synced.
	 */
	private static String sync_appID = "", user = "", pwd = "", lastSync = "", sessionTrid = "", currentUTCServerTime = "";
	/**
	 * Single endpoint for every step; the steps are told apart only by the oper form field.
	 */
	private static String syncServerAddress = "https://syncserver.example/sync-dev/sync.php";
	private static String sync_protoVer = "2.3";
	/**
	 * Challenge answers computed after STEP11 and sent as response and responsekk in the later
	 * steps: the first from the decrypted database key, the second from GlobalVar.KK;
	 * getNewKeysFinalStep recomputes both, the second from the newly derived KK.
	 */
	private static String challResponse = "", challResponseKK = "";
	/**
	 * First field of the string doPost returns: EXCEPTION when the request threw one of the caught
	 * exceptions, SERVER_RESPONSE when a non-empty body arrived.
	 */
	private static String retTypeException = "EXCEPTION", retTypeServerRes = "SERVER_RESPONSE";
	/**
	 * Values of the oper form field, one per protocol step.
	 */
	private static String syncSTEP11 = "STEP11", syncSTEP21 = "STEP21", syncSTEP31 = "STEP31", syncSTEP41 = "STEP41", syncSTEP51 = "STEP51", syncSTEP91 = "STEP91";
	/**
	 * Connection and read timeouts in milliseconds, both 10 seconds, applied to the HttpClient in
	 * doPost.
	 */
	private static int timeoutConnection = 10000;
	private static int timeoutSocket = 10000;
	
	/**
	 * XML element names readXML keeps and getValue looks up; srvcardCardID, srvcardTm and
	 * srvcardCommand hold the same strings as tagCardid, tagTm and tagCommand, so they read the
	 * same parsed entries.
	 */
	private static String tagOper = "oper", tagTrid = "trid", tagChallenge = "challenge", tagCurrtmsrv = "currtmsrv", tagErr = "err", tagErrmsg = "errmsg", 
						  tagLastsynctr = "lastsynctr", tagExpiry = "expiry", tagFlagstatus = "flag-status", tagEncDBRRK = "encDBRRK", tagRS1 = "RS1", tagCardid = "cardid", 
						  tagTm = "tm", tagAckCardid = "ack-cardid", tagAckCommand = "ack-command", tagAckSynctm = "ack-synctm", tagAckErrmsg = "ack-errmsg", 
						  tagAbkCommand = "abk-command", tagAbkErrmsg = "abk-errmsg", tagAbkWarning = "abk-warning", tagAckresponseKK = "ackresponsekk",
						  tagRemcards = "remcards", tagCommand = "command", srvcardCardID = "cardid", srvcardValue = "val", srvcardSize = "size",
						  srvcardHash = "hash", srvcardTm = "tm", srvcardCommand = "command", tagAckresponse = "ackresponse", tagAckRS1 = "ack-RS1";
	/**
	 * Parallel lists holding the last parsed reply: entry i of xmlValue is the text of the element
	 * named by entry i of xmlNode; readXML clears both before every parse.
	 */
	private static ArrayList<String> xmlNode = new ArrayList<String>();
	private static ArrayList<String> xmlValue = new ArrayList<String>();
	/**
	 * Parallel lists built by loadAllSyncCards: cardsFileName.get(i) is the file that cards.get(i)
	 * was loaded from, and doSTEP31 walks both by the same index.
	 */
	private static ArrayList<String> cardsFileName = new ArrayList<String>();
	private static ArrayList<CardType> cards = new ArrayList<CardType>();
	public static String syncSTEP12 = "STEP12", syncSTEP22 = "STEP22", syncSTEP32 = "STEP32", syncSTEP42 = "STEP42", syncSTEP52 = "STEP52", syncSTEP92 = "STEP92";
	/**
	 * Values of ack-command in a STEP31 reply: S marks a synced card, D a delete the server
	 * accepted, E a hash that differs on the server side.
	 */
	public static String srvRespS = "S", srvRespC = "C";
	private static String srvRespD = "D", srvRespE = "E";
	/**
	 * File names whose server delete was acknowledged in STEP31; they are removed from storage
	 * only in doSTEP51 after a successful close, so an aborted run leaves every local file in
	 * place. initBasicSyncStuff clears the list for each run.
	 */
	private static ArrayList<String> cardsToDeleteFilename = new ArrayList<String>();
	/**
	 * Challenge text from STEP11, kept so getNewKeysFinalStep can answer it again with the new
	 * key.
	 */
	private static String challengeFromSyncSrv = "";
	/**
	 * Abort flag shared by all steps: reset by doSync, set by any failed check, and tested before
	 * each next step starts and between card uploads.
	 */
	private static boolean stopSync = false;
	private static String dialogErrMessage = "";
	/**
	 * Internal file that getSyncDataFromCard overwrites with a normalized copy of each card before
	 * encoding it.
	 */
	private static String tmpCardToSync = "tmpCardToSync";
	/**
	 * Positions in the three-element list returned by getSyncDataFromCard.
	 */
	private static int normCardContent = 0, normCardMD5 = 1, normCardSize = 2;
	/**
	 * Activity of the current run, set in doSync's onPreExecute; doPost reads its certificate
	 * assets and the dialogs are built on it, so doPost works only after doSync has set it.
	 */
	private static Activity callerAct;
	private static int errCode = 0, errMsg = 1;
	/**
	 * Name of the log file in the app files directory; the two tags below start each log line.
	 */
	private static String syncLogFileName = "lastsync.log";
	private static String syncLogTagERROR = "ERR";
	private static String syncLogTagMSG = "MSG";
	/**
	 * Exists only during a manual sync; each path that ends a manual run dismisses it.
	 */
	private static ProgressDialog manualSyncPD; 
	private static boolean settingsPremiumExpired = false;
	
	/**
	 * Starts a sync run with STEP11. onPreExecute runs on the UI thread, records the activity,
	 * shows the progress dialog for a manual run, resets the log and loads settings and cards;
	 * doInBackground only posts; onPostExecute validates the reply, stores the server time and
	 * expiry, computes both challenge answers and calls doSTEP21. A failed check sets stopSync,
	 * dismisses the dialog and ends the run.
	 */
	public static void doSync(final Context c, final Activity a, boolean isManual) {
		if (isManual) {
			manualSync = true;
		} else {
			manualSync = false;
		}
		// Reset so that an abort in a previous run does not block this one.
		stopSync = false;
		new AsyncTask<Void, Void, Void>() {
			// Written by doInBackground and read by onPostExecute, which AsyncTask runs after it.
			String responseType = "", responseBuffer = "";
		    @Override
		    protected void onPreExecute() {
		    	callerAct = a;
		    	if (manualSync) {
		    		manualSyncPD = new ProgressDialog(a);
		    		manualSyncPD.setMessage("Sync in progress...");
		    		manualSyncPD.setCancelable(false);
		    		manualSyncPD.setIndeterminate(true);
		    		manualSyncPD.show();
		    	}
		    	initSyncLogFile(c);
		    	writeToSyncLogFile(c, syncLogTagMSG, "Sync Start!");
		    	// A result of zero or less is only flagged and logged; it does not stop the run.
		    	if (GlobalVar.checkPremiumExpiration(c) <= 0) {
		    		settingsPremiumExpired = true;
		    		writeToSyncLogFile(c, syncLogTagMSG, "premium service is expired in settings value...");
		    	}
		    	// Calling cancel(true) here, before doInBackground starts, keeps the task from
		    	// posting and from reaching onPostExecute, so the chain stops without any request
		    	// being sent.
		    	if (!initBasicSyncStuff(c)) {
		    		writeToSyncLogFile(c, syncLogTagERROR, "Problem during init basics stuff!");
		    		dialogErrMessage = c.getResources().getString(R.string.syncback_genericpresyncerr);
		    		cancel(true);
		    		if (manualSync) {
		    			if (manualSyncPD != null) manualSyncPD.dismiss();
		    		}
		    	}
		    }
		    @Override
			protected Void doInBackground(Void... arg0) {
		    	// STEP11 carries the credentials, the last sync time (or normalizationDate) and
		    	// the device's current UTC time so the server time in the reply can be compared
		    	// with it.
		    	writeToSyncLogFile(c, syncLogTagMSG, "Try " + syncSTEP11);
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("protover", sync_protoVer));
				params.add(new BasicNameValuePair("oper", syncSTEP11));
				params.add(new BasicNameValuePair("trid", sessionTrid));
				params.add(new BasicNameValuePair("user", user));
				params.add(new BasicNameValuePair("pwd", pwd));
				params.add(new BasicNameValuePair("appid", sync_appID));
				params.add(new BasicNameValuePair("synctmapp", lastSync));
				params.add(new BasicNameValuePair("currtmapp", DataOper.getCurrentUTCDateTime()));
				// doPost always returns "type|body" and each part goes through stripString; the
				// limit -1 keeps an empty body (an empty server reply) as s[1].
				String[] s = doPost(params).split("\\|", -1);
				responseType = s[0];
				responseBuffer = s[1];
				return null;
			}
		    @Override
		    protected void onPostExecute(Void result) {
		    	// A transport failure is shown in a dialog only on a manual run; an automatic run
		    	// just logs it.
		    	if (responseType.equals(retTypeException)) {
		    		if (manualSync) {
		    			if (manualSyncPD != null) manualSyncPD.dismiss();
		    			CustomDialogs.infoDialog(a, a.getString(R.string.syncback_cannotcntsrv), a.getString(R.string.ok));
		    		} else writeToSyncLogFile(c, syncLogTagERROR, "Unable to contact Sync Server!");
		    		cancel(true);
		    		return;
		    	}
		    	// Parses the reply into the shared lists; checkServerSyncError then returns true
		    	// for any nonzero or missing err except 92.
		    	readXML(responseBuffer);
		    	if (checkServerSyncError(callerAct, manualSync)) {
		    		stopSync = true;
		    	}
		    	if (!stopSync) {
		    		// IF S11 OKAY, LOAD NEW SYNC-NEEDED INFO + ADVICE USER IF SRV CLOCK IS OUT OF SYNC.
		    		if (getValue(tagCurrtmsrv).contentEquals("")) {
		    			stopSync = true;
		    			writeToSyncLogFile(c, syncLogTagERROR, "tagCurrtmsrv is void...");
		    		} else {
		    			// Minutes between the server time and the device's UTC time, both parsed
		    			// as yyyyMMddHHmmss; a gap of 120 or more shows a clock warning and stops
		    			// the run, while the remaining checks below still execute and log.
		    			long localServerGAPmin = DataOper.getDateDiffMinutes(DataOper.convertStringToDate(getValue(tagCurrtmsrv), "yyyyMMddHHmmss"), DataOper.convertStringToDate(DataOper.getCurrentUTCDateTime(), "yyyyMMddHHmmss"));
		    			if (localServerGAPmin >= 120) {
			    			CustomDialogs.infoDialog(callerAct, c.getString(R.string.syncback_localtimeerr), c.getString(R.string.ok));
			    			stopSync = true;
			    			writeToSyncLogFile(c, syncLogTagERROR, "The GAP between local and server time is more than 120 mins!");
			    		}
		    			// A missing expiry stops the run without a log line.
		    			if (getValue(tagExpiry).contentEquals("")) {
		    				stopSync = true;
		    			} else {
		    				// EXPIRY DATE CONTROL
		    				String expiryDate = getValue(tagExpiry);
		    				// The expiry must start with a year from 2015 to 3000 and be exactly
		    				// 14 characters long; a 14-digit value beginning 2030 passes and is
		    				// saved to the settings, one beginning 2014 is rejected.
		    				String year = expiryDate.substring(0, 4);
		    				if (Integer.valueOf(year) > 3000 || Integer.valueOf(year) < 2015) {
		    					writeToSyncLogFile(c, syncLogTagERROR, "Something is wrong with Premium Expiration Date!");
		    					stopSync = true;
		    				}
		    				if (expiryDate.length() != 14) {
		    					writeToSyncLogFile(c, syncLogTagERROR, "Sync Server Expiry Premium date is not in correct format (!?)");
		    					stopSync = true;
		    				}
			    			// Settings are loaded first and saved back, so only syncexpirydate
			    			// changes.
			    			if (!stopSync) {
				    			QIDSettings set = new QIDSettings();
				    			set.loadSettings(c);
				    			set.syncexpirydate = expiryDate;
				    			set.saveSettings(c);
			    			}
		    			}
			    		// SET cards to N (isNew)
				    	if (!setCardsSyncStatusN()) {
				    		stopSync = true;
				    		writeToSyncLogFile(c, syncLogTagERROR, "info-app id is N but something's wrong while set all cards syncStatus to N...");
				    	}
				    	// CHECK challenge
				    	if (getValue(tagChallenge).contentEquals("")) {
				    		stopSync = true;
				    		writeToSyncLogFile(c, syncLogTagERROR, tagChallenge + " is void!");
				    	}
				    	// SET currentUTCServerTime
				    	if (!getValue(tagCurrtmsrv).contentEquals("")) {
				    		currentUTCServerTime = getValue(tagCurrtmsrv);
				    	} else {
				    		stopSync = true;
				    		writeToSyncLogFile(c, syncLogTagERROR, tagCurrtmsrv + " is void!");
				    	}
		    		}
		    	}
		    	// Both challenge answers are computed here on the UI thread before STEP21 is
		    	// started.
		    	if (!stopSync) {
		    		writeToSyncLogFile(c, syncLogTagMSG, syncSTEP11 + " Success...");
		    		challengeFromSyncSrv = getValue(tagChallenge);
		    		// The database key is decrypted with KK only long enough to answer the
		    		// challenge, then its bytes are overwritten with zeros.
		    		byte[] dbrrk = CryptoOper.JNIDecryptAES256(GlobalVar._dbrrk, GlobalVar.KK);
		    		challResponse = CryptoOper.JNISyncResponseToChallenge(getValue(tagChallenge), dbrrk);
		    		Arrays.fill(dbrrk, (byte) 0);
		    		challResponseKK = CryptoOper.JNISyncResponseToChallenge(getValue(tagChallenge), GlobalVar.KK);
					doSTEP21(c);
		    	} else {
		    		if (manualSync) {
		    			if (manualSyncPD != null) manualSyncPD.dismiss();
		    		}
		    		cancel(true);
		    	}
		    }
		}.execute();
	}
	
	/**
	 * Sends the challenge answers together with the encrypted database key and the stored RS1
	 * file, both Base64-encoded. The reply is parsed in the background; in onPostExecute a nonzero
	 * err stops the chain, and err 92 first opens the master-password dialog with the RS1 the
	 * server returned, whose flow then continues in getNewKeysFinalStep apart from this chain.
	 */
	public static void doSTEP21(final Context c) {
		new AsyncTask<Void, Void, Void>() {
			String responseType, responseBuffer;
		    @Override
		    protected void onPreExecute() {
		    	writeToSyncLogFile(c, syncLogTagMSG, "Try " + syncSTEP21);
		    }
		    @Override
			protected Void doInBackground(Void... arg0) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("protover", sync_protoVer));
				params.add(new BasicNameValuePair("oper", syncSTEP21));
				params.add(new BasicNameValuePair("trid", sessionTrid));
				params.add(new BasicNameValuePair("user", user));
				params.add(new BasicNameValuePair("pwd", pwd));
				params.add(new BasicNameValuePair("appid", sync_appID));
				params.add(new BasicNameValuePair("response", challResponse));
				params.add(new BasicNameValuePair("responsekk", challResponseKK));
				params.add(new BasicNameValuePair("encDBRRK", CryptoOper.JNIB64Encode(GlobalVar._dbrrk)));
				params.add(new BasicNameValuePair("RS1", CryptoOper.JNIB64Encode(DataOper.loadInternalFile(DataOper.file_rs1, c))));
				
				String[] s = doPost(params).split("\\|", -1);
				responseType = s[0];
				responseBuffer = s[1];
				readXML(responseBuffer);
				return null;
			}
		    @Override
		    protected void onPostExecute(Void result) {
		    	if (checkServerSyncError(callerAct, manualSync)) {
		    		stopSync = true;
		    	}
		    	// A missing err reads as an empty string and so also counts as nonzero here.
		    	if (!getValue(tagErr).equals("0")) {
		    		// Only code 92 reaches this point with stopSync still false, since
		    		// checkServerSyncError stops on every other nonzero or missing code.
		    		if (!stopSync) {
		    			if (getValue(tagErr).equals("92")) {
							getNewKeys(getValue(tagRS1), c);
						}
		    			stopSync = true;
		    		}
				}
		    	if (!stopSync) {
		    		writeToSyncLogFile(c, syncLogTagMSG, syncSTEP21 + " Success...");
		    		doSTEP31(c);
		    	} else {
		    		if (manualSync) {
		    			if (manualSyncPD != null) manualSyncPD.dismiss();
		    		}
		    		writeToSyncLogFile(c, syncLogTagERROR, "Error. Sync was stopped!");
		    		cancel(true);
		    	}
		    }
		}.execute();
	}
	
	/**
	 * Uploads the local cards one STEP31 request at a time and then downloads the server's cards
	 * with STEP41, all inside doInBackground. With no local cards a single request with remcards 0
	 * is sent; otherwise each card is sent with remcards equal to the cards still to go, counting
	 * itself. The request content depends on the card's sync status, and the ack-command of each
	 * reply decides whether the card is scheduled for deletion or re-saved as synced.
	 * onPostExecute starts doSTEP51 only while stopSync is false.
	 */
	public static void doSTEP31(final Context c) {
		new AsyncTask<Void, Void, Void>() {
			String responseType, responseBuffer, wholeResponse;
			String[] splittedResponse;
		    @Override
		    protected void onPreExecute() {
		    	writeToSyncLogFile(c, syncLogTagMSG, "Try " + syncSTEP31 + "/" + syncSTEP41 + " : send & receive cards...");
		    }
		    @Override
			protected Void doInBackground(Void... arg0) {
				// CASE #1 User has no cards
				if (cardsFileName.size() == 0) {
					writeToSyncLogFile(c, syncLogTagMSG, "No local cards! Try a " + syncSTEP31 + " with no card...");
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("protover", sync_protoVer));
					params.add(new BasicNameValuePair("oper", syncSTEP31));
					params.add(new BasicNameValuePair("user", user));
					params.add(new BasicNameValuePair("pwd", pwd));
					params.add(new BasicNameValuePair("appid", sync_appID));
					params.add(new BasicNameValuePair("trid", sessionTrid));
					params.add(new BasicNameValuePair("response", challResponse));
					params.add(new BasicNameValuePair("responsekk", challResponseKK));
					params.add(new BasicNameValuePair("remcards", "0"));
					// The ack fields are sent as a single space in every STEP31 request.
					params.add(new BasicNameValuePair("ack", " "));
					params.add(new BasicNameValuePair("ackcmd", " "));
					params.add(new BasicNameValuePair("acktm", " "));
					params.add(new BasicNameValuePair("ackback", " "));
					params.add(new BasicNameValuePair("ackbackcmd", " "));
					params.add(new BasicNameValuePair("ackbacksynctm", " "));
					wholeResponse = doPost(params);
					splittedResponse = wholeResponse.split("\\|", -1);
					responseType = splittedResponse[0];
					responseBuffer = splittedResponse[1];
					readXML(responseBuffer);
					// In this no-card case a nonzero err is logged; in the per-card branches below
					// it only sets stopSync.
					if (!getValue(tagErr).equals("0")) {
						stopSync = true;
						writeToSyncLogFile(c, syncLogTagERROR, "SRV Err: " + getValue(tagErr) + " - " + getValue(tagErrmsg));
					}
				} else {
					// CASE #2 User has local cards
					for (int i = 0; i < cardsFileName.size(); i++) {
						// Once stopSync is set the remaining iterations do nothing, so no further
						// card is sent after a server error.
						if (!stopSync) {
							//WITHOUT CHECKING IF CARDFILENAME IS A REAL CARD (WE KNOW THAT)
							try {
								// Reloading the status from the card's file replaces the value
								// setCardsSyncStatusN put in memory; if the load throws, the
								// in-memory status stays.
								CardType temp = CardOper.loadTheCard(cardsFileName.get(i), CardOper.LOADCARD_MODE_LIGHT, c);
								cards.get(i).syncStatus = temp.syncStatus;
							} catch (Exception e) {
								Log.e("Exception", e.getMessage());
							}
							// The card id sent to the server is the file name up to its first dot,
							// for example abc for a file named abc.xyz.
							String cardid_notAFullCard = cardsFileName.get(i).split("\\.")[0];
							writeToSyncLogFile(c, syncLogTagMSG, syncSTEP31 + " with card: " + cardid_notAFullCard);
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("protover", sync_protoVer));
							params.add(new BasicNameValuePair("oper", syncSTEP31));
							params.add(new BasicNameValuePair("user", user));
							params.add(new BasicNameValuePair("pwd", pwd));
							params.add(new BasicNameValuePair("appid", sync_appID));
							params.add(new BasicNameValuePair("trid", sessionTrid));
							params.add(new BasicNameValuePair("response", challResponse));
							params.add(new BasicNameValuePair("responsekk", challResponseKK));
							// remcards counts this card and those after it: with three cards the
							// requests carry 3, 2 and 1.
							params.add(new BasicNameValuePair("remcards", String.valueOf(cardsFileName.size() - i)));
							params.add(new BasicNameValuePair("ack", " "));
							params.add(new BasicNameValuePair("ackcmd", " "));
							params.add(new BasicNameValuePair("acktm", " "));
							params.add(new BasicNameValuePair("ackback", " "));
							params.add(new BasicNameValuePair("ackbackcmd", " "));
							params.add(new BasicNameValuePair("ackbacksynctm", " "));
							
							// An empty or single-space status is handled like a new card.
							if (cards.get(i).syncStatus.equalsIgnoreCase(CardOper.syncStatusNEW) || cards.get(i).syncStatus.equals("") || cards.get(i).syncStatus.equals(" ")) {
								// New card
								params.add(new BasicNameValuePair("cardid", cardid_notAFullCard));
								params.add(new BasicNameValuePair("cardtm", cards.get(i).lastUpdate));
								params.add(new BasicNameValuePair("cardsynctm", cards.get(i).lastSynced));
								params.add(new BasicNameValuePair("cardcommand", cards.get(i).syncStatus.toUpperCase()));
								// Content, MD5 and size of the normalized card; all three are
								// empty strings when the card cannot be loaded or normalized.
								ArrayList<String> cardSyncData = getSyncDataFromCard(cardsFileName.get(i), c);
								String content = cardSyncData.get(normCardContent);
								String MD5 = cardSyncData.get(normCardMD5);
								String sizeC = cardSyncData.get(normCardSize);
								params.add(new BasicNameValuePair("cardval", content));
								params.add(new BasicNameValuePair("cardhash", MD5));
								params.add(new BasicNameValuePair("cardsize", sizeC));
								wholeResponse = doPost(params);
								splittedResponse = wholeResponse.split("\\|", -1);
								responseType = splittedResponse[0];
								responseBuffer = splittedResponse[1];
								readXML(responseBuffer);
								if (!getValue(tagErr).equals("0")) {
									stopSync = true;
								}
							} else if (cards.get(i).syncStatus.equalsIgnoreCase(CardOper.syncStatusDELETE)){
								// Delete card
								params.add(new BasicNameValuePair("cardid", cardid_notAFullCard));
								params.add(new BasicNameValuePair("cardtm", cards.get(i).lastUpdate));
								params.add(new BasicNameValuePair("cardsynctm", cards.get(i).lastSynced));
								params.add(new BasicNameValuePair("cardcommand", cards.get(i).syncStatus.toUpperCase()));
								ArrayList<String> cardSyncData = getSyncDataFromCard(cardsFileName.get(i), c);
								String MD5 = cardSyncData.get(normCardMD5);
								String sizeC = cardSyncData.get(normCardSize);
								// A delete sends no content, only the hash and size of the
								// normalized card; an E ack, meaning the server's hash differs, is
								// only logged.
								params.add(new BasicNameValuePair("cardval", ""));
								params.add(new BasicNameValuePair("cardhash", MD5));
								params.add(new BasicNameValuePair("cardsize", sizeC));
								wholeResponse = doPost(params);
								splittedResponse = wholeResponse.split("\\|", -1);
								responseType = splittedResponse[0];
								responseBuffer = splittedResponse[1];
								readXML(responseBuffer);
								if (!getValue(tagErr).equals("0")) {
									stopSync = true;
								} else {
									// Only a D ack schedules the local file for deletion; the file
									// stays until doSTEP51 succeeds.
									if (getValue(tagAckCommand).equalsIgnoreCase(srvRespD)) { // DELETE SUCCESS!
										cardsToDeleteFilename.add(cardsFileName.get(i));
									} else {
										if (getValue(tagAckCommand).equals(srvRespE)) { // different hash on server side
											writeToSyncLogFile(c, syncLogTagERROR, "Card " + getValue(srvcardCardID) + " in D status has a different hash ");
										}
									}
								}
							} else if (cards.get(i).syncStatus.equalsIgnoreCase(CardOper.syncStatusCHANGE)) {
								// Card in CHANGE status
								File cardF = new File(c.getFilesDir().getAbsolutePath() + "/" + cardsFileName.get(i));
								long cardLength = cardF.length();
								params.add(new BasicNameValuePair("cardid", cardid_notAFullCard));
								params.add(new BasicNameValuePair("cardtm", cards.get(i).lastUpdate));
								params.add(new BasicNameValuePair("cardsynctm", cards.get(i).lastSynced));
								params.add(new BasicNameValuePair("cardcommand", cards.get(i).syncStatus.toUpperCase()));

								byte[] tempByte = DataOper.loadInternalFile(cardsFileName.get(i), c);
								if (tempByte.length == 0) {
									Log.e("cardContent", "is empty");
								}
								ArrayList<String> cardSyncData = getSyncDataFromCard(cardsFileName.get(i), c);
								String content = cardSyncData.get(normCardContent);
								String MD5 = cardSyncData.get(normCardMD5);
								String sizeC = cardSyncData.get(normCardSize);
								params.add(new BasicNameValuePair("cardval", content));
								params.add(new BasicNameValuePair("cardhash", MD5));
								params.add(new BasicNameValuePair("cardsize", sizeC));
								wholeResponse = doPost(params);
								splittedResponse = wholeResponse.split("\\|", -1);
								responseType = splittedResponse[0];
								responseBuffer = splittedResponse[1];
								readXML(responseBuffer);
								if (!getValue(tagErr).equals("0")) {
									stopSync = true;
								} else {
									// An E ack leaves a changed card untouched; S rewrites it with
									// the server's tm, the STEP11 server time and sync status, and
									// D schedules its deletion.
									if (!getValue(tagAckCommand).equalsIgnoreCase(srvRespE)) {
										if (getValue(tagAckCommand).equals(srvRespD)) { // DELETE SUCCESS!
											cardsToDeleteFilename.add(cardsFileName.get(i));
										} else {
											if (getValue(tagAckCommand).equals(srvRespS)) { //S: sync success
												try {
													CardType syncedCard = CardOper.loadTheCard(cardsFileName.get(i), CardOper.LOADCARD_MODE_FULL, c);
													CardOper.saveTheCard(cardsFileName.get(i), syncedCard, c, "fromSyncServer", getValue(srvcardTm), currentUTCServerTime, CardOper.syncStatusSYNC);
												} catch (Exception e) {
													writeToSyncLogFile(c, syncLogTagERROR, "Error while updating card status and timestamps!");
												}
											} 
										}
									}
								}
							} else if (cards.get(i).syncStatus.equalsIgnoreCase(CardOper.syncStatusSYNC)){
								// Card in SYNC status
								params.add(new BasicNameValuePair("cardid", cardid_notAFullCard));
								params.add(new BasicNameValuePair("cardtm", cards.get(i).lastUpdate));
								params.add(new BasicNameValuePair("cardsynctm", cards.get(i).lastSynced));
								params.add(new BasicNameValuePair("cardcommand", cards.get(i).syncStatus.toUpperCase()));
								byte[] tempByte = DataOper.loadInternalFile(cardsFileName.get(i), c);
								if (tempByte.length == 0) {
									Log.e("cardContent", "is empty");
								}
								ArrayList<String> cardSyncData = getSyncDataFromCard(cardsFileName.get(i), c);
								String content = cardSyncData.get(normCardContent);
								String MD5 = cardSyncData.get(normCardMD5);
								String sizeC = cardSyncData.get(normCardSize);
								params.add(new BasicNameValuePair("cardval", content));
								params.add(new BasicNameValuePair("cardhash", MD5));
								params.add(new BasicNameValuePair("cardsize", sizeC));
								wholeResponse = doPost(params);
								splittedResponse = wholeResponse.split("\\|", -1);
								responseType = splittedResponse[0];
								responseBuffer = splittedResponse[1];
								readXML(responseBuffer);
								if (!getValue(tagErr).equals("0")) {
									stopSync = true;
								} else {
									// For a card already in sync status only a D ack has an
									// effect.
									if (getValue(tagAckCommand).equals(srvRespE)) {
										// different hash on server side: ignored
									} else if (getValue(tagAckCommand).equals(srvRespD)) { // DELETE SUCCESS!
										cardsToDeleteFilename.add(cardsFileName.get(i));
									}
								}
							}
						}
					} // for
				}// else
				// The STEP41 download runs here too, off the main thread; an err other than 0 or a
				// failed download stops the sync.
				if (!stopSync) {
					stopSync = !getValue(tagErr).equals("0") || !getRemainingCardsFromServer(c);
				}
			return null;
			}
		    @Override
		    protected void onPostExecute(Void result) {
		    	// On a stop only the progress dialog is closed; no STEP51 is sent.
		    	if (!stopSync) {
		    		writeToSyncLogFile(c, syncLogTagMSG, "... Success!!");
		    		doSTEP51(c);
				} else {
					if (manualSync) {
		    			if (manualSyncPD != null) manualSyncPD.dismiss();
		    		}
				}
		    }
		}.execute();
	}
	
	/**
	 * Closes the transaction with STEP51. Only an err of 0 in the reply leads to the local
	 * changes: deleting the acknowledged files, setting GlobalVar.autoSyncDone, recording the
	 * current UTC time as lastsync, reloading the in-memory cards and recreating the caller
	 * activity. The progress dialog is dismissed either way.
	 */
	private static void doSTEP51(final Context c) {
		new AsyncTask<Void, Void, Void>() {
			String responseType, responseBuffer;
			boolean endSyncOk = false;
		    @Override
		    protected void onPreExecute() {
		    	writeToSyncLogFile(c, syncLogTagMSG, "Try " + syncSTEP51 + ": closing sync process...");
		    }
		    @Override
			protected Void doInBackground(Void... arg0) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("protover", sync_protoVer));
				params.add(new BasicNameValuePair("oper", syncSTEP51));
				params.add(new BasicNameValuePair("trid", sessionTrid));
				params.add(new BasicNameValuePair("user", user));
				params.add(new BasicNameValuePair("pwd", pwd));
				params.add(new BasicNameValuePair("appid", sync_appID));
				params.add(new BasicNameValuePair("response", challResponse));
				String wholeResponse = doPost(params);
				String[] splittedResponse = wholeResponse.split("\\|", -1);
				responseType = splittedResponse[0];
				responseBuffer = splittedResponse[1];
				readXML(responseBuffer);
				if (getValue(tagErr).equals("0")) {
					endSyncOk = true;
				}
				return null;
			}
		    @Override
		    protected void onPostExecute(Void result) {
		    	if (manualSync) {
		    		if (manualSyncPD != null) manualSyncPD.dismiss();
		    	}
		    	if (endSyncOk) {
		    		// DELETE + UPDATE SETTINGS...
			    	for (int i = 0; i < cardsToDeleteFilename.size(); i++) {
			    		DataOper.delInteralFile(cardsToDeleteFilename.get(i), c);
			    	}
			    	GlobalVar.autoSyncDone = true;
			    	QIDSettings set = new QIDSettings();
	    			set.loadSettings(c);
	    			set.lastsync = DataOper.getCurrentUTCDateTime();
	    			set.saveSettings(c);
	    			MemCardsOper.loadMemCards(c);
			    	callerAct.recreate();
			    	CustomToast.show(c, R.string.syncback_complete, CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
			    	writeToSyncLogFile(c, syncLogTagMSG, "Sync completed!");
		    	}
		    }
		}.execute((Void[]) null);
	}
	
	/**
	 * Sends STEP91 with the session identity only; the reply is parsed but not checked.
	 * getNewKeysFinalStep calls it once the key change has been tried, whatever its outcome.
	 */
	private static void doSTEP91(final Context c) {
		new AsyncTask<Void, Void, Void>() {
			String responseType, responseBuffer;
		    @Override
		    protected void onPreExecute() {
		    }
		    @Override
			protected Void doInBackground(Void... arg0) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("protover", sync_protoVer));
				params.add(new BasicNameValuePair("oper", syncSTEP91));
				params.add(new BasicNameValuePair("trid", sessionTrid));
				params.add(new BasicNameValuePair("user", user));
				params.add(new BasicNameValuePair("pwd", pwd));
				params.add(new BasicNameValuePair("appid", sync_appID));
				String wholeResponse = doPost(params);
				String[] splittedResponse = wholeResponse.split("\\|", -1);
				responseType = splittedResponse[0];
				responseBuffer = splittedResponse[1];
				readXML(responseBuffer);
				return null;
			}
		    @Override
		    protected void onPostExecute(Void result) {
		    	if (manualSync) {
		    		if (manualSyncPD != null) manualSyncPD.dismiss();
		    	}
		    }
		}.execute((Void[]) null);
	}
	
	/**
	 * Posts the form fields to the sync server and returns "type|body" with both parts passed
	 * through DataOper.stripString: SERVER_RESPONSE and the body on a non-empty reply, an empty
	 * type on an empty reply, and EXCEPTION with the exception message when one of the caught
	 * exceptions is thrown. The server certificate is checked against the two certificates in the
	 * app assets.
	 */
	private static String doPost(List<NameValuePair> params) {
		String responseBody = "";
		String responseType = "";
		// Relaxing the thread policy keeps StrictMode from rejecting network access on the
		// calling thread.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		try {
			// An in-memory key store holds only the two certificates read from the assets, under
			// the aliases ca and caSS; both SSL setups below trust it.
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream caInput = new BufferedInputStream(callerAct.getAssets().open("qid_ca.pem"));			
			Certificate caCert = cf.generateCertificate(caInput);
			
			InputStream caInput2 = new BufferedInputStream(callerAct.getAssets().open("qid_syncserver.pem"));
			Certificate caCert2 = cf.generateCertificate(caInput2);
			
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", caCert);
			keyStore.setCertificateEntry("caSS", caCert2);
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);
	        SSLContext context = SSLContext.getInstance("TLS");
	        context.init(null, tmf.getTrustManagers(), null);
	        // The POST is sent by the DefaultHttpClient below, whose https scheme on port 443 uses
	        // this factory built from the same key store.
	        SSLSocketFactory sf = new SSLSocketFactory(keyStore);
			URL url = new URL(syncServerAddress);
	        HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
	        urlConnection.setSSLSocketFactory(context.getSocketFactory());
			
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("https", sf, 443));

			ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
			DefaultHttpClient client = new DefaultHttpClient(cm, httpParameters);
			// Sets the default hostname verifier for every HttpsURLConnection in the process, not
			// just for this request.
			HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);	
			
			HttpPost post = new HttpPost(syncServerAddress);
			
			post.setEntity(new UrlEncodedFormEntity(params));
			// Blocking network call; every caller reaches it from a doInBackground.
			HttpResponse response = client.execute(post);
			HttpEntity entity = response.getEntity();
			responseBody = EntityUtils.toString(entity);
			// An empty body leaves the type empty, so the callers' EXCEPTION check does not fire
			// and parsing the empty body yields no values.
			if (!responseBody.equals("")) responseType = retTypeServerRes;
		} catch (IOException e) {
			e.printStackTrace();
			responseType = retTypeException;
			responseBody = e.getMessage();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			responseType = retTypeException;
			responseBody = e.getMessage();
		} catch (KeyManagementException e) {
			e.printStackTrace();
			responseType = retTypeException;
			responseBody = e.getMessage();
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			responseType = retTypeException;
			responseBody = e.getMessage();
		} catch (CertificateException e) {
			e.printStackTrace();
			responseType = retTypeException;
			responseBody = e.getMessage();
		} catch (KeyStoreException e) {
			e.printStackTrace();
			responseType = retTypeException;
			responseBody = e.getMessage();
		}
		return DataOper.stripString(responseType) + "|" + DataOper.stripString(responseBody);
	}
	
	/**
	 * Pulls through the reply and stores, in document order, the text of each element whose name
	 * is in the recognized set; other elements are skipped but their children are still visited.
	 * nextText leaves the parser on the element's end tag, whose name is the same, so the later
	 * checks in the same pass see that name and, as all checked names differ, each element is
	 * stored once. A parse error, including a recognized element that holds child elements, ends
	 * the loop and keeps what was stored before it. The return value is always 0.
	 */
	private static int readXML(String xml) {
		xmlNode.clear();
		xmlValue.clear();
		XmlPullParser xmlPullParser = Xml.newPullParser();
		try {
			xmlPullParser.setInput(new StringReader(xml));
			
			int eventType = xmlPullParser.getEventType(); 
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				if (eventType == XmlPullParser.START_TAG) 
				{
					if (xmlPullParser.getName().equals(tagOper)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagTrid)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagErr)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagErrmsg)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagChallenge)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagCurrtmsrv)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagLastsynctr)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagExpiry)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagFlagstatus)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagCardid)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagTm)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagCommand)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagEncDBRRK)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagRS1)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagAckRS1)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagAckCardid)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagAckCommand)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagAckSynctm)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagAckErrmsg)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagAbkCommand)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagAbkErrmsg)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagAbkWarning)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagRemcards)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(srvcardSize)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(srvcardHash)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(srvcardValue)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagAckresponse)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
					if (xmlPullParser.getName().equals(tagAckresponseKK)) {
						xmlNode.add(xmlPullParser.getName());
						xmlValue.add(xmlPullParser.nextText());
					}
				}
				eventType = xmlPullParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Prepares the static session state for a run: clears the pending deletions, creates a new
	 * transaction id, copies user, password, last sync time and app id from the saved settings and
	 * loads the cards to sync. It returns false when user, password or app id is empty, each case
	 * logged; the cards are loaded either way and their count does not affect the result.
	 */
	private static boolean initBasicSyncStuff(Context c) {
		boolean setAllOK = true;
		
		writeToSyncLogFile(c, syncLogTagMSG, "init basic sync stuff!");
		
		cardsToDeleteFilename.clear();
		// Transaction id: the millisecond clock followed by 10 random characters from
		// CryptoOper.CHARSET_AZ_09, new for every run.
		sessionTrid = Long.toString(System.currentTimeMillis()) + CryptoOper.randomString(CryptoOper.CHARSET_AZ_09, 10);
		writeToSyncLogFile(c, syncLogTagMSG, "sessionTrid is: " + sessionTrid);
		QIDSettings set = new QIDSettings();
		set.loadSettings(c);
		if (!set.syncuser.contentEquals("")) {
			user = set.syncuser;
		} else {
			writeToSyncLogFile(c, syncLogTagERROR, "no sync user in settings!");
			setAllOK = false;
		}
		if (!set.syncpassword.contentEquals("")) {
			pwd = set.syncpassword;
		} else {
			writeToSyncLogFile(c, syncLogTagERROR, "no sync password in settings!");
			setAllOK = false;
		}
		// With no saved last-sync time the server is sent normalizationDate instead.
		if (set.lastsync.isEmpty() && set.lastsync.equals("")) {
			lastSync = normalizationDate;
		} else {
			lastSync = set.lastsync;
		}
		if (!set.appid.contentEquals("")) {
			sync_appID = set.appid;
		} else {
			setAllOK = false;
			writeToSyncLogFile(c, syncLogTagERROR, "appid is void... Really!?");
		}
		
		loadAllSyncCards(c);
		return setAllOK;
	}
	
	/**
	 * Rebuilds the parallel cards and cardsFileName lists from every saved card. A card with an
	 * OTP part is taken only when its otp.BKE is 1; a card without one is always taken; a card
	 * that fails to load or loads as null is left out of both lists, so they stay aligned. Returns
	 * whether any card was taken.
	 */
	private static boolean loadAllSyncCards(Context c) {
		cards.clear();
		cardsFileName.clear();
		ArrayList<String> allTheCardsFilename = CardOper.getSavedCardList(c);
		boolean isSomethingToSync = false;
		
		int i;
		for (i = 0; i < allTheCardsFilename.size(); i++) {
			try {
				CardType temp = CardOper.loadTheCard(allTheCardsFilename.get(i), CardOper.LOADCARD_MODE_FULL, c);
				if (temp != null) {
					if (temp.otp.exist){	
						if (temp.otp.BKE == 1) {
							cards.add(temp);
							cardsFileName.add(allTheCardsFilename.get(i));
							isSomethingToSync = true;
						}
					} else {
						cards.add(temp);
						cardsFileName.add(allTheCardsFilename.get(i));
						isSomethingToSync = true;
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
		return isSomethingToSync;
	}
	
	/**
	 * Sets each loaded card's status to new except cards whose status equals syncStatusDELETE,
	 * which keep it; returns true in every case.
	 */
	private static boolean setCardsSyncStatusN() {
		int i;
		boolean setOk_Or_empty = true;
		for (i = 0; i < cards.size(); i++) {
			if (!cards.get(i).syncStatus.contentEquals(CardOper.syncStatusDELETE)) {
				cards.get(i).syncStatus = CardOper.syncStatusNEW;
			}
		}
		return setOk_Or_empty;
	}
	
	/**
	 * Returns the text of the last parsed element with this name, or an empty string when none was
	 * parsed, so an absent element and an empty one look the same. After a reply with two cardid
	 * elements, the second one's text is returned.
	 */
	private static String getValue(String inputNode) {
		int i;
		String value = "";
		for (i = 0; i < xmlNode.size(); i++) {
			if (xmlNode.get(i).equals(inputNode)) {
				value = xmlValue.get(i);
			}
		}
		return value;
	}
	
	/**
	 * Shows a dialog that the back button cannot dismiss, asking for the master password after the
	 * server answered STEP21 with err 92. OK checks the typed password with JNICheckMP against the
	 * stored RS1 and VK files; a result of 0 closes the dialog and starts getNewKeysFinalStep with
	 * the RS1 from the server, any other result shows a toast and keeps the dialog open. Cancel
	 * only closes it; the sync run has already stopped.
	 */
	private static void getNewKeys(final String RS1_from_server, final Context caller) {
		final Dialog dialog = new Dialog(callerAct);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.masterpassword_input_dialog);
		dialog.setCancelable(false);
		Button buttonOK 		= (Button) dialog.findViewById(R.id.buttonOk);
		Button buttonCanc 		= (Button) dialog.findViewById(R.id.buttonCancel);
		final EditText inputMP 	= (EditText) dialog.findViewById(R.id.editInput);
		TextView msgTitle 		= (TextView) dialog.findViewById(R.id.textMessage);
		Typeface customFont = Typeface.createFromAsset(callerAct.getAssets(), "fonts/futura_c.otf");
		msgTitle.setTypeface(customFont);
		msgTitle.setTextSize(18);
		buttonOK.setTypeface(customFont);
		buttonOK.setTextSize(25);
		buttonCanc.setTypeface(customFont);
		buttonCanc.setTextSize(25);
		msgTitle.setText(R.string.syncback_newdevice);
		inputMP.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The selection is read before the transformation changes so it can be put back
				// afterward.
				int start = inputMP.getSelectionStart();
				int end = inputMP.getSelectionEnd();
		        if (event.getAction() == MotionEvent.ACTION_UP) {
		            // Only a release within the width of the right compound drawable counts: with
		            // a 600-pixel field and a 48-pixel icon, x from 552 upward toggles visibility,
		            // and any other touch goes on to the normal handling.
		            if (event.getX() >= (inputMP.getWidth() - inputMP.getCompoundDrawables()[2].getBounds().width())) {
	                    if (passVisibility) {
	                    	    passVisibility = false;
	                    		inputMP.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_nosee, 0);
		                    	inputMP.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		                    	inputMP.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	                    } else {
	                    		passVisibility = true;
	                    		inputMP.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_see, 0);		                    	
	                            inputMP.setTransformationMethod(PasswordTransformationMethod.getInstance());
	                            inputMP.setTransformationMethod(PasswordTransformationMethod.getInstance());
	                    }
	                    inputMP.setSelection(start, end);
	                    return true;
		            }
		        }
				return false;
			}
		});
		buttonOK.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				byte[] derivedKK = new byte[32];
				if (CryptoOper.JNICheckMP(inputMP.getText().toString(), DataOper.loadInternalFile(DataOper.file_rs1, callerAct.getApplicationContext()), 
						DataOper.loadInternalFile(DataOper.file_vk, callerAct.getApplicationContext()), derivedKK) == 0) {
					dialog.cancel();
					getNewKeysFinalStep(inputMP.getText().toString(), RS1_from_server, caller);
				} else {
					CustomToast.show(callerAct, R.string.wrong_mb, CustomToast.TOAST_RED, Toast.LENGTH_SHORT);
				}
			}
		});
		buttonCanc.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	/**
	 * Derives new keys from the server RS1 and the master password, repeats STEP21 with answers
	 * made from them, and, when the server accepts the KK answer and returns an encrypted database
	 * key, replaces the key files and re-saves the cards and sync settings after the key change.
	 * The work runs in doInBackground; onPostExecute always sends STEP91, then reports a mismatch
	 * or offers a restart.
	 */
	private static void getNewKeysFinalStep(final String masterPwd, final String srvRS1, final Context c) {
		new AsyncTask<Void, Void, Void>() {
			boolean MPerror = false;
		    @Override
		    protected void onPreExecute() {}
		    @Override
			protected Void doInBackground(Void... arg0) {
		    		byte[] srvRS1Bytes = CryptoOper.JNIB64Decode(srvRS1);
		    		byte[] newRS1 = new byte[200];
					byte[] newKK = new byte[32];
					byte[] newVK = new byte[32];
					byte[] newRS1Len = new byte[1];
					CryptoOper.JNIUpdateCryptoKeys(srvRS1Bytes, masterPwd, masterPwd, newKK, newVK, newRS1, newRS1Len);
					// JNIUpdateCryptoKeys writes up to 200 RS1 bytes and their count in one byte,
					// read as unsigned: a stored byte of -56 means 200 bytes, and only that many
					// are copied into newRS1final.
					int newRS1LenInt = DataOper.unsignedByteToInt(newRS1Len[0]);
					byte newRS1final[] = new byte[newRS1LenInt]; 
					System.arraycopy(newRS1, 0, newRS1final, 0, newRS1LenInt);
					byte[] dbrrk = CryptoOper.JNIDecryptAES256(GlobalVar._dbrrk, GlobalVar.KK);
					// The database key answer still uses the current key, while the KK answer uses
					// the newly derived KK.
					challResponse = CryptoOper.JNISyncResponseToChallenge(challengeFromSyncSrv, dbrrk);
					Arrays.fill(dbrrk, (byte) 0);
					challResponseKK = CryptoOper.JNISyncResponseToChallenge(challengeFromSyncSrv, newKK);
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("protover", sync_protoVer));
					params.add(new BasicNameValuePair("oper", syncSTEP21));
					params.add(new BasicNameValuePair("trid", sessionTrid));
					params.add(new BasicNameValuePair("user", user));
					params.add(new BasicNameValuePair("pwd", pwd));
					params.add(new BasicNameValuePair("appid", sync_appID));
					params.add(new BasicNameValuePair("response", challResponse));
					params.add(new BasicNameValuePair("responsekk", challResponseKK));
					params.add(new BasicNameValuePair("encDBRRK", CryptoOper.JNIB64Encode(GlobalVar._dbrrk)));
					params.add(new BasicNameValuePair("RS1", CryptoOper.JNIB64Encode(newRS1final)));
					
					String[] s = doPost(params).split("\\|", -1);
					String responseBuffer = s[1];
					readXML(responseBuffer);
					// An ackresponsekk other than 0 and a missing encDBRRK both count as a
					// master-password error and leave all files unchanged.
					if (!getValue(tagAckresponseKK).equals("0")) {
						MPerror = true;
					} else {
						String encdbrrk = getValue(tagEncDBRRK);
						if (encdbrrk.equals("")) {
							MPerror = true;
						} else {
							byte[] encdbrrkBytes = CryptoOper.JNIB64Decode(encdbrrk);
							ArrayList<String> tempCardsFileName = CardOper.getSavedCardList(c);
							ArrayList<CardType> tempCards = new ArrayList<CardType>();
							if (tempCardsFileName.size() != 0) {
								for (int i = 0; i < tempCardsFileName.size(); i++) {
									// Each card is read into memory here and saved over its
									// file after the key files change, so that it is stored
									// under the new keys. A card that fails to load keeps its
									// place as null and its file as it is.
									try {
										CardType temp = CardOper.loadTheCard(tempCardsFileName.get(i), CardOper.LOADCARD_MODE_FULL, c);
										tempCards.add(temp);
									} catch (XmlPullParserException e) {
										tempCards.add(null);
										e.printStackTrace();
									} catch (IOException e) {
										tempCards.add(null);
										e.printStackTrace();
									}
								}
							}
							// Settings are loaded before the key files and GlobalVar keys change,
							// and the three sync values are copied back and saved after, so they
							// are written out once the new keys are in place.
							QIDSettings set = new QIDSettings();
							set.loadSettings(c);
							String temp1 = set.syncuser;
	    					String temp2 = set.syncpassword;
	    					String temp3 = set.syncexpirydate;
							// New encrypted database key, RS1 and VK files are written first, then
							// GlobalVar.KK is replaced and _dbrrk is reread from the new file, so
							// the in-memory keys match what is stored.
							DataOper.saveInternalFile(DataOper.file_dbrrK, encdbrrkBytes, c);
							DataOper.saveInternalFile(DataOper.file_rs1, newRS1final, c);
							DataOper.saveInternalFile(DataOper.file_vk, newVK, c);
							GlobalVar.KK = newKK;
							GlobalVar._dbrrk = DataOper.loadInternalFile(DataOper.file_dbrrK, c);
							set.syncuser = temp1;
	    					set.syncpassword = temp2;
	    					set.syncexpirydate = temp3;
							set.saveSettings(c);
							if (tempCardsFileName.size() != 0) {
								for (int i = 0; i < tempCardsFileName.size(); i++) {
									try {
										CardType temp = tempCards.get(i);
										// Cards that failed to load earlier are null here and are
										// skipped; a save failure is logged and the loop goes on.
										if (temp != null) CardOper.saveTheCard(tempCardsFileName.get(i), temp, c);
									} catch (Exception e) {
										writeToSyncLogFile(c, syncLogTagERROR, "Error while saving card " + tempCardsFileName.get(i) + " with the new keys!");
									}
								}
							}
						}
					}
				return null;
			}
		    @Override
		    protected void onPostExecute(Void result) {
		    	// STEP91 is sent whether or not the key change succeeded.
		    	doSTEP91(c);
		    	if (MPerror) {
		    		CustomDialogs.infoDialog(callerAct, callerAct.getString(R.string.syncback_errmpdifferent), callerAct.getString(R.string.ok));
		    	} else {
		    		final Dialog dialogM = new Dialog(callerAct);
					dialogM.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogM.setContentView(R.layout.generic_info_dialog);

					Button buttonOK = (Button) dialogM.findViewById(R.id.buttonNo);
					TextView msgTitle = (TextView) dialogM.findViewById(R.id.textEncDecMsg);
					Typeface customFont = Typeface.createFromAsset(callerAct.getAssets(), "fonts/futura_c.otf");
					msgTitle.setTypeface(customFont);
					msgTitle.setTextSize(25);
					buttonOK.setTypeface(customFont);
					buttonOK.setTextSize(25);
					msgTitle.setText(R.string.syncback_successkeyschn);
					buttonOK.setText(R.string.langch_buttonrestart);
					buttonOK.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// FLAG_ACTIVITY_CLEAR_TOP with StartActivity, followed by finish() on
							// the caller, starts the app's flow again from StartActivity.
							Intent exitIntent = new Intent(c, StartActivity.class);
							exitIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							callerAct.startActivity(exitIntent);
							dialogM.cancel();
							callerAct.finish();
						}
					});
					dialogM.show();
		    	}
		    }
		}.execute();
	}
	
	/**
	 * Maps the err value of the last parsed reply to user messages and log lines and returns
	 * whether the sync must stop: false for 0 and for 92, true for any other value, including a
	 * missing one. Dialogs for codes above 120, for 22, for 80 and for the generic case appear
	 * only on a manual sync, the one for 65 on every run, and 71 shows nothing but rewrites the
	 * saved lastsync so the next STEP11 sends that value.
	 */
	static boolean checkServerSyncError(Activity app, boolean isManualSync) {		
		boolean stopSyncBool = false;
		// A missing or non-numeric err (for example after a transport failure or a reply that
		// does not parse) counts as a generic error.
		int srvErr0 = getValue(tagErr).matches("\\d+") ? Integer.valueOf(getValue(tagErr)) : -1;
		if (srvErr0 != 0) {
			// Every code above 120 is handled as a generic error; 22, 65, 71 and 80 get specific
			// handling, 92 is left to the new-device flow, and any other nonzero code falls
			// through to the generic branch.
			if (srvErr0 > 120) { // generic error
				if (isManualSync) {
					CustomDialogs.infoDialog(app, app.getString(R.string.syncback_srverr102), app.getString(R.string.ok));
				}
				writeToSyncLogFile(app.getApplicationContext(), syncLogTagERROR, "Generic server error!");
			} else {
				if (srvErr0 == 22) {
					if (isManualSync) {
						CustomDialogs.infoDialog(app, app.getString(R.string.syncback_srverr22), app.getString(R.string.ok));
					}
					writeToSyncLogFile(app.getApplicationContext(), syncLogTagERROR, "Account expired!");
				} else {
					if (srvErr0 == 65) {
						CustomDialogs.infoDialog(app, app.getString(R.string.syncback_srverr65), app.getString(R.string.ok));
						writeToSyncLogFile(app.getApplicationContext(), syncLogTagERROR, "User not recognized!");
					} else {
						if (srvErr0 == 71) {
							QIDSettings set = new QIDSettings();
							set.loadSettings(app.getApplicationContext());
							set.lastsync = "201001000000"; // forcing full sync for next time
							set.saveSettings(app.getApplicationContext()); 
		    			} else {
		    					if (srvErr0 == 80) {
		    						if (isManualSync) {
		    							CustomDialogs.infoDialog(app, app.getString(R.string.syncback_srverr80), app.getString(R.string.ok));
									}
		    						writeToSyncLogFile(app.getApplicationContext(), syncLogTagERROR, "Transaction already in progress!");
		    					} else if (srvErr0 != 92) {
		    						if (isManualSync) {
			    						CustomDialogs.infoDialog(app, app.getString(R.string.syncback_generr), app.getString(R.string.ok));
									}
			    					writeToSyncLogFile(app.getApplicationContext(), syncLogTagERROR, "Generic error!");
		    					}
		    			}
		    		}
		    	}
			}
		    stopSyncBool = true;
		    if (srvErr0 == 92) stopSyncBool = false;
		    }
		return stopSyncBool;
	}
	
	/**
	 * Asks for server cards one per STEP41 request until the server's remcards drops below 1, and
	 * returns false at a reply without a numeric remcards (for example after a transport failure).
	 * A server that never decreases it keeps the loop going.
	 */
	private static boolean getRemainingCardsFromServer(Context c) {
		// The same STEP41 request is built for every round; remcards is always sent as 0, and the
		// remcards in the server's reply drives the loop. Each reply's card is read from cardid,
		// val, hash and tm; if a reply held several, only the last of each would be used.
		List<NameValuePair> requestCard = new ArrayList<NameValuePair>();
		requestCard.clear();
		requestCard.add(new BasicNameValuePair("protover", sync_protoVer));
		requestCard.add(new BasicNameValuePair("oper", syncSTEP41));
		requestCard.add(new BasicNameValuePair("user", user));
		requestCard.add(new BasicNameValuePair("pwd", pwd));
		requestCard.add(new BasicNameValuePair("appid", sync_appID));
		requestCard.add(new BasicNameValuePair("trid", sessionTrid));
		requestCard.add(new BasicNameValuePair("response", challResponse));
		requestCard.add(new BasicNameValuePair("responsekk", challResponseKK));
		requestCard.add(new BasicNameValuePair("remcards", "0"));
		
		String[] splittedResponse = doPost(requestCard).split("\\|", -1);
		String responseBuffer = splittedResponse[1];
		
		readXML(responseBuffer);
		// A first reply with remcards 2 leads to a second request; if that answers 1 a third
		// follows, and its answer of 0 ends the loop after the card in it is stored, three
		// requests in all.
		if (!getValue(tagRemcards).matches("\\d+")) return false;
		int thereAreMorecards = Integer.valueOf(getValue(tagRemcards));
		
		// An empty cardid means the reply holds no card.
		if (!getValue(srvcardCardID).contentEquals("")) {
			// A card is stored only when its id names a file directly in the files directory and
			// the MD5 of the Base64 value equals the hash sent; it is then decoded, written,
			// loaded and saved again with the server tm, the STEP11 server time and sync status.
			String calculatedHash = CryptoOper.strCalculateMD5(getValue(srvcardValue));
			if (!isInFilesDir(c, getValue(srvcardCardID) + CardOper.cardFileExt)) {
				writeToSyncLogFile(c, syncLogTagERROR, "Something wrong while saving card from sync server!");
			} else if (calculatedHash.equals(getValue(srvcardHash))) {
				try {
					DataOper.saveInternalFile(getValue(srvcardCardID) + CardOper.cardFileExt, CryptoOper.JNIB64Decode(getValue(srvcardValue)), c);
					CardType temp = CardOper.loadTheCard(getValue(srvcardCardID) + CardOper.cardFileExt, CardOper.LOADCARD_MODE_FULL, c);
					CardOper.saveTheCard(getValue(srvcardCardID) + CardOper.cardFileExt, temp, c, "fromSyncServer", getValue(srvcardTm), currentUTCServerTime, CardOper.syncStatusSYNC);
				} catch (Exception e) {
					writeToSyncLogFile(c, syncLogTagERROR, "Something wrong while saving card from sync server!");
				}
			} else writeToSyncLogFile(c, syncLogTagERROR, "hash from card " + getValue(srvcardCardID) + " is different!");
		}
		
		thereAreMorecards = Integer.valueOf(getValue(tagRemcards));
		while (thereAreMorecards >= 1){
			List<NameValuePair> requestCard2 = new ArrayList<NameValuePair>();
			requestCard2.clear();
			requestCard2.add(new BasicNameValuePair("protover", sync_protoVer));
			requestCard2.add(new BasicNameValuePair("oper", syncSTEP41));
			requestCard2.add(new BasicNameValuePair("user", user));
			requestCard2.add(new BasicNameValuePair("pwd", pwd));
			requestCard2.add(new BasicNameValuePair("appid", sync_appID));
			requestCard2.add(new BasicNameValuePair("trid", sessionTrid));
			requestCard2.add(new BasicNameValuePair("response", challResponse));
			requestCard2.add(new BasicNameValuePair("responsekk", challResponseKK));
			requestCard2.add(new BasicNameValuePair("remcards", "0"));
			
			String[] s = doPost(requestCard2).split("\\|", -1);
			String responseBuffer2 = s[1];
			
			readXML(responseBuffer2);
			if (!getValue(tagRemcards).matches("\\d+")) return false;
			thereAreMorecards = Integer.valueOf(getValue(tagRemcards));
			
			// Same handling as for the first reply above.
			if (!getValue(srvcardCardID).contentEquals("")) {
				String calculatedHash = CryptoOper.strCalculateMD5(getValue(srvcardValue));
				if (!isInFilesDir(c, getValue(srvcardCardID) + CardOper.cardFileExt)) {
					writeToSyncLogFile(c, syncLogTagERROR, "Something wrong while saving card from sync server!");
				} else if (calculatedHash.equals(getValue(srvcardHash))) {
					try {
						DataOper.saveInternalFile(getValue(srvcardCardID) + CardOper.cardFileExt, CryptoOper.JNIB64Decode(getValue(srvcardValue)), c);
						CardType temp = CardOper.loadTheCard(getValue(srvcardCardID) + CardOper.cardFileExt, CardOper.LOADCARD_MODE_FULL, c);
						CardOper.saveTheCard(getValue(srvcardCardID) + CardOper.cardFileExt, temp, c, "fromSyncServer", getValue(srvcardTm), currentUTCServerTime, CardOper.syncStatusSYNC);
					} catch (Exception e) {
						writeToSyncLogFile(c, syncLogTagERROR, "Something wrong while saving card from sync server!");
					}
				} else writeToSyncLogFile(c, syncLogTagERROR, "hash from card " + getValue(srvcardCardID) + " is different!");
			}
		}
		return true;
	}
	
	/**
	 * Replaces each + with %2B; B64HttpDecode undoes only that substitution.
	 */
	private static String B64HttpEncode(String B64String) {
		return B64String.replace("+", "%2B");
	}
	
	private static String B64HttpDecode(String B64String) {
		return B64String.replace("%2B", "+");
	}
	
	/**
	 * True only when the name resolves, after canonicalization removes . and .. segments, to an
	 * entry whose direct parent is the app files directory: abc.xyz passes, ../abc.xyz and
	 * sub/abc.xyz do not. An IOException while resolving returns false.
	 */
	private static boolean isInFilesDir(Context c, String fileName) {
		try {
			File base = c.getFilesDir().getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			return base.equals(target.getParentFile());
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Deletes the previous log so each run's log starts empty; always returns true.
	 */
	private static boolean initSyncLogFile(Context c) {
		String FILENAME = c.getFilesDir().getAbsolutePath() + "/" + syncLogFileName;
		File lastSyncLog = new File(FILENAME);
		if (lastSyncLog.exists()) lastSyncLog.delete();
		return true;
	}
	
	/**
	 * Appends one line made of the bracketed local time, the tag and the text, ended by \n\r.
	 * Write errors are only printed, and true is returned in every case.
	 */
	private static boolean writeToSyncLogFile(Context c, String logTag, String str) {
		try {
			FileOutputStream fos = c.openFileOutput(syncLogFileName, Context.MODE_APPEND);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			osw.write("[" + DataOper.getPrintableDateTime(DataOper.getCurrentDateTime()) + "] " + logTag + " " + str + "\n\r");
			osw.flush();
			osw.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Returns the log with each line ended by \n, or an empty string when the file cannot be read,
	 * as before the first sync. Because writeToSyncLogFile ends lines with \n\r, BufferedReader
	 * sees an empty line after each entry: entries A and B come back as A, empty, B, empty, each
	 * followed by \n.
	 */
	public static String readSyncLogFile(Context c) {
		try {
			FileInputStream fis = c.openFileInput(syncLogFileName);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			BufferedReader bufreader = new BufferedReader(isr);
			String strLine = "";
			StringBuilder content = new StringBuilder();
			while (( strLine = bufreader.readLine()) != null) {
				content.append(strLine);
				content.append("\n");
			}
			bufreader.close();
			return content.toString(); 
		} catch (IOException e) {
			return "";
		}
	}
	
	/**
	 * Loads the full card, saves it to tmpCardToSync in the toNormalize form, and returns the
	 * Base64 of that file, the MD5 of the Base64 text and the file's byte length, in the order of
	 * normCardContent, normCardMD5 and normCardSize. Any exception yields three empty strings, so
	 * callers can still read all three positions. Each call overwrites the same temporary file.
	 */
	public static ArrayList<String> getSyncDataFromCard(final String cardPassFilename, final Context c) {
		ArrayList<String> cardSyncData = new ArrayList<String>();
		cardSyncData.clear();
		try {
			CardType card = CardOper.loadTheCard(cardPassFilename, CardOper.LOADCARD_MODE_FULL, c);
			CardOper.saveTheCard(tmpCardToSync, card, c, "toNormalize");
			String card_b64 = CryptoOper.JNIB64Encode(DataOper.loadInternalFile(tmpCardToSync, c));
			String card_md5 = CryptoOper.strCalculateMD5(card_b64);
			// The size is the length of the normalized file, not of the Base64 text.
			long card_len = (new File(c.getFilesDir().getAbsolutePath() + "/" + tmpCardToSync).length());
			cardSyncData.add(card_b64);
			cardSyncData.add(card_md5);
			cardSyncData.add(String.valueOf(card_len));
		} catch (Exception e) {
			Log.e("getSyncDataFromCard Exc", e.getMessage());
			cardSyncData.add("");
			cardSyncData.add("");
			cardSyncData.add("");
		}
		return cardSyncData;
	}
	/**
	 * Writes every parsed name and then every parsed value to the error log, each with its index.
	 */
	private static void debug_CheckXMLValues() {
		int i;
		for (i = 0; i < xmlNode.size(); i++) {
			Log.e("xmlNode #" + String.valueOf(i), xmlNode.get(i));
		}
		for (i = 0; i < xmlValue.size(); i++) {
			Log.e("xmlValue #" + String.valueOf(i), xmlValue.get(i));
		}
	}
	
	/**
	 * Logs the main fields of a loaded card and its field count at error level, between start and
	 * end markers carrying the given name.
	 */
	private static void debug_printCardContent(String cardPassS, CardType temp) {
		Log.e("START CARD CONTENT", cardPassS);
		Log.e("_description", temp.description);
		Log.e("_iconResource", temp.iconResource);
		Log.e("_lastSynced", temp.lastSynced);
		Log.e("_lastUpdate", temp.lastUpdate);
		Log.e("_syncStatus", temp.syncStatus);
		Log.e("_type", temp.type);
		Log.e("_numOfFields", String.valueOf(temp.fields.size()));
		Log.e("END CARD CONTENT", cardPassS);
	}
}
