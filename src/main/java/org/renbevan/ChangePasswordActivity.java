/*
 * Screen that replaces the master password. It checks the current password against the stored rs1
 * and vk files and validates the new password and its repeat. Then a background AsyncTask
 * re-encrypts the stored dbrrK key under a key derived from the new password and rewrites rs1, vk
 * and the user-data file. While the user types, a watcher scores the new password in bits and in
 * estimated cracking time, and on save that score decides whether a confirmation dialog comes
 * first. The task's onPreExecute shows a progress dialog that onPostExecute or onDestroy
 * dismisses, and its final dialog sends the user back to StartActivity.
 */
package org.renbevan;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.gt50.CryptoOper;

import java.io.UnsupportedEncodingException;

/**
 * Change Password Activity
 *  
 */
public class ChangePasswordActivity extends Activity {

	/**
	 * Minimum new password length. The save handler rejects anything shorter and puts this number
	 * into the error message.
	 */
	final int MinPswLength = 8;	
	
	EditText currPsw;
	EditText newPsw;
	EditText newPswRe;
	
	String masterPsw;
	
	private static Activity mActivity;
	
	private static Context mContext;

	/**
	 * Progress dialog of the running change, created in onPreExecute. It is kept in a field so
	 * that onPostExecute and onDestroy can both dismiss it.
	 */
	private ProgressDialog pd;
    
    private TextView textPassStrength;

	// Password strength estimate
	int eqBits = 0;
	/**
	 * Count of possible passwords of the same length over the detected character pool, computed as
	 * pool size to the power of length. It is held as a double because these values quickly exceed
	 * any integer type.
	 */
	double dCombinations;
	double dTriesPerSecond = 10.0e9; //10 milliardi di prove al sec
	/**
	 * Average cracking time in seconds: dCombinations divided by dTriesPerSecond, then halved
	 * because on average half the space is searched. mSeconds holds the copy used for display.
	 */
	double dSeconds = 0.0;
	double mSeconds = 0.0;
	
	Button buttSave;
	Button buttCancel;
	
	/**
	 * Per-field flags, all starting true. While a flag is true, the next icon tap shows the plain
	 * text and the ic_action_nosee icon; the tap after that masks the text again.
	 */
	boolean visCurrPsw = true;
	boolean visNewPsw = true;
	boolean visNewPswRe = true;
	
	final int DRAWABLE_RIGHT = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        // Set up the action bar.
        GraphicsClass.setupActionBar(this);
        
        // Prevent screenshot
        GraphicsClass.activityPreventScreenshot(this);
		
		setContentView(R.layout.activity_change_password);
        
        // These static fields are read by the click listeners. mActivity is the screen created
        // last: the password change shows its result there and finishes it, also when this one
        // was recreated (e.g. rotated) while the change ran.
        mContext = getApplicationContext();
    	mActivity = this;
    	
    	// The session check also runs here at creation, not only in onResume.
    	GlobalVar.backToLoginIfSessionExpired(ChangePasswordActivity.this);
				
		TextView textCurrPsw = (TextView)findViewById(R.id.textOldPassword);
		currPsw = (EditText) findViewById(R.id.editTextChangePswCurrent);
		TextView textNewPsw = (TextView)findViewById(R.id.textNewPassword);
		newPsw = (EditText) findViewById(R.id.editTextChangePswNew);
		newPswRe = (EditText) findViewById(R.id.editTextChangePswNewRe);
		textPassStrength = (TextView)findViewById(R.id.textPassStrenght);
		buttSave = (Button) findViewById(R.id.buttonConfirm);
		buttCancel = (Button) findViewById(R.id.buttonDiscard);
		
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/futura_c.otf");
		textCurrPsw.setTypeface(font); textCurrPsw.setTextSize(15);
		textNewPsw.setTypeface(font); textNewPsw.setTextSize(15);
		textPassStrength.setTypeface(font); textPassStrength.setTextSize(18);
		buttSave.setTypeface(font); buttSave.setTextSize(25);
		buttCancel.setTypeface(font); buttCancel.setTextSize(25);
		
		// An ACTION_UP whose x lies within the right drawable's width of the right edge counts as
		// a tap on the eye icon. Index 2 of getCompoundDrawables is the right drawable (order
		// left, top, right, bottom). Example: a 600 px field with a 48 px icon reacts to taps at x
		// ≥ 552.
		currPsw.setOnTouchListener(new View.OnTouchListener() {
			@Override
	        public boolean onTouch(View v, MotionEvent event) {
				final int DRAWABLE_RIGHT = 2;
				
	            if(event.getAction() == MotionEvent.ACTION_UP) {
	                if(event.getX() >= (currPsw.getWidth() - currPsw.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
	                	// The selection is read before the transformation method changes and set
	                	// back afterwards, so the cursor stays where it was.
	                	int selectionStart = currPsw.getSelectionStart();
	                	int selectionEnd = currPsw.getSelectionEnd();
	                	
	        	        if (visCurrPsw) {
	        	        	visCurrPsw = false;
	        	        	currPsw.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_action_nosee, 0);
	        	             currPsw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	        	        } else {
	        	        	visCurrPsw = true;
	        	        	currPsw.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_action_see, 0);
	        	             currPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
	        	        }
	        	        
	        	        currPsw.setSelection(selectionStart, selectionEnd);
	                }
	            }	            
	            // Returning false leaves the event to the EditText, so normal focus and cursor
	            // handling still happen, even for icon taps.
	            return false;
	        }
	    });
		
		// Same icon toggle as for the current password, driven by visNewPsw.
		newPsw.setOnTouchListener(new View.OnTouchListener() {
			@Override
	        public boolean onTouch(View v, MotionEvent event) {
				final int DRAWABLE_RIGHT = 2;
				
	            if(event.getAction() == MotionEvent.ACTION_UP) {
	                if(event.getX() >= (newPsw.getWidth() - newPsw.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
	                	int selectionStart = newPsw.getSelectionStart();
	                	int selectionEnd = newPsw.getSelectionEnd();
	                	
	        	        if (visNewPsw) {
	        	        	visNewPsw = false;
	        	        	newPsw.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_action_nosee, 0);
	        	        	newPsw.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	        	        } else {
	        	        	visNewPsw = true;
	        	        	newPsw.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_action_see, 0);
	        	        	newPsw.setTransformationMethod(PasswordTransformationMethod.getInstance());
	        	        }
	        	        
	        	        newPsw.setSelection(selectionStart, selectionEnd);
	                }
	            }	            
	            return false;
	        }
	    });
		// Same icon toggle again, driven by visNewPswRe.
		newPswRe.setOnTouchListener(new View.OnTouchListener() {
			@Override
	        public boolean onTouch(View v, MotionEvent event) {
				final int DRAWABLE_RIGHT = 2;
				
	            if(event.getAction() == MotionEvent.ACTION_UP) {
	                if(event.getX() >= (newPswRe.getWidth() - newPswRe.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
	                	int selectionStart = newPswRe.getSelectionStart();
	                	int selectionEnd = newPswRe.getSelectionEnd();
	                	
	        	        if (visNewPswRe) {
	        	        	visNewPswRe = false;
	        	        	newPswRe.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_action_nosee, 0);
	        	        	newPswRe.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	        	        } else {
	        	        	visNewPswRe = true;
	        	        	newPswRe.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_action_see, 0);
	        	        	newPswRe.setTransformationMethod(PasswordTransformationMethod.getInstance());
	        	        }
	        	        
	        	        newPswRe.setSelection(selectionStart, selectionEnd);
	                }
	            }	            
	            return false;
	        }
	    });
		
		// Rescores the new password on every edit. The eqBits value set here is what the save
		// button reads, so the score always matches the field's latest text.
		newPsw.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {					
				String passTmp = newPsw.getText().toString();
		    	int nPassLen = passTmp.length();
		    	int nPassChar = 0;
		    	// The pool adds 26 if any uppercase letter is present, 26 for lowercase, 10 for a
		    	// digit, and 7 when any character falls outside A-Z, a-z, 0-9. Example: "abc12345"
		    	// has lowercase letters and digits, so the pool is 36.
		    	if (passTmp.matches(".*[A-Z].*") && passTmp.length() > 0) nPassChar += 26;
		    	if (passTmp.matches(".*[a-z].*") && passTmp.length() > 0) nPassChar += 26;
		    	if (passTmp.matches(".*[0-9].*") && passTmp.length() > 0) nPassChar += 10;
		    	if (! passTmp.matches("^[A-Za-z0-9]+$") && passTmp.length() > 0) nPassChar += 7;
		    	
		    	// Bits = length × log2(pool). For "abc12345" that is 8 × 5.17 = 41.4, truncated to
		    	// 41. For empty text the pool is 0, so the log gives -infinity, 0 × -infinity is
		    	// NaN, and the int cast makes it 0, which the no-password branch below catches.
		    	eqBits = (int) (nPassLen * (Math.log(nPassChar) / Math.log(2)));
		    	dCombinations = Math.pow(nPassChar, passTmp.length());
		    	// For "abc12345": 36^8 ≈ 2.82e12 combinations, divided by 1e10 and then by 2,
		    	// gives about 141 seconds.
		    	dSeconds = dCombinations / dTriesPerSecond/2.0;
		    	
				mSeconds = dSeconds;
				
				// The four branches cover disjoint ranges of eqBits (0, up to ENTRBITS_MED, up to
				// ENTRBITS_HIGH, above), and eqBits is never negative, so exactly one of them sets
				// the background and label.
				if (eqBits == 0) {
    				textPassStrength.setBackgroundResource(R.drawable.round_redbox);
    				textPassStrength.setText(R.string.pass_strenght_nopass);
		    	}				
		    	if (eqBits > 0 && eqBits <= RegistrationActivity.ENTRBITS_MED) {
		    		textPassStrength.setBackgroundResource(R.drawable.round_redbox);
		    		textPassStrength.setText(R.string.pass_strenght_bad);
					// Weak passwords show the time in the largest unit it exceeds: the checks run
					// in rising order and each overrides the last. Example: 141 s exceeds 60, so
					// it shows as 141/60 = 2.35, printed with no decimals as 2 minutes.
					double dTimeInUnit = mSeconds;
					String strDim = getString(R.string.reg_seconds);
					if (mSeconds > 60) {
						dTimeInUnit = mSeconds/60.0;
						strDim = getString(R.string.reg_minutes);
					}
					if (mSeconds > 3600) {
						dTimeInUnit = mSeconds/3600.0;
						strDim = getString(R.string.reg_hours);
					}
					if (mSeconds > 86400) {
						dTimeInUnit = mSeconds/86400.0;
						strDim = getString(R.string.reg_days);
					}
					String strMsec = String.format("%.0f",dTimeInUnit);
					// The time line is appended under the label that setText just loaded from
					// resources, so that label has to be set first.
					String strMsg = textPassStrength.getText().toString() + "\n" + getString(R.string.reg_yourpsw) + " " + strMsec + " " + strDim + " " + getString(R.string.reg_currhw);
					textPassStrength.setText(strMsg);
		    	}
		    	if (eqBits > RegistrationActivity.ENTRBITS_MED && eqBits <= RegistrationActivity.ENTRBITS_HIGH) {
		    		textPassStrength.setBackgroundResource(R.drawable.round_orangebox);
		    		textPassStrength.setText(R.string.pass_strenght_medium);
					double dTimeInUnit;
					String strDim;
					// Medium passwords show hours under a day, days under 365 days, and years
					// beyond that. 86400*365 is 31,536,000, which fits in an int.
					if (mSeconds < 86400) {
						dTimeInUnit = mSeconds/3600.0;
						strDim = getString(R.string.reg_hours);						
					} else {
						if (mSeconds < 86400*365) {
							dTimeInUnit = mSeconds/86400.0;
							strDim = getString(R.string.reg_days);
						} else {
							dTimeInUnit = mSeconds/(86400.0*365.0);
							strDim = getString(R.string.reg_years);
						}
					}
					String strMsec = String.format("%.0f",dTimeInUnit);
					String strMsg = textPassStrength.getText().toString() + "\n" + getString(R.string.reg_yourpsw) + " " + strMsec + " " + strDim + " " + getString(R.string.reg_currhw);
					textPassStrength.setText(strMsg);					
		    	}
		    	// Strong passwords get only the label, with no time estimate.
		    	if (eqBits > RegistrationActivity.ENTRBITS_HIGH) {
		    		textPassStrength.setBackgroundResource(R.drawable.round_greenbox);
		    		textPassStrength.setText(R.string.pass_strenght_strong);
		    	}
			}
		});
		
		newPswRe.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {					
				// Shows the error background while the repeat differs from the new password. This
				// runs only when the repeat field itself changes.
				if (! newPswRe.getText().toString().equals(newPsw.getText().toString()))	{
					newPswRe.setBackgroundResource(R.drawable.edittext_roundstyle_err);
				}
				else {
					newPswRe.setBackgroundResource(R.drawable.edittext_roundstyle);
				}
			}
		});
		
		buttCancel.setOnClickListener(new View.OnClickListener() {
				
			public void onClick(View v) {
				// Cancel only shows a notice and closes the screen; no stored file is touched.
				CustomToast.show(mActivity, R.string.changepsw_msgpswnotchanged, CustomToast.TOAST_YELLOW, Toast.LENGTH_LONG);
				mActivity.finish();
			}
		});
		
		buttSave.setOnClickListener(new View.OnClickListener() {
						
			public void onClick(View v) {
				String strTextMsg = "";
				// nErr gates every later check, so only the first failure sets the message. The
				// checks run in this order: empty current, wrong current, empty new, too short,
				// empty repeat, mismatch.
				int nErr = 0;
				
				// Parameter Control
				if (currPsw.getText().toString().equals("")) {
					strTextMsg = getString(R.string.changepsw_msgerrnopsw);
					nErr = 1;
				}
				
				if (nErr == 0) {
					byte[] result = new byte[32];
	
					// The current password is checked by the native routine against the stored rs1
					// and vk files. Any non-zero return counts as a wrong password.
					if (CryptoOper.JNICheckMP(currPsw.getText().toString(),
							DataOper.loadInternalFile(DataOper.file_rs1, getApplicationContext()),
				   			DataOper.loadInternalFile(DataOper.file_vk, getApplicationContext()),
				   			result) != 0) {
						strTextMsg = getString(R.string.changepsw_msgerrcurrpasswrong);
						nErr = 1;
					}
				}
								
				if (newPsw.getText().toString().equals("") && nErr == 0) {
					strTextMsg = getString(R.string.changepsw_msgerrnonewpsw);
					nErr = 1;
				}
				// An empty new password is already reported by the check above, so this one fires
				// only for lengths 1 to 7.
				if (newPsw.getText().toString().length() < MinPswLength && nErr == 0) {
					strTextMsg = getString(R.string.changepsw_msgerrpswtooshort) + " " + String.valueOf(MinPswLength) + " " + getString(R.string.changepsw_msgerrcharacters);
					nErr = 1;
				}
				if (newPswRe.getText().toString().equals("") && nErr == 0) {
					strTextMsg = getString(R.string.changepsw_msgerrnonewpswre);
					nErr = 1;
				}
				if (! newPsw.getText().toString().equals(newPswRe.getText().toString()) && nErr == 0) {
					strTextMsg = getString(R.string.changepsw_msgerrpassnoequals);
					nErr = 1;
				}
				
				if (nErr == 0) {
					// A password scoring up to ENTRBITS_HIGH (weak or medium) needs explicit
					// confirmation before saving.
					if (eqBits > 0 && eqBits <= RegistrationActivity.ENTRBITS_HIGH) {
						
						// The dialog can't be dismissed with Back, so only Yes or No closes it. No
						// returns to the form with nothing saved.
						final Dialog dialogInput = new Dialog(ChangePasswordActivity.this);
						dialogInput.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogInput.setContentView(R.layout.generic_yesno_dialog);
						dialogInput.setCancelable(false);
				
						final Button buttOk = (Button) dialogInput.findViewById(R.id.buttonOk);
						final Button buttNo = (Button) dialogInput.findViewById(R.id.buttonNo);
						final TextView textMsg = (TextView)dialogInput.findViewById(R.id.textEncDecMsg);
						Typeface font = Typeface.createFromAsset(getAssets(), "fonts/futura_c.otf");
						textMsg.setTypeface(font); textMsg.setTextSize(20);
						buttOk.setTypeface(font); buttOk.setTextSize(25);
						buttNo.setTypeface(font); buttNo.setTextSize(25);
						
						// The message colour follows the strength band, with one colour for weak
						// and another for medium.
						if (eqBits > 0 && eqBits <= RegistrationActivity.ENTRBITS_MED)
							textMsg.setTextColor(Color.parseColor("#720002"));
						if (eqBits > RegistrationActivity.ENTRBITS_MED && eqBits <= RegistrationActivity.ENTRBITS_HIGH)
							textMsg.setTextColor(Color.parseColor("#a67900"));
						textMsg.setText(R.string.dlg_passnotstrongasracc);
				
						buttNo.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialogInput.dismiss();
							}
						});
						
						buttOk.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								dialogInput.dismiss();
								// The task gets the application context, which it uses for every
								// internal file read and write.
								new doChangePsw(getApplicationContext()).execute("");						
							}
						});
						
						dialogInput.show();
					}
					else
						// start thread
						new doChangePsw(getApplicationContext()).execute("");					
				}
				else {
		            // A validation failure shows the first error message in an info dialog.
		            // Closing it leaves the form as the user typed it.
		            final Dialog dialidCommMsg = new Dialog(ChangePasswordActivity.this);
		            dialidCommMsg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		            dialidCommMsg.setContentView(R.layout.generic_info_dialog);
		            final Button buttNo = (Button) dialidCommMsg.findViewById(R.id.buttonNo);
		            final TextView textMsg = (TextView)dialidCommMsg.findViewById(R.id.textEncDecMsg);
					Typeface font = Typeface.createFromAsset(getAssets(), "fonts/futura_c.otf");
					textMsg.setTypeface(font); textMsg.setTextSize(25);
					buttNo.setTypeface(font); buttNo.setTextSize(25);
		            
		            textMsg.setText(strTextMsg);
		            
					buttNo.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialidCommMsg.cancel();
						}
					});
					
					dialidCommMsg.show();
				}
				
			}
		});
		
	}
	
	/**
	 * Performs the key change off the UI thread. In order, it derives the current key and decrypts
	 * the stored dbrrK with it. The native code then builds a new key, vk and rs1 from the old rs1
	 * and both passwords, dbrrK is re-encrypted under the new key, and the dbrrK, rs1 and vk files
	 * are overwritten before the user-data file is rewritten.
	 */
	private class doChangePsw extends AsyncTask<String, Void, String> {
		
		private Context ctx;
		
        public doChangePsw(Context context) {
            this.ctx = context;
        }

		@Override
		protected String doInBackground(String... params) {
			
			byte[] currentK = new byte[32];
			
			// This repeats the check from the save button only to get the 32-byte current key into
			// currentK. The return value is ignored because the button handler already confirmed
			// the password.
			CryptoOper.JNICheckMP(currPsw.getText().toString(),
					DataOper.loadInternalFile(DataOper.file_rs1, ctx),
		   			DataOper.loadInternalFile(DataOper.file_vk, ctx),
		   			currentK);				
			
			// Decrypt dbrrK key with the current key
			byte[] dbrrK = DataOper.loadInternalFile(DataOper.file_dbrrK, ctx);
			// actualK is the plain dbrrK key. It is read and decrypted now, before the saves below
			// replace the files it was derived from.
			byte[] actualK = CryptoOper.JNIDecryptAES256(dbrrK, currentK);
			
			// Load actual rs1
			byte[] actual_rs1 = DataOper.loadInternalFile(DataOper.file_rs1, ctx);
			
			// New key generation
			String strActualMP = currPsw.getText().toString();
			String strNewMP = newPsw.getText().toString();
			
			byte[] new_k = new byte[32];
			byte[] vk = new byte[32];
			byte[] new_rs1 = new byte[200];
			// The native call writes the new rs1 into the 200-byte buffer and its real length into
			// this single byte.
			byte[] new_rs1_len = new byte[1];
			int new_rs1_leni; 

			CryptoOper.JNIUpdateCryptoKeys(actual_rs1, strActualMP, strNewMP, new_k, vk, new_rs1, new_rs1_len);
			// The length byte is read unsigned, so a byte of 0x96 gives 150 rather than -106. Only
			// that many bytes of the buffer are copied and saved.
			new_rs1_leni = DataOper.unsignedByteToInt(new_rs1_len[0]);
			byte[] new_rs1_trim = new byte[new_rs1_leni];
			System.arraycopy(new_rs1, 0, new_rs1_trim, 0, new_rs1_leni);
			
			// encrypt dbrrK with new K					
			byte[] encK = CryptoOper.JNIEncryptAES256(actualK, new_k);
			
			// save dbrrK, rs1 and vk on device
			DataOper.saveInternalFile(DataOper.file_dbrrK, encK, ctx);
			// The three files are written one after another. The new password works only once all
			// three are written, because the check reads rs1 and vk together, and dbrrK is
			// encrypted under the key they yield.
			DataOper.saveInternalFile(DataOper.file_rs1, new_rs1_trim, ctx);
			DataOper.saveInternalFile(DataOper.file_vk, vk, ctx);
			
			// Check if stored key password is equal to passed password parameter
			byte[] rederivedK = new byte[32];				
			CryptoOper.JNICheckMP(strNewMP,
					DataOper.loadInternalFile(DataOper.file_rs1, ctx),
		   			DataOper.loadInternalFile(DataOper.file_vk, ctx),
		   			rederivedK);
			
			// Save new QIDSettings
			QIDSettings qidSettings = new QIDSettings();
			qidSettings.loadSettings(ctx);			

			// The user data is joined as name, surname and email, with DataOper.separator between
			// them.
			String strQIDSett = qidSettings.name + DataOper.separator + qidSettings.surname + DataOper.separator + qidSettings.email;				
			
	    	try {
	    		// The data is passed UTF-8 encoded together with the new password. Java always
	    		// supports UTF-8, so the catch only prints a trace.
	    		DataOper.saveInternalFileQID(DataOper.file_UserData, ChangePasswordActivity.this.newPsw.getText().toString(), strQIDSett.getBytes("UTF-8"), ctx);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return "Executed"; // return value; must match parameter of onPostExecute method
		}
 		
		@Override
        protected void onPostExecute(String result) {
			
			// Closes the progress dialog from onPreExecute before the result dialog appears.
			if (pd != null)	pd.dismiss();
			
            final Dialog dialidCommMsg = new Dialog(mActivity);
            dialidCommMsg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialidCommMsg.setContentView(R.layout.generic_info_dialog);
            // The dialog is not cancelable, so its button is the only way out of the screen.
            dialidCommMsg.setCancelable(false);
            
            final Button buttNo = (Button) dialidCommMsg.findViewById(R.id.buttonNo);
            final TextView textEncDecMsg = (TextView)dialidCommMsg.findViewById(R.id.textEncDecMsg);	
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/futura_c.otf");
			textEncDecMsg.setTypeface(font); textEncDecMsg.setTextSize(25);
			buttNo.setTypeface(font); buttNo.setTextSize(25);
			
			// With GlobalVar.premiumService set, an extra sentence goes in front of the done
			// message.
			if (GlobalVar.premiumService)
				textEncDecMsg.setText(getString(R.string.changepsw_msgconformpsw) + " " + getString(R.string.changepsw_msgalldone));
			else
				textEncDecMsg.setText(R.string.changepsw_msgalldone);

            buttNo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing
					// StartActivity in the task and brings it forward; this screen is then
					// finished as well.
					Intent mainIntent = new Intent(ctx, StartActivity.class);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
					startActivity(mainIntent);
					
					dialidCommMsg.cancel();
					mActivity.finish();
				}
			});
			  
			dialidCommMsg.show();

        }
		 
	    @Override
        protected void onPreExecute() {
	        // Built on this activity and not cancelable, so input is blocked until the task
	        // finishes.
	        pd = new ProgressDialog(ChangePasswordActivity.this);
	        pd.setMessage(getResources().getString(R.string.changepsw_msgchangingpsw));
	        pd.setCancelable(false);
	        pd.setIndeterminate(true);
	        pd.show();
        }
        
	    @Override
        protected void onProgressUpdate(Void... values) {
        }
     }
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Coming back to this screen reruns both guards, each given this activity.
		GlobalVar.backToLoginIfQuitOnBackground(ChangePasswordActivity.this);
		GlobalVar.backToLoginIfSessionExpired(ChangePasswordActivity.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// The value is stored on each pause, before the next onResume runs
		// backToLoginIfQuitOnBackground.
		GlobalVar.appIsInBackground = GlobalVar.isApplicationSentToBackground(this.getApplicationContext());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// A change still running when this screen is recreated ends on the new one, so the
		// progress dialog goes with this screen.
		if (pd != null) pd.dismiss();
	}
	
}
