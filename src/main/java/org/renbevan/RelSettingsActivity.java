/*
 * Shows the app's settings screen from a preference resource and keeps a QIDSettings object in
 * step with it. onCreate loads the stored settings, turns the auto-lock timeout from seconds into
 * minutes and copies the password-attempt limit into the slider fields, then attaches a click
 * listener to each preference. The two slider dialogs change the working fields and settingsQID,
 * which are written back in onPause and onBackPressed, while onResume reads them again from
 * storage. The language dialog writes straight to the shared "QIDPrefs" store and offers a restart
 * when the code really changes. The about dialog counts saved cards on a background task.
 */
package org.renbevan;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import it.gt50.CryptoOper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class RelSettingsActivity extends PreferenceActivity {
	
	// Settings
	QIDSettings settingsQID;

	/**
	 * Loaded once in onCreate from the bundled font asset and applied to the text and buttons of
	 * every dialog built here.
	 */
	Typeface tf;
	
	// Shared Prefs
	String currLanguage;
	/**
	 * The app-wide private "QIDPrefs" store; the language code under "language" is read and
	 * written through it.
	 */
	SharedPreferences pref;
	/**
	 * One editor is reused for every language pick; each pick is committed before it is read back.
	 */
	SharedPreferences.Editor editor;
	/**
	 * Its configuration locale's country code is the fallback language whenever "language" has not
	 * been stored.
	 */
	Resources res;

	/**
	 * Found by key in onCreate, so the keys used there must match the relsettings preference
	 * resource; the last four are the debug entries.
	 */
	Preference languagePref, usrDataPref, securityMpPref, securityTimeoutPref, securityErrCntPref,
			infoLicensePref, infoFaqPref, infoAboutPref, infoStartHelp, infoSendReportPref, infoTellyourFriendsPref, 
			// Debug Mode
			delAllCardsPref, fakePremiumPref, firstRunPref, showLastSyncLog;
	
	/**
	 * Emptied and given a blank title in onCreate, so the debug entries do not appear on the
	 * screen.
	 */
	PreferenceCategory devDebugCategory;
	
	/**
	 * Mirrors settingsQID.quitonbackground and saves it on each click.
	 */
	CheckBoxPreference securityAutoQuit;

	/**
	 * Timeout slider range in minutes: the bar runs 0 to 30, a released value from 1 to 2 snaps up
	 * to 3, and 0 means auto-lock off.
	 */
	final int timeoutMaxValue = 30;
	final int timeoutMinValue = 3; 
	/**
	 * Confirmed timeout in minutes, 0 when auto-lock is off; it changes only when OK is pressed in
	 * the timeout dialog.
	 */
	int timeoutCurrentValue = 5;
	/**
	 * Minutes under the slider while the dialog is open; OK copies it into timeoutCurrentValue.
	 */
	int progressChanged = 5;

	/**
	 * Attempt slider range: the bar runs 0 to 10, a released value from 1 to 2 snaps up to 3, and
	 * 0 means unlimited.
	 */
	final int attempsMaxValue = 10;
	final int attempsMinValue = 3;
	/**
	 * Confirmed attempt limit, 0 for unlimited; it changes only on OK in the attempts dialog.
	 */
	int attempsCurrentValue = 5;
	/**
	 * Attempt count under the slider while the dialog is open.
	 */
	int attempsProgressChanged = 5;
	
	/**
	 * Set by OK in the timeout dialog; onBackPressed then resets GlobalVar.appStartTime so the new
	 * timeout counts from now.
	 */
	boolean timeoutValueIsChanged = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		GraphicsClass.setupActionBar(this);
		
		GraphicsClass.activityPreventScreenshot(this);
		
		// The preference hierarchy must be loaded before any findPreference call below, or those
		// lookups find nothing.
		addPreferencesFromResource(R.xml.relsettings);
		
		ActionBar actionBar = getActionBar();
		
		// The session check runs before any settings are read, so an expired session leaves for
		// login first.
		GlobalVar.backToLoginIfSessionExpired(this);
		
		// Getting Values, depending on Locale
		
		pref = this.getApplicationContext().getSharedPreferences("QIDPrefs", Context.MODE_PRIVATE);
		editor = pref.edit();
		res = getApplicationContext().getResources();
		// Falls back to the device locale's country code, for example "IT" on an it_IT device,
		// which matches the form of the codes the language dialog stores.
		currLanguage = pref.getString("language", res.getConfiguration().locale.getCountry());
		
		actionBar.setTitle(R.string.title_activity_settings);
		
		// The fields are filled here so the click listeners below can be attached to them.
		languagePref = findPreference("pref_key_language");
		usrDataPref = findPreference("pref_key_usrdata");
		
		securityMpPref = findPreference("pref_key_security_mp");
		securityTimeoutPref = findPreference("pref_key_security_timeout");
		securityErrCntPref = findPreference("pref_key_security_errcnt");
		securityAutoQuit = (CheckBoxPreference) findPreference("pref_key_autoquit");
		
		infoLicensePref = findPreference("pref_key_license");
		infoFaqPref  = findPreference("pref_key_faq");
		infoAboutPref = findPreference("pref_key_about");
		infoStartHelp = findPreference("pref_key_starthelp");
		infoSendReportPref = findPreference("pref_key_sendreport");
		
		// Debug Mode
		devDebugCategory = (PreferenceCategory) findPreference("settings_devdebug_category");
		delAllCardsPref = findPreference("pref_key_devdebug_delallcards");
		fakePremiumPref = (Preference) findPreference("pref_key_devdebug_fakepremium");
		firstRunPref = findPreference("pref_key_devdebug_firstrun");
		showLastSyncLog = findPreference("pref_key_devdebug_showlog");
		
		// The debug preferences were looked up first, so the fields still hold them after
		// removeAll takes them off the screen.
		devDebugCategory.setTitle("");
		devDebugCategory.removeAll();
		
		// Fonts
		tf = Typeface.createFromAsset(getAssets(), "fonts/futura_c.otf");
		
		// Load User Settings
		settingsQID = new QIDSettings();
		// Fills settingsQID from storage; every derived field below is computed from it.
		settingsQID.loadSettings(getApplicationContext());
		
		// autolocktimeout is stored in seconds and shown in minutes, for example 300 becomes 5;
		// integer division drops any remainder, so 90 gives 1.
		if (settingsQID.autolock == true) 
			timeoutCurrentValue = (int) (settingsQID.autolocktimeout/60);
		else 
			timeoutCurrentValue = 0;
		
		// The slider starts where it is shown, so OK without moving it keeps what is stored.
		progressChanged = timeoutCurrentValue;
		
		// The attempt slider starts from the stored limit, where 0 reads as unlimited.
		attempsCurrentValue = settingsQID.pwderrs;
		attempsProgressChanged = settingsQID.pwderrs;
		
		// The checkbox shows the stored flag, not the state kept by the preference framework.
		if (settingsQID.quitonbackground) securityAutoQuit.setChecked(true);
		else securityAutoQuit.setChecked(false);

		// The summaries show the stored values before any dialog has been opened.
		setTimeoutSummaryValue();
		setErrCntSummaryValue();
		
		// Click Listeners
		
		// Licence click listener
		infoLicensePref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						// A plain dialog with no title, showing the bundled license text in a
						// scroll view.
						final Dialog licenseDialog = new Dialog(RelSettingsActivity.this);
						licenseDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						licenseDialog.setContentView(R.layout.scrollview_dialog);

						final Button buttonDismiss = (Button) licenseDialog.findViewById(R.id.buttonDismiss);
						TextView licenseText = (TextView) licenseDialog.findViewById(R.id.textMessage);
						
						buttonDismiss.setTypeface(tf);
						buttonDismiss.setTextSize(25);
						
						String licenseTextString = "";
						
						try // Get the txt info
						{
							// available() is taken as the full length of the asset and read in a
							// single call; the bytes are decoded with the platform default
							// charset.
							InputStream is = getAssets().open("license.txt");
							int size = is.available();
							byte[] buffer = new byte[size];
							is.read(buffer);
							is.close();
							licenseTextString = new String(buffer);
						} catch (IOException e) {
						}
						
						// If opening or reading the asset failed, the dialog still opens with
						// empty text.
						licenseText.setText(licenseTextString);
						
						buttonDismiss.setOnClickListener(new OnClickListener() {
							public void onClick(View vOK) {
								licenseDialog.cancel();
							}
						});
						
						licenseDialog.show();

						// Returning true marks the click as handled, so the framework takes no
						// default action.
						return true;
					}
				});

		// The Language Dialog
		languagePref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference arg0) {
						
						// The two lists run in parallel: entry i is the flag and label of row i,
						// and that row order must match the position-to-code mapping below.
						final ArrayList<String> LangArray = new ArrayList<String>();
						final ArrayList<Integer> imageId = new ArrayList<Integer>();
						
						imageId.clear();
						
						imageId.add(GraphicsClass.getDrawableId("ic_flag_en", R.drawable.class, getApplicationContext()));
						imageId.add(GraphicsClass.getDrawableId("ic_flag_fr", R.drawable.class, getApplicationContext()));
						imageId.add(GraphicsClass.getDrawableId("ic_flag_de", R.drawable.class, getApplicationContext()));
						imageId.add(GraphicsClass.getDrawableId("ic_flag_it", R.drawable.class, getApplicationContext()));
						imageId.add(GraphicsClass.getDrawableId("ic_flag_es", R.drawable.class, getApplicationContext()));

						LangArray.clear();
						LangArray.add(getString(R.string.en_language));
						LangArray.add(getString(R.string.fr_language));
						LangArray.add(getString(R.string.de_language));
						LangArray.add(getString(R.string.it_language));
						LangArray.add(getString(R.string.es_language));
						
						final IconAndTextListAdapter langAdapter = new IconAndTextListAdapter(RelSettingsActivity.this,
								LangArray, imageId);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(RelSettingsActivity.this);
						builder 
						.setAdapter(langAdapter, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int position) {
										
										// The code in effect before this pick, kept so a real
										// change can be told apart from picking the current
										// language again.
										String currLocale = pref.getString("language", res.getConfiguration().locale.getCountry());
										
										// The row position chooses the stored code, for example
										// position 2 stores "DE"; the five rows only produce
										// positions 0 to 4.
										if (position == 0)
											editor.putString("language", "EN");
										if (position == 1)
											editor.putString("language", "FR");
										if (position == 2)
											editor.putString("language", "DE");
										if (position == 3)
											editor.putString("language", "IT");
										if (position == 4)
											editor.putString("language", "ES");
										
										// commit writes synchronously, so the getString just below
										// already sees the new code.
										editor.commit();
										
										currLanguage = pref.getString("language", res.getConfiguration().locale.getCountry());
										
										// Picking the language already in use ends here without a
										// prompt; only a real change applies the language and
										// offers a restart.
										if (!currLocale.contentEquals(currLanguage)) { // if something was really changed by user						
											res = getApplicationContext().getResources();
											LanguageOper.changeLang(pref.getString("language", res.getConfiguration().locale.getCountry()), getApplicationContext());
											
											final Dialog infoDialog = new Dialog(RelSettingsActivity.this);
											infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
											infoDialog.setContentView(R.layout.generic_info_dialog);
											
											final Button buttonRestart = (Button) infoDialog.findViewById(R.id.buttonNo);
											TextView infoText = (TextView) infoDialog.findViewById(R.id.textEncDecMsg);
											
											infoText.setTypeface(tf);
											infoText.setTextSize(25);
											
											buttonRestart.setTypeface(tf);
											buttonRestart.setTextSize(25);
											
											infoText.setText(R.string.langch_restarapp);
											buttonRestart.setText(R.string.langch_buttonrestart);
											
											buttonRestart.setOnClickListener(new OnClickListener() {
												public void onClick(View v) {
													infoDialog.cancel();
													
													// The launch intent of this app's own package; the
													// final flags set with setFlags, NEW_TASK and
													// CLEAR_TASK, clear the current task so the app
													// starts again under the new language.
													Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());

													intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
													intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
													startActivity(intent);
												}
											});
										
											infoDialog.show();
										}
										
									}
								}).show();
						return true;
					}
				});

		// Security Change Master Password
		securityMpPref
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Password changes happen on a separate screen; this activity's onPause
						// saves and its onResume reloads around it.
						Intent intent = new Intent(
								getApplicationContext(),
								ChangePasswordActivity.class);
						startActivity(intent);
						return true;
					}
				});
		
		// User Data
		usrDataPref
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(
						getApplicationContext(),
						ChangeUserDataActivity.class);
				startActivity(intent);
				return true;
			}
		});
		
		// Security Auto-quit
		securityAutoQuit
			.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					// The checkbox has already toggled when this listener runs, so isChecked gives
					// the new state, and it is saved at once instead of waiting for onPause.
					if (securityAutoQuit.isChecked()) {
						securityAutoQuit.setChecked(true);
						settingsQID.quitonbackground = true;
					} else {
						securityAutoQuit.setChecked(false);
						settingsQID.quitonbackground = false;
					}
					
					settingsQID.saveSettings(getApplicationContext());
					
					return true;
				}
			});
		
		// Settings About Dialog
		infoAboutPref
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				final Dialog aboutDialog;
				aboutDialog = new Dialog(RelSettingsActivity.this);
				aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				aboutDialog.setContentView(R.layout.about_info_dialog);

				final Button okButton = (Button) aboutDialog
						.findViewById(R.id.buttonAboutOk);
				TextView infoTitle = (TextView) aboutDialog
						.findViewById(R.id.textEncDecMsg);
				TextView cryptoLibVersion = (TextView) aboutDialog
						.findViewById(R.id.tvCryptoLibVer);
				// Kept in a field because getLocalCardNum updates it from its background task
				// after the dialog is shown.
				dlgTxtNumOfCards = (TextView) aboutDialog
						.findViewById(R.id.textNumOfCards);
				
				infoTitle.setTypeface(tf);
				infoTitle.setTextSize(25);
				okButton.setTypeface(tf);
				okButton.setTextSize(25);
				
				dlgTxtNumOfCards.setTypeface(tf);
				dlgTxtNumOfCards.setTextSize(20);
				
				cryptoLibVersion.setTypeface(tf);
				cryptoLibVersion.setTextSize(14);
				
				// The crypto library version is read through CryptoOper's native call each time
				// the dialog opens.
				cryptoLibVersion.setText("CryptoOTPLib v."
						+ CryptoOper.JNIOTPLibVersion());
				
				infoTitle.setText("v. 3.2.11");
				
				CardOper.getSavedCardsNum(getApplicationContext());
				
				// Starts the count on a background task; the dialog opens at once and the line
				// shows dots until the count arrives.
				getLocalCardNum();
				
				okButton.setOnClickListener(new OnClickListener() {
					public void onClick(View vOK) {
						aboutDialog.cancel();
					}
				});
				
				aboutDialog.show();
				
				return true;
			}
		});
		
		// Help info
		infoStartHelp
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// The welcome screen is told which activity called it; this screen then finishes,
				// and onPause still saves the settings.
				Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("CALLER_ACTIVITY", "RelSettingsActivity");
				startActivity(intent);
				finish();
				
				return true;
			}
		});
		
		// FAQ info link
		infoFaqPref
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				
				// Opens the FAQ link in whatever app handles ACTION_VIEW for it, usually a
				// browser.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(infoFAQLink));
				startActivity(i);
				
				return true;
			}
		});
		
		// Send report info link
		infoSendReportPref
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(sendReportLink));
				startActivity(i);
				
				return true;
			}
		});
		
		// Settings Security - Password attemps
		securityErrCntPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference arg0) {

				// A slider dialog for the password-attempt limit, sharing its layout with the
				// timeout dialog.
				final Dialog sliderDialog = new Dialog(RelSettingsActivity.this);
				sliderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				sliderDialog.setContentView(R.layout.sliderlayout);
				
				final Button okButton = (Button) sliderDialog.findViewById(R.id.buttonEncrypt);
				final TextView infoMsg = (TextView) sliderDialog
						.findViewById(R.id.textMessage);
				final TextView currValue = (TextView) sliderDialog
						.findViewById(R.id.textCurrValue);
				final SeekBar seekbar = (SeekBar) sliderDialog.findViewById(R.id.seekBar);
				
				infoMsg.setTypeface(tf);
				infoMsg.setTextSize(25);
				
				okButton.setTypeface(tf);
				okButton.setTextSize(25);
				
				currValue.setTypeface(tf);
				currValue.setTextSize(25);
				
				infoMsg.setText(R.string.settings_security_pswattemps_msg);
				
				// The bar runs 0 to 10, where 0 means unlimited and values 1 to 2 are raised to 3
				// on release.
				seekbar.setMax(attempsMaxValue);
				
				// The start position is set before the change listener is attached, so this call
				// does not go through onProgressChanged.
				seekbar.setProgress(attempsCurrentValue);
				// OK without moving the slider keeps the value shown, also after a cancelled drag.
				attempsProgressChanged = attempsCurrentValue;
				
				if (attempsCurrentValue != 0)
					currValue.setText(String.valueOf(attempsCurrentValue) + " "
							+ getString(R.string.settings_attemps));
				else
					currValue.setText(getString(R.string.settings_unlimited));

				seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// On release a nonzero value under 3 snaps to 3, for example dropping the
						// thumb on 1 leaves 3 attempts; 0 stays as unlimited.
						if (attempsProgressChanged != 0) {
							if (attempsProgressChanged < attempsMinValue)
								attempsProgressChanged = attempsMinValue;
							seekBar.setProgress(attempsProgressChanged);
							currValue.setText(String.valueOf(attempsProgressChanged) + " " + getString(R.string.settings_attemps));
						}
						else {
							seekBar.setProgress(attempsProgressChanged);
							currValue.setText(getString(R.string.settings_unlimited));
						}
						
						// settingsQID.pwderrs follows the slider at once, before OK; pwderrscheck
						// and the confirmed value change only on OK.
						settingsQID.pwderrs = attempsProgressChanged;
						
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						
						// Updates the pending value and its label while the thumb moves; snapping
						// to the minimum waits for release.
						if (progress != 0) {
							attempsProgressChanged = progress;
							currValue.setText(String.valueOf(attempsProgressChanged) + " " + getString(R.string.settings_attemps));
						}
						else {
							attempsProgressChanged = 0;
							currValue.setText(getString(R.string.settings_unlimited));
						}
										
						settingsQID.pwderrs = attempsProgressChanged;
						
					}

				});

				okButton.setOnClickListener(new OnClickListener() {
					public void onClick(View vOK) {
						// OK turns the check on for any nonzero count, and a count of 0 stores
						// pwderrscheck false, which the summary shows as unlimited.
						if (attempsProgressChanged != 0) {
							attempsCurrentValue = attempsProgressChanged;
							settingsQID.pwderrs = attempsCurrentValue;
							settingsQID.pwderrscheck = true;
						}
						else {
							attempsCurrentValue = attempsProgressChanged;
							settingsQID.pwderrs = attempsCurrentValue;
							settingsQID.pwderrscheck = false;	
						}
						
						// The summary reads attempsCurrentValue and pwderrscheck, so it must be
						// refreshed after both are set.
						setErrCntSummaryValue();
						
						sliderDialog.cancel();
					}
				});
				
				sliderDialog.show();
				return true;
			}
		});

		// Security Timeout
		securityTimeoutPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@SuppressLint("DefaultLocale")
					public boolean onPreferenceClick(Preference arg0) {
						
						// A slider dialog for the auto-lock timeout in minutes, where 0 means
						// never.
						final Dialog sliderDialog = new Dialog(RelSettingsActivity.this);
						sliderDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						sliderDialog.setContentView(R.layout.sliderlayout);

						final Button okButton = (Button) sliderDialog.findViewById(R.id.buttonEncrypt);
						
						final TextView infoMsg = (TextView) sliderDialog.findViewById(R.id.textMessage);
						final TextView currValue = (TextView) sliderDialog.findViewById(R.id.textCurrValue);
						
						final SeekBar seekbar = (SeekBar) sliderDialog.findViewById(R.id.seekBar);

						infoMsg.setTypeface(tf);
						infoMsg.setTextSize(25);

						okButton.setTypeface(tf);
						okButton.setTextSize(25);

						currValue.setTypeface(tf);
						currValue.setTextSize(25);

						infoMsg.setText(R.string.timeout_dialog);
						
						// The bar runs 0 to 30 minutes; setting the position before attaching the
						// listener keeps this call out of onProgressChanged.
						seekbar.setMax(timeoutMaxValue);

						seekbar.setProgress(timeoutCurrentValue);
						// OK without moving the slider keeps the value shown, also after a
						// cancelled drag.
						progressChanged = timeoutCurrentValue;
						
						if (timeoutCurrentValue > 0)
							currValue.setText(String.valueOf(timeoutCurrentValue) + " " + getString(R.string.settings_minutes));
						else 
							currValue.setText(getString(R.string.settings_never));

						seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								// On release a nonzero value under 3 snaps to 3 minutes, for
								// example 2 becomes 3; 0 stays as never.
								if (progressChanged != 0) {
									if (progressChanged < timeoutMinValue)
										progressChanged = timeoutMinValue;
									seekBar.setProgress(progressChanged);
									currValue.setText(String.valueOf(progressChanged) + " " + getString(R.string.settings_minutes));
									}
									else {
										seekBar.setProgress(progressChanged);
										currValue.setText(getString(R.string.settings_never));
									}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if (progress != 0) {
									progressChanged = progress;
									currValue.setText(String.valueOf(progressChanged) + " " + getString(R.string.settings_minutes));
								}
								else {
									progressChanged = 0;
									currValue.setText(getString(R.string.settings_never));
								}
							}

						});

						okButton.setOnClickListener(new OnClickListener() {
							public void onClick(View vOK) {
								// Minutes are stored as seconds, for example 5 becomes 300;
								// choosing 0 only turns auto-lock off and leaves the stored
								// seconds as they were.
								if (progressChanged != 0) {
									timeoutCurrentValue = progressChanged;
									settingsQID.autolocktimeout = (timeoutCurrentValue * 60);
									settingsQID.autolock = true;
								}
								else {
									timeoutCurrentValue = progressChanged;
									settingsQID.autolock = false;
								}
								
								// Tells onBackPressed to restart the timeout clock when the screen
								// is left.
								timeoutValueIsChanged = true;
								
								setTimeoutSummaryValue();
								sliderDialog.cancel();
							}
						});

						sliderDialog.show();

						return true; // Click was really processed.
					}
				});
		
		// **********************************************************************************
		// **************** Developer Debug / Special Options *****************************
		// **********************************************************************************
		
		// Debug Mode: Delete all locally saved cards
		delAllCardsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// do confirmation keeping reference to alertDialog
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        if (which == DialogInterface.BUTTON_POSITIVE) { 
				            // After the stored cards are removed, the in-memory card list is
				            // loaded again so it matches the now empty storage.
				            CardOper.debug_deleteAllCards(getApplicationContext());
				            MemCardsOper.loadMemCards(RelSettingsActivity.this);
				            Toast.makeText(getApplicationContext(), "All Cards was removed!", Toast.LENGTH_SHORT).show();
				        }
				    }
				};

				new AlertDialog.Builder(RelSettingsActivity.this).setMessage("Are you sure?")
				    .setPositiveButton("Yes", dialogClickListener)
				    .setNegativeButton("No", dialogClickListener).show();
				
				return true;
			}
		});
		
		// **********************************************************************************
		
		// Debug Mode: Fake Premium
		fakePremiumPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// A two-field dialog for sync user and password, which on OK saves them with a
				// fixed expiry and switches premium on for the session.
				final Dialog syncAccount = new Dialog(RelSettingsActivity.this);
				syncAccount.requestWindowFeature(Window.FEATURE_NO_TITLE);
				syncAccount.setContentView(R.layout.generic_2input_dialog);

				final Button okButton = (Button) syncAccount
						.findViewById(R.id.buttonOk);
				final Button cancelButton = (Button) syncAccount
						.findViewById(R.id.ButtonCancel);
				final EditText dlgUserID = (EditText) syncAccount
						.findViewById(R.id.field1);
				final EditText dlgPassword = (EditText) syncAccount
						.findViewById(R.id.field2);
				
				// Reloaded so the fields show what is stored now; empty stored values leave the
				// fields blank.
				settingsQID.loadSettings(getApplicationContext()); // Reload settings
				
				if (!settingsQID.syncuser.contentEquals(""))
					dlgUserID.setText(settingsQID.syncuser);
				
				if (!settingsQID.syncpassword.contentEquals(""))
					dlgPassword.setText(settingsQID.syncpassword);

				okButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
		
						settingsQID.syncuser = dlgUserID.getText().toString();
						settingsQID.syncpassword = dlgPassword.getText().toString();
						settingsQID.syncexpirydate = "20180101";
						settingsQID.saveSettings(getApplicationContext());
						
						// The activity is rebuilt after the save, and the premium flag and toast
						// follow.
						recreate();
						
						GlobalVar.premiumService = true;
						Toast.makeText(RelSettingsActivity.this, "Debug Premium active for user " + dlgUserID.getText().toString() + "! Account expiration: 01-01-2018!", Toast.LENGTH_SHORT).show();
						
						syncAccount.cancel();
							
					}
				});
				
				cancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						syncAccount.cancel();
					}
				});
				
				syncAccount.show();
				
				return true;
			}
		});
		
		// Debug Mode: Set FirstRun
		firstRunPref
			.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					// Both flags are written and committed separately, so each is stored even if
					// the other write fails.
					SharedPreferences prefs = getSharedPreferences("QIDPrefs", MODE_PRIVATE);
					prefs.edit().putBoolean("firstrun", true).commit(); // Set the Start Activity for next QID start
					prefs.edit().putBoolean("showpasswordwarning", true).commit(); // show password warning next QID startup
					Toast.makeText(getApplicationContext(), "prefs > firstrun = true", Toast.LENGTH_SHORT).show();
					return true;
				}
			});
		
		// Debug Mode: Show last sync log dialog
		showLastSyncLog
			.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					final Dialog lastSyncLogDialog = new Dialog(RelSettingsActivity.this);
					lastSyncLogDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					lastSyncLogDialog.setContentView(R.layout.scrollview_dialog);

					final Button buttonDismiss = (Button) lastSyncLogDialog.findViewById(R.id.buttonDismiss);
					TextView infoText = (TextView) lastSyncLogDialog.findViewById(R.id.textMessage);
					
					buttonDismiss.setTypeface(tf);
					buttonDismiss.setTextSize(25);
					
					// An empty log shows a fixed placeholder instead of a blank dialog.
					String infoTxt = SyncOper.readSyncLogFile(getApplicationContext());
					if (infoTxt.equals(""))
						infoText.setText("Sync Log is empty!");
					else
						infoText.setText(infoTxt);

					buttonDismiss.setOnClickListener(new OnClickListener() {
						public void onClick(View vOK) {
							lastSyncLogDialog.cancel();
						}
					});
					
					lastSyncLogDialog.show();
					
					return true;
			}
		});
		
	}
	
	public void onResume() {
		super.onResume();
		// The quit-on-background and session checks come before the reload, so a screen that sends
		// the user to login does not reload first.
		GlobalVar.backToLoginIfQuitOnBackground(this);
		GlobalVar.backToLoginIfSessionExpired(this);
		// The settings are read again from storage on each resume, replacing the in-memory
		// settingsQID fields, so a sub-screen's changes (user data) are kept; onPause has saved
		// the values confirmed here.
		settingsQID.loadSettings(getApplicationContext());
	}
	
	public void onPause() {
		super.onPause();
		// Records in GlobalVar, at pause time, whether the whole app is going to the background
		// rather than just this screen.
		GlobalVar.appIsInBackground = GlobalVar.isApplicationSentToBackground(getApplicationContext());
		// The values confirmed here are saved before a sub-screen or another app comes on top, so
		// the reload in onResume gets them back.
		settingsQID.saveSettings(getApplicationContext());
		return;
	}
	
	/**
	 * The slider choices are written to storage here and in onPause, and the home button routes
	 * through this method too. The auto-quit checkbox and the debug premium dialog save on their
	 * own.
	 */
	public void onBackPressed() {
		// The new timeout then counts from the moment the screen is left.
		if (timeoutValueIsChanged)
			GlobalVar.appStartTime = System.currentTimeMillis(); 
		
		settingsQID.saveSettings(getApplicationContext());
		
		// The attempt limit is also written through DataOper, with 0 as its first argument.
		DataOper.saveWPCFile(0, settingsQID.pwderrs, getApplicationContext());
		
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        // The action bar's home arrow goes through onBackPressed so the same saves happen as with
        // the back key.
        if (id == android.R.id.home) {
        	onBackPressed();
            return true;
        }
        
		return super.onOptionsItemSelected(item);
    }
	
	/**
	 * Set each time the about dialog opens and read by getLocalCardNum's callbacks.
	 */
	TextView dlgTxtNumOfCards;
	
	String tellMeMoreLink = "http://www.app-vendor.example/mobi/premium/secure_backup_sync.html";
	/**
	 * Opened by the FAQ entry and the send-report entry respectively.
	 */
	String infoFAQLink = "http://www.app-vendor.example/mobi/index.html";
	String sendReportLink = "http://www.app-vendor.example/mobi/contact.php";
	
	
	/**
	 * Returns the never text when the timeout is 0 or auto-lock is off, and otherwise the minutes
	 * as digits, for example "5".
	 */
	String getTimeoutCurrentValue() {
		if (timeoutCurrentValue == 0 || settingsQID.autolock == false)
			return getString(R.string.never);
		else {
			return String.valueOf(timeoutCurrentValue);
		}
	}
	
	void setTimeoutSummaryValue() {
		// A minute value has at most two digits, since the slider maximum is 30, so a longer
		// string is taken as the never text and gets no unit; this relies on that text being
		// longer than two characters.
		if (getTimeoutCurrentValue().length() > 2) // No "min" when Never
			securityTimeoutPref.setSummary(getString(R.string.settings_security_timeout_summary)+ "\n("+  getString(R.string.current_value) + ": "+ getTimeoutCurrentValue() +")");
		else
			securityTimeoutPref.setSummary(getString(R.string.settings_security_timeout_summary)+ "\n("+  getString(R.string.current_value) + ": "+ getTimeoutCurrentValue() + " " + getString(R.string.settings_minutes) +")");		
	}
	
	/**
	 * Returns the unlimited text when the count is 0 or the check is off, and otherwise the count
	 * as digits.
	 */
	String getErrCntValue() {
		if (attempsCurrentValue == 0 || settingsQID.pwderrscheck == false)
			return getString(R.string.unlimited);
		else {
			return String.valueOf(attempsCurrentValue);
		}
	}
	
	void setErrCntSummaryValue() {
		// Counts have at most two digits, since the slider maximum is 10, so a longer string is
		// taken as the unlimited text and shown without a unit.
		if (getErrCntValue().length() > 2) // No unit when Unlimited
			securityErrCntPref.setSummary(getString(R.string.settings_security_errcnt_summary)+ "\n("+  getString(R.string.current_value) + ": "+ getErrCntValue() +")");
		else
			securityErrCntPref.setSummary(getString(R.string.settings_security_errcnt_summary)+ "\n("+  getString(R.string.current_value) + ": "+ getErrCntValue() + " " + getString(R.string.settings_attemps) +")");		
	}
	
	/**
	 * Counts saved cards off the main thread and writes the result into the about dialog's line.
	 */
	void getLocalCardNum() {
		new AsyncTask<Void, Void, Void>() {

			ArrayList<String> cardsFN = new ArrayList<String>();
			int totCards = 0;
			int waitStrinAnimFrame = 0;
			
			@Override
			protected void onPreExecute() {
				// Runs on the main thread before the work starts, showing placeholder dots.
				dlgTxtNumOfCards.setText(". . .");
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				
				// Each card file is loaded in light mode, and cards whose syncStatus is the delete
				// marker are not counted.
				cardsFN = CardOper.getCardsFileNames(getApplicationContext());
				
				for (int i = 0; i < cardsFN.size(); i++)
				{
					try {
						// Do not consider Cards marked as deleted
						if (!CardOper.loadTheCard(cardsFN.get(i), CardOper.LOADCARD_MODE_LIGHT, getApplicationContext())
								.syncStatus.equals(CardOper.syncStatusDELETE))
							totCards += 1;
						
						if (waitStrinAnimFrame < 3)
							waitStrinAnimFrame += 1;
						else
							waitStrinAnimFrame = 0;
					
					} catch (XmlPullParserException e) {
						// A card that fails to parse or read is logged and skipped, so it is left
						// out of the total without stopping the count.
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(final Void unused) {
				// With no counted cards, the line is hidden instead of showing zero.
				if (totCards > 0)
					dlgTxtNumOfCards.setText(String.valueOf(totCards) + " " + getString(R.string.saved_cards));
				else
					dlgTxtNumOfCards.setVisibility(View.GONE);
			
			}
		}.execute((Void[]) null);
	}
	
}
