/*
 * Encrypts or decrypts the text on the system clipboard with a password, choosing the mode from
 * the OPER extra of the starting intent. onCreate first asks whether to use a typed password or a
 * shared key stored on a card. Either path ends in encryptWithPassword or decryptWithPassword,
 * which read the clipboard, derive a key as the SHA-256 of the password and run the native AES-256
 * routines. Encrypted output is saltString followed by the text, radix-64 encoded and framed by a
 * header, version and footer; decryption strips that framing and accepts the result only if it
 * begins with saltString. Much of the state lives in static fields set in onCreate and read by the
 * static dialog helpers, so onCreate must run before any of them.
 */
package org.renbevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.gt50.CryptoOper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.renbevan.types.CardType;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Static helpers reach the UI through mActivity and the static view fields, so they act on
 * whichever instance ran onCreate most recently.
 */
public class ClipboardEncDecActivity extends Activity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GraphicsClass.setupActionBar(this);
		GraphicsClass.activityPreventScreenshot(this);
		setContentView(R.layout.activity_clipboard_encdec);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The application context and this activity are kept statically so the static methods
		// below can show toasts and dialogs and finish the screen without being passed a
		// reference.
		mContext = getApplicationContext();
		mActivity = this;

		// The session is checked on creation as well as on every resume (see onResume).
		GlobalVar.backToLoginIfSessionExpired(this);


		//Custom fonts
		tf = Typeface.createFromAsset(this.getAssets(), "fonts/futura_c.otf");
		imageView = (ImageView) findViewById(R.id.imageView);
		encDecMsg = (TextView) findViewById(R.id.textEncDecMsg);
		shareView = (Button) findViewById(R.id.buttonShareView);
		copyView = (Button) findViewById(R.id.buttonCopyView);
		// Result widgets start hidden with a fully transparent message background;
		// encryptWithPassword or decryptWithPassword reveal them and set the alpha to 255 once
		// there is a result.
		encDecMsg.setText("");
		encDecMsg.getBackground().setAlpha(0);

		shareView.setVisibility(View.INVISIBLE);
		copyView.setVisibility(View.INVISIBLE);
		imageView.setVisibility(View.INVISIBLE);

		shareView.setTypeface(tf);
		shareView.setTextSize(20);
		copyView.setTypeface(tf);
		copyView.setTextSize(20);
		encDecMsg.setTypeface(tf);
		encDecMsg.setTextSize(20);

		Intent intent = getIntent();
        // OPER selects the mode: exactly "encrypt_text" means encrypt, and any other value is
        // treated as decrypt here and in every later check. The extra must be present, since
        // contentEquals on a null oper throws a NullPointerException.
        oper = intent.getStringExtra("OPER");

        
        // Both branches build the same two-button choice dialog: OK leads to a typed password and
        // No to a shared key picked from a card. They differ only in the prompt text and the mode
        // passed to getCustomPassword.
        if (oper.contentEquals("encrypt_text"))
        {
        	final Dialog encDialog = new Dialog(this);
    		encDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		encDialog.setContentView(R.layout.generic_yesno_dialog);

    		final Button buttonOk = (Button) encDialog.findViewById(R.id.buttonOk);
    		final Button buttonNo = (Button) encDialog.findViewById(R.id.buttonNo);
    		final TextView ed = (TextView) encDialog.findViewById(R.id.textEncDecMsg);    	
    		
    		ed.setTypeface(tf);	
    		ed.setTextSize(25);
    		buttonOk.setTypeface(tf);
    		buttonOk.setTextSize(25);
    		buttonNo.setTypeface(tf);
    		buttonNo.setTextSize(25);
    		
    		ed.setText(R.string.clipboard_encusepass);
    		buttonOk.setText(R.string.clipboard_custompass);
    		buttonNo.setText(R.string.clipboard_cardpass);
    		
    		encDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
    		{
    			@Override
    			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
    			{
    				// Back on the choice dialog closes the whole activity, not only the dialog;
    				// returning false for other keys leaves them to default handling.
    				if(keyCode == KeyEvent.KEYCODE_BACK)
    				{
    					finish();

    					return true;
    				}

    				return false;
    			} // End of onKey();
    		});
    		
    		buttonOk.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				// The choice dialog is cancelled before the password dialog opens, so only one
    				// dialog is on screen.
    				encDialog.cancel();
    				
    				// Ask for password				
    				getCustomPassword(ClipboardEncDecActivity.this, ENC);
    			}
    		});
    		
    		buttonNo.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				encDialog.cancel();

    				goWithCardPassword();
    			}
    		});
    		
    		encDialog.show();
        }
        else // DECRYPT
        {
        	final Dialog decDialog = new Dialog(this);
        	decDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        	decDialog.setContentView(R.layout.generic_yesno_dialog);

    		final Button buttonOk = (Button) decDialog.findViewById(R.id.buttonOk);
    		final Button buttonNo = (Button) decDialog.findViewById(R.id.buttonNo);
    		final TextView ed = (TextView) decDialog.findViewById(R.id.textEncDecMsg);    	
    		
    		ed.setTypeface(tf);	
    		ed.setTextSize(25);
    		buttonOk.setTypeface(tf);
    		buttonOk.setTextSize(25);
    		buttonNo.setTypeface(tf);
    		buttonNo.setTextSize(25);
    		
    		ed.setText(R.string.clipboard_decusepass);
    		buttonOk.setText(R.string.clipboard_custompass);
    		buttonNo.setText(R.string.clipboard_cardpass);
    		
    		decDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
    		{
    			@Override
    			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event)
    			{
    				if(keyCode == KeyEvent.KEYCODE_BACK)
    				{
    					finish();

    					return true;
    				}

    				return false;
    			} // End of onKey();
    		});
    		
    		buttonOk.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				decDialog.cancel();
    				
    				// Ask for password				
    				getCustomPassword(ClipboardEncDecActivity.this, DEC);
    			}
    		});
    		
    		buttonNo.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				decDialog.cancel();

    				goWithCardPassword();
    			}
    		});
    		
    		decDialog.show();
        }
	} // End of onCreate(Bundle savedInstanceState)


	/**
	 * Reassigned in every onCreate; the getters hand them to the static code below.
	 */
	private static Context mContext;
	private static Activity mActivity;
	public static Context getAppContext()
	{
		return (ClipboardEncDecActivity.mContext);
	}
	public static Activity getActivity()
	{
		return (ClipboardEncDecActivity.mActivity);
	}
	
	/**
	 * Shared between the activity and its static dialog helpers; each is assigned in onCreate or
	 * getCustomPassword and must be set before any helper reads it.
	 */
	static Typeface tf;
	static ImageView imageView;
	static TextView encDecMsg; // encryption/decryption message ("Encrypted message" or "Decrypted message" etc)
	static Button shareView; // Share view encrypted message
	static Button copyView; // Copy view encrypted message in clipboard
	
	/**
	 * Reassigned each time getCustomPassword builds its dialog; that dialog's listeners read them
	 * back through these fields.
	 */
	static CheckBox chkBoxPassView;
	static EditText dlgInputText;
	
	/**
	 * Copy of the OPER extra, read by every later branch that chooses between encryption and
	 * decryption.
	 */
	static String oper;
	
	/**
	 * Despite the name, this is not mixed into the key. It is prepended to the plaintext before
	 * encryption and checked after decryption, and a decrypted text that lacks it is taken as a
	 * wrong password.
	 */
	static String saltString = "Q-ID.org";
	/**
	 * Modes for getCustomPassword; only ENC keeps the password-generator icon on the input field.
	 */
	static private int ENC = 0;
	static private int DEC = 1;
	
	/**
	 * Holds whichever card-field picker is open, so its item listener can dismiss it.
	 */
	static Dialog selectPassDialog;
	
	
	@Override
	public void onResume()
	{
		super.onResume();
		
    	// The background-quit check runs first, then the session-expiry check.
    	GlobalVar.backToLoginIfQuitOnBackground(this);
    	GlobalVar.backToLoginIfSessionExpired(this);
	}


	@Override
	public void onPause()
	{
		super.onPause();

		// The result is stored in GlobalVar.appIsInBackground before the next onResume checks run.
		GlobalVar.appIsInBackground = GlobalVar.isApplicationSentToBackground(getApplicationContext());

	}
	
	/**
	 * Lists the stored cards that hold at least one filled shared key and lets the user pick one.
	 * Each row pairs a label, an icon id and a file name at the same index, so the three lists
	 * must stay in step. If no card qualifies, a dialog offers a typed password or leaving the
	 * screen.
	 */
	void goWithCardPassword()
	{
    	ArrayList<String> cards = new ArrayList<String>();
        ArrayList<Integer> icons = new ArrayList<Integer>();
        ArrayList<String> cardFileNames = new ArrayList<String>();
        
        cards.clear();
        icons.clear();

		// Cycle all cards
		ArrayList<String> fileList = CardOper.getCardsFileNames(getApplicationContext()); // the names of OTP cards saved in the safe
		
		for (int i=0; i<fileList.size(); i++)
		{
			String fileName = "";

			// Each card is loaded in full. A card that fails to parse or read is skipped, and the
			// loop goes on with the next file.
			try
			{
				fileName = fileList.get(i);
				CardType card = CardOper.loadTheCard(fileName, CardOper.LOADCARD_MODE_FULL, getApplicationContext()); // load ALL its content!
				
				int n = CardOper.searchSharedKeyOnCard(card, CardOper.ONLY_FILLED_SHAREDKEYS);
				
				// Cards with no filled shared key are left out. With n = 3 the label is the
				// description followed by "  [3]"; with n = 1 it is the bare description.
				if (n > 0)
				{
					if (n > 1)
					{
						cards.add(card.description + "  [" + String.valueOf(n) + "]");
					}
					else
					{
						cards.add(card.description);
					}
					// The icon lookup uses the static application context set in onCreate.
					icons.add(GraphicsClass.getDrawableId(card.iconResource, R.drawable.class, mContext));
					cardFileNames.add(fileName);    
				}
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		} // End of LOOP
		
		if (cardFileNames.size() != 0) // cards with at least a filled in sharedkey found
		{
	        IconAndTextListAdapter adapter = new IconAndTextListAdapter(this, cards, icons);
	
	        new AlertDialog.Builder(this)
	            .setTitle("Select a card:")
	            .setAdapter(adapter, new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int which)
	                {
	                    try
	                    {
	                    	// The chosen card is loaded again from its file name instead of
	                    	// reusing the loop's object; which indexes cardFileNames in the same
	                    	// order the labels were added.
	                    	CardType card = CardOper.loadTheCard(cardFileNames.get(which), CardOper.LOADCARD_MODE_FULL, getApplicationContext());
	                    	
	                    	int nKeys = CardOper.searchSharedKeyOnCard(card, CardOper.ONLY_FILLED_SHAREDKEYS);
	                    	// More than one filled key opens a picker; exactly one is used
	                    	// directly without asking.
	                    	if (nKeys > 1) 
	                    	{
		                    	getSharedKeyFromCard(card, ClipboardEncDecActivity.this);
	                    	}
	                    	else // just one shared key on card
	                    	{
	                    	   	if (oper.contentEquals("encrypt_text"))
	                    		{
	                            	// With a single key, getFirstSharedKeyFromCard supplies it as
	                            	// the password.
	                            	encryptWithPassword(CardOper.getFirstSharedKeyFromCard(card), getApplicationContext());
	                    		}
	                    		else // DECRYPT 
	                    		{
	                            	decryptWithPassword(CardOper.getFirstSharedKeyFromCard(card), getApplicationContext());
	                    		}
	                    	}
	                    }
	                    catch (XmlPullParserException e)
	                    {
	                        e.printStackTrace();
	                    }
	                    catch (IOException e)
	                    {
	                        e.printStackTrace();
	                    }                        
	                }
	            }).show();
		}
		else // no cards with at least a filled in sharedkey found
		{
    		final Dialog noCardPassDialog = new Dialog(ClipboardEncDecActivity.this);
    		noCardPassDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		noCardPassDialog.setContentView(R.layout.generic_yesno_dialog);
    		// Not cancelable, so the user must press one of the two buttons.
    		noCardPassDialog.setCancelable(false);

    		final Button buttonOk = (Button) noCardPassDialog.findViewById(R.id.buttonOk);
    		final Button buttonNo = (Button) noCardPassDialog.findViewById(R.id.buttonNo);
    		final TextView ed = (TextView) noCardPassDialog.findViewById(R.id.textEncDecMsg);    	
    		
    		ed.setTypeface(tf);	
    		ed.setTextSize(25);
    		buttonOk.setTypeface(tf);
    		buttonOk.setTextSize(25);
    		buttonNo.setTypeface(tf);
    		buttonNo.setTextSize(25);
    		
    		ed.setText(R.string.clipboard_nocardsharedkeymsg);
    		buttonOk.setText(R.string.clipboard_custompass);
    		buttonNo.setText(R.string.clipboard_backtomain);
    		
    		buttonOk.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				// After cancelling, the mode passed on follows oper, by the same rule as
    				// onCreate.
    				noCardPassDialog.cancel();
    				
    				// Ask for password				
    				getCustomPassword(ClipboardEncDecActivity.this, oper.contentEquals("encrypt_text") ? ENC : DEC);
    			}
    		});
    		
    		buttonNo.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v)
    			{
    				noCardPassDialog.cancel();

    				// Back to main simply finishes this activity.
    				finish();
    			}
    		});
    		
    		noCardPassDialog.show();
		}
	} // End of goWithCardPassword()


	/**
	 * Shows a non-cancelable password dialog. In ENC mode, tapping the input's right-hand drawable
	 * opens a password generator; in DEC mode that drawable is removed. Done accepts only 8 or
	 * more characters and then encrypts or decrypts according to oper rather than encDecMode.
	 * Cancel finishes the activity.
	 */
	public static void getCustomPassword(final Context context, final int encDecMode)
	{
		final Dialog pswDialog = new Dialog(context);
		pswDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pswDialog.setContentView(R.layout.password_input_dialog);
		pswDialog.setCancelable(false);

		final Button buttonEncrypt = (Button) pswDialog.findViewById(R.id.buttonEncrypt);	
		final TextView ed1 = (TextView) pswDialog.findViewById(R.id.textMessage);
		final Button cancelButton= (Button) pswDialog.findViewById(R.id.pswReqCancelButton);
		// Input and checkbox go into static fields, so the listeners below refer to the dialog
		// built by this call.
		dlgInputText = (EditText) pswDialog.findViewById(R.id.editInput);
		chkBoxPassView = (CheckBox) pswDialog.findViewById(R.id.checkBoxPassView);
		
		ed1.setTypeface(tf);
		ed1.setTextSize(25);
		buttonEncrypt.setTypeface(tf);
		buttonEncrypt.setTextSize(25);
		cancelButton.setTypeface(tf);
		cancelButton.setTextSize(25);
		
		ed1.setText(R.string.clipboard_custompassmsg);
		buttonEncrypt.setText(R.string.clipboard_buttondone);

		// Keeps the soft keyboard shown while the dialog is open.
		pswDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		if (encDecMode == ENC)
		{
			dlgInputText.setOnTouchListener(new View.OnTouchListener() 
			{

				@Override
				public boolean onTouch(View v, MotionEvent event)
				{

					// Index of the right drawable in the left, top, right, bottom array returned
					// by getCompoundDrawables.
					final int DRAWABLE_RIGHT = 2;

					if(event.getAction() == MotionEvent.ACTION_UP)
					{
						// A touch counts as hitting the icon when its x lies within the icon's
						// width of the right edge. For a 600 px field and a 48 px icon, x of 552
						// or more opens the generator.
						if(event.getX() >= (dlgInputText.getWidth() - dlgInputText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width()))
						{
							int width = 40; // 40 chars for fitting a phone screen width
							CustomDialogs.passwordGeneratorDialog(ClipboardEncDecActivity.getActivity(), dlgInputText, width);
						}
					}
					// Returning false lets the EditText still handle the touch, so focus and
					// cursor placement keep working.
					return false;
				} // End of onTouch()
			}); // end onTouch()
		}
		else
		{
			// Decryption offers no generated password, so every compound drawable, the generator
			// icon included, is cleared.
			dlgInputText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		}
		
		chkBoxPassView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Unchecked masks the text with dots; checked shows it in clear.
				if (!isChecked) // hide input
				{
					dlgInputText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
				else // show input
				{
					dlgInputText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
			}
		});


		buttonEncrypt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean ok = true;
				// Empty input gets its own toast, and the ok flag stops the length check from
				// adding a second toast for the same press. A 7-character entry fails with the
				// minimum-length toast and the dialog stays open.
				if (dlgInputText.getText().length() == 0) 
				{
					CustomToast.show(ClipboardEncDecActivity.getActivity(), R.string.clipboard_emptypass, CustomToast.TOAST_RED, Toast.LENGTH_SHORT);
					ok = false;
				}	
		        if ((dlgInputText.getText().length() < 8) && (ok))
		        {
		    		CustomToast.show(ClipboardEncDecActivity.getActivity(), R.string.clipboard_minlengthpass, CustomToast.TOAST_RED, Toast.LENGTH_SHORT);
		    		ok = false;
		        }
		        if (ok)
		        {
					// The dialog closes only on valid input.
					pswDialog.cancel();

					if (oper.contentEquals("encrypt_text"))
					{
						encryptWithPassword(dlgInputText.getText().toString(), getAppContext());
					}
					else // oper = "decrypt_text"
					{
						decryptWithPassword(dlgInputText.getText().toString(), getAppContext());
					}
		        }
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Cancel ends the activity through the static reference, since this helper has no
				// activity of its own.
				ClipboardEncDecActivity.getActivity().finish();
			}
		});

		pswDialog.show();
	} // End of getCustomPassword(Context context, int encDecMode)

	
	/**
	 * Lists a card's filled PASSWORD fields and runs the chosen one through the current operation.
	 * Each is shown masked after its first two characters, so "secret" appears as "se****";
	 * contents of two characters or fewer appear unchanged.
	 */
	public static void getPasswordFromCard(final CardType selectedCard, final Context context)
	{
        selectPassDialog = new Dialog(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select a password from this card:");
        ListView modeList = new ListView(context);

        ArrayList<String> stringsToBeShown = new ArrayList<String>();
        // passArray and stringsToBeShown grow together, so a list position also indexes the
        // matching unmasked value.
        final ArrayList<String> passArray = new ArrayList<String>();
        
		for(int i=0; i < selectedCard.fields.size(); i++)
		{
			if (selectedCard.fields.get(i).intLabel.equals("PASSWORD") && (!selectedCard.fields.get(i).content.equals("")))
			{
				passArray.add(selectedCard.fields.get(i).content);
			
				char[] content = selectedCard.fields.get(i).content.toCharArray();
	        	for (int j=2; j<content.length; j++)
	        	{
	        		content[j] = '*';
	        	}
	        	stringsToBeShown.add(selectedCard.fields.get(i).label + " : " + String.valueOf(content));
			}
		}
		
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, android.R.id.text1, stringsToBeShown);
        modeList.setAdapter(modeAdapter);
        builder.setView(modeList);
        // The AlertDialog built here replaces the Dialog created at the top, and it is the one the
        // item listener dismisses.
        selectPassDialog = builder.create();
        selectPassDialog.show();

        // Attaching the listener after show still catches every tap, because taps are only
        // delivered once control returns to the event loop.
        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        	{
                selectPassDialog.dismiss();

				// Verbs
				if (oper.contentEquals("encrypt_text"))
				{
					encryptWithPassword(passArray.get(position), getAppContext());
				}
				else // oper = "decrypt_text"
				{
					decryptWithPassword(passArray.get(position), getAppContext());
				}
        	}
       });
	}


	/**
	 * Works like getPasswordFromCard, but lists filled SHAREDKEY fields. The chosen unmasked value
	 * becomes the password for encryptWithPassword or decryptWithPassword.
	 */
	public static void getSharedKeyFromCard(final CardType selectedCard, final Context context)
	{
        selectPassDialog = new Dialog(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select a shared key from this card:");
        ListView modeList = new ListView(context);

        ArrayList<String> stringsToBeShown = new ArrayList<String>();
        final ArrayList<String> passArray = new ArrayList<String>();
        
		for(int i=0; i < selectedCard.fields.size(); i++)
		{
			if (selectedCard.fields.get(i).intLabel.equals("SHAREDKEY") && (!selectedCard.fields.get(i).content.equals("")))
			{
				passArray.add(selectedCard.fields.get(i).content);
			
				char[] content = selectedCard.fields.get(i).content.toCharArray();
	        	for (int j=2; j<content.length; j++)
	        	{
	        		content[j] = '*';
	        	}
	        	stringsToBeShown.add(selectedCard.fields.get(i).label + " : " + String.valueOf(content));
			}
		}
		
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, android.R.id.text1, stringsToBeShown);
        modeList.setAdapter(modeAdapter);
        builder.setView(modeList);
        selectPassDialog = builder.create();
        selectPassDialog.show();

        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        	{
                selectPassDialog.dismiss();

				// Verbs
				if (oper.contentEquals("encrypt_text"))
				{
					encryptWithPassword(passArray.get(position), getAppContext());
				}
				else // oper = "decrypt_text"
				{
					decryptWithPassword(passArray.get(position), getAppContext());
				}
        	}
       });
	}
	
	
    /**
     * Reads a static int field by name through reflection, such as an id in a generated resource
     * class; for a static field the object passed to getInt is ignored. Any failure, including an
     * unknown name, is rethrown as a RuntimeException naming the field and class.
     */
    public static int getId(String resourceName, Class<?> c)
    {
        try {
            Field idField = c.getDeclaredField(resourceName);
            return idField.getInt(idField);
        } catch (Exception e) {
            throw new RuntimeException("No resource ID found for: "
                    + resourceName + " / " + c, e);
        }
    }
	
	
	/**
	 * Encrypts the clipboard text and wires the share and copy buttons to the result. An empty
	 * clipboard shows a toast, finishes the activity and returns false. Otherwise the result is
	 * true; the UTF-8 catch cannot fire, because every Java platform supports UTF-8.
	 */
	public static boolean encryptWithPassword(String password, Context appCtx)
	{
		String encMsg;
		
		try
		{
			// Get clipboard content (in Array of Bytes format)
			ClipboardManager clipboard = (ClipboardManager) appCtx.getSystemService(Context.CLIPBOARD_SERVICE);
			if (!clipboard.hasText())
			{
				CustomToast.show(getActivity(), R.string.clipboard_empty, CustomToast.TOAST_YELLOW, Toast.LENGTH_SHORT);
				getActivity().finish();
				return false;
			}
			String textToEncrypt = clipboard.getText().toString();
			byte[] bytesToEncrypt = textToEncrypt.getBytes("UTF-8");
			// The plaintext is saltString's UTF-8 bytes followed by the message bytes;
			// decryptWithPassword relies on this prefix to tell a right password from a wrong one.
			byte[] bytesToEncryptAll = DataOper.concatenateByteArrays(saltString.getBytes("UTF-8"), bytesToEncrypt); // identification header!!!
	
			// The key is the 32-byte SHA-256 digest of the password's UTF-8 bytes, matching the
			// 256-bit key size, so the same password always yields the same key.
			byte[] sha256KeyFromInput = CryptoOper.baCalculateSHA256(password.getBytes("UTF-8")); // Calculate SHA256 from input
	
			// Encrypt with SHA256 key, AES 256
			byte[] encData = CryptoOper.JNIEncryptAES256(bytesToEncryptAll, sha256KeyFromInput);
	
			// Rx64 encode the output
			String b64EncMsg = CryptoOper.JNIRadix64Encode(encData);
			// Wraps the radix-64 text in the header, version and footer framing.
			encMsg = createFinalEncMessage(b64EncMsg);

			// The listeners capture this copy, so each press shares or copies the message built in
			// this call.
			final String encMsg_ = encMsg;
			shareView.setVisibility(View.VISIBLE);
			encDecMsg.setText(R.string.clipboardlayout_encmsg);
			// Reveals the result area that onCreate hid.
			encDecMsg.getBackground().setAlpha(255);
			imageView.setVisibility(View.VISIBLE);
			copyView.setVisibility(View.VISIBLE);

			shareView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					doShare("Q-ID Message",encMsg_);
				}
			});

			copyView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					ClipboardManager clipboard = (ClipboardManager) ClipboardEncDecActivity.getAppContext()
					.getSystemService(Context.CLIPBOARD_SERVICE);
					// The encrypted message overwrites the clipboard, replacing the plaintext that
					// was there.
					clipboard.setText(encMsg_);
					CustomToast.show(ClipboardEncDecActivity.getActivity(), R.string.clipboard_encmsgcopiedtoclip, CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
				}
			});

		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}

		return true;
	} // End of encryptWithPassword(String password, Context appCtx)
	
	/**
	 * Frames the data as header, version, a blank line, the radix-64 text, a blank line and the
	 * footer, each on its own line; getOnlyDataBlob undoes this framing.
	 */
	public static String createFinalEncMessage(String b64EncMsg)
	{
		String ret = CryptoOper.crypted_header + "\n" + CryptoOper.crypted_version + "\n" + "\n" + b64EncMsg + "\n" + "\n" + CryptoOper.crypted_footer;
		
		return(ret);
	}

	
	/**
	 * Decrypts the clipboard text with the key derived from password, with three outcomes. Data
	 * that cannot be radix-64 decoded gives an info dialog that ends the activity. A failed
	 * decryption or a missing saltString prefix gives the wrong-password dialog. Otherwise the
	 * message without its prefix is shown and offered for viewing and copying. Returns false only
	 * for an empty clipboard.
	 */
	public static boolean decryptWithPassword(String password, Context appCtx)
	{
		try
		{
			// Get clipboard content (in Array of Bytes format)
			ClipboardManager clipboard = (ClipboardManager) appCtx.getSystemService(Context.CLIPBOARD_SERVICE);
			if (!clipboard.hasText())
			{
				CustomToast.show(getActivity(), R.string.clipboard_empty, CustomToast.TOAST_YELLOW, Toast.LENGTH_SHORT);
				getActivity().finish();
				return false;
			}
			String textToDecrypt = clipboard.getText().toString();

			// Reduces the clipboard text to the bare data between header and footer, or null when
			// fewer than four characters remain.
			String trimmed = getOnlyDataBlob(textToDecrypt);
			
			byte[] bytesToDecrypt = CryptoOper.JNIRadix64Decode(trimmed); // No Base64 decoding

			// A null decode result is treated as input that is not valid radix-64.
			if (bytesToDecrypt == null)
			{
				final Dialog dialog = new Dialog(ClipboardEncDecActivity.getActivity());

				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.generic_info_dialog);
				dialog.setCancelable(false);

				// The info layout's single button is looked up under the buttonNo id.
				final Button buttonOk1 = (Button) dialog.findViewById(R.id.buttonNo);
				final TextView ed1 = (TextView) dialog.findViewById(R.id.textEncDecMsg);

				ed1.setTypeface(tf);
				ed1.setTextSize(25);
				buttonOk1.setTypeface(tf);
				buttonOk1.setTextSize(25);

				ed1.setText(R.string.clipboard_maybenotb64);
				buttonOk1.setText(R.string.clipboard_buttonback);

				buttonOk1.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						dialog.cancel();
						ClipboardEncDecActivity.getActivity().finish();
					}
				});

				dialog.show();
			}
			else
			{
				// Same derivation as in encryptWithPassword, so only the identical password
				// reproduces the key.
				byte[] sha256KeyFromInput = CryptoOper.baCalculateSHA256(password.getBytes("UTF-8")); // Calculate SHA256 from input
	
				// Decrypt with SHA256 key, AES 256
				byte[] decData = CryptoOper.JNIDecryptAES256(bytesToDecrypt, sha256KeyFromInput);
	
				// A null result from the native decryption is handled like a missing prefix, as a
				// wrong password.
				if (decData != null)
				{
					String decMsg = new String(decData, "UTF-8"); // No Base64 decoding
	
					// Finding saltString at the start is taken as proof that the password was
					// right.
					if (decMsg.startsWith(saltString))
					{
						// Decrypted message starts with identification string --> shows message
						shareView.setVisibility(View.VISIBLE);
						encDecMsg.setText(R.string.clipboardlayout_encmsg);
						encDecMsg.getBackground().setAlpha(255);
						imageView.setVisibility(View.VISIBLE);
						copyView.setVisibility(View.VISIBLE);
	
						// Switches the layout to decrypt mode: the icon, title and button labels
						// change, and the share button becomes a view button with an eye icon on
						// its right.
						imageView.setImageResource(R.drawable.icon_decrypt);
						encDecMsg.setText(R.string.clipboardlayout_decmsg);
						shareView.setText(R.string.clipboardlayout_buttonview);
						copyView.setText(R.string.clipboardlayout_buttonclipboarddec);
	
						Drawable icon1 = ClipboardEncDecActivity.getAppContext().getResources()
								.getDrawable(R.drawable.ic_action_see);
						shareView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon1, null);
	
						// Drops the prefix; with the 8-character saltString, a decrypted text of
						// 13 characters leaves its last 5 as the message.
						String finalMessage = decMsg.substring(saltString.length(), decMsg.length());
	
						shareView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View arg0)
							{
								showDecryptedMsg(finalMessage);
							}
						});
	
						copyView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View arg0)
							{
								ClipboardManager clipboard = (ClipboardManager) ClipboardEncDecActivity.getAppContext()
								.getSystemService(Context.CLIPBOARD_SERVICE);
								clipboard.setText(finalMessage);
								CustomToast.show(ClipboardEncDecActivity.getActivity(), R.string.clipboard_decmsgcopiedtoclip, CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
							}
						});
	
						// Shown at once; the view button reopens the same dialog later.
						showDecryptedMsg(finalMessage); // Show message automatically
					}
					else
					{
						// Decrypted message DOES NOT start with identification string --> password was wrong!
						showPswErrorDialog();
					}
				}
				else
				{
					// Decryption failed --> password was wrong!
					showPswErrorDialog();
				}
			}

		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}

		return true;
	} // End of decryptWithPassword(String password, Context appCtx)
	

	// Show a dialog with the decrypted message
	public static void showDecryptedMsg(String message)
	{
		// Built on the activity stored in onCreate, since a dialog needs an activity window, not
		// the application context.
		final Dialog decMsgDialog = new Dialog(getActivity());
		decMsgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		decMsgDialog.setContentView(R.layout.scrolltext_dialog);
		
		
		final TextView ed1 = (TextView) decMsgDialog.findViewById(R.id.textMessage);
		final TextView ed2 = (TextView) decMsgDialog.findViewById(R.id.decMsgDialogTitle);
		final Button buttonOk = (Button) decMsgDialog.findViewById(R.id.buttonClose);
		
		buttonOk.setTypeface(tf);
		buttonOk.setTextSize(25);
		ed2.setTypeface(tf);
		ed2.setTextSize(25);
		
		buttonOk.setText(R.string.clipboardlayout_buttonclose);

		// The message body keeps its default font; only the title and button use tf.
		ed1.setText(message);
		decMsgDialog.show();
	
		// Button ButtonOk action, to close the dialog and proceed
		buttonOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				decMsgDialog.dismiss();
			}
		});
	} // End of showDecryptedMsg(String message)
	
	
	// Show a dialog for a wrong password during decryption
	public static void showPswErrorDialog()
	{
		// Retry finishes this activity and starts a fresh one with the same OPER, which begins
		// again with the choice of password source; Back just finishes.
		final Dialog wrongPswDialog = new Dialog(getActivity());
		wrongPswDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		wrongPswDialog.setContentView(R.layout.generic_yesno_dialog);
		wrongPswDialog.setCancelable(false);

		final Button buttonOk = (Button) wrongPswDialog.findViewById(R.id.buttonOk);
		final Button buttonNo = (Button) wrongPswDialog.findViewById(R.id.buttonNo);
		final TextView ed1 = (TextView) wrongPswDialog.findViewById(R.id.textEncDecMsg);

		ed1.setTypeface(tf);
		ed1.setTextSize(25);
		buttonOk.setTypeface(tf);
		buttonOk.setTextSize(25);
		buttonNo.setTypeface(tf);
		buttonNo.setTextSize(25);

		ed1.setText(R.string.clipboard_decryptpswerror);
		buttonOk.setText(R.string.clipboard_buttonretry);
		buttonNo.setText(R.string.clipboard_buttonback);

		buttonOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				wrongPswDialog.cancel();

				// Restart this activity!!
				ClipboardEncDecActivity.getActivity().finish();

                Intent intent = new Intent(getAppContext(), org.renbevan.ClipboardEncDecActivity.class);
                intent.putExtra("OPER", oper);
                // NEW_TASK is required because the start goes through the application context, not
                // an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getAppContext().startActivity(intent);			

			}
		});
		
		buttonNo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				wrongPswDialog.cancel();

				ClipboardEncDecActivity.getActivity().finish();

			}
		});

		wrongPswDialog.show();
	} // End of showPswErrorDialog()
	
	
	/**
	 * Extracts the radix-64 data from a framed message. Line breaks are removed first, so data
	 * split over several lines joins up. If the crypted_headverend marker is present, everything
	 * up to the end of its last occurrence is dropped, then every footer occurrence is removed.
	 * Text with no marker is kept as it stands, so bare data also works; fewer than 4 remaining
	 * characters give null.
	 */
	public static String getOnlyDataBlob(String encMsg)
	{
		String plain = encMsg.trim();

		plain = plain.replace("\n", "");
		plain = plain.replace("\r", "");

		if (plain.contains(CryptoOper.crypted_headverend))
			plain = plain.substring(plain.lastIndexOf(CryptoOper.crypted_headverend) + CryptoOper.crypted_headverend.length());

		plain = plain.replace(CryptoOper.crypted_footer, "");

		if (plain.length() < 4)
			plain = null;

		return (plain);
	}

	
	/**
	 * Sends text through the system share chooser. Both the send intent and the chooser carry
	 * NEW_TASK because the chooser is started from the static application context.
	 */
	public static void doShare(String subject, String text)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);

        Intent intentc = Intent.createChooser(intent, "Share via");
        
        intentc.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		mContext.startActivity(intentc);
	}


}
