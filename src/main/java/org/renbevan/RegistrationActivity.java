/*
 * Runs the registration screen: it rates the master password live, then turns the user's touch
 * samples, a running counter and the typed fields into a seed for native key generation, and
 * stores the results. onCreate sets up the fields and watchers, and the confirm button validates
 * the form. After an optional confirmation for a weak password, doRegistration shows a dialog that
 * collects touches. Its Done button builds stringBlob and masterPsw and starts finishRegistration,
 * which creates keys, files and settings in the background. eqBits links the password watcher to
 * the confirm button, and mActivity receives the final dialog.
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
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import it.gt50.CryptoOper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class RegistrationActivity extends Activity {
	private EditText editTextMasterPassword;
	private EditText editTextReMasterPassword;	
	private EditText editTextName;
	private EditText editTextSurname;
	private EditText editTextMail;
	private EditText editTextDeclSentence;
	private Button buttonConfirm;
	private TextView textPassStrength;
	private TextView textInfos;
	
	/**
	 * Counter bumped by updateTimer from onCreate until doRegistration stops it; its final value
	 * is appended to stringBlob as extra seed input.
	 */
	long  finalTime = 0;
	/**
	 * Estimated password entropy in bits, written by the master-password watcher and read by the
	 * confirm button to decide whether a weak password needs confirming.
	 */
	int eqBits = 0;
	/**
	 * Parallel arrays of touch samples: slot i holds x, y and wall-clock millis of one touch
	 * event; index is the next free slot and stops growing at 500.
	 */
	private int[] coor_x = new int [500];
	private int[] coor_y = new int [500];
	private long[] millis = new long[500];
	private int index = 0;
	String stringBlob;
	/**
	 * Assumed guesses per second, used to turn the combination count into a brute-force time; at
	 * 1000, eight lowercase letters give 26^8/1000/2 = 104,413,532 seconds.
	 */
	public static double dTriesPerSecond = 1000;
	String masterPsw;
	int tapCnt = 0;
	/**
	 * Entropy bands: 0 means no password, 1 to 31 bits is weak (red), 32 to 40 is medium (orange)
	 * and above 40 is strong (green); the confirm button asks for confirmation whenever eqBits is
	 * 1 to 40.
	 */
	public static int ENTRBITS_HIGH = 40;
	public static int ENTRBITS_MED = 31;
	/**
	 * Touch events needed in the seed dialog before its Done button is shown.
	 */
	public static int	minTapRequired = 20;
	private static String moreInfoLink = "http://www.secure-app.example/mobi/free_app/be_secure.html";

	private ProgressDialog pd;
	private static Context mContext;
	private static Activity mActivity;
	/**
	 * True while both password fields are masked, so the first press of the see-pass menu item
	 * reveals them.
	 */
	private boolean passVisibility = true;
	
	/**
	 * Combination count and mean crack time from the last evaluation of the master password.
	 */
	public static double dCombinations;
	public static double dSeconds;
    public static double mSeconds; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		GraphicsClass.setupActionBar(this);
		GraphicsClass.activityPreventScreenshot(this);
		
		setContentView(R.layout.registration);
		// Static references let getAppContext and getActivity serve other classes; they point to
		// the latest instance created, where a running registration shows its result.
		mContext = getApplicationContext();
		mActivity = this;
		// Starts the timer that counts up until doRegistration or onDestroy stops it.
		timeHandler.postDelayed(updateTimer, 1);  
		
		buttonConfirm = (Button)findViewById(R.id.buttonConfirm);
		TextView textReqFields = (TextView)findViewById(R.id.textReqFields);
		TextView textOptFields = (TextView)findViewById(R.id.textOptFields);
		textPassStrength = (TextView)findViewById(R.id.textPassStrenght);
		textInfos = (TextView)findViewById(R.id.textInfos);
		editTextMasterPassword = (EditText)findViewById(R.id.editTextMasterPassword);
		editTextReMasterPassword = (EditText)findViewById(R.id.editTextReMasterPassword);
		editTextName = (EditText)findViewById(R.id.editTextServName);
		editTextSurname = (EditText)findViewById(R.id.editTextSurname);
		editTextMail = (EditText)findViewById(R.id.editTextEmail);
		editTextDeclSentence = (EditText)findViewById(R.id.editTextDeclSentence);
		
		//the optional personal fields are hidden
		editTextName.setVisibility(View.GONE);
		editTextSurname.setVisibility(View.GONE);
		editTextMail.setVisibility(View.GONE);
		
		//small aestethics
		Typeface font = Typeface.createFromAsset(getAssets(),"fonts/futura_c.otf");
		textReqFields.setTypeface(font);
		textReqFields.setTextSize(15);
		textOptFields.setTypeface(font);
		textOptFields.setTextSize(15);
		textPassStrength.setTypeface(font);
		textPassStrength.setTextSize(18);
		textInfos.setTypeface(font);
		textInfos.setTextSize(18);
		buttonConfirm.setTypeface(font);
		buttonConfirm.setTextSize(25);
		
		
		editTextMasterPassword.setOnLongClickListener(longClickListener);
		editTextReMasterPassword.setOnLongClickListener(longClickListener);
		
		//watch the masterpassword editText for changes and evaluate its quality
		editTextMasterPassword.addTextChangedListener(new TextWatcher() 	{
			   public void afterTextChanged(Editable s) {
				   	// Pool size eqNum adds 26 for any uppercase, 26 for any lowercase, 10 for any
				   	// digit and 7 for any other character, including non-ASCII letters; entropy is
				   	// length × log2(pool), truncated.
				   	String password = editTextMasterPassword.getText().toString();
					int nElements = password.length();
					int eqNum = 0; 
				   if(password.matches(".*[A-Z].*") && password.length()>0)//contains capitals
					   eqNum += 26;
				   if(password.matches(".*[a-z].*") && password.length()>0)//contains lowercase
					   eqNum += 26;
				   if(password.matches(".*[0-9].*") && password.length()>0)//contains digits
					   eqNum += 10;
				   if(!password.matches("^[A-Za-z0-9]+$") && password.length()>0)//contains others matches
					   eqNum += 7;
				   
				   // For an empty password eqNum is 0, log gives -Infinity, 0 × -Infinity is NaN,
				   // and casting NaN to int yields 0, which selects the no-password branch;
				   // "abc123" has pool 36, so 6 × 5.17 = 31.02, truncated to 31, which is weak.
				   eqBits = (int)(nElements *(Math.log(eqNum)/Math.log(2.0)));
				   
				   // For "abc123" this is 36^6 = 2,176,782,336 combinations, giving a mean time of
				   // about 1,088,391 seconds below.
				   dCombinations = Math.pow(eqNum,password.length());

				   // divided by 2 gives the mean brute force time
				   dSeconds = dCombinations/dTriesPerSecond/2;
				   mSeconds = dSeconds;
				   
				   
				   // The four ifs cover disjoint ranges of eqBits, so exactly one sets the box
				   // colour and text.
				   if(eqBits==0){
					   textPassStrength.setBackgroundResource(R.drawable.round_redbox);
					   textPassStrength.setText(R.string.pass_strenght_nopass);					  
				   }
				   if(eqBits > 0 && eqBits <= ENTRBITS_MED){
					   textPassStrength.setBackgroundResource(R.drawable.round_redbox);
					   textPassStrength.setText(R.string.pass_strenght_bad);
					   //give an indication of the time needed to crack the password
					   //shown in seconds, minutes, hours or days
					  
					   String output;
					  Double outputD = mSeconds;					  
					  // The unit checks run in ascending order without else, so the largest unit
					  // exceeded wins: 1,088,391 seconds is more than a day and shows as
					  // 1,088,391/86400 ≈ 12.6, printed as 13 days.
					  String outString =  getString(R.string.reg_seconds); 
					  if(mSeconds > 60){
						  outputD = mSeconds/60.0;
						  outString = getString(R.string.reg_minutes);
					  }
					  if(mSeconds > 60*60){
						  outputD = mSeconds/(60.0*60);
						  outString = getString(R.string.reg_hours);
					  }
					  if(mSeconds > 24*3600){
						  outputD = mSeconds/(24.0*3600);
						  outString = getString(R.string.reg_days);
					  }
					  
					  output = String.format("%.0f", outputD);
					   	
					   // Reads back the rating text just set, so the message is the rating
					   // followed by the crack-time line and the info link.
					   String strexp = textPassStrength.getText().toString() + "\n" +
					   				getString(R.string.reg_yourpsw) + " " +
					   				output + " " +
					   				outString + " " +
					   				getString(R.string.reg_currhw) + "\n";
					   
					   String infoUrl = getString(R.string.pass_strenght_moreinfo) + " " + moreInfoLink;
					   strexp += infoUrl;
					    
					  
					   textPassStrength.setText(strexp);
				   }
				   if(eqBits > ENTRBITS_MED && eqBits <= ENTRBITS_HIGH){
					   textPassStrength.setBackgroundResource(R.drawable.round_orangebox);
					   textPassStrength.setText(R.string.pass_strenght_medium);
					   //give an indication of the time needed to crack the password
					   //shown in hours, days or years
					   String output;
					   Double outputD;
					   String outString;
					   // This chain uses else, so it picks hours under a day, days under a year
					   // and years otherwise; "password" (37 bits) gives 104,413,532 seconds, over
					   // 31,536,000, so about 3.3, printed as 3 years.
					   if(mSeconds < 24*3600){
						   outputD = mSeconds/3600; //1 hour
						   outString =  getString(R.string.reg_hours);
					   } else if ( mSeconds < 24*3600*365){
						   outputD = mSeconds/(60*60*24);//1 day
						   outString =  getString(R.string.reg_days);
					   } else {
						   outputD = mSeconds/(60*60*24*365);
						   outString =  getString(R.string.reg_years);
					   }
					   output = String.format("%.0f", outputD);
					   String strexp = textPassStrength.getText().toString() + "\n" +
					   				   getString(R.string.reg_yourpsw) + " "+ output + " " + outString  + " " +
					   				   getString(R.string.reg_currhw) + "\n";
					   

					   String infoUrl = getString(R.string.pass_strenght_moreinfo) + " " + moreInfoLink;
					   strexp += infoUrl;
					   					  
					   textPassStrength.setText(strexp);
				   }
				   // A strong password shows only the rating, with no crack time or link.
				   if(eqBits > ENTRBITS_HIGH){
					   textPassStrength.setBackgroundResource(R.drawable.round_greenbox);
					   textPassStrength.setText(R.string.pass_strenght_strong);
				   }
			   }
			   public void beforeTextChanged(CharSequence s, int start, 
			     int count, int after) {  }
			   public void onTextChanged(CharSequence s, int start, 
			     int before, int count) {  }
			  }); 
		
		//watch the masterpassword re-insert edittext for checking at runtime if both masterpassword are equals.
	    editTextReMasterPassword.addTextChangedListener(new TextWatcher(){
		    public void afterTextChanged(Editable s) {
		    	// The background is reset before comparing, so a match clears an earlier error;
		    	// only edits to this field rerun the check, and a later change to the master
		    	// password is caught by the confirm button instead.
		    	String password = editTextMasterPassword.getText().toString();
		    	  editTextReMasterPassword.setBackgroundResource(R.drawable.edittext_roundstyle);
		    	  
		    	  if(!s.toString().equals(password))
		    		  editTextReMasterPassword.setBackgroundResource(R.drawable.edittext_roundstyle_err);
		    }

		    public void beforeTextChanged(CharSequence s, int start, 
		      int count, int after) {
		    }

			public void onTextChanged(CharSequence s, int start, 
				      int before, int count) {
				  	
			}
		   }); 
		
	    
		OnClickListener listenerButton = new View.OnClickListener()
		{public void onClick(View v) 
			{boolean err = false;

				//Checks
				if(editTextMasterPassword.getText().toString().length() == 0){
					CustomToast.show(mActivity, R.string.toastmsg_mpempty,CustomToast.TOAST_RED,Toast.LENGTH_SHORT);
					err = true;
				}
				if(editTextMasterPassword.getText().toString().length() < 8 && err == false){
					CustomToast.show(mActivity, R.string.toastmsg_mptooshort,CustomToast.TOAST_RED,Toast.LENGTH_SHORT);
					err = true;
				}
				if(editTextReMasterPassword.getText().toString().length() == 0 && err == false){
					CustomToast.show(mActivity, R.string.toastmsg_repass,CustomToast.TOAST_RED,Toast.LENGTH_SHORT);
					err = true;
				}
				
				//Check also if the TextChangedListener earlier failed.
				if(!editTextReMasterPassword.getText().toString().contentEquals(editTextMasterPassword.getText().toString()) && err == false){
					CustomToast.show(mActivity, R.string.toastmsg_passnotequals,CustomToast.TOAST_RED,Toast.LENGTH_SHORT);
					err = true;
				}
				//check if mail address is valid, only if a mail address is inserted.
				if(!editTextMail.getText().toString().equals("") && err == false)
				{
					boolean validEmail = DataOper.isEmailValid(editTextMail.getText().toString());
					if(!validEmail){
						CustomToast.show(mActivity, R.string.toastmsg_emailnotvalid, CustomToast.TOAST_RED,Toast.LENGTH_SHORT);
						err = true;
					}	
				}
				
				if(err == false){
					//before continue check if the masterpassword is too weak
					if(eqBits > 0 && eqBits <= ENTRBITS_HIGH ){
						final Dialog confirmDialog =  new Dialog(RegistrationActivity.this);
						confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

						confirmDialog.setContentView(R.layout.generic_yesno_dialog);
						confirmDialog.setCancelable(false);
						Button YesButton = (Button) confirmDialog.findViewById(R.id.buttonOk);
						Button NoButton = (Button) confirmDialog.findViewById(R.id.buttonNo);
						TextView textEncDecMsg = (TextView) confirmDialog.findViewById(R.id.textEncDecMsg);
						Typeface font = Typeface.createFromAsset(getAssets(),"fonts/futura_c.otf");
						textEncDecMsg.setTypeface(font);
						textEncDecMsg.setTextSize(20);
						YesButton.setTypeface(font);
						YesButton.setTextSize(25);
						NoButton.setTypeface(font);
						NoButton.setTextSize(25);
						
						// The text colour follows the same weak and medium split as the strength
						// box.
						if(eqBits > 0 && eqBits <= ENTRBITS_MED){
							textEncDecMsg.setTextColor(Color.parseColor("#720002"));
						}
						if(eqBits > ENTRBITS_MED && eqBits <= ENTRBITS_HIGH){
							textEncDecMsg.setTextColor(Color.parseColor("#a67900"));
						}
						textEncDecMsg.setText(R.string.dlg_passnotstrongasracc);
						
						NoButton.setOnClickListener(new OnClickListener() {
							public void onClick(View v) 
							{ 
								confirmDialog.dismiss();
								
							}
						});	
						
						
						YesButton.setOnClickListener(new OnClickListener() {
							public void onClick(View v) 
							{ 
								confirmDialog.dismiss();
								doRegistration();
								
							}
						});	
						confirmDialog.show();
					}
					else{
						doRegistration();
					}
				}//if(err == false)
			}
		};
		buttonConfirm.setOnClickListener(listenerButton);
	}//Oncreate
	
	/**
	 * Returns the context stored by the latest onCreate; it is null until the screen has been
	 * created at least once.
	 */
	public static Context getAppContext() {
		return RegistrationActivity.mContext;
	}
	
	public static Activity getActivity() {
		return RegistrationActivity.mActivity;
	}
	
	//here we get which click the user did and then passed in an array coor_x and
	// coor_y to be used as the salt generator according to those x,y coordinates
	void doRegistration(){
		
		timeHandler.removeCallbacks(updateTimer);
	
		final Dialog dialog = new Dialog(RegistrationActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.reg_touch_dialog);
		dialog.setCancelable(false);
	
		final Button buttonDone = (Button) dialog.findViewById(R.id.buttonEncrypt);
		final TextView textEncDecMsg = (TextView) dialog.findViewById(R.id.textEncDecMsg);
		final TextView textOutString = (TextView) dialog.findViewById(R.id.textOutString);
		final ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.touchProgBar);
		final ImageView imageViewTouch  = (ImageView) dialog.findViewById(R.id.imageViewTouch);
		
		//small aestethics
		Typeface font = Typeface.createFromAsset(getAssets(),"fonts/futura_c.otf");
		textEncDecMsg.setTypeface(font);
		textEncDecMsg.setTextSize(20);
		buttonDone.setTypeface(font);
		buttonDone.setTextSize(25);
		
		buttonDone.setVisibility(View.GONE);
		
		
		
		// Every touch event this listener receives bumps tapCnt; progress is tapCnt × 5, so the
		// 20th event sets 100. Events after the 500th sample are counted but not stored.
		imageViewTouch.setOnTouchListener(new OnTouchListener(){
			 @Override
			 public boolean onTouch(View v, MotionEvent m){

				  tapCnt++;
				  if(tapCnt >= minTapRequired)
					  buttonDone.setVisibility(View.VISIBLE);
				  
				  int progress = (tapCnt *5);
				  progressBar.setProgress(progress);
				  if(index < 500 ){
					  coor_x[index]= (int)m.getX();
					  coor_y[index] = (int)m.getY();
					  millis[index] = System.currentTimeMillis();
					  index++;
				  }
				  Vibrator vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
				  vibrator.vibrate(GlobalVar.vibrationLength);
		
				  //show the last tap encoded in base64
				  String lastTap = String.valueOf(coor_x[index-1]);
				  lastTap = lastTap + String.valueOf(coor_y[index-1]);
				  lastTap = lastTap + String.valueOf(millis[index-1]);
				   
				  
				  try {
					   String outString = CryptoOper.JNIB64Encode(lastTap.getBytes("UTF-8"));
					   textOutString.setText(outString);
				  } catch (UnsupportedEncodingException e) {		
					e.printStackTrace();
				  }
				  // Returning false leaves the event unconsumed by this listener.
				  return false;
			 }
		});

		
		//to start the crypto operation
		buttonDone.setOnClickListener(new OnClickListener() {
			public void onClick(View v){
				dialog.dismiss();
				// Stored samples are joined as digits with no separators, so a sample at (120, 45)
				// adds "12045" followed by the digits of its millis.
				String data = "";
				for(int i=0; i<index; i++){
					data = data +  String.valueOf(coor_x[i]) + String.valueOf(coor_y[i]) + String.valueOf(millis[i]);
				}
				// Seed order is name, surname, mail, hint sentence, master password, touch digits,
				// then finalTime; this string becomes the seed bytes for JNIGenCryptoKeys.
				stringBlob = editTextName.getText().toString() + editTextSurname.getText().toString() +
						editTextMail.getText().toString() + editTextDeclSentence.getText().toString() +
						editTextMasterPassword.getText().toString() + data + String.valueOf(finalTime);
				
				// The password is read on the UI thread so that doInBackground uses a plain String
				// rather than the view.
				masterPsw = editTextMasterPassword.getText().toString();

				//start generating the dbrrK and rs1 and write them on file
				new finishRegistration(getApplicationContext()).execute("");

			}
		});		
		dialog.show();
		
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.registration, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		switch (item.getItemId()) 
		{
			case R.id.action_seepass: //toggle the password visibility
				// Changing the transformation method moves the cursor, so both selections are
				// saved here and restored after the switch.
				int tmp_selStart = editTextMasterPassword.getSelectionStart();
				int tmp_selEnd = editTextMasterPassword.getSelectionEnd();
				
				int tmp_re_selStart = editTextReMasterPassword.getSelectionStart();
				int tmp_re_selEnd = editTextReMasterPassword.getSelectionEnd();
				
				if(passVisibility){
					item.setIcon(R.drawable.ic_action_see_white);
					passVisibility = false;
					// HideReturnsTransformationMethod shows the password as plain text.
					editTextMasterPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					editTextReMasterPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

					CustomToast.show(mActivity, R.string.visible_pass, CustomToast.TOAST_BLUE,Toast.LENGTH_SHORT);
				}
				else{
					item.setIcon(R.drawable.ic_action_nosee_white);
					passVisibility = true;
					editTextMasterPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
					editTextReMasterPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

					CustomToast.show(mActivity, R.string.hidden_pass, CustomToast.TOAST_BLUE,Toast.LENGTH_SHORT);
				}
				editTextMasterPassword.setSelection(tmp_selStart, tmp_selEnd);
				editTextReMasterPassword.setSelection(tmp_re_selStart, tmp_re_selEnd);
				
				return true;
			case R.id.action_help:
				// Help dialog, closed only through its single button.
				final Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

				dialog.setContentView(R.layout.generic_info_dialog);
				dialog.setCancelable(false);
				Button Okbutton = (Button) dialog.findViewById(R.id.buttonNo);
				TextView textEncDecMsg = (TextView) dialog.findViewById(R.id.textEncDecMsg);
				Typeface font = Typeface.createFromAsset(getAssets(),"fonts/futura_c.otf");
				Okbutton.setTypeface(font);
				Okbutton.setTextSize(25);
				textEncDecMsg.setGravity(Gravity.LEFT| Gravity.CENTER_VERTICAL);
				textEncDecMsg.setTextSize(18);
				textEncDecMsg.setText(R.string.reg_dlg_help);
			
				
				Okbutton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) 
					{ 
						dialog.cancel();
						
					}
				});	
				dialog.show();
			    return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * updateTimer reposts itself with a 1 ms delay, so it keeps running until removeCallbacks;
	 * finalTime counts runs, which is only a rough elapsed time because each post waits at least 1
	 * ms.
	 */
	private Handler timeHandler = new Handler();
	private Runnable updateTimer = new Runnable() {
		public void run() {
			finalTime++;
		    timeHandler.postDelayed(this, 1); 
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A screen left before doRegistration stops its timer here. A registration still running
		// when this screen is recreated (e.g. rotated) ends on the new one (mActivity), so the
		// progress dialog goes with this screen.
		timeHandler.removeCallbacks(updateTimer);
		if(pd != null)
		{pd.dismiss();}
	}
	
/**
 * onPreExecute shows pd, doInBackground calls the native generator and writes files and settings
 * off the UI thread, and onPostExecute dismisses pd and shows a success or error dialog on
 * mActivity.
 */
private class finishRegistration extends AsyncTask<String,Void,String> {
	private Context context;
	/**
	 * Set to false only when JNIGenCryptoKeys returns nonzero; onPostExecute reads it to choose
	 * the dialog.
	 */
	boolean registrationOk = true;
	
    public finishRegistration(Context context) {
        this.context = context;
    }
       
		@Override
		protected String doInBackground(String... params) 
			{
			try {
				byte[] seed = stringBlob.getBytes("UTF-8");
				
				// Output buffers for the native call: kk and vk hold 32 bytes each, dbrrK and rs1
				// hold up to 200, and the used lengths come back in elementLength[0] and [1].
				byte[] kk = new byte[32];
				byte[] vk = new byte[32];
				byte[] dbrrK = new byte[200];
				byte[] rs1 = new byte[200];
				byte [] elementLength = new byte[2];//2 byte, the first is for dbrrK element, second for rs1 element
				
			
				int out = CryptoOper.JNIGenCryptoKeys(seed,masterPsw, kk, vk, dbrrK, rs1, elementLength);
				
				// A return of 0 means success; any other value marks the task as failed, and
				// nothing is saved.
				if(out == 0){ //if everything is ok
					
					//array to be saved array needs to be trimmed according to element lengths
					byte[] dbrrK_nw = new byte[elementLength[0]];
					byte[] rs1_nw = new byte[elementLength[1]];
					System.arraycopy(dbrrK, 0, dbrrK_nw, 0, elementLength[0]);
					System.arraycopy(rs1, 0, rs1_nw, 0, elementLength[1]);
					
					DataOper.saveInternalFile(DataOper.file_dbrrK , dbrrK_nw, context);
					DataOper.saveInternalFile(DataOper.file_rs1, rs1_nw, context);
					DataOper.saveInternalFile(DataOper.file_vk, vk, context);

					
					// GlobalVar.KK refers to the same array as kk during the following steps; the
					// fill at the end zeroes both.
					GlobalVar.KK = kk;
					//write the optional user data on file, encrypted with the master password
					String sOpt_params = editTextName.getText().toString() + DataOper.separator + 
										 editTextSurname.getText().toString() + DataOper.separator + 
										 editTextMail.getText().toString();
					DataOper.saveInternalFileQID(DataOper.file_UserData,masterPsw,sOpt_params.getBytes("UTF-8"),context);
					
					CryptoOper.createUniqueKey(getApplicationContext());
					QIDSettings settings = new QIDSettings();
					// Existing settings are loaded first, so fields not assigned here keep their
					// stored values.
					settings.loadSettings(mContext);
					settings.name = editTextName.getText().toString();
					settings.surname = editTextSurname.getText().toString();
					settings.email = editTextMail.getText().toString();
					settings.hint = editTextDeclSentence.getText().toString();
					settings.appid = GlobalVar.generateAppID();

					settings.saveSettings(mContext);
					Arrays.fill(GlobalVar.KK,  (byte) 0); //clear the key from memory
				}
				else{
					registrationOk = false; // go in error
				}
					
			} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
			}
			// The result string is not used; success is carried by registrationOk.
			return "Executed";

			}

		@Override
		protected void onPostExecute(String result) 
		{	// execution of result of Long time consuming operation
			if(pd != null)
			{pd.dismiss();}
			
			// On success, OK starts StartActivity with FLAG_ACTIVITY_CLEAR_TOP, which removes
			// activities above an existing StartActivity, and then finishes mActivity.
			if(registrationOk == true){
				final Dialog dialog2 = new Dialog(mActivity);
				dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog2.setContentView(R.layout.generic_info_dialog);
				dialog2.setCancelable(false);
				Button Okbutton = (Button) dialog2.findViewById(R.id.buttonNo);
				TextView textEncDecMsg = (TextView) dialog2.findViewById(R.id.textEncDecMsg);
				
				Typeface font2 = Typeface.createFromAsset(getAssets(),"fonts/futura_c.otf");
				textEncDecMsg.setTypeface(font2);
				textEncDecMsg.setTextSize(25);
				Okbutton.setTypeface(font2);
				Okbutton.setTextSize(25);
				
				textEncDecMsg.setText(R.string.reg_complete_msg);
				Okbutton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) 
					{ 
						Intent intent = new Intent(getApplicationContext(), StartActivity.class);
						// clear the activities on top of StartActivity
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						startActivity(intent);
						
						dialog2.cancel();
						mActivity.finish();

					}
				});

				dialog2.show();
			}
			else{
				// On failure, the only button closes the registration screen.
				final Dialog dialog2 = new Dialog(mActivity);
				dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog2.setContentView(R.layout.generic_info_dialog);
				dialog2.setCancelable(false);
				Button Okbutton = (Button) dialog2.findViewById(R.id.buttonNo);
				TextView textEncDecMsg = (TextView) dialog2.findViewById(R.id.textEncDecMsg);
				Typeface font2 = Typeface.createFromAsset(getAssets(),"fonts/futura_c.otf");
				textEncDecMsg.setTypeface(font2);
				textEncDecMsg.setTextSize(25);
				Okbutton.setTypeface(font2);
				Okbutton.setTextSize(25);
				
				textEncDecMsg.setText("Internal Error...");
				Okbutton.setText(R.string.exit);
				Okbutton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) 
					{ 
						dialog2.cancel();
						mActivity.finish(); //kill the activity
					}
				});	
				                
				dialog2.show();
			}
		}
		@Override
		protected void onPreExecute() 
		{	// initialization of long time consuming operation
			// pd is kept in the outer field so that onDestroy can dismiss it as well.
			pd = new ProgressDialog(RegistrationActivity.this);
			pd.setMessage(getResources().getString(R.string.please_wait));
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();		
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {}

} 

/**
 * Returning true consumes the long press on the password fields, so their own long-press handling
 * does not run and a warning toast is shown instead.
 */
OnLongClickListener longClickListener = new OnLongClickListener() {

	@Override
    public boolean onLongClick(View v) {
        CustomToast.show(mActivity, R.string.err_copypaste_pass_field, CustomToast.TOAST_RED,Toast.LENGTH_SHORT);
        return true;
    }
};

}//main
