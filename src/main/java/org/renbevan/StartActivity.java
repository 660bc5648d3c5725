/*
 * Login screen that gates the app behind the master password. onCreate builds the views and, on
 * the first run or when no master password is stored, forwards to the welcome or registration
 * screen instead. The OK button runs a doLogin task: onPreExecute shows the shared progress dialog
 * pd, and doInBackground passes the typed password and two stored files to the native check,
 * putting key material into GlobalVar on success. onPostExecute then either resets the
 * wrong-password counter and opens the main screen, or counts the failure and resets the app once
 * the limit is reached.
 */
package org.renbevan;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.gt50.CryptoOper;

public class StartActivity extends Activity
{
	Typeface tf;
	
	ProgressDialog pd;
	
	Button buttonHelp;
	Button buttonOk;
	
	// The login screen created last; a login still running when this one is recreated (e.g.
	// rotated) shows its dialogs there.
	private static Activity mActivity;
	private Context mContext;
	
	/**
	 * When true, the next tap on the right-hand icon reveals the text and shows the nosee icon;
	 * when false, it masks the text again and shows the see icon.
	 */
	private boolean passVisibility = true;
	
	EditText editTextPass;

	TextView versionText;
	
	ProgressBar pbLoadMainActivity;

	SharedPreferences prefs = null;

	@Override
	protected void onCreate (Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

	    GraphicsClass.activityPreventScreenshot(this);

	    setContentView(R.layout.activity_start);
	    
	    mContext = getApplicationContext();
	    mActivity = this;
	    
	    prefs = getSharedPreferences("QIDPrefs", Context.MODE_PRIVATE);
            
	    pbLoadMainActivity = (ProgressBar)findViewById(R.id.pbLoadMainActivity);
        pbLoadMainActivity.setVisibility(View.GONE);
	    
	    buttonHelp = (Button)findViewById(R.id.buttonHelp);
	    buttonOk = (Button)findViewById(R.id.buttonEncrypt);
	    
	    versionText = (TextView)findViewById(R.id.versionTextView);
	    
	    editTextPass = (EditText)findViewById(R.id.editTextPass);
	    
		tf = Typeface.createFromAsset(getAssets(), "fonts/futura_c.otf");
        TextView tt = (TextView)findViewById(R.id.textInfoBox);
        tt.setTypeface(tf);
        tt.setTextSize(25); 
    	buttonHelp.setTypeface(tf);
    	buttonHelp.setTextSize(25);
    	buttonOk.setTypeface(tf);
    	buttonOk.setTextSize(25);

    	// The label joins a fixed app version with the version string reported by the native
    	// library.
    	versionText.setText("Q-ID v. 3.2.11" + " - CryptoOTPLib v. " + CryptoOper.JNIOTPLibVersion());
    	
    	editTextPass.setOnLongClickListener(longClickListener);
    	
    	editTextPass.setOnTouchListener(new View.OnTouchListener()
    	{
    		@Override
    		public boolean onTouch (View v, MotionEvent event)
    		{
    			// Get the selection area of the text input control so we can restore it
    			int selectionStart = editTextPass.getSelectionStart();
    			int selectionEnd = editTextPass.getSelectionEnd();
    			final int DRAWABLE_RIGHT = 2; // index of the right drawable in the compound drawables array

    			// The user released the touch over the right drawable: toggle the show/hide behavior
    			if ((event.getAction() == MotionEvent.ACTION_UP) && (event.getX() >= editTextPass.getWidth() - editTextPass.getCompoundDrawables() [DRAWABLE_RIGHT]. getBounds ( ). width ( ) ))
    			{
    				// Reached only for an ACTION_UP whose x lies within the right drawable's width
    				// from the right edge; for example, a 600 px wide field with a 48 px icon
    				// accepts x from 552 upward.
    				if (passVisibility)
    				{
    					passVisibility = false;
    					
    					editTextPass.setCompoundDrawablesWithIntrinsicBounds (0, 0, R.drawable.ic_action_nosee, 0);
    	    			editTextPass.setTransformationMethod (HideReturnsTransformationMethod.getInstance ( ) );
    	    			editTextPass.setTransformationMethod (HideReturnsTransformationMethod.getInstance ( ) );
    				} else
    				{
    					passVisibility = true;
    					
    					editTextPass.setCompoundDrawablesWithIntrinsicBounds (0, 0, R.drawable.ic_action_see, 0);
    	    			editTextPass.setTransformationMethod (PasswordTransformationMethod.getInstance ( ) );
    	    			editTextPass.setTransformationMethod (PasswordTransformationMethod.getInstance ( ) );
    				}
    			
    		        // The selection saved before the switch is put back so the cursor stays where
    		        // the user left it.
    		        editTextPass.setSelection (selectionStart, selectionEnd);
    				
    				// Returning true consumes the icon tap so the field does not also handle it;
    				// all other touches return false and reach the field as usual.
    				return true;
    			}
    			else
    			{
    				return false;
    			}
    		}
    	});

    	// A missing flag counts as a first run; it is committed as false before leaving, so the
    	// next start skips the welcome screen.
    	if (prefs.getBoolean("firstrun", true)) 
		{
    	    prefs.edit().putBoolean("firstrun", false).commit();
    		
    		Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		i.putExtra("CALLER_ACTIVITY", "StartActivity");
    		startActivity(i);
    		finish();
    	} else
    	{
    		// Check master password
    		if (!DataOper.isMasterPasswordIn(getApplicationContext()))
    		{
    			// Without a stored master password the user is sent to registration, and this
    			// screen finishes.
    			Intent i = new Intent(getApplicationContext(), RegistrationActivity.class);
    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			startActivity(i);
    			finish();
    		}
    	}
    	
	    buttonHelp.setOnClickListener(new View.OnClickListener()
	    {
	    	@Override
	         public void onClick(View view) 
	    	{
	    		final Dialog dialogDeclSentence = new Dialog(StartActivity.this);
				dialogDeclSentence.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogDeclSentence.setContentView(R.layout.generic_info_dialog);
				// Not cancelable, so only the dialog's own button closes it.
				dialogDeclSentence.setCancelable (false);
				
				TextView textMsg = (TextView)dialogDeclSentence.findViewById(R.id.textEncDecMsg);
				Button buttonNo = (Button)dialogDeclSentence.findViewById(R.id.buttonNo);
				
				Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/futura_c.otf");
				textMsg.setTypeface(tf);
				textMsg.setTextSize(20);
				
				buttonNo.setTypeface(tf);
				buttonNo.setTextSize(25);
				
	    		QIDSettings settings = new QIDSettings();
	    		String hint_string = settings.loadHintFromSettings(getApplicationContext());
	        	// A non-empty hint saved in settings is shown; an empty one falls back to the
	        	// default message.
	        	if (hint_string.equals(""))
	        	{
	        		textMsg.setText(R.string.start_screen_nodeclsentence);
	        	} else
	        	{
	        		textMsg.setText(hint_string);
	        	}
				
				buttonNo.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick (View view)
					{
						dialogDeclSentence.dismiss();
					}
				});
				dialogDeclSentence.show();
			}
	    });
	       
	    buttonOk.setOnClickListener(new View.OnClickListener() 
	    {

	    	@Override
	    	public void onClick(View view) 
	    	{
	    		// Each tap starts a new doLogin task with the application context; the string
	    		// argument is not read.
	    		new doLogin(getApplicationContext()).execute("");
	    	}
		});
	}

	/**
	 * Shows the progress bar and starts the main screen with FLAG_ACTIVITY_CLEAR_TOP; this
	 * activity is not finished here.
	 */
	void launchMainActivity()
	{	    				
	    pbLoadMainActivity.setVisibility(View.VISIBLE);
	    
		Intent i = new Intent(getApplicationContext(), MainScreenActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);	
	}
	
    /**
     * Returning true consumes long presses on the password field, so the field's default
     * long-press handling does not run.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener()
	{
		public boolean onLongClick (View v)
		{
			return true;
		}
    };
    
    /**
     * Produces "ok" or "err" off the main thread; onPostExecute branches on that string.
     */
    private class doLogin extends AsyncTask<String, Void, String>
    {
    	private Context ctx;
    	
    	public doLogin (Context ct)
    	{
    		ctx = ct;
    	}
    	
		protected String doInBackground (String... params)
		{
			// A 32-byte buffer filled by the native check; it is stored as GlobalVar.KK only when
			// the check returns 0.
			byte[] KK_pointer = new byte[32];
			int passw_ret;
			passw_ret = CryptoOper.JNICheckMP(editTextPass.getText().toString(), 
					DataOper.loadInternalFile(DataOper.file_rs1, ctx), 
					DataOper.loadInternalFile(DataOper.file_vk, ctx),
					KK_pointer);
			
			// Only a return of 0 counts as success; the login flag, KK and the contents of
			// file_dbrrK are then set in GlobalVar.
			if (passw_ret == 0)
			{
				GlobalVar.isLogged = true;
				GlobalVar.KK = KK_pointer;
				GlobalVar._dbrrk = DataOper.loadInternalFile(DataOper.file_dbrrK, ctx);
				return "ok";
			} else
			{
				return "err";
			}
		}

		protected void onPostExecute (String result)
		{
		    // pd is dismissed first, before either outcome is handled.
		    if (pd != null)
		        pd.dismiss();
	    	if (result.equals("ok"))
	    	{
	    		// Recalculate app start time
	    		GlobalVar.appStartTime = System.currentTimeMillis();
				
	    		// Reset the wrong-password counter to 0, keeping the configured max attempts
				QIDSettings settings = new QIDSettings();
				// When the setting reports -1, 6 is used as the limit. The counter file then holds
				// 0 failures at index 0 and the limit at index 1, as loadWPCFile reads them back
				// on a later failure.
				int pwderrs = settings.loadPwderrsFromSettings(getApplicationContext());
				if (pwderrs == -1)
					pwderrs = 6;
				
				DataOper.saveWPCFile(0, pwderrs, getApplicationContext());

				// The strength grade picks the path: 3 opens the main screen at once, and 2 adds a
				// yellow notice first. 1 and 0 show the weak-password dialog, or a yellow notice
				// if that dialog was turned off. A value outside 0 to 3 matches no case, and
				// nothing is launched.
				switch (DataOper.passwordStrenght(editTextPass.getText().toString()))
				{
					case 3:
					{
						launchMainActivity();
						break;
					}
					case 2:
					{
						CustomToast.show(StartActivity.this, R.string.start_screen_passmediummsg, CustomToast.TOAST_YELLOW, Toast.LENGTH_SHORT);
						launchMainActivity();
						break;
					}
					case 1:
					case 0:
					{
						if (prefs.getBoolean("showpasswordwarning", true)) 
						{
							// mActivity owns the dialog, so it attaches to the most recently
							// created login screen.
							final Dialog dialog = new Dialog(mActivity);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.generic_info2textviewandcheckbox_dialog);
							dialog.setCancelable (false);
							
							Button buttonOk = (Button)dialog.findViewById(R.id.buttonOk);
							TextView tt1 = (TextView)dialog.findViewById(R.id.textHeader);
							TextView tt2 = (TextView)dialog.findViewById(R.id.textFooter);
							final CheckBox cb = (CheckBox)dialog.findViewById(R.id.checkBox);
							
	   				     	tt1.setTypeface(tf);
	   				     	tt1.setTextSize(25);
	   				     	tt2.setTypeface(tf);
	   				     	tt2.setTextSize(18);
	   				     	tt2.setGravity (Gravity.CENTER);
	   				     	buttonOk.setTypeface(tf);
	   				     	buttonOk.setTextSize(25);
	   				     	cb.setText(R.string.dontshowagain);
							// Fills the footer with strength feedback for the typed password.
							DataOper.checkPassStrength(editTextPass.getText().toString(), mContext, tt2);
	   				     	tt1.setText(R.string.start_screen_passweakmsg);
						
	   				     	buttonOk.setText(R.string.start_screen_okiwill);
							
						    buttonOk.setOnClickListener(new View.OnClickListener()
						    {
								@Override
								public void onClick (View view)
								{
								    // Ticking the box stores showpasswordwarning as false, so
								    // later weak logins take the toast branch instead.
								    if (cb.isChecked())
								    	prefs.edit().putBoolean("showpasswordwarning", false).commit();
							      	dialog.cancel();
							      	launchMainActivity();
								}
							});
							dialog.show();
						} else
						{
							CustomToast.show(StartActivity.this, R.string.start_screen_passweakmsg, CustomToast.TOAST_YELLOW, Toast.LENGTH_SHORT);
							launchMainActivity();
						}
						break;
					}
				}
	    	} else
	    	{
	    		Animation shake = AnimationUtils.loadAnimation(ctx, R.anim.animation_shake);
	    		findViewById(R.id.layoutStart).startAnimation(shake);

	    		// Index 0 is the failure count and index 1 the limit; the count is incremented
	    		// before saving, so the file and the checks below both see the new value.
	    		int[] counters = DataOper.loadWPCFile(getApplicationContext());
	    		DataOper.saveWPCFile(++counters[0], counters[1], getApplicationContext());
	    		// A limit of 0 disables the limit: only the wrong-password notice is shown.
	    		if (counters[1] != 0)
	    		{
	    			// Reaching or passing the limit resets the app's data before the dialog appears,
	    			// and the OK button recreates the activity so it starts over.
	    			if ((counters[0] == counters[1]) || (counters[0] > counters[1]))
	    			{
	    				DataOper.resetApp(mActivity);
			    		final Dialog dialogInfo = new Dialog(mActivity);
			    		dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialogInfo.setContentView(R.layout.generic_info_dialog);
						dialogInfo.setCancelable(false);

						Button buttonNo = (Button)dialogInfo.findViewById(R.id.buttonNo);
						TextView tt = (TextView)dialogInfo.findViewById(R.id.textEncDecMsg);
						
						buttonNo.setTypeface(tf);
						buttonNo.setTextSize(25);
						tt.setTypeface(tf);
						tt.setTextSize(25); 
						
						buttonNo.setText(R.string.ok);
						tt.setText(R.string.start_screen_resetapp);
						buttonNo.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick (View view)
							{
					    		dialogInfo.dismiss();
					    		mActivity.recreate();
							}
						});
						dialogInfo.show();
	    			} else
		    		{
		    			// Example: with a limit of 6, the fourth failure reports 2 attempts left;
		    			// the sixth failure reaches the limit and takes the reset branch above.
		    			String msgErr = getString(R.string.wrong_mb) + "\n" + getString(R.string.start_screen_attemptsleft) + " " + String.valueOf(counters[1]-counters[0]);
		    			CustomToast.show(StartActivity.this, msgErr, CustomToast.TOAST_RED, Toast.LENGTH_SHORT);
		    		}
	    		} else
	    		{
	    			CustomToast.show(StartActivity.this, R.string.wrong_mb, CustomToast.TOAST_RED, Toast.LENGTH_SHORT);
	    		}
	    	}
	    }

		protected void onPreExecute()
		{
        	// Kept in the activity field pd so onPostExecute and onDestroy can dismiss it; not
        	// cancelable, so Back cannot close it while the check runs.
        	pd = new ProgressDialog(StartActivity.this);
    		pd.setMessage(getResources().getString(R.string.start_screen_checkpsw));
    		pd.setCancelable(false);
    		pd.setIndeterminate(true);
	        pd.show();
	     }

		protected void onProgressUpdate(Void... values) 
		{
	    }
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A login still running ends on the screen that replaces this one, so the progress dialog
		// goes with this screen.
		if (pd != null)
			pd.dismiss();
	}
}
