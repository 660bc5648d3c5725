package org.renbevan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Lets the user edit the stored name, surname, e-mail and declaration sentence. Only the
 * declaration sentence field is visible, but all four fields are loaded, compared and saved.
 */
public class ChangeUserDataActivity extends Activity {
	
	/**
	 * Set in onCreate; the button handlers use the instance that registered them.
	 */
	private Context mContext;
	private Activity mActivity;
	
	EditText editTextName;
	EditText editTextSurname;
	EditText editTextMail;
	EditText editTextDeclSentence;
	Button buttonSave;
	Button buttonCancel;
	
	QIDSettings settingsQID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GraphicsClass.setupActionBar(this);
		GraphicsClass.activityPreventScreenshot(this);
		// Set layout
		setContentView(R.layout.activity_change_user_data);
		// The application context is kept so saving does not depend on this activity staying
		// alive.
		mContext = getApplicationContext();
		mActivity = this;
		
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Go back to login if the session has expired
		GlobalVar.backToLoginIfSessionExpired(this);
		
		// Set graphics elements
		TextView textReqFields = (TextView) findViewById(R.id.textReqFields);
		editTextName = (EditText) findViewById(R.id.editTextServName);
		editTextSurname = (EditText) findViewById(R.id.editTextSurname);
		editTextMail = (EditText) findViewById(R.id.editTextEmail);
		editTextDeclSentence = (EditText) findViewById(R.id.editTextDeclSentence);
		buttonSave = (Button) findViewById(R.id.buttonConfirm);
		buttonCancel = (Button) findViewById(R.id.buttonUsrdataDiscard);
		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/futura_c.otf");
		
		textReqFields.setTypeface(font);
		textReqFields.setTextSize(15);
		buttonSave.setTypeface(font);
		buttonSave.setTextSize(25);
		buttonCancel.setTypeface(font);
		buttonCancel.setTextSize(25);
		
		// Hide name, surname and e-mail fields
		editTextName.setVisibility(View.GONE);
		// Hidden fields still take part in saveDataIsNeeded and saveUserData, so their stored
		// values are written back unchanged.
		editTextSurname.setVisibility(View.GONE);
		editTextMail.setVisibility(View.GONE);
		
		// Set editTextMail as a single-line e-mail address field
		editTextMail.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// Add event listener for e-mail field to verify when user put text
		editTextMail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				// Any edit clears the red error background set when the e-mail failed validation.
				editTextMail
						.setBackgroundResource(R.drawable.edittext_roundstyle);
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}
		});
		
		// Get settings QID
		settingsQID = new QIDSettings();
		// Loaded before the fields are filled and before the click handlers run, because both read
		// settingsQID.
		settingsQID.loadSettings(getApplicationContext());
		
		// Load data into form
		if (settingsQID.name.equals("") == false)
			editTextName.setText(settingsQID.name);
		// Empty stored values leave the field at its layout default instead of setting empty text.
		if (settingsQID.surname.equals("") == false)
			editTextSurname.setText(settingsQID.surname);
		if (settingsQID.email.equals("") == false)
			editTextMail.setText(settingsQID.email);
		if (settingsQID.hint.equals("") == false)
			editTextDeclSentence.setText(settingsQID.hint);
		
		buttonSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// If nothing changed, the activity closes without writing settings; a failed save
				// keeps it open so the user can correct the e-mail.
				if (saveDataIsNeeded()) {
					if (saveUserData())
					{
						CustomToast.show(mActivity, R.string.usrdata_msgsaved,
								CustomToast.TOAST_GREEN, Toast.LENGTH_LONG);
						mActivity.finish();
					}
				} else {
					CustomToast.show(mActivity, R.string.usrdata_msgsavenotneed,
							CustomToast.TOAST_BLUE, Toast.LENGTH_LONG);
					mActivity.finish();
				}
			}
		});

		buttonCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomToast.show(mActivity, R.string.usrdata_msgcancel,
						CustomToast.TOAST_BLUE, Toast.LENGTH_LONG);
				mActivity.finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Go back to login if the app was quit while in background
		GlobalVar.backToLoginIfQuitOnBackground(this);
		// Go back to login if the session has expired
		GlobalVar.backToLoginIfSessionExpired(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// We want to verify if the app is going in background (not due to
		// inactivity of the activity itself)
		GlobalVar.appIsInBackground = GlobalVar
				.isApplicationSentToBackground(getApplicationContext());
	}
	
	/**
	 * Returns true if any of the four fields differs from the loaded settings. A change in one
	 * field is enough, and later matches cannot reset it.
	 */
	boolean saveDataIsNeeded()
	{
		boolean needed;
		
		// Check every field
		needed = !(settingsQID.name.equals(editTextName.getText().toString()));
		needed = !(settingsQID.surname.equals(editTextSurname.getText().toString()))? true : needed;
		needed = !(settingsQID.email.equals(editTextMail.getText().toString()))? true : needed;
		needed = !(settingsQID.hint.equals(editTextDeclSentence.getText().toString()))? true : needed;
		
		return (needed);
	}
	
	/**
	 * Writes all four fields to settings only when the e-mail is empty or valid. Returns false and
	 * marks the field red otherwise, with nothing saved.
	 */
	boolean saveUserData()
	{
		boolean dataValid;
		boolean dataSuccessfullySaved;
		
		// Initialize
		dataValid = true;
		dataSuccessfullySaved = false;
		
		// Check e-mail validity
		if ((DataOper.isEmailValid(editTextMail.getText().toString()) == false)
				&& (editTextMail.getText().toString().contentEquals("") == false)) {
			editTextMail.setBackgroundResource(R.drawable.edittext_roundstyle_err);
			CustomToast.show(mActivity, R.string.usrdata_mailnotvalid,
					CustomToast.TOAST_RED, Toast.LENGTH_LONG);
			dataValid = false;
		}

		if (dataValid == true) {
			settingsQID.name = editTextName.getText().toString();
			settingsQID.surname = editTextSurname.getText().toString();
			settingsQID.email = editTextMail.getText().toString();
			settingsQID.hint = editTextDeclSentence.getText().toString();
			
			settingsQID.saveSettings(mContext);
			dataSuccessfullySaved = true;
		}
		
		return (dataSuccessfullySaved);
	}
	
	/**
	 * With unsaved changes, back asks whether to save instead of leaving at once.
	 */
	@Override
	public void onBackPressed() {
		if (saveDataIsNeeded()) {
			
			// Generate dialog
			final Dialog closeActivityDialog = new Dialog(this);
			closeActivityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			closeActivityDialog.setContentView(R.layout.generic_yesno_dialog);
			// With no cancel, the user has to pick Yes or No.
			closeActivityDialog.setCancelable(false); // Prevent back button to work
			
			Button dialogButtonYes = (Button) closeActivityDialog.findViewById(R.id.buttonOk);
			Button dialogButtonNo = (Button) closeActivityDialog.findViewById(R.id.buttonNo);
			TextView dialogTextMsg = (TextView) closeActivityDialog.findViewById(R.id.textEncDecMsg);
			
			// Set font and size on dialog
			Typeface font = Typeface.createFromAsset(getAssets(),
					"fonts/futura_c.otf");
			dialogTextMsg.setTypeface(font);
			dialogTextMsg.setTextSize(25);
			dialogButtonYes.setTypeface(font);
			dialogButtonYes.setTextSize(25);
			dialogButtonYes.setText(R.string.yes);
			dialogButtonNo.setTypeface(font);
			dialogButtonNo.setTextSize(25);
			
			// Set text
			dialogTextMsg.setText(R.string.usrdata_diagmsg);
			
			// Set dialog elements event handlers
			dialogButtonYes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Close dialog
					closeActivityDialog.cancel();
					// Save user data
					if (saveUserData())
					{
						CustomToast.show(mActivity, R.string.usrdata_msgsaved,
								CustomToast.TOAST_GREEN, Toast.LENGTH_LONG);
						// Close activity
						ChangeUserDataActivity.super.onBackPressed();
					}
				}
			});

			dialogButtonNo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Close dialog
					closeActivityDialog.cancel();
					// Close activity without saving user data
					ChangeUserDataActivity.super.onBackPressed();
				}
			});

			// Show dialog
			closeActivityDialog.show();
		}
		else
		{
			super.onBackPressed();
		}
	}

}
