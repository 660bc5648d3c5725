/*
 * Shows one stored card as a table of label and value rows, lets the user open or copy each value,
 * and generates one-time passwords for cards that carry OTP data. onCreate and onResume both load
 * the card named by the CARD_FILE_NAME extra, fill the header, then call drawCardContent and
 * initFieldsControls in that order: the first rebuilds the views and the list of value views, and
 * the second attaches tap handlers to exactly those views and to the OTP button. The same pair
 * runs again whenever the masking toggle changes or a counter-based OTP dialog is closed. The card
 * object, the masking flag and the static activity references are the state these steps share.
 */
package org.renbevan;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import it.gt50.CryptoOper;

import java.io.IOException;
import java.util.ArrayList;

import org.renbevan.types.CardType;
import org.renbevan.types.OTPType;
import org.xmlpull.v1.XmlPullParserException;

public class CardViewActivity
                extends Activity {
	
	//--------------------------------------------------------------------
	// CLASS VARIABLES
	//--------------------------------------------------------------------
	private static int nameTextStartIndex = 100;
	/**
	 * Bases for the view ids of field labels (100 plus the field index) and field values (200 plus
	 * the field index). The tap handler subtracts the value base from a view id to get back the
	 * index in card.fields, so the two id ranges stay apart only while a card has fewer than 100
	 * fields.
	 */
	private static int contentTextStartIndex = 200;
	/**
	 * Static copies of the application context and of the latest instance to run onCreate.
	 * Handlers in this class pass mActivity to CustomToast and mContext to the telephony check,
	 * and both stay null until onCreate has run once.
	 */
	private static Context mContext;
	private static Activity mActivity;

	
	//--------------------------------------------------------------------
	// CLASS METHODS
	//--------------------------------------------------------------------
	public static Context getAppContext() {
        // Returns the application context stored by the last onCreate, or null if none has run
        // yet.
        return mContext;
    }
	
	/**
	 * Returns the last instance that ran onCreate; nothing here clears it, so it keeps pointing to
	 * that instance after it finishes, until another instance replaces it.
	 */
	public static Activity getActivity() {
        return mActivity;
    }
	
	//--------------------------------------------------------------------
	// MATERIAL
	//--------------------------------------------------------------------
   
    TextView cardDesc;
    ImageView iconCard;
    TextView lastUpd;
    /**
     * Typeface loaded from the app's assets in onCreate; it is applied to the OTP button and to
     * every dialog label and button this screen builds.
     */
    Typeface tf;
    /**
     * Created by drawCardContent only when the card has OTP data; initFieldsControls attaches its
     * handler under the same condition, so the two methods must run in that order.
     */
    Button buttOTP;
    /**
     * Holds the tags row from the latest drawCardContent and is replaced on every redraw.
     */
    TableRow tagsRow;
    
    // Filename of the card being displayed.
    String cardFileName;
    // Card object
    CardType card;
    // Set when the card has fields that can be hidden.
    boolean showMenuItemHiddenFields = false;
    
    // Fields objects
    private ArrayList<TextView> fieldsNameArray = new ArrayList<TextView>();
    /**
     * Value views for the drawn fields, non-note fields first in card order and then notes,
     * refilled by each drawCardContent. initFieldsControls walks this list to attach tap handlers,
     * so a view that is not added here gets no handler.
     */
    private ArrayList<TextView> fieldsContentArray = new ArrayList<TextView>();
    int currIndex;
    
    // Fields should be masked.
    boolean maskedContent = true;
    /**
     * Replaces each character of a masked value one for one, so a masked value keeps its length: a
     * six-character PIN shows as six of these.
     */
    char maskDefaultChar = '*';
    
    //--------------------------------------------------------------------
 	// Called when the activity is first created.
 	//--------------------------------------------------------------------
 	@Override
 	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		 	
 		// INITIALIZATION
 		GraphicsClass.setupActionBar(this);
 		GraphicsClass.activityPreventScreenshot(this);
 		
 		// The layout has to be inflated before the findViewById calls below and before
 		// drawCardContent looks up the fields table, otherwise those lookups return null.
 		setContentView(R.layout.activity_card_view);
 		
 		ActionBar actionBar = getActionBar();
 		actionBar.setBackgroundDrawable(new ColorDrawable(0xffb90623));
 		actionBar.setTitle(R.string.title_activity_card_view);
 		
 		// Stored before any dialog or handler can run, since the tap handlers pass mActivity to
 		// CustomToast and mContext to the telephony check.
 		mContext = getApplicationContext();
 		mActivity = this;
 		
 		GlobalVar.backToLoginIfSessionExpired(this);
 		
 		// APPLICATION VARIABLES
 		cardDesc = (TextView)findViewById(R.id.cardDesc);
 		iconCard = (ImageView)findViewById(R.id.iconCard);
 		lastUpd = (TextView)findViewById(R.id.textCardLastUpdate);
 		
 		// FONT
 		tf = Typeface.createFromAsset(getAssets(), "fonts/futura_c.otf");
 		// A single-argument setTextSize is in scaled pixels, so the description follows the user's
 		// font size setting.
 		cardDesc.setTextSize(18);
 		
 		// ANIMATIONS
 		cardDesc.setSelected(true);
 		// Marquee scrolling only runs while the view is selected; single-line mode keeps a long
 		// description on one line so it scrolls instead of wrapping, and a repeat limit of -1
 		// makes it scroll without end.
 		cardDesc.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		cardDesc.setSingleLine(true);
		cardDesc.setMarqueeRepeatLimit(-1);
		cardDesc.setSelected(true);
		
		// Retrieve data from previous activity.
 		Intent intent = getIntent();
 		// getStringExtra returns null when the caller passed no CARD_FILE_NAME. The name is kept
 		// for the reloads in onResume and after an HOTP dialog, for the edit screen and for
 		// deletion.
 		cardFileName = intent.getStringExtra("CARD_FILE_NAME");
 		
 		// Load card passed from the caller activity.
 		try {
 			// LOADCARD_MODE_FULL is the mode used for every load in this class, including the
 			// reloads in onResume and in the HOTP close handler.
 			card = CardOper.loadTheCard(cardFileName, CardOper.LOADCARD_MODE_FULL, getApplicationContext());
 			// A null result is reported with a toast and then reaches the null check below, which
 			// closes the screen.
 			if (card == null) {
 				Toast.makeText(getApplicationContext(), "Card is null!",
 						Toast.LENGTH_LONG).show();
 			}
 		}
 		catch (XmlPullParserException e) {
 			// A parse or read failure is only logged; card keeps its initial null, and the check
 			// below finishes the activity.
 			Log.e("QID_XML_EXC:", "ERROR READING CARD: " + e.getMessage());
			e.printStackTrace();
 		}
 		catch (IOException e1) {
 			Log.e("QID_IO_EXC:", "ERROR READING CARD: " + e1.getMessage());
			e1.printStackTrace();
 		}
 		// A card that cannot be read closes the screen.
 		if (card == null) {
 			// The return is needed because finish does not stop this method, and every line below
 			// dereferences card.
 			finish();
 			return;
 		}
 		
 		// Now check if there is any hidden field.
 		// If so we add a menu item to see them.
 		for (int i = 0; i < card.fields.size(); i++) {
 			// Any field whose display mode is not displayNormal enables the see-hidden-fields
 			// action; on a card with only normal fields that action shows a notice instead of
 			// toggling the mask.
 			if (card.fields.get(i).display != CardStructure.displayNormal) {
 				showMenuItemHiddenFields = true;
 				// Called once for each non-normal field; the repeated calls only request the same
 				// rebuild of the options menu.
 				invalidateOptionsMenu();
 			}
 		}
 		
 		// Last update
 		String lastUpdateLoc = DataOper.convertUTCDateTimeToLocal(card.lastUpdate);
 		// The stored last-update value is converted from UTC to local time before it is formatted
 		// for display.
 		lastUpd.setText("Last Update : "+
 							DataOper.getPrintableDateTime(lastUpdateLoc));
 		
 		// Set description and icon.
 		cardDesc.setText(card.description);
 		iconCard.setImageResource(
 				GraphicsClass.getDrawableId(
 						card.iconResource, R.drawable.class,
 						getApplicationContext()));
 		
 		// Create the fields.
 		drawCardContent();
 		
 		// Init controls
 		initFieldsControls();
 		
 	}
 	
 	//--------------------------------------------------------------------
  	// Activity life cycle methods 
  	//--------------------------------------------------------------------
  	@Override
  	public void onResume() {
  		super.onResume();
  		
  		// Both checks run on every return to this screen, before the card file is read again.
  		GlobalVar.backToLoginIfQuitOnBackground(this);
  		GlobalVar.backToLoginIfSessionExpired(this);
  		
  		// Reload the card (used in edit mode for example).
  		try {
 			// A reload that throws leaves the earlier card object in place; on the first resume
 			// after onCreate this is the card loaded there. A card that is gone closes the screen.
 			card = CardOper.loadTheCard(cardFileName, CardOper.LOADCARD_MODE_FULL, getApplicationContext());
 		}
 		catch (XmlPullParserException e) {
			e.printStackTrace();
 		}
 		catch (IOException e1) {
			e1.printStackTrace();
 		}
 		if (card == null) {
 			finish();
 			return;
 		}
  		
  		// Last update
 		String lastUpdateLoc = DataOper.convertUTCDateTimeToLocal(card.lastUpdate);
 		// The header and fields are rebuilt from the reloaded card so that changes saved by the
 		// edit screen show up. Because onResume follows onCreate, this also runs on first display;
 		// drawCardContent clears the table first, so the rows are not doubled.
 		lastUpd.setText("Last Update : "+
 							DataOper.getPrintableDateTime(lastUpdateLoc));
 		
 		// Set description and icon.
 		cardDesc.setText(card.description);
 		iconCard.setImageResource(
 				GraphicsClass.getDrawableId(
 						card.iconResource, R.drawable.class,
 						getApplicationContext()));
 				
 		// Create the fields.
 		drawCardContent();
 		
 		// Init controls
 		initFieldsControls();
  	}
  	
  	@Override
  	public void onPause() {
  		super.onPause();
  		// Each time this screen pauses, the static GlobalVar.appIsInBackground is overwritten with
  		// the value computed from the application context.
  		GlobalVar.appIsInBackground =
  			GlobalVar.isApplicationSentToBackground(getApplicationContext());
  	}
  	
  	/**
  	 * Rebuilds the fields table from card and maskedContent in three steps: non-note fields as
  	 * two-column label and value rows, then notes as full-width rows, then a tags row and, for OTP
  	 * cards, a button row. Each of these rows is followed by an empty padding row. It replaces
  	 * buttOTP and tagsRow and refills both view lists, so initFieldsControls has to run after it
  	 * for the new views to respond.
  	 */
  	void drawCardContent() {
 		// Create the fields.
 		TableLayout tl;
 		// Index of the last non-note and the last note field drawn; each stays 0 when there is no
 		// such field, and their sum positions the OTP row id.
 		int currContentRowId = 0;
 		int currNoteRowId = 0;
 		tl = (TableLayout)findViewById(R.id.fieldstable);
 		// Clearing first lets this method run on a table that is already filled, as it does from
 		// onResume, the mask toggle and the HOTP close handler.
 		tl.removeAllViews();
 		
 		// The lists are cleared together with the table so they only hold views that are on
 		// screen.
 		fieldsNameArray.clear();
 		fieldsContentArray.clear();
 		
 		TableRow row;
 		TextView textFieldName;
 		TextView textFieldContent;
 		TableRow.LayoutParams params;
 		for (int i=0; i < card.fields.size(); i++) {
 			// Substring match: any field whose intLabel contains NOTE anywhere is left to the
 			// second pass, so notes always end up below the other fields whatever their place in
 			// card.fields.
 			if (!card.fields.get(i).intLabel.contains("NOTE")) {
	 			row = new TableRow(this);
	 			// Row ids are 500 plus the field index; nothing in this class looks rows up by id.
	 			row.setId(500+i);
	 			row.setGravity(Gravity.CENTER_VERTICAL);
	 			row.setBackgroundResource(R.drawable.cardviewrow_style);
	 			
	 			// Field name.
	 			textFieldName = new TextView(this);
	 			textFieldName.setId(nameTextStartIndex+i);
	 			textFieldName.setText(card.fields.get(i).label+":");
	 			textFieldName.setTextSize(16);
	 			// Fixed widths of 150 dp for labels and 180 dp for values keep the two columns
	 			// aligned from row to row.
	 			textFieldName.setWidth(GraphicsClass.dpToPx(150));
	 			textFieldName.setGravity(Gravity.CENTER_VERTICAL);
	 			textFieldName.setPadding(
	 					GraphicsClass.dpToPx(10), GraphicsClass.dpToPx(5),
	 					GraphicsClass.dpToPx(10), GraphicsClass.dpToPx(5));
	 			
	 			// Label cells wrap their width but get a fixed 35 dp height; value cells get no
	 			// layout params of their own and take the row's defaults.
	 			params = new TableRow.LayoutParams(
	 					TableRow.LayoutParams.WRAP_CONTENT, GraphicsClass.dpToPx(35));
	 			
	 			textFieldName.setLayoutParams(params);
	 			fieldsNameArray.add(textFieldName);
	 			
	 			// Field content.
	 			textFieldContent = new TextView(this);
	 			// The tap handler turns this id back into a field index, so it must stay 200 plus
	 			// the index in card.fields, not the position among drawn rows.
	 			textFieldContent.setId(contentTextStartIndex+i);
	 			// Depending on maskedContent variable we show cleartext or not.
	         	// The label content defines also some special cases. 
	         	if (card.fields.get(i).intLabel.contains("DATE")) {
	         		// Date field.
	         		String[] parts = card.fields.get(i).content.split("-");
	         		// Content is split on "-" and shown in reverse order, so "2020-05-17" is shown
	         		// as "17/05/2020". Content without two dashes, an empty date too, is shown as stored.
	         		textFieldContent.setText(parts.length < 3 ? card.fields.get(i).content : String.valueOf(parts[2] + "/" +
	         							    parts[1] + "/" +
	         							    parts[0]));
	         	}
	         	else {
		         	// Dates take the branch above and are never masked, whatever their display
		         	// mode; a date that splits into more than three parts shows only its first
		         	// three, reversed. Other values are masked only while maskedContent is true
		         	// and only for the four masked display modes handled below.
		         	if (maskedContent) {
		         		switch (card.fields.get(i).display) {
		         			case CardStructure.displayhiddenField:
		         				// Hidden, PIN and password values are each replaced character for
		         				// character, so an eight-character value shows as eight mask
		         				// characters and an empty value stays empty.
		         				char[] hiddenChars = card.fields.get(i).content.toCharArray();
		         				for (int j=0; j < hiddenChars.length; j++) {
		         					hiddenChars[j] = maskDefaultChar; 
		         				}
		         				textFieldContent.setText(String.valueOf(hiddenChars));
		         				break;
		         			case CardStructure.displayPIN:
		         				char[] pinChars = card.fields.get(i).content.toCharArray();
		         				for (int j=0; j < pinChars.length; j++) {
		         					pinChars[j] = maskDefaultChar; 
		         				}
		         				textFieldContent.setText(String.valueOf(pinChars));
		         				break;
		         			case CardStructure.displayPassword:
		         				char[] passwordChars = card.fields.get(i).content.toCharArray();
		         				for (int j=0; j < passwordChars.length; j++) {
		         					passwordChars[j] = maskDefaultChar; 
		         				}
		         				textFieldContent.setText(String.valueOf(passwordChars));
		         				break;
		         			case CardStructure.displayCreditCard:
		         				// Only the last four characters stay visible.
		         				char[] creditCardChars = card.fields.get(i).content.toCharArray();
		         				// The loop stops four characters before the end: a sixteen-digit
		         				// number shows twelve mask characters and then its last four
		         				// digits. Content of four characters or fewer stays fully visible
		         				// because the loop bound is zero or negative.
		         				for (int j=0; j < creditCardChars.length-4; j++) {
		         					creditCardChars[j] = maskDefaultChar; 
		         				}
		         				textFieldContent.setText(String.valueOf(creditCardChars));
		         				break;
		         			// Any other display mode, displayNormal included, shows the stored
		         			// content as it is.
		         			default:
		         				textFieldContent.setText(card.fields.get(i).content);
		         				break;
		         		}
		         	}
		         	else {
		         		// With masking switched off, every non-date value is shown as stored,
		         		// whatever its display mode.
		         		textFieldContent.setText(card.fields.get(i).content); 
		         	}
	         	}
	 			
	 			textFieldContent.setTextSize(16);
	 			textFieldContent.setWidth(GraphicsClass.dpToPx(180));
	 			textFieldContent.setGravity(Gravity.CENTER_VERTICAL);
	 			textFieldContent.setPadding(
	 					GraphicsClass.dpToPx(10), GraphicsClass.dpToPx(10),
	 					GraphicsClass.dpToPx(10), GraphicsClass.dpToPx(10));
	 			
	 			// Registering the value view here is what makes it tappable once
	 			// initFieldsControls runs.
	 			fieldsContentArray.add(textFieldContent);
	 			
	 			// Add name and content to the row.
	 			row.addView(textFieldName);
	 			row.addView(textFieldContent);
	
	 			// Add row to the table.
	 			tl.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
	 														 TableLayout.LayoutParams.WRAP_CONTENT));
	
	 			// Add padding row.
	 			row = new TableRow(this);
	 			// Empty row whose 10 dp bottom padding and 35 dp height space this field from the
	 			// next one.
	 			row.setPadding(0, 0, 0, GraphicsClass.dpToPx(10));
	 			tl.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
	 														 GraphicsClass.dpToPx(35)));
	 			currContentRowId = i;
	 		}
 		}
 		
 		// Notes are drawn in a wide row with dynamic height.
 		TextView textFieldNote;
 		// Second pass over the same list; it draws only the fields the first pass skipped.
 		for (int i=0; i < card.fields.size(); i++) {
 			if (card.fields.get(i).intLabel.contains("NOTE")) {
 				row = new TableRow(this);
 				// A note row id is 500 plus the note's index plus the last non-note index: with
 				// fields 0 to 2 normal and field 3 a note, the note row gets 500 + 3 + 2 = 505.
 				row.setId(500+i+currContentRowId);
 				row.setGravity(Gravity.CENTER_VERTICAL);
	 			row.setBackgroundResource(R.drawable.cardviewrow_style);
	 			
	 			textFieldNote = new TextView(this);
	 			// Notes share the value-id base, so a tap on a note resolves to its own field.
	 			// Since its intLabel contains NOTE it can never equal URL, PHONE or EMAIL, so the
	 			// tap always takes the clipboard branch.
	 			textFieldNote.setId(contentTextStartIndex+i);
	 			// Notes are never masked and put the label, a blank line and the content in one
	 			// view whose height follows the text.
	 			textFieldNote.setText(card.fields.get(i).label+" : "+"\r\n\r\n"+card.fields.get(i).content);
	 			textFieldNote.setTextSize(16);
	 			textFieldNote.setPadding(
	 					GraphicsClass.dpToPx(10), GraphicsClass.dpToPx(10),
	 					GraphicsClass.dpToPx(10), GraphicsClass.dpToPx(10));
	 			
	 			// Notes go to the same list as the other values, after all of them, so they also
	 			// get tap handlers.
	 			fieldsContentArray.add(textFieldNote);
	 			
	 			params = new TableRow.LayoutParams();
	 			// Spanning both columns gives the note the full table width instead of only the
	 			// value column.
	 			params.span = 2;
	 			row.addView(textFieldNote, params);
	 			
	 			// Add row to the table.
	 			tl.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
	 														 TableLayout.LayoutParams.WRAP_CONTENT));
	 			
	 			// Add padding row.
	 			row = new TableRow(this);
	 			row.setPadding(0, 0, 0, GraphicsClass.dpToPx(10));
	 			tl.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
	 														 GraphicsClass.dpToPx(35)));
	 			currNoteRowId = i;
 			}
 		}
 		
 		// Tags.
 		int currentTagId = currContentRowId + currNoteRowId;
 		// The tags row is added only when the card has at least one tag.
 		if (card.tags.size() > 0) {
 			tagsRow = new TableRow(this);
        	// A fixed id of 5000 that does not depend on the number of fields.
        	tagsRow.setId(5000);
        	tagsRow.setGravity(Gravity.CENTER);
        	tagsRow.setBackgroundResource(R.drawable.cardviewrow_style);
        	
        	String tagsText = "";
        	// Tags are joined with space, comma, space and no trailing separator: tags a, b and c
        	// become a , b , c.
        	for (int i=0; i < card.tags.size(); i++) {
        		if (i == 0) {
        			tagsText = tagsText + card.tags.get(i);
        		}
        		else {
        			tagsText = tagsText + " , " + card.tags.get(i);
        		}
        	}

        	TextView tagsLabel = new TextView(this);
        	String tagsTitle = "Tags:"+"\r\n\r\n";
        	tagsLabel.setText(tagsTitle+tagsText);
        	tagsLabel.setGravity(Gravity.CENTER);
        	params = new TableRow.LayoutParams();
        	params.span = 2;
        	tagsRow.addView(tagsLabel, params);
        	
 			// Add row to the table.
 			tl.addView(tagsRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
 														      TableLayout.LayoutParams.WRAP_CONTENT));
 			
 			// Add padding row.
 			row = new TableRow(this);
 			row.setPadding(0, 0, 0, GraphicsClass.dpToPx(10));
 			tl.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
 														 GraphicsClass.dpToPx(35)));
        }
        
        // Otp button.
        if (card.otp.exist == true) {
        	// Create a row for the OTP button.
        	 row = new TableRow(this);
     		 // The OTP row id is 501 plus the last non-note and last note indexes: with fields 0
     		 // to 2 normal and a note at index 3, that gives 500 + 1 + 2 + 3 = 506.
     		 row.setId(currentTagId+1+500);
     		 row.setGravity(Gravity.CENTER_VERTICAL);
     		 
     		 // Create the button
    		 buttOTP = new Button(this);
    		 // The button text is fixed; generated codes appear only in the dialogs built by
    		 // initFieldsControls.
    		 buttOTP.setText(R.string.cardview_nextotp);
    		 buttOTP.setTypeface(tf);
    		 buttOTP.setTextSize(25);
    		 buttOTP.setTextColor(Color.WHITE);
    		 buttOTP.setBackgroundResource(R.drawable.buttonshape_graywithshadow);
    		 
    		 // Put the lock icon inside the button.
    		 buttOTP.setCompoundDrawablesWithIntrinsicBounds(0,0,
					 		  R.drawable.ic_action_lock_white, 0);
    		 
    		 // Add the button into the row.
    		 params = new TableRow.LayoutParams();
    		 params.span = 2;
    		 row.addView(buttOTP, params);
    		 
    		 // Add the row to the table
    		 tl.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
						 									  TableLayout.LayoutParams.WRAP_CONTENT));
    		 
    		 // Add final padding row.
    		 row = new TableRow(this);
	 		 row.setPadding(0, 0, 0, GraphicsClass.dpToPx(10));
	 		 tl.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
	 													  GraphicsClass.dpToPx(35)));
        }
 	}
  	
  	/**
  	 * Attaches tap handlers to every value view from the latest drawCardContent and, for OTP
  	 * cards, to the new OTP button. The handlers read card when tapped rather than keeping copies
  	 * of field values, so they act on whatever card object the activity holds at that moment.
  	 */
  	void initFieldsControls() {
  		// Now activate all content field action.
 		for (int i=0; i < fieldsContentArray.size(); i++) {
 			currIndex = i;
 			fieldsContentArray.get(i).setOnClickListener(
 	                new View.OnClickListener() {
 	                    public void onClick(View v) {
 	                    	// Vibration.
 	                    	final int id = v.getId();
 	                    	// Turns the view id into a field index: a value view with id 203 maps
 	                    	// to card.fields.get(3). This works for notes too because they use the
 	                    	// same 200 base.
 	                    	final int index = id - contentTextStartIndex;
 	                    	// Vibration is feedback for a field with content. An empty field gets
 	                    	// no vibration, and each branch below also needs content, so a tap on
 	                    	// it opens no dialog and copies nothing.
 	                    	if (!card.fields.get(index).content.equals("")) {
 	                    		Vibrator v1 = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
 	                    		v1.vibrate(GlobalVar.vibrationLength);
 	                    	}
 	                    	// The type is matched with equals on intLabel, unlike the substring
 	                    	// tests for NOTE and DATE in drawCardContent, so only an intLabel of
 	                    	// exactly URL gets the open-or-copy dialog.
 	                    	if (card.fields.get(index).intLabel.equals("URL") &&
 	                    		!card.fields.get(index).content.isEmpty()) {
     	                    	
     	                    	// Create the dialog.
     	                    	final Dialog yesnodialog = new Dialog(CardViewActivity.this);
     	                    	// No title bar; the shared yes/no layout is used for every
     	                    	// two-choice dialog on this screen, with its message and button
     	                    	// texts set case by case.
     	                    	yesnodialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
     	                    	yesnodialog.setContentView(R.layout.generic_yesno_dialog);
     	                    	// Controls.
     	                    	final Button buttOk = (Button)yesnodialog.findViewById(R.id.buttonOk);
     	                    	final Button buttNo = (Button)yesnodialog.findViewById(R.id.buttonNo);
     	                    	TextView labelMsg = (TextView)yesnodialog.findViewById (R.id.textEncDecMsg);
     	                    	// Font.
     	                    	labelMsg.setTypeface(tf);
     	                    	labelMsg.setTextSize(25);
     	                    	buttOk.setTypeface(tf);
     	                    	buttOk.setTextSize(25);
     	                    	buttNo.setTypeface(tf);
     	                    	buttNo.setTextSize(25);
     	                    	// Set text.
     	                    	labelMsg.setText(R.string.cardview_urltouch);
     	                    	buttOk.setText(R.string.cardview_labelbrowser);
     	                    	buttNo.setText(R.string.cardview_labelclipboard);
     	                    	// Button handlers.
     	                    	buttOk.setOnClickListener(
     	                			new Button.OnClickListener() {
     	                				public void onClick(View v) {
     	                					// The dialog is closed before another app is started,
     	                					// so it is not still showing when the user comes back.
     	                					yesnodialog.cancel();
     	                					
     	                					// The field is read again at tap time, from the card
     	                					// as it is then.
     	                					String fieldcontent = card.fields.get(index).content;
     	                					
     	                					// URL must start with http:// or https://.
     	                					if (fieldcontent.startsWith("http://") ||
     	                						fieldcontent.startsWith("https://")) {
     	                						// Nothing to do.
     	                					}
     	                					else {
     	                						fieldcontent = "http://" + fieldcontent;
     	                					}
     	                					 	                    	                					
     	                					// ACTION_VIEW lets the system pick the app for the
     	                					// URI; startActivity throws if no installed app can
     	                					// handle it.
     	                					Intent intentGoUrl = new Intent(Intent.ACTION_VIEW);
     	                					intentGoUrl.setData(Uri.parse(fieldcontent));
     	                					startActivity(intentGoUrl);     	                					     	                					    
     	                				}
     	                			}
     	                		);
     	                    	// Button handlers.
     	                    	buttNo.setOnClickListener(
     	                			new Button.OnClickListener() {
     	                				public void onClick(View v) {
     	                					yesnodialog.cancel();
     	                					ClipboardManager clipboard = (ClipboardManager)
     	                		                     getSystemService(Context.CLIPBOARD_SERVICE);
     	                   					// Copies the stored content, not the text on screen,
     	                   					// so a masked value is copied in full; every copy
     	                   					// branch in this method does the same.
     	                   					ClipData clip = ClipData.newPlainText("QID_TEXT",
     	                							card.fields.get(index).content);
     	                   					clipboard.setPrimaryClip(clip);
     	                   					// The confirmation names the field by its user label,
     	                   					// followed by the localized copied message.
     	                   					String copytoclipmsg = 	card.fields.get(index).label +
				                   					 	   " " + getApplicationContext().getString(R.string.cardview_clipboardcopied);
     	                					CustomToast.show(mActivity, copytoclipmsg,
         	           		                		  CustomToast.TOAST_GREEN,
         	           		                		  Toast.LENGTH_LONG);
     	                				}
     	                			}
     	                		);
     	                    	// Nothing else happens until the user picks a button, and each
     	                    	// button handler cancels the dialog first.
     	                    	yesnodialog.show();
     	                    	
     	                }
 	                    else if (card.fields.get(index).intLabel.equals("PHONE") &&
		                    	 !card.fields.get(index).content.isEmpty()) {
     	                    	// The dial option is only offered on devices with telephony.
     	                    	if (GlobalVar.hasTelephony(mContext)) {
	     	                    	// Create the dialog.
	     	                    	final Dialog yesnodialog = new Dialog(CardViewActivity.this);
	     	                    	// On devices with telephony, a PHONE field offers dialing or
	     	                    	// copying; the else branch below copies straight away.
	     	                    	yesnodialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	     	                    	yesnodialog.setContentView(R.layout.generic_yesno_dialog);
	     	                    	// Controls.
	     	                    	final Button buttOk = (Button)yesnodialog.findViewById(R.id.buttonOk);
	     	                    	final Button buttNo = (Button)yesnodialog.findViewById(R.id.buttonNo);
	     	                    	TextView labelMsg = (TextView)yesnodialog.findViewById (R.id.textEncDecMsg);
	     	                    	// Font.
	     	                        labelMsg.setTypeface(tf);
	     	                        labelMsg.setTextSize(25);
	     	                        buttOk.setTypeface(tf);
	     	                        buttOk.setTextSize(25);
	     	                        buttNo.setTypeface(tf);
	     	                        buttNo.setTextSize(25);
	     	                        // Set text.
	     	                        labelMsg.setText(R.string.cardview_telephonetouch);
	     	                        buttOk.setText(R.string.cardview_labelcall);
	     	                        buttNo.setText(R.string.cardview_labelclipboard);
	     	                        // Button handlers.
	     	                        buttOk.setOnClickListener(
	     	                    			new Button.OnClickListener() {
	     	                    				public void onClick(View v) {
	     	                    					yesnodialog.cancel();
	     	                    					
	     	                    					// The content is appended to tel: unchanged;
	     	                    					// Uri.parse does not check it.
	     	                    					Uri number = Uri.parse("tel:"+card.fields.get(index).content);
	     	                    					// ACTION_DIAL opens the dialer with the number
	     	                    					// filled in and leaves placing the call to the user,
	     	                    					// so no call permission is needed.
	     	                    					Intent intentCall = new Intent(Intent.ACTION_DIAL, number);
	     	                    					startActivity(intentCall);
	     	                    				}
	     	                    			}
	     	                    		);
	     	                        // Button handlers.
	     	                        buttNo.setOnClickListener(
	     	                    			new Button.OnClickListener() {
	     	                    				public void onClick(View v) {
	     	                    					yesnodialog.cancel();
	     	                    					ClipboardManager clipboard = (ClipboardManager)
	     	                    		                     getSystemService(Context.CLIPBOARD_SERVICE);
	     	                       					ClipData clip = ClipData.newPlainText("QID_TEXT",
	     	                    							card.fields.get(index).content);
	     	                       					clipboard.setPrimaryClip(clip);
	     	                       					String copytoclipmsg = 	card.fields.get(index).label +
	 	                				                   					 	   " " + getApplicationContext().getString(R.string.cardview_clipboardcopied);
	     	                    					CustomToast.show(mActivity, copytoclipmsg,
	         	           		                		  CustomToast.TOAST_GREEN,
	         	           		                		  Toast.LENGTH_LONG);
	     	                    				}
	     	                    			}
	     	                    	);
     	                        
	     	                    yesnodialog.show();
     	                    	}
     	                    	else {
     	                    		// Only copy to clipboard if no telephony service exists on the device.
         	                    	ClipboardManager clipboard = (ClipboardManager)
         		                    	                     getSystemService(Context.CLIPBOARD_SERVICE);
         	                    	// Without telephony, the tap copies the number at once and
         	                    	// shows no dialog.
         	                    	ClipData clip = ClipData.newPlainText("QID_TEXT",
         	                    											card.fields.get(index).content);
         	                    	clipboard.setPrimaryClip(clip);
         	                    	String copytoclipmsg = card.fields.get(index).label +
                    					 	   " " + getApplicationContext().getString(R.string.cardview_clipboardcopied);
         	                    	CustomToast.show(mActivity, copytoclipmsg,
    	           		                		  CustomToast.TOAST_GREEN,
    	           		                		  Toast.LENGTH_LONG);
     	                    	}
     	                    	
     	                }
 	                    else if (card.fields.get(index).intLabel.equals("EMAIL") &&
		                    	 !card.fields.get(index).content.isEmpty()) {
 	                    	// Create the dialog.
	                    	final Dialog yesnodialog = new Dialog(CardViewActivity.this);
	                    	// EMAIL fields get the same dialog, with a send-mail choice instead of
	                    	// open or dial.
	                    	yesnodialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	                    	yesnodialog.setContentView(R.layout.generic_yesno_dialog);
	                    	// Controls.
	                    	final Button buttOk = (Button)yesnodialog.findViewById(R.id.buttonOk);
	                    	final Button buttNo = (Button)yesnodialog.findViewById(R.id.buttonNo);
	                    	TextView labelMsg = (TextView)yesnodialog.findViewById (R.id.textEncDecMsg);
	                    	// Font.
	                        labelMsg.setTypeface(tf);
	                        labelMsg.setTextSize(25);
	                        buttOk.setTypeface(tf);
	                        buttOk.setTextSize(25);
	                        buttNo.setTypeface(tf);
	                        buttNo.setTextSize(25);
	                        // Set text.
	                        labelMsg.setText(R.string.cardview_emailtouch);
	                        buttOk.setText(R.string.cardview_labelmail);
	                        buttNo.setText(R.string.cardview_labelclipboard);
	                        // Button handlers.
	                            buttOk.setOnClickListener(
	                			new Button.OnClickListener() {
	                				public void onClick(View v) {
	                					yesnodialog.cancel();
	                					
	                					// Uri.fromParts builds a mailto URI with the content as
	                					// the address and encodes characters that need it;
	                					// ACTION_SENDTO with mailto offers only apps that handle
	                					// mailto.
	                					Intent intentSendMail = new Intent(Intent.ACTION_SENDTO,
	                																Uri.fromParts("mailto",
                																				  card.fields.get(index).content,
                																				  null));
	                					// The chooser shows the app picker every time instead of
	                					// going to a default app.
	                					startActivity(Intent.createChooser(intentSendMail, "Send email..."));
	                				}
	                			}
	                    	);
	                        // Button handlers.
	                        buttNo.setOnClickListener(
	                			new Button.OnClickListener() {
	                				public void onClick(View v) {
	                					yesnodialog.cancel();
	                					ClipboardManager clipboard = (ClipboardManager)
	                		                     getSystemService(Context.CLIPBOARD_SERVICE);
	                   					ClipData clip = ClipData.newPlainText("QID_TEXT",
	                							card.fields.get(index).content);
	                   					clipboard.setPrimaryClip(clip);
	                   					String copytoclipmsg = 	card.fields.get(index).label +
	               					 	   " " + getApplicationContext().getString(R.string.cardview_clipboardcopied);
	                					CustomToast.show(mActivity, copytoclipmsg,
 	           		                		  CustomToast.TOAST_GREEN,
 	           		                		  Toast.LENGTH_LONG);
	                				}
	                			}
	                		);
	                        
	                    yesnodialog.show();
 	                    }
	                    else {
 	                    	// Every other field, notes included, is copied to the clipboard when
 	                    	// it has content.
 	                    	if (!card.fields.get(index).content.isEmpty()) {
	 	                    	// By default the action is to copy the content into the clipboard.
		                    	ClipboardManager clipboard = (ClipboardManager)
			                    		                     getSystemService(Context.CLIPBOARD_SERVICE);
		                    	ClipData clip = ClipData.newPlainText("QID_TEXT",
		                    											card.fields.get(index).content);
		                    	clipboard.setPrimaryClip(clip);
		                    	String copytoclipmsg = card.fields.get(index).label +
	           					 	   " " + getApplicationContext().getString(R.string.cardview_clipboardcopied);
		                    	CustomToast.show(mActivity, copytoclipmsg,
      	           		                	CustomToast.TOAST_GREEN,
      	           		                	Toast.LENGTH_LONG);
 	                    	}
 	                    }
 	                }
	            });
 		}
 		
 		// The OTP handler is attached only when the card has OTP data, the same condition under
 		// which drawCardContent created buttOTP.
 		if (card.otp.exist) {
        	buttOTP.setOnClickListener(
        			new Button.OnClickListener() {
        				public void onClick(View v) {
        					
        					// OPR picks the generator: OTPType.OPR_TOTP takes the DataOper path,
        					// and any other value takes the counter path in the else branch, which
        					// also writes the card back to its file.
        					if (card.otp.OPR.equals(OTPType.OPR_TOTP)) {
        						
        						// Generate the time based OTP.
        						String otpText = DataOper.doGenerateTOTP(CardViewActivity.this, card);
        						
        						// On error.
        						if (otpText.contains("_ERR")) {
        							// An error result is expected to carry its message after the
        							// first colon: for E_ERR:some text:more, content[1] is some
        							// text. The user is then asked whether to go on: yes builds a
        							// code by another route, and no only closes the question.
        							String content[] = otpText.split(":");
        							
        							final Dialog reqTOTP = new Dialog(CardViewActivity.this);
	    	        				reqTOTP.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	        				reqTOTP.setContentView(R.layout.generic_yesno_dialog);
	    	        				// Not cancelable, so neither the back key nor a tap outside
	    	        				// dismisses it; only its two buttons do.
	    	        				reqTOTP.setCancelable(false);
	    	        				final Button buttOk = (Button)reqTOTP.findViewById(R.id.buttonOk);
	    	        				final Button buttNo = (Button)reqTOTP.findViewById(R.id.buttonNo);
	    	        				TextView labelMsg = (TextView)reqTOTP.findViewById (R.id.textEncDecMsg);
	    	        				// Font.
	    	        				labelMsg.setTypeface(tf);
	    	        				labelMsg.setTextSize(25);
	    	        				buttOk.setTypeface(tf);
	    	        				buttOk.setTextSize(25);
	    	        				buttNo.setTypeface(tf);
	    	        				buttNo.setTextSize(25);
	    	        				// Content.
	    	        				labelMsg.setText(content[1]);
	    	        				buttOk.setText(R.string.yes);
	    	        				buttNo.setText(R.string.no);
	    	        				buttOk.setOnClickListener(
                	            			new Button.OnClickListener() {
                	            				public void onClick(View v) {
                	            					// The question is closed before the result dialog
                	            					// opens, so only one of them is on screen.
                	            					reqTOTP.cancel();
                	            					
                	            					// Now print the OTP on an other popup.
                	                            	final Dialog dialogOTP = new Dialog(CardViewActivity.this);
                	                            	dialogOTP.requestWindowFeature(Window.FEATURE_NO_TITLE);
                	                            	dialogOTP.setContentView(R.layout.otp_dialog);
                	                            	dialogOTP.setCancelable(false);
                	                            	// OTP dialog controls.
                	                            	Button buttClose = (Button)dialogOTP.findViewById(R.id.buttonNo);
                	                            	TextView labelMessage = (TextView)dialogOTP.findViewById (R.id.textMessage);
                	                            	TextView labelUserMsg = (TextView)dialogOTP.findViewById (R.id.textUserMsg);
                	                            	TextView textUser = (TextView)dialogOTP.findViewById (R.id.textUsr);
                	                                TextView labelPassMsg = (TextView)dialogOTP.findViewById (R.id.TextPassMsg);
                	                                TextView textPass = (TextView)dialogOTP.findViewById (R.id.textPass);
                	                                
                	                                // OTP Dialog controls fonts.
                	                                labelMessage.setTypeface(tf);
                	                                labelMessage.setTextSize(25);
                                        		    labelUserMsg.setTypeface(tf);
                                        		    labelUserMsg.setTextSize(20);
                                                    labelPassMsg.setTypeface(tf);
                                                    labelPassMsg.setTextSize(20);
                                                    textUser.setTypeface(tf);
                                                    textUser.setTextSize(30);
                                                    textPass.setTypeface(tf);
                                                    textPass.setTextSize(30);                            
                                                    buttClose.setTypeface(tf);
                                                    buttClose.setTextSize(25);
                                                    
                                                    // Calculate OTP and print on screen.
                                                    // The hex seed is passed Base64 encoded.
                                        			String SEEBase64 = CryptoOper.JNIHexToB64(card.otp.SEE);
                                        			// On this path the code comes from the native
                                        			// generator, called with OLN, the Base64 seed and a
                                        			// last argument of 0, not from the DataOper call
                                        			// that reported the error.
                                        			String OTP = CryptoOper.JNIOTPTGen(card.otp.OLN, SEEBase64, 0);
                                        			
                                                    // Calculated OTP to be visualized.
                                                    labelMessage.setText("");
                                                    textUser.setText(card.otp.UID);
                                                    textPass.setText(OTP);
                                                    
                                                    // Button handlers.
                                                    buttClose.setOnClickListener(
                                                			new Button.OnClickListener() {
                                                				public void onClick(View v) {
                                                					dialogOTP.cancel();
                                                				}
                                                			}
                                                		);
                                                    
                                                    // The copy handlers are attached after show; the
                                                    // text views already exist once setContentView has
                                                    // run, so this order works for them.
                                                    dialogOTP.show();
                                                    
                                                    // Allow single textbox clipboard copy.
                                                    textPass.setOnClickListener(
                                                    		new TextView.OnClickListener() {	    	                    	
                                                    			public void onClick(View v) {
                                                    				// Copies the text the view shows, which is the code
                                                    				// or user id set above, not a value read again from
                                                    				// card.
                                                    				TextView t = (TextView) v;
                                                    				ClipboardManager clipboard = (ClipboardManager)
                                                    		                     getSystemService(Context.CLIPBOARD_SERVICE);
                                                    				ClipData clip = ClipData.newPlainText("QID_TEXT",
		                                                    												t.getText().toString());
                                                    				clipboard.setPrimaryClip(clip);	    	                      
                                                    				CustomToast.show(CardViewActivity.this, R.string.cameraactivity_otpcopied,
                                			       	    		  			CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
                                                    			}
                                                    		}
                                                    );
                                                    
                                                    textUser.setOnClickListener(
                                                    		new TextView.OnClickListener() {	    	                    	
                                                    			public void onClick(View v) {
                                                    				TextView t = (TextView) v;
                                                    				ClipboardManager clipboard = (ClipboardManager)
                                                    		                     getSystemService(Context.CLIPBOARD_SERVICE);
                                                    				ClipData clip = ClipData.newPlainText("QID_TEXT",
		                                                    												t.getText().toString());
                                                    				clipboard.setPrimaryClip(clip);	    	                      
                                                    				CustomToast.show(CardViewActivity.this, R.string.cameraactivity_usercopied,
                                			       	    		  			CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
                                                    			}
                                                    		}
                                                    );
                	            				}
                	            			}
                	            	);
	    	        				buttNo.setOnClickListener(
                	            			new Button.OnClickListener() {
                	            				public void onClick(View v) {
                	            					reqTOTP.cancel();
                	            				}
                	            			}
                	            	);
    	        				
    	        				reqTOTP.show();
        						}
        						else {
        							
        							// ---------------------------------------------------------
        							// Do what necessary to print OTP and associated data.
        							// ---------------------------------------------------------        		
        							final Dialog dialogOTP = new Dialog(CardViewActivity.mActivity);
                                	// Uses mActivity, set by onCreate, as the dialog's context
                                	// instead of CardViewActivity.this.
                                	dialogOTP.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                	// The success path uses the layout with a QR image, unlike the
                                	// plain layout used after an error.
                                	dialogOTP.setContentView(R.layout.otp_dialog_with_qrcode);
                                	dialogOTP.setCancelable(false);
                                	// OTP dialog controls.
                                	Button buttClose = (Button)dialogOTP.findViewById(R.id.buttonNo);
                                	TextView labelUserMsg = (TextView)dialogOTP.findViewById (R.id.textUserMsg);
                                	TextView textUser = (TextView)dialogOTP.findViewById (R.id.textUsr);
                                    TextView labelPassMsg = (TextView)dialogOTP.findViewById (R.id.TextPassMsg);
                                    TextView textPass = (TextView)dialogOTP.findViewById (R.id.textPass);
                                    ImageView imageQRCode = (ImageView)dialogOTP.findViewById (R.id.imageQRCode);
            		                
                                    // OTP Dialog controls fonts.			                                    
            		                labelUserMsg.setTypeface(tf);
            		                labelUserMsg.setTextSize(20);
                                    labelPassMsg.setTypeface(tf);
                                    labelPassMsg.setTextSize(20);
                                    textUser.setTypeface(tf);
                                    textUser.setTextSize(30);
                                    textPass.setTypeface(tf);
                                    textPass.setTextSize(30);                            
                                    buttClose.setTypeface(tf);
                                    buttClose.setTextSize(25);
                                    
                                    // Generate QR code.
                                    Bitmap qrcode = GraphicsClass.encodeAsBitmap(DataOper.createQRCodeNextOTPString(card, otpText));
                                    // The QR bitmap encodes the string DataOper builds from the
                                    // card and the code just generated.
                                    imageQRCode.setImageBitmap(qrcode);
                                    
                                    // Calculated OTP.
                                    labelPassMsg.setText("OTP:");
                                    textUser.setText(card.otp.UID);
                                    // The code shown is the DataOper result itself, the one that
                                    // passed the _ERR check above.
                                    textPass.setText(otpText);
                                    
                                    // Button handlers.
                                    buttClose.setOnClickListener(
                                			new Button.OnClickListener() {
                                				public void onClick(View v) {
                                					dialogOTP.cancel();
                                				}
                                			}
                                		);
                                    
                                    dialogOTP.show();
                                    
                                    // Allow single textbox clipboard copy.
                                    textPass.setOnClickListener(
                                    		new TextView.OnClickListener() {	    	                    	
                                    			public void onClick(View v) {
                                    				TextView t = (TextView) v;
                                    				ClipboardManager clipboard = (ClipboardManager)
                                    		                     getSystemService(Context.CLIPBOARD_SERVICE);
                                    				ClipData clip = ClipData.newPlainText("QID_TEXT",
                                    													  t.getText().toString());
                                    				clipboard.setPrimaryClip(clip);	    	                      
                                    				CustomToast.show(mActivity, R.string.cameraactivity_otpcopied,
                                	       	    		  CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
                                    				
                                    			}
                                    		}
                                    );
                                    
                                    textUser.setOnClickListener(
                                    		new TextView.OnClickListener() {	    	                    	
                                    			public void onClick(View v) {
                                    				TextView t = (TextView) v;
                                    				ClipboardManager clipboard = (ClipboardManager)
                                    		                     getSystemService(Context.CLIPBOARD_SERVICE);
                                    				ClipData clip = ClipData.newPlainText("QID_TEXT",
                                    													  t.getText().toString());
                                    				clipboard.setPrimaryClip(clip);	    	                      
                                    				CustomToast.show(mActivity, R.string.cameraactivity_usercopied,
                                	       	    		  CustomToast.TOAST_GREEN,Toast.LENGTH_SHORT);
                                    				
                                    			}
                                    		}
                                    );
        							
        						}
        						
        						
        					}
        					else {
	        					// Invoke JNI OTP generator.
	        					// HMAC CODE (HOTP)
	        					// The hex seed is passed Base64 encoded.
	        					String SEEBase64 = CryptoOper.JNIHexToB64(card.otp.SEE);
	        					// Counter path: the native generator gets OLN, the Base64 seed and
	        					// the current OIC. The code is shown before OIC is raised, so the
	        					// code on screen belongs to the OIC value that was stored.
	        					String otpText = CryptoOper.JNIOTPHGen(card.otp.OLN,
	        															 SEEBase64,
	        															 card.otp.OIC);
	        	
	        					// Now print the OTP on an other popup.
	                        	final Dialog dialogOTP = new Dialog(CardViewActivity.this);
	                        	dialogOTP.requestWindowFeature(Window.FEATURE_NO_TITLE);
	                        	dialogOTP.setContentView(R.layout.otp_dialog_with_qrcode);
	                        	dialogOTP.setCancelable(false);
	                        	// OTP dialog controls.
	                        	Button buttClose = (Button)dialogOTP.findViewById(R.id.buttonNo);
	                        	TextView labelUserMsg = (TextView)dialogOTP.findViewById (R.id.textUserMsg);
	                        	TextView textUser = (TextView)dialogOTP.findViewById (R.id.textUsr);
	                            TextView labelPassMsg = (TextView)dialogOTP.findViewById (R.id.TextPassMsg);
	                            TextView textPass = (TextView)dialogOTP.findViewById (R.id.textPass);
	                            ImageView imageQRCode = (ImageView)dialogOTP.findViewById (R.id.imageQRCode);
	                            
	                            // OTP Dialog controls fonts.
			                    labelUserMsg.setTypeface(tf);
			                    labelUserMsg.setTextSize(20);
	                            labelPassMsg.setTypeface(tf);
	                            labelPassMsg.setTextSize(20);
	                            textUser.setTypeface(tf);
	                            textUser.setTextSize(30);
	                            textPass.setTypeface(tf);
	                            textPass.setTextSize(30);                            
	                            buttClose.setTypeface(tf);
	                            buttClose.setTextSize(25);
	                            
	                            // Calculated OTP to be visualized.
	                            labelPassMsg.setText("OTP:");
	                            textUser.setText(card.otp.UID);
	                            textPass.setText(otpText);
	                            
	                            // Generate QR code.
	                            Bitmap qrcode = GraphicsClass.encodeAsBitmap(DataOper.createQRCodeNextOTPString(card, otpText));
	                            // The QR string is built before the increment below, from the card
	                            // as it was when the code was generated.
	                            imageQRCode.setImageBitmap(qrcode);
	                            
	                            // Now update HMAC OTP event counter.
	                            card.otp.OIC += 1;
	                            // OIC is raised by one and written to the card file right away, so
	                            // the next press starts from the next value, even after a restart.
	                            // If saving throws, the message is shown in a toast, and the
	                            // reload in the close handler reads back the stored card without
	                            // the increment.
	                            try {
	                        		// Save the card with the updated counter.
	                        		CardOper.saveTheCard(cardFileName, card, getApplicationContext());
	                        	}	
	                        	catch(Exception e2) {
	                        		e2.printStackTrace();
	                        		Toast.makeText(getApplicationContext(), e2.getMessage(),
	                        					Toast.LENGTH_LONG).show();
	                        	}
	                        	
	                            // Button handlers.
	                            buttClose.setOnClickListener(
	                        			new Button.OnClickListener() {
	                        				public void onClick(View v) {
	                        					// Closing reloads the card from its file, then
	                        					// redraws and attaches handlers again so the fields
	                        					// and buttOTP match what is stored. If the reload
	                        					// throws, the in-memory card, already incremented,
	                        					// is kept.
	                        					dialogOTP.dismiss();
	                        					
	                        					// Reload the card with the new HMAC event counter.
	                        			 		try {
	                        			 			card = CardOper.loadTheCard(cardFileName, CardOper.LOADCARD_MODE_FULL, getApplicationContext());
	                        			 		}
	                        			 		catch (Exception e3) {
	                        						e3.printStackTrace();
	                        						Toast.makeText(getApplicationContext(), e3.getMessage(),
	                                    					Toast.LENGTH_LONG).show();
	                        			 		}
	                        			 		
	                        			 		// Redraw the card.
	                        			 		drawCardContent();
	                        			 		initFieldsControls();
	                        				}
	                        			}
	                        	);
	                            dialogOTP.show();
	                            
	                            // Allow single textbox clipboard copy.
	                            textPass.setOnClickListener(
	                            		new TextView.OnClickListener() {	    	                    	
	                            			public void onClick(View v) {
	                            				TextView t = (TextView) v;
	                            				ClipboardManager clipboard = (ClipboardManager)
	                            		                     getSystemService(Context.CLIPBOARD_SERVICE);
	                            				ClipData clip = ClipData.newPlainText("QID_TEXT",
	                            													  t.getText().toString());
	                            				clipboard.setPrimaryClip(clip);	    	                      
	                            				CustomToast.show(mActivity, R.string.otp_otpcopiedinclip,
	                        	       	    		  CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
	                            				// Only the counter-based dialog vibrates on copy;
	                            				// the time-based dialogs show just a toast.
	                            				Vibrator v1 = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
	                            				v1.vibrate(GlobalVar.vibrationLength);
	                            			}
	                            		}
	                            );
	                            
	                            textUser.setOnClickListener(
	                            		new TextView.OnClickListener() {	    	                    	
	                            			public void onClick(View v) {
	                            				TextView t = (TextView) v;
	                            				ClipboardManager clipboard = (ClipboardManager)
	                            		                     getSystemService(Context.CLIPBOARD_SERVICE);
	                            				ClipData clip = ClipData.newPlainText("QID_TEXT",
	                            													  t.getText().toString());
	                            				clipboard.setPrimaryClip(clip);	    	                      
	                            				CustomToast.show(mActivity, R.string.otp_usercopiedinclip,
	                        	       	    		  CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
	                            				Vibrator v1 = (Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
	                            				v1.vibrate(GlobalVar.vibrationLength);
	                            			}
	                            		}
	                            );
	                            
        					}
        				}
        			}
        	);        				        		        
        }
  	}
  	
  	/**
  	 * The menu always comes from the same resource; whether the card has hidden fields is checked
  	 * when the see action is tapped, not here.
  	 */
  	@Override
  	public boolean onCreateOptionsMenu(Menu menu) {
  		// Inflate the menu; this adds items to the action bar if it is present.
  		getMenuInflater().inflate(R.menu.card_view, menu);
  		// Returning true makes the menu show.
  		return true;
  	}
  	
  	@Override 
 	public boolean onOptionsItemSelected(MenuItem item) {
 		// Three menu ids are handled here; any other item goes straight to the superclass call at
 		// the end.
 		switch (item.getItemId()) {
 			case R.id.action_edit:
 				// Go to card edit activity now.
 				Intent intentCardModifyActivity = new Intent(getApplicationContext(),
 						CardModifyActivity.class);
 				// The editor gets the same file name; when the user comes back, onResume reloads
 				// that file, and that is how edits appear here.
 				intentCardModifyActivity.putExtra("CARD_FILE_NAME", cardFileName);
 				startActivity(intentCardModifyActivity);
 				break;
 			 			
 			case R.id.action_delete:
 				
 				// Create the delete confirmation dialog.
				final Dialog yesnodialog = new Dialog(CardViewActivity.this);
				yesnodialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				yesnodialog.setContentView(R.layout.generic_yesno_dialog);
				// Controls.
				final Button buttOk = (Button)yesnodialog.findViewById(R.id.buttonOk);
				final Button buttNo = (Button)yesnodialog.findViewById(R.id.buttonNo);
				TextView labelMsg = (TextView)yesnodialog.findViewById (R.id.textEncDecMsg);
				// Font.
				labelMsg.setTypeface(tf);
				labelMsg.setTextSize(25);
				buttOk.setTypeface(tf);
				buttOk.setTextSize(25);
				buttNo.setTypeface(tf);
				buttNo.setTextSize(25);
				// Set text.
				labelMsg.setText(R.string.cardview_removecard);
				buttOk.setText(R.string.ok);
				buttNo.setText(R.string.no);
				// Button handlers.
				buttOk.setOnClickListener(
         			new Button.OnClickListener() {
         				public void onClick(View v) {
         					yesnodialog.cancel();
         					// Mark the card as deleted and drop it from the in-memory list.
 				 			String cardfile = cardFileName;
 				 			// Deletion works by file name: the card is marked deleted in storage
 				 			// and removed from the in-memory card list, then the main screen is
 				 			// brought up.
 				 			CardOper.markCardDeleted(cardfile, getApplicationContext());
 				 			MemCardsOper.removeByFilename(cardfile);
 				 			CustomToast.show(mActivity, R.string.cardview_cardremoved,
 	           		      		    CustomToast.TOAST_GREEN, Toast.LENGTH_LONG);
 				 			Intent mintent = new Intent(getApplicationContext(),
 									MainScreenActivity.class);
 				 			// With FLAG_ACTIVITY_CLEAR_TOP, if the main screen is already in the
 				 			// task, the activities above it, this one included, are closed, so
 				 			// going back does not return to the deleted card.
 				 			mintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
 				 			startActivity(mintent);
         				}
         			}
				);
				// Button handlers.
				buttNo.setOnClickListener(
         			new Button.OnClickListener() {
         				public void onClick(View v) {
         					yesnodialog.cancel();
         				}
         			}
         		);
				yesnodialog.show();
				
 				break;	
 				
 				
 			case R.id.action_see:
 				// On a card without non-normal fields the toggle is refused with a notice, so
 				// maskedContent changes only on cards that have something to hide.
 				if (showMenuItemHiddenFields) {
 					// Switch hidden fields to cleartext.
 					if (maskedContent) {
		 				// Plaintext fields.
		 				CustomToast.show(mActivity, R.string.cardview_hiddenfieldsvis,
		 							     CustomToast.TOAST_BLUE, Toast.LENGTH_SHORT);
		 				// The icon follows the state: while fields are shown in clear the item
		 				// shows the no-see icon, and the next tap masks them again and restores
		 				// the see icon.
		 				maskedContent = false;
		 				item.setIcon(R.drawable.ic_action_nosee_white);
 					}
 					else {
		 				// Mask fields.
		 				CustomToast.show(mActivity, R.string.cardview_hiddenfieldshid,
		 							     CustomToast.TOAST_BLUE, Toast.LENGTH_SHORT);	
		 				maskedContent = true;
		 				item.setIcon(R.drawable.ic_action_see_white);
 					}
	 			
 					// Finally show the fields whose content has changed from
	 				// hidden to plaintext.
 					drawCardContent();
 					// A full redraw is how the mask change reaches the screen, and handlers must
 					// be attached again because the previous views were thrown away.
 					initFieldsControls();
	 			}
 				else {
 					CustomToast.show(mActivity, R.string.cardview_nohiddenfield,
 								     CustomToast.TOAST_YELLOW, Toast.LENGTH_SHORT);
	 			} 			
 				break;
 		}
 		
 		// Items handled above still fall through to here, so the superclass result is returned for
 		// every item.
 		return super.onOptionsItemSelected(item);
 	}
  	
}
