/*
 * Builds two modal dialogs on a caller's Activity. The password generator keeps its working
 * charset, length and latest proposal in static fields. Each checkbox, radio and text listener
 * rebuilds the charset from the current widget states, draws a new password from CryptoOper at the
 * current length and shows it. The Generate button saves the edited symbol set through QIDSettings
 * and copies the proposal into the caller's EditText. The info dialog shows a message with one
 * closing button, and both dialogs assign the shared Typeface field each time they open.
 */
package org.renbevan;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import it.gt50.CryptoOper;

/**
 * Shared dialog helpers. State is static, so the generator's last password carries over between
 * openings of the dialog; its charset and length (the ticked 10) are set again at each opening.
 */
public class CustomDialogs {
	
	/**
	 * Latest proposal shown in the dialog; the Generate button copies it into the target field and
	 * refuses when it is empty.
	 */
	static String passGenSelectedPsw = "";
	/**
	 * Length used by every charset listener when it draws a new proposal; the radio group and the
	 * custom-length field overwrite it.
	 */
	private static int customPassLenValue = 10;
	static Typeface tf;
	/**
	 * Rebuilt from scratch by each listener in a fixed order: uppercase, then lowercase, then
	 * digits, then the symbol text. With uppercase and digits ticked it is the 26 capitals
	 * followed by 0-9, 36 characters.
	 */
	private static String customPassCharset = "";
	
	private static String CHARSET_AZ_UPPERCASE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static String CHARSET_AZ_LOWERCASE = "abcdefghijklmnopqrstuvwxyz";
	private static String CHARSET_NUMBERS = "0123456789";
	
	/**
	 * This is the password generator dialog.
	 */
	public static void passwordGeneratorDialog(final Activity act, final EditText et, final int pswMaxLength)
	{
		// Generate dialog
		final Dialog passGenDialog = new Dialog(act);
		passGenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		passGenDialog.setContentView(R.layout.password_generator_dialog_v2);

		// Buttons
		RadioGroup radioGroupLength = (RadioGroup) passGenDialog.findViewById(R.id.pswGenRadioGroupLength);
		Button pswGenButtonGenerate = (Button) passGenDialog.findViewById(R.id.pswGenButtonGenerate);
		final EditText pswGenCustomLen = (EditText) passGenDialog.findViewById(R.id.pswGenETcustom);
		final TextView pswGenTextPsw = (TextView) passGenDialog.findViewById(R.id.pswGenTextPsw);
		
		// CheckBox
		final EditText etSymbols = (EditText) passGenDialog.findViewById(R.id.etSymbolSet); //note that is not a checkbox!
		final CheckBox cbUpperCase = (CheckBox) passGenDialog.findViewById(R.id.checkBoxUpperCase);
		final CheckBox cbLowerCase = (CheckBox) passGenDialog.findViewById(R.id.checkBoxLowerCase);
		final CheckBox cbNumbers = (CheckBox) passGenDialog.findViewById(R.id.checkBoxNumbers);
		final CheckBox cbSymbols = (CheckBox) passGenDialog.findViewById(R.id.checkBoxSpecialChars);

		// Set font
		tf = Typeface.createFromAsset(act.getAssets(), "fonts/futura_c.otf");
		
		// Loaded so the saved symbol set prefills its field; the symbol watcher edits pwdsymbols
		// on this local instance, and only the Generate button writes it back.
		final QIDSettings settingsQID = new QIDSettings();
		settingsQID.loadSettings(act.getApplicationContext());
		
		etSymbols.setText(String.valueOf(settingsQID.pwdsymbols));
		
		// The boxes start in whatever state the layout gives them; with only lowercase ticked this
		// yields the 26 small letters.
		customPassCharset = "";
		if (cbUpperCase.isChecked()) customPassCharset+=CHARSET_AZ_UPPERCASE;
		if (cbLowerCase.isChecked()) customPassCharset+=CHARSET_AZ_LOWERCASE;
		if (cbNumbers.isChecked()) customPassCharset+=CHARSET_NUMBERS;
		// At opening the symbol text is appended whenever the field holds text, whatever the
		// symbols checkbox shows; the listeners below test the checkbox instead.
		if (etSymbols.getText().toString().length()>0) customPassCharset+=settingsQID.pwdsymbols; 
		
		RadioButton rb = (RadioButton) passGenDialog.findViewById(R.id.radioLen10);
		customPassLenValue = 10;
		// The first proposal is drawn from CryptoOper.CHARSET_PASSWORD, not from
		// customPassCharset; the built charset is used from the first listener event on.
		passGenSelectedPsw = CryptoOper.randomPassword(CryptoOper.CHARSET_PASSWORD, customPassLenValue);
		// The radio group listener is registered further down, so ticking the length-10 radio here
		// does not trigger a second proposal.
		rb.setChecked(true);
		pswGenButtonGenerate.setTypeface(tf);
		pswGenButtonGenerate.setTextSize(25);
		pswGenTextPsw.setText(passGenSelectedPsw);
		
		// Toggling any box discards the current proposal and draws a new one from the rebuilt
		// charset at customPassLenValue.
		cbUpperCase.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				customPassCharset = "";
				if (cbUpperCase.isChecked()) customPassCharset+=CHARSET_AZ_UPPERCASE;
				if (cbLowerCase.isChecked()) customPassCharset+=CHARSET_AZ_LOWERCASE;
				if (cbNumbers.isChecked()) customPassCharset+=CHARSET_NUMBERS;
				if (cbSymbols.isChecked()) customPassCharset+=etSymbols.getText().toString();
				
				passGenSelectedPsw = CryptoOper.randomPassword(customPassCharset.toCharArray(), customPassLenValue);
				pswGenTextPsw.setText(passGenSelectedPsw);	
			}
		});
		
		// Same rebuild as the uppercase listener, kept in a named variable before being attached.
		OnCheckedChangeListener lowerCaseListener = new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				customPassCharset = "";
				if (cbUpperCase.isChecked()) customPassCharset+=CHARSET_AZ_UPPERCASE;
				if (cbLowerCase.isChecked()) customPassCharset+=CHARSET_AZ_LOWERCASE;
				if (cbNumbers.isChecked()) customPassCharset+=CHARSET_NUMBERS;
				if (cbSymbols.isChecked()) customPassCharset+=etSymbols.getText().toString();
				
				passGenSelectedPsw = CryptoOper.randomPassword(customPassCharset.toCharArray(), customPassLenValue);
				pswGenTextPsw.setText(passGenSelectedPsw);	
			}
		};
		
		cbLowerCase.setOnCheckedChangeListener(lowerCaseListener);
		
		OnCheckedChangeListener numbersListener = new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				customPassCharset = "";
				if (cbUpperCase.isChecked()) customPassCharset+=CHARSET_AZ_UPPERCASE;
				if (cbLowerCase.isChecked()) customPassCharset+=CHARSET_AZ_LOWERCASE;
				if (cbNumbers.isChecked()) customPassCharset+=CHARSET_NUMBERS;
				if (cbSymbols.isChecked()) customPassCharset+=etSymbols.getText().toString();
				
				passGenSelectedPsw = CryptoOper.randomPassword(customPassCharset.toCharArray(), customPassLenValue);
				pswGenTextPsw.setText(passGenSelectedPsw);	
			}
		};
		
		cbNumbers.setOnCheckedChangeListener(numbersListener);
		
		OnCheckedChangeListener symbolsListener = new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				customPassCharset = "";
				if (cbUpperCase.isChecked()) customPassCharset+=CHARSET_AZ_UPPERCASE;
				if (cbLowerCase.isChecked()) customPassCharset+=CHARSET_AZ_LOWERCASE;
				if (cbNumbers.isChecked()) customPassCharset+=CHARSET_NUMBERS;
				if (cbSymbols.isChecked()) customPassCharset+=etSymbols.getText().toString();
				
				// The symbol field accepts edits only while its box is ticked; the charset for
				// this event is already built from the new checkbox state.
				if (isChecked) {
					etSymbols.setEnabled(true);
				}else{
					etSymbols.setEnabled(false);
				}
				
				passGenSelectedPsw = CryptoOper.randomPassword(customPassCharset.toCharArray(), customPassLenValue);
				pswGenTextPsw.setText(passGenSelectedPsw);
			}
		};
		
		cbSymbols.setOnCheckedChangeListener(symbolsListener);
		
		
		radioGroupLength.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup radioGroupLength, int checkedId)
			{
				// The selected radio's label is parsed as the length, so each length radio must
				// show a plain integer; a label of 16 gives 16-character proposals. The current
				// charset is kept.
				customPassLenValue = Integer.valueOf((String) ((RadioButton) passGenDialog.findViewById(checkedId)).getText());
				passGenSelectedPsw = CryptoOper.randomPassword(customPassCharset.toCharArray(), customPassLenValue);
				pswGenTextPsw.setText(passGenSelectedPsw);
			}
		});
			
		etSymbols.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Caps the symbol set at 64 characters. The setText call re-enters this watcher
				// with the shortened text, which passes the check and completes the update; the
				// outer call then repeats the remaining steps on the same text.
				if (s.toString().length() > 64) {
					String enteredText = s.toString();
					String truncatedText = enteredText.substring(0, 64);
					etSymbols.setText(truncatedText);
				}
				
				// Held in memory only; it reaches storage when the Generate button saves settings.
				settingsQID.pwdsymbols = etSymbols.getText().toString();
				
				customPassCharset = "";
				if (cbUpperCase.isChecked()) customPassCharset+=CHARSET_AZ_UPPERCASE;
				if (cbLowerCase.isChecked()) customPassCharset+=CHARSET_AZ_LOWERCASE;
				if (cbNumbers.isChecked()) customPassCharset+=CHARSET_NUMBERS;
				if (cbSymbols.isChecked()) customPassCharset+=etSymbols.getText().toString();
				
				passGenSelectedPsw = CryptoOper.randomPassword(customPassCharset.toCharArray(), customPassLenValue);
				pswGenTextPsw.setText(passGenSelectedPsw);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
		});

		pswGenCustomLen.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// An empty field is ignored. Input above pswMaxLength is reduced to that limit;
				// with input 99 and a maximum of 32 the field shows 32. The value is kept in
				// customPassLenValue for the next proposals.
				if (!s.toString().isEmpty()) {
					int lenValue = Integer.parseInt(s.toString());
					if (lenValue > pswMaxLength) {
						// This setText re-fires the watcher with the maximum itself, which is not
						// above the limit, so the nesting stops after one level.
						pswGenCustomLen.setText(String.valueOf(pswMaxLength));
						lenValue = pswMaxLength;
					}
					customPassLenValue = lenValue;
					passGenSelectedPsw = CryptoOper.randomPassword(customPassCharset.toCharArray(), lenValue);
					pswGenTextPsw.setText(passGenSelectedPsw);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		pswGenButtonGenerate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty proposal keeps the dialog open with an error toast; otherwise the
				// symbol set is saved, the proposal goes into the caller's field and the dialog
				// closes.
				if (passGenSelectedPsw.length() > 0) {
					//Save state		
					settingsQID.saveSettings(act.getApplicationContext());
					
					et.setText(passGenSelectedPsw);
					passGenDialog.dismiss();
				} else {
					CustomToast.show(act, "Password cannot be null!", CustomToast.TOAST_RED, Toast.LENGTH_SHORT);
				}
			}
		});

		// Show dialog
		passGenDialog.show();
	}
	
	/**
	 * This is a generic dialog for showing an information message.
	 */
	public static void infoDialog(final Activity activity, String textMsg, String textButton)
	{
		// Generate dialog
		final Dialog infoDialog = new Dialog(activity);
		infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		infoDialog.setContentView(R.layout.generic_info_dialog);
		infoDialog.setCancelable(false); // Prevent back button to work
		
		// The layout's buttonNo view is the single OK button; its label comes from textButton.
		Button dialogButtonOk = (Button) infoDialog.findViewById(R.id.buttonNo);
		TextView dialogTextMsg = (TextView) infoDialog.findViewById(R.id.textEncDecMsg);
		
		// Set font and size on dialog
		tf = Typeface.createFromAsset(activity.getAssets(),
				"fonts/futura_c.otf");
		// Overwrites the static tf that the password generator also sets; both load the same font
		// asset.
		dialogTextMsg.setTypeface(tf);
		dialogTextMsg.setTextSize(25);
		dialogButtonOk.setTypeface(tf);
		dialogButtonOk.setTextSize(25);
		
		// Set text
		dialogTextMsg.setText(textMsg);
		dialogButtonOk.setText(textButton);
	
		// Set dialog elements event handlers
		dialogButtonOk.setOnClickListener(new OnClickListener() {
			// Back is disabled above, so this button is the only way to close the dialog.
			@Override
			public void onClick(View v) {
				// Close dialog
				infoDialog.cancel();
			}
		});

		// Show dialog
		infoDialog.show();
	}
	
}
