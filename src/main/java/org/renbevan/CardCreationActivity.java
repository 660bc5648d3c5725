/*
 * Builds the screen for filling in a new card of one chosen type and saving it. onCreate picks the
 * card template whose type matches the intent extra. drawFields then builds one table row per
 * field from that template, and initFieldsControls attaches label, date, remove and tag listeners
 * to the rows just built. The template's fields list is the model, and the edit texts are rebuilt
 * from it on every redraw, so each action that changes the layout first copies typed text back
 * into the model and then calls drawFields and initFieldsControls in that order. Options-menu
 * actions add fields, clear values, toggle masking, attach tags, and validate and save the card
 * through CardOper and MemCardsOper.
 */
package org.renbevan;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.renbevan.types.CardType;
import org.renbevan.types.FieldType;

/**
 * Per-card UI state lives in instance fields. The three view lists are parallel to the card's
 * fields list, so index i in each of them refers to field i.
 */
public class CardCreationActivity extends Activity {
	
		/**
		 * Serves as the loop counter of initFieldsControls. The listeners never read it; each one
		 * derives its field index from the clicked view's id instead.
		 */
		public int currIndex;
		/**
		 * Id bases for generated views: labels get 100+i, edit texts 200+i and remove buttons
		 * 300+i. Handlers subtract the base, so a label with id 103 maps back to field 3.
		 */
		private static int labelTextStartIndex =100;
		private static int editTextStartIndex = 200;
		private static int remFieldStartIndex = 300;
		private static int tagsTextStartIndex = 400;
		TableRow tagsRow;
		ImageButton iconSel;
		EditText cardDesc,cardName;
		Dialog dialog,fieldSelDialog,tagsSelDialog;
		Typeface tf;
		Button addFieldButt;
		CardType currentCard;
		/**
		 * Holds every template returned by CardStructure.initCards. Only the entry at cardIndex is
		 * edited and saved.
		 */
		ArrayList<CardType> Cards= new ArrayList<CardType>();
		/**
		 * Static so getActivity and getAppContext can be reached without an instance. Both are
		 * overwritten by the most recent onCreate, and mContext also by the ImageAdapter
		 * constructor.
		 */
		private static Activity mActivity;
		private static Context mContext;
		/**
		 * Tags chosen on this screen. They are kept apart from the card and merged into its own
		 * tag list only on save.
		 */
		ArrayList<String> currentTags = new ArrayList<String>();
		/**
		 * Stays -1 until onCreate finds the template matching the requested type.
		 */
		int cardIndex = -1;
		/**
		 * Once an add sets this, every later redraw gives focus to the last edit text.
		 */
		boolean fieldWasAdded = false;
		
		 private ArrayList<TextView> fieldsTvArray = new ArrayList<TextView>();
		 private ArrayList<EditText> fieldsEtArray = new ArrayList<EditText>();
		 private ArrayList<ImageButton> fieldsRmArray = new ArrayList<ImageButton>();
		 
		 /**
		  * maskedContent selects the transformation for password and PIN fields on the next
		  * redraw. hiddenFields is recomputed by drawFields and tells the eye action whether there
		  * is anything to toggle.
		  */
		 boolean  maskedContent = true;
		 boolean  hiddenFields = false;

		 // DATE HANDLE	
			private int currDateEtIndex = -1;
			/**
			 * Holds the last picked date, so the next picker opens on it and the clear action
			 * fills date fields with it. Until a date is picked, it holds the moment the activity
			 * was created.
			 */
			Calendar myCalendar = Calendar.getInstance();
		    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

		        @Override
		        public void onDateSet(DatePicker view, int year, int monthOfYear,
		                int dayOfMonth) {
		        	// Writes the picked date as dd/MM/yyyy into both the model and the visible
		        	// edit text at currDateEtIndex, so a later redraw or save sees the same value.
		        	myCalendar.set(Calendar.YEAR, year);
		            myCalendar.set(Calendar.MONTH, monthOfYear);
		            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		            String myFormat = "dd/MM/yyyy";
		            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
		            Cards.get(cardIndex).fields.get(currDateEtIndex).content = sdf.format(myCalendar.getTime());
		            fieldsEtArray.get(currDateEtIndex).setText(sdf.format(myCalendar.getTime()));
		        }
		    };
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// Action bar setup and the screenshot block run before setContentView. Session expiry
			// is checked here and again in onResume.
			super.onCreate(savedInstanceState);
			GraphicsClass.setupActionBar(this);
			GraphicsClass.activityPreventScreenshot(this);
			setContentView(R.layout.activity_card_creation);
			ActionBar actionBar = getActionBar();
			mContext=getApplicationContext();
			mActivity = this;
			GlobalVar.backToLoginIfSessionExpired(mActivity);
			currentTags.clear();
			
			// getExtras() must be non-null and must carry "CardType", otherwise this line throws.
			String cardTypeName = getIntent().getExtras().getString("CardType");
			
			Cards = CardStructure.initCards();
			// If several templates share the type name, the last one wins. If none matches,
			// cardIndex stays -1 and Cards.get(-1) below throws.
			for (int t=0;t<Cards.size();t++)
			{
				if (Cards.get(t).type.equals(cardTypeName))
					cardIndex = t;
				
			}
			
			actionBar.setTitle(Cards.get(cardIndex).type);
			// iconResource is a drawable resource name. getId turns it into a numeric id through
			// reflection on R.drawable.
			actionBar.setIcon(getId(Cards.get(cardIndex).iconResource, R.drawable.class));
			tf  = Typeface.createFromAsset(this.getAssets(), "fonts/futura_c.otf");
			iconSel = (ImageButton) findViewById(R.id.iconSelect);
			cardDesc = (EditText)findViewById(R.id.cardDesc);
			iconSel.setImageResource(getId(Cards.get(cardIndex).iconResource, R.drawable.class));
			iconSel.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View v) {

		    	      // The icon gallery is inflated afresh on each tap. The dialog field keeps
		    	      // the latest instance so the item and default handlers can close it.
		    	      LayoutInflater inflater = (LayoutInflater) CardCreationActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
		    	      View layout = inflater.inflate(R.layout.gridview_icongallery,(ViewGroup) findViewById(R.id.layout_root));

		    	      GridView gridview = (GridView) layout.findViewById(R.id.gridview);
		    	      TextView titleText = (TextView)layout.findViewById(R.id.text1);
		    	      Button backToDefButt = (Button)layout.findViewById(R.id.buttonIconSelBackToDefault);
		    	      titleText.setTypeface(tf);
		    	      titleText.setTextSize(25);
		    	      backToDefButt.setTypeface(tf);
		    	      backToDefButt.setTextSize(25);
		    	      gridview.setAdapter(new ImageAdapter(CardCreationActivity.this));
		    	      gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    	          public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	        	  
		    	        	  // The grid position indexes GraphicsClass.iconResourceID, the same
		    	        	  // array ImageAdapter draws from, so cell and icon line up.
		    	        	  iconSel.setImageResource(GraphicsClass.iconResourceID[position]);
		    	        	  
		    	        	 // Stores the resource entry name rather than the numeric id, so it
		    	        	 // can be resolved again later with getId.
		    	        	 Cards.get(cardIndex).iconResource = getResources().getResourceEntryName(GraphicsClass.iconResourceID[position]); 
		    	      
		    	        	 dialog.dismiss();
		    	        	 
		    	          }
		    	      });
		    	      
		    	      backToDefButt.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
				    	        	   // Restores the category's default icon name, then resolves
				    	        	   // that same name through getIdentifier to set the button
				    	        	   // image.
				    	        	   Cards.get(cardIndex).iconResource = CardStructure.getCardDefaultIcon(Cards.get(cardIndex).categoryId);  
				    	        	  iconSel.setImageResource(getResources().getIdentifier(CardStructure.getCardDefaultIcon(Cards.get(cardIndex).categoryId), "drawable", getPackageName()));
							      dialog.cancel();
				    	         }
		    	      });

		    	      AlertDialog.Builder builder = new AlertDialog.Builder(CardCreationActivity.this);
		    	      builder.setView(layout);
		    	      dialog = builder.create();
		    	      dialog.show();

		    	}
		    	});
		    	
			// drawFields must run before initFieldsControls, because the latter attaches listeners
			// to the views held in the lists drawFields fills.
			drawFields();

			initFieldsControls();
			
		    	
		    	
	}

	/**
	 * Returns the context stored by the latest onCreate or ImageAdapter constructor. It is null
	 * before either has run.
	 */
	public static Context getAppContext() {
        return mContext;
    }
	
	public static Activity getActivity() {
        return mActivity;
    }
	
	/**
	 * Each return to the foreground rechecks the background-quit flag and the session age, and
	 * either check may send the user to login.
	 */
	public void onResume() {
	       super.onResume();
	       GlobalVar.backToLoginIfQuitOnBackground(this);
	       GlobalVar.backToLoginIfSessionExpired(this); 
	    }
	
	 public void onPause() {
		    super.onPause();
		    // Records whether this pause means the app went to the background.
		    // backToLoginIfQuitOnBackground reads that flag in onResume.
		    GlobalVar.appIsInBackground = GlobalVar.isApplicationSentToBackground(getApplicationContext()); 
		 }
	
	 
	 /**
	  * Field-type prototypes offered by the add action. They are reloaded each time that action is
	  * chosen.
	  */
	 ArrayList<FieldType> fields = new ArrayList<FieldType>();
	 
	 /**
	  * Rebuilds the whole table from the model. It clears the old rows and the three view lists,
	  * then adds one row per field i with a label, an edit text and, for user-defined fields only,
	  * a remove button. It finishes with a tags row if any tags are chosen. Typed text not copied
	  * into the model before this call is lost.
	  */
	 void drawFields()
	 {
         
		    TableLayout table  = (TableLayout)findViewById(R.id.fieldstable);
			table.removeAllViews();
			// Reset here so that only password or PIN fields in the current list turn it on again.
			hiddenFields = false;
			
			fieldsTvArray.clear();
			fieldsEtArray.clear();
			fieldsRmArray.clear();
        
			for (int i = 0; i < Cards.get(cardIndex).fields.size(); i++)
			{
				
				TableRow row = new TableRow(this);
				row.setId(500+i);
				row.setGravity(Gravity.CENTER_VERTICAL);
				
				TextView fieldName = new TextView(this);
				fieldName.setId(labelTextStartIndex+i);
				// The label text gets a colon appended, while the hint uses the bare label.
				fieldName.setText(Cards.get(cardIndex).fields.get(i).label+":");
				fieldName.setWidth(GraphicsClass.dpToPx(40));
				fieldName.setTextSize(14);
				fieldName.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
				
				fieldsTvArray.add(fieldName);
		
				EditText fieldContent = new EditText(this);
				fieldContent.setId(editTextStartIndex+i);
				fieldContent.setHint(Cards.get(cardIndex).fields.get(i).label);
				int px = GraphicsClass.dpToPx(8);
				fieldContent.setPadding(px,px,px,px);
				fieldContent.setHeight(GraphicsClass.dpToPx(40));
				fieldContent.setWidth(GraphicsClass.dpToPx(160));
				fieldContent.setBackgroundResource(R.drawable.edittext_roundstyle);
				
				
				
				// The autofill opt-out exists only from Android O on, hence the version check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					 fieldContent.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
				}
			
				// The input type set here is only a default. Later steps for password, PIN, EMAIL,
				// date and URL each call setInputType again, and the last matching one wins.
				fieldContent.setInputType(CardStructure.getInputTypeFromField(Cards.get(cardIndex).fields.get(i)));
				
				// DISPLAY MODE HANDLE >> 2 => hidden,1 => masked,0 => show in plain text
				if (Cards.get(cardIndex).fields.get(i).display == CardStructure.displayPassword)
				{
					// The masking follows maskedContent: PasswordTransformationMethod shows dots,
					// while HideReturnsTransformationMethod shows plain text.
					fieldContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					if (maskedContent)
						fieldContent.setTransformationMethod(PasswordTransformationMethod.getInstance());
					else
						fieldContent.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					hiddenFields = true;
				}
				
				if (Cards.get(cardIndex).fields.get(i).display == CardStructure.displayPIN)
				{
					fieldContent.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					fieldContent.setTransformationMethod(PasswordTransformationMethod.getInstance());
					if (maskedContent)
						fieldContent.setTransformationMethod(PasswordTransformationMethod.getInstance());
					else
						fieldContent.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					hiddenFields = true;
				}
				// SET the right input type for EMAIL
				if (Cards.get(cardIndex).fields.get(i).intLabel.contentEquals("EMAIL"))
					fieldContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				
				
				// DATE SETTINGS CONFIG
				if (Cards.get(cardIndex).fields.get(i).fieldType == CardStructure.fieldDate)
				{
					fieldContent.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
					fieldContent.setHint(R.string.cardcreation_datemask);
					if (Cards.get(cardIndex).fields.get(i).content.equals(""))
					{
						// The first space-separated token of the printable current date-time is
						// used as the date part. It is filled in only when the content is empty,
						// so a new card starts with today's date.
						String[] currentDate = (DataOper.getPrintableDateTime(DataOper.getCurrentDateTime())).split(" ");
						Cards.get(cardIndex).fields.get(i).content = currentDate[0];// Current date
					}	
				}
				
				if (Cards.get(cardIndex).fields.get(i).intLabel.contentEquals("URL"))
					fieldContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
				
				// Insert Content in editTexts
				if (Cards.get(cardIndex).fields.get(i).content != ""
						|| Cards.get(cardIndex).fields.get(i).content != null)
					fieldContent.setText(Cards.get(cardIndex).fields.get(i).content);	
				
				// Date fields take no focus and no keyboard. A tap reaches the click listener set
				// in initFieldsControls, which opens the picker instead.
				if (Cards.get(cardIndex).fields.get(i).fieldType == CardStructure.fieldDate)
					fieldContent.setFocusable(false);
				
				
				if (Cards.get(cardIndex).fields.get(i).intLabel.contentEquals("PASSWORD"))
				{
					// The right-hand drawable marks the tap target that the touch listener below
					// checks for.
					fieldContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_create_black, 0);
					
					// Copied to a final local so the anonymous listener can read it. maxLength is
					// looked up at tap time.
					final int fieldIndex = i;
					fieldContent.setOnTouchListener(new View.OnTouchListener() {
				        @Override
				        public boolean onTouch(View v, MotionEvent event) {
				            if(event.getAction() == MotionEvent.ACTION_UP) {
				            	
				                // This only reacts when the lift lands on the right-hand compound
				                // drawable. For example, with a box 900 px wide and a 60 px icon,
				                // any x of 840 or more opens the password generator.
				                if(event.getX() >= (fieldContent.getWidth() - fieldContent.getCompoundDrawables()[2].getBounds().width())) {
				                	CustomDialogs.passwordGeneratorDialog(mActivity,fieldContent,(Cards.get(cardIndex).fields.get(fieldIndex).maxLength));
				                }
				            }
				            // Returning false leaves the event to the EditText, so normal cursor
				            // placement and editing still happen.
				            return false;
				        }
				    });
				}
				
				// SHARED KEY handling
				if (Cards.get(cardIndex).fields.get(i).intLabel.contentEquals("SHAREDKEY"))
				{
					// Shared-key fields get the same generator icon and touch handling as PASSWORD
					// fields.
					fieldContent.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_create_black, 0);
					
					final int fieldIndex = i;
					fieldContent.setOnTouchListener(new View.OnTouchListener() {
				        @Override
				        public boolean onTouch(View v, MotionEvent event) {
				            if(event.getAction() == MotionEvent.ACTION_UP) {
				            	                            	
				                if(event.getX() >= (fieldContent.getWidth() - fieldContent.getCompoundDrawables()[2].getBounds().width())) {
				                	CustomDialogs.passwordGeneratorDialog(mActivity,fieldContent,(Cards.get(cardIndex).fields.get(fieldIndex).maxLength));
				                }
				            }
				            return false;
				        }
				    });
				}
				
				// SETTINGS MAX LENGTH FIELD
				fieldContent.setFilters(new InputFilter[] {
						   new InputFilter.LengthFilter(Cards.get(cardIndex).fields.get(i).maxLength)
						}); 
				
				// WORKAROUND FOR MULTILINE FIELDS !
				if (Cards.get(cardIndex).fields.get(i).maxLength > 255 
						&& !Cards.get(cardIndex).fields.get(i).intLabel.contentEquals("SHAREDKEY"))
				{
					// Fields longer than 255 characters, except shared keys, are shown as
					// three-line boxes. For example, maxLength 500 gets three lines, while 255
					// stays single-line.
					fieldContent.setLines(3);
					fieldContent.setMaxLines(3);
					fieldContent.setSingleLine(false);
					fieldContent.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
				}	
				
				// The LengthFilter caps both typed and pasted input at the field's maxLength
				// characters.
				fieldContent.setFilters(new InputFilter[] {
						   new InputFilter.LengthFilter(Cards.get(cardIndex).fields.get(i).maxLength)
							  }); 
				
				// setting editText margins
				TableRow.LayoutParams lp = new TableRow.LayoutParams
		                (TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);					
				int margin =GraphicsClass.dpToPx(10); 
		        lp.setMargins(0, margin , 0, margin);
		        fieldContent.setLayoutParams(lp);
		        
		        // REQUEST FOCUS ON LAST EDIT TEXT ADDED
		        if ((i ==Cards.get(cardIndex).fields.size()-1) && fieldWasAdded)
		        	fieldContent.requestFocus();
		        
				// Added at index i, so fieldsEtArray.get(i) in the row below is this same edit
				// text.
				fieldsEtArray.add(fieldContent);
			
				
					//remove field button
					ImageButton remField = new ImageButton(this);
					// Every field gets a remove button in fieldsRmArray even when the button is
					// not placed in the row. This keeps the list aligned with the fields for
					// initFieldsControls.
					remField.setId(remFieldStartIndex+i);
					remField.setImageResource(R.drawable.icon_cancel);
					
					remField.setBackgroundColor(0x00FFFFFF);
					remField.setLayoutParams(new TableRow.LayoutParams(GraphicsClass.dpToPx(48),TableRow.LayoutParams.WRAP_CONTENT));
					fieldsRmArray.add(remField);
				
				row.addView(fieldName);
				row.addView(fieldsEtArray.get(i));
				
				// Only user-defined fields show a remove button, so template fields cannot be
				// deleted from the UI.
				if (Cards.get(cardIndex).fields.get(i).userDefined)// USER DEFINED FIELD
					row.addView(fieldsRmArray.get(i));
				
				table.addView(row,new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		        
			}
			
			// The tags row exists only when tags are chosen. initFieldsControls tests the same
			// condition before touching tagsRow.
			if (currentTags.size()>0 )
			{
				tagsRow = new TableRow(this);
				tagsRow.setId(5000);
				tagsRow.setGravity(Gravity.CENTER);
				tagsRow.setBackgroundResource(R.drawable.cardviewrow_style);
				
				String appendTags = "";
				
				// Joins the tags with " , ", so ["work","bank"] becomes "work , bank".
				for (int t =0;t<currentTags.size();t++)
				{
					if (t==0)
						appendTags+=currentTags.get(t);
					else
						appendTags+=" , "+currentTags.get(t);
				}
				
				TextView tagsText = new TextView(this);
				tagsText.setText("Tags:\r\n\r\n"+appendTags );
				tagsText.setGravity(Gravity.CENTER);
				TableRow.LayoutParams params = new TableRow.LayoutParams();
				// A span of 2 lets the tags text cover both the label and the edit-text columns.
				params.span = 2;
				tagsRow.addView(tagsText,params);
				table.addView(tagsRow,new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			}			
	 }
	 
	 /**
	  * Attaches listeners to the views drawFields just built. It must follow each drawFields call,
	  * because the new views come without listeners. The tags-row listener is added only when tags
	  * exist, matching the condition under which drawFields creates that row.
	  */
	 void initFieldsControls()
	 {
		 // ON CLICK LISTENER FOR TAGS TO BE REMOVED
		 if (currentTags.size()>0 )
		 {
			 tagsRow.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						
						tagsSelDialog = new Dialog(mActivity);
						Builder tagSelBuilder = new AlertDialog.Builder(mActivity);
						tagSelBuilder.setTitle(getString(R.string.tags_remove));
						tagSelBuilder.setIcon(R.drawable.ic_action_discard);
						ListView lv = new ListView(mActivity);
						
						lv.setAdapter(new ArrayAdapter<String>(mActivity, 
								android.R.layout.simple_list_item_1, android.R.id.text1, currentTags));
						tagSelBuilder.setView(lv);
						tagsSelDialog = tagSelBuilder.create();
						tagsSelDialog.show();
						
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
								   tagsSelDialog.dismiss();
								   // The adapter shows currentTags directly, so the clicked
								   // position is the index of the tag to remove.
								   currentTags.remove(position);
								   
								   
								   CustomToast.show(mActivity,R.string.cardcreation_tagremoved,CustomToast.TOAST_BLUE,Toast.LENGTH_SHORT);
								   
								   {	
										// Copies typed text into the model first, because the
										// redraw that follows rebuilds every edit text from it.
										for (int j =0;j<fieldsEtArray.size();j++)
										{
											Cards.get(cardIndex).fields.get(j).content = fieldsEtArray.get(j).getText().toString();	
									
										}
										drawFields();
										initFieldsControls();
									}
							}
							});
						
						
					}
				});
		 }	
		 
		 // One pass per field. The three view lists therefore need the same length as the fields
		 // list, which drawFields ensures.
		 for (currIndex =0;currIndex < Cards.get(cardIndex).fields.size();currIndex++)
		 {
			 
			 // EDIT FIELD LABEL ON CLICK
			 fieldsTvArray.get(currIndex).setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
				
					Dialog labelInputDialog = new Dialog(CardCreationActivity.this);
					labelInputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					labelInputDialog.setContentView(R.layout.fieldname_input_dialog);
					
					Button okButt = (Button) labelInputDialog.findViewById(R.id.buttonConfirm);
					final EditText labelEditText = (EditText) labelInputDialog.findViewById(R.id.editInput);
					TextView textMess = (TextView) labelInputDialog.findViewById(R.id.textMessage);
					Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/futura_c.otf");
					textMess.setTypeface(tf);
					textMess.setTextSize(25);
					okButt.setTypeface(tf);
					okButt.setTextSize(25);
					// Subtracting the label base from the view id gives the field index, for
					// example 102 - 100 = 2.
					final int localIndex = v.getId()-labelTextStartIndex;
					labelEditText.setText(Cards.get(cardIndex).fields.get(localIndex).label);
					
					// The label text is selected on focus, so typing replaces the old label at
					// once.
					labelEditText.setSelectAllOnFocus(true);
					labelEditText.clearFocus();
					labelEditText.requestFocus();
					labelInputDialog.setOnShowListener(new DialogInterface.OnShowListener(){
						@Override
						public void onShow(DialogInterface dialog) 
						{
						    // The keyboard is requested only once the dialog is showing, when the
						    // edit text belongs to a visible window.
						    InputMethodManager imm =(InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
						    imm.showSoftInput(labelEditText, InputMethodManager.SHOW_IMPLICIT);
						}
						});
					
					OnClickListener listener = new View.OnClickListener() {
						public void onClick(View view) {
							// An empty label is refused with a toast, and the dialog stays open.
							if(labelEditText.getText().length() == 0)
								CustomToast.show(getActivity(),R.string.cardcreation_enterlabel,CustomToast.TOAST_RED,Toast.LENGTH_LONG);
							else
							{	
								// refreshGUI saves the typed contents and redraws, so the new
								// label appears in its row.
								Cards.get(cardIndex).fields.get(localIndex).label = new String (labelEditText.getText().toString());
								refreshGUI();
								labelInputDialog.dismiss();
							}
						
						}
					};
					okButt.setOnClickListener(listener);

					labelInputDialog.show();
				}	
			});
			 
			 // OPEN DATE PICKER DIALOG ON TAP
			 fieldsEtArray.get(currIndex).setOnClickListener(new OnClickListener() {

				 public void onClick(View v) {
					 
					 // Subtracting the edit-text base from the view id gives the field index. Only
					 // date fields react to the click.
					 int fieldIndex = v.getId()- editTextStartIndex;
					 if (Cards.get(cardIndex).fields.get(fieldIndex).fieldType == CardStructure.fieldDate)
					 {
						 currDateEtIndex = fieldIndex;
					     // The picker starts on myCalendar's date, which is the last one picked or
					     // the creation moment.
					     new DatePickerDialog(CardCreationActivity.this, 
					    		 date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
					                 myCalendar.get(Calendar.DAY_OF_MONTH)).show();
					 }
				 }
			 });
			 
			 
			// RESET ERROR BACKGROUND ON TEXT CHANGED
			 fieldsEtArray.get(currIndex).addTextChangedListener(new TextWatcher(){
				 
				 public void afterTextChanged(Editable s) {
			         
			     }

			     public void beforeTextChanged(CharSequence s, int start,
			         int count, int after) {
			     }

			     public void onTextChanged(CharSequence s, int start,
			         int before, int count) {
			    	 // Restores the normal background of each edit text whose current text hashes
			    	 // to the same value as the changed text. This clears the red error style set
			    	 // by save validation.
			    	 for (int j =0;j<fieldsEtArray.size();j++)
					    if (( fieldsEtArray.get(j).getText().hashCode() == s.hashCode()))
			    		 fieldsEtArray.get(j).setBackgroundResource(R.drawable.edittext_roundstyle);
			     }
			 }); 
			 
			// FIELD REMOVE HANDLING  
			fieldsRmArray.get(currIndex).setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
				Dialog yesNoDialog;
					
					yesNoDialog = new Dialog(CardCreationActivity.this);
					yesNoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					yesNoDialog.setContentView(R.layout.generic_yesno_dialog);
					// The dialog is not cancelable, so only its two buttons can close it.
					yesNoDialog.setCancelable(false);
					Button okButton = (Button)yesNoDialog.findViewById(R.id.buttonOk);
					Button noButton = (Button)yesNoDialog.findViewById(R.id.buttonNo);
					TextView yesNoText= (TextView)yesNoDialog.findViewById(R.id.textEncDecMsg);
					
					yesNoText.setTypeface(tf);
					yesNoText.setTextSize(25);
					okButton.setTypeface(tf);
					okButton.setTextSize(25);
					noButton.setTypeface(tf);
					noButton.setTextSize(25);
					yesNoText.setText(R.string.cardcreation_delfieldmsg);
					
					// Subtracting the remove-button base from the view id gives the index of the
					// field to delete. It is fixed when the dialog opens.
					final int storedIndex = v.getId() - remFieldStartIndex;
					
					okButton.setOnClickListener(new View.OnClickListener() 
					{
				        public void onClick(View v) 
				    	{
				    		// At least one field must remain. With a single field left, the
				    		// removal is refused and the dialog closes.
				    		if (Cards.get(cardIndex).fields.size() <=1)
				    		{
				    					CustomToast.show(CardCreationActivity.this,R.string.cardcreation_atleastonef,CustomToast.TOAST_YELLOW,Toast.LENGTH_LONG);
				    					yesNoDialog.cancel();
				    				
				    		}
	        				else
	        				{
	        					// Save the typed contents before the field list shifts
	        					for (int j=0;j<fieldsEtArray.size();j++)
	        					{
	        						Cards.get(cardIndex).fields.get(j).content = fieldsEtArray.get(j).getText().toString();	
	        					}
	        				
	        					// Removing a field shifts the later fields down by one. The redraw
	        					// then rebuilds ids and listeners from the new positions.
	        					Cards.get(cardIndex).fields.remove(storedIndex);
	        					
	        					drawFields();
	        					initFieldsControls();
	    				    	yesNoDialog.cancel();
	        				}
				        }
					});
					
					noButton.setOnClickListener(new View.OnClickListener() 
					{
				        public void onClick(View v) 
				    	{
				        	yesNoDialog.cancel();
				        	
				        }
					});
					
					yesNoDialog.show();
				}
			});		 
			 
		 }
	 }
	 
	 
	/**
	 * Looks up a static int field named resourceName on class c by reflection and returns its
	 * value. With R.drawable this turns a drawable name into its id. The argument passed to getInt
	 * is ignored for a static field. Any failure, including an unknown name, becomes a
	 * RuntimeException carrying the name and the class.
	 */
	public static int getId(String resourceName, Class<?> c) {
	    try {
	        Field idField = c.getDeclaredField(resourceName);
	        return idField.getInt(idField);
	    } catch (Exception e) {
	        throw new RuntimeException("No resource ID found for: "
	                + resourceName + " / " + c, e);
	    }
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cardcreation_screen, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id)
		{
			case R.id.action_add:
			{
				// A fresh set of prototypes is loaded each time the add action is chosen.
				fields = CardStructure.initFieldsTypes();
				final Builder builder = new AlertDialog.Builder(CardCreationActivity.this);
				fieldSelDialog = new Dialog(CardCreationActivity.this);
				builder.setTitle("Select a field type:");
				ListView lv = new ListView(CardCreationActivity.this);
				ArrayList<String> fieldLabels = new ArrayList<String>();
				
				// The labels are listed in the same order as the prototypes, so a clicked position
				// indexes fields directly.
				for (int i=0;i<fields.size();i++)
					fieldLabels.add(i,fields.get(i).label);
					lv.setAdapter(new ArrayAdapter<String>(CardCreationActivity.this, 
							android.R.layout.simple_list_item_1, android.R.id.text1,fieldLabels));
					builder.setView(lv);
					fieldSelDialog = builder.create();
					fieldSelDialog.show();
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							{	
								
								// Copies typed text into the model before the list grows and the
								// table is redrawn.
								for (int i =0;i<fieldsEtArray.size();i++)
									Cards.get(cardIndex).fields.get(i).content = fieldsEtArray.get(i).getText().toString();	
								// Appends the chosen prototype and marks it userDefined, which
								// gives it a remove button in drawFields.
								Cards.get(cardIndex).fields.add(fields.get(position));
								Cards.get(cardIndex).fields.get(Cards.get(cardIndex).fields.size()-1).userDefined = true;
								// Makes the redraw give focus to the newly added last field.
								fieldWasAdded = true;
								drawFields();
								initFieldsControls();
								
								fieldSelDialog.dismiss();
							}
						}
					});
				break;	
			}
			
			case R.id.action_clear:
			{
				Dialog yesNoDialog;
				
				yesNoDialog = new Dialog(CardCreationActivity.this);
				yesNoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				yesNoDialog.setContentView(R.layout.generic_yesno_dialog);
				yesNoDialog.setCancelable(false);
				Button okButton = (Button)yesNoDialog.findViewById(R.id.buttonOk);
				Button noButton = (Button)yesNoDialog.findViewById(R.id.buttonNo);
				TextView yesNoText= (TextView)yesNoDialog.findViewById(R.id.textEncDecMsg);
				yesNoText.setTypeface(tf);
				yesNoText.setTextSize(25);
				okButton.setTypeface(tf);
				okButton.setTextSize(25);
				noButton.setTypeface(tf);
				noButton.setTextSize(25);
				
				yesNoText.setText(R.string.cardcreation_erasecurval);
				
				okButton.setOnClickListener(new View.OnClickListener() {

			        public void onClick(View v) {
			        // Blanks every field, both in the view and in the model.
			        for (int i=0;i<fieldsEtArray.size();i++)
			        {
			        	fieldsEtArray.get(i).setText("");
			        	Cards.get(cardIndex).fields.get(i).content = "";
			        }
			        
			        // Then refills each field whose internal label contains DATE with myCalendar's
			        // date in dd/MM/yyyy form.
			        for (int j=0;j<fieldsEtArray.size();j++)
			        {
			        	if (Cards.get(cardIndex).fields.get(j).intLabel.contains("DATE"))
			        	{	
			        		String myFormat = "dd/MM/yyyy";
				            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
				            Cards.get(cardIndex).fields.get(j).content = sdf.format(myCalendar.getTime());
				            fieldsEtArray.get(j).setText(sdf.format(myCalendar.getTime()));
			        	}
			        }
			        
			        yesNoDialog.cancel();
			         }
				});
				
				noButton.setOnClickListener(new View.OnClickListener() {

			        public void onClick(View v) {
			        	yesNoDialog.cancel();
			        	
			        }
				});
				
				yesNoDialog.show();
				break;	
			}
			
			case R.id.action_see:
			{
				// Toggles only when drawFields found a password or PIN field. The menu icon shows
				// which state a further tap will switch to.
				if (hiddenFields)
				{
					if (maskedContent)
					{
						maskedContent = false;
						CustomToast.show(CardCreationActivity.this,  R.string.cardview_hiddenfieldsvis, CustomToast.TOAST_BLUE,Toast.LENGTH_SHORT );
						item.setIcon(R.drawable.ic_action_nosee_white);
					}
					else
					{
						maskedContent = true;
						CustomToast.show(CardCreationActivity.this,  R.string.cardview_hiddenfieldshid, CustomToast.TOAST_BLUE,Toast.LENGTH_SHORT );
						item.setIcon(R.drawable.ic_action_see_white);
					}
				}
				else
					CustomToast.show(CardCreationActivity.this,  R.string.cardview_nohiddenfield, CustomToast.TOAST_YELLOW,Toast.LENGTH_SHORT );	
				
				// All three branches redraw, which applies the new masking state to the rebuilt
				// edit texts.
				refreshGUI();
				break;
			}
			
			case R.id.action_tags:
			{
				// With an empty global tag list, the screen shows a toast and goes straight to the
				// new-tag dialog.
				if ((GlobalVar.allTagsList.size())>0)
				{
					tagsSelDialog = new Dialog(CardCreationActivity.this);
					Builder tagsDialogBuilder = new AlertDialog.Builder(CardCreationActivity.this);
					tagsDialogBuilder.setTitle(getString(R.string.tags_select));
					tagsDialogBuilder.setIcon(R.drawable.ic_action_new);
					ListView lv = new ListView(CardCreationActivity.this);
					
					ArrayList<String> localTagsToShow  = new ArrayList<String>();
					// Row 0 is the "add custom" entry, so every global tag sits one row below its
					// list index.
					localTagsToShow.add(getString(R.string.tags_addcustom));
					
					for (int i =0;i<GlobalVar.allTagsList.size();i++)
					{
						localTagsToShow.add(GlobalVar.allTagsList.get(i));
					}
					
					lv.setAdapter(new ArrayAdapter<String>(CardCreationActivity.this, 
							android.R.layout.simple_list_item_1, android.R.id.text1, localTagsToShow));
					tagsDialogBuilder.setView(lv);
					tagsSelDialog = tagsDialogBuilder.create();
					tagsSelDialog.show();
					
					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							// If "add new tag" selected
							if (position ==0)
							{
								addNewTagDialog();
							}
							else
							{
								// Offsets the position by one for the custom entry, so position 3
								// picks allTagsList index 2.
								String selectedTag = GlobalVar.allTagsList.get(position-1).toString();
								addTag(selectedTag);
								
							    for (int i=0;i<fieldsEtArray.size();i++)
							    	Cards.get(cardIndex).fields.get(i).content = fieldsEtArray.get(i).getText().toString();	
								
								
								drawFields();
								initFieldsControls();
							}
							
							// The selector closes in both branches. The new-tag dialog is a
							// separate window.
							tagsSelDialog.dismiss();
						}
						});
				}
				else
				{
					CustomToast.show(mActivity,R.string.cardcreation_notagsinlist, CustomToast.TOAST_YELLOW, Toast.LENGTH_SHORT);
					addNewTagDialog();
				}
				
				break;
	        }
			
			case R.id.action_save:
			{
				// Every check runs even after the first failure, so all bad fields are marked at
				// once.
				boolean errorsFound = false;
				if (cardDesc.getText().toString().equals(""))
				{
					CustomToast.show(CardCreationActivity.this,R.string.cardcreation_enterdesc,CustomToast.TOAST_RED,Toast.LENGTH_SHORT);
					errorsFound = true;
				}
					
				// CHECK INPUTS HERE BEFORE SAVING
				for (int i=0;i<fieldsEtArray.size();i++)
				{
					// Empty EMAIL and URL fields are accepted. Only non-empty invalid values are
					// flagged.
					if (Cards.get(cardIndex).fields.get(i).intLabel.equals("EMAIL"))
					{
						if (!DataOper.isEmailValid(fieldsEtArray.get(i).getText().toString()) && 
								!fieldsEtArray.get(i).getText().toString().contentEquals("")) 
						{
							CustomToast.show(CardCreationActivity.this,Cards.get(cardIndex).fields.get(i).label+" "+getResources().getString(R.string.cardcreation_mailnotvalid),CustomToast.TOAST_RED,Toast.LENGTH_LONG);
							// findViewById with 200+i finds the same view as fieldsEtArray.get(i).
							EditText tmpErrEt = (EditText)findViewById(editTextStartIndex+i);
							tmpErrEt.setBackgroundResource(R.drawable.edittext_roundstyle_err);
							errorsFound = true;
						}
					}
					
					if (Cards.get(cardIndex).fields.get(i).intLabel.equals("URL"))
					{
						if (!DataOper.isUrlValid(fieldsEtArray.get(i).getText().toString()) && 
								!fieldsEtArray.get(i).getText().toString().contentEquals("")) 
						{
							CustomToast.show(CardCreationActivity.this,
									Cards.get(cardIndex).fields.get(i).label+" "+getResources().getString(R.string.cardcreation_urlnotvalid),
									CustomToast.TOAST_RED,Toast.LENGTH_LONG);
							fieldsEtArray.get(i).setBackgroundResource(R.drawable.edittext_roundstyle_err);
							EditText tmpErrEt = (EditText)findViewById(editTextStartIndex+i);
							tmpErrEt.setBackgroundResource(R.drawable.edittext_roundstyle_err);
							errorsFound = true;
						}
							
					}
					
				}
				
				// Nothing is written to the model or to storage while any error stands.
				if (errorsFound == false)
				{
						for (int i=0;i<fieldsEtArray.size();i++)
						{
							// Date fields are picked here by an internal label containing DATE,
							// the same test the clear action uses. The text must split into at
							// least three slash-separated parts, otherwise indexing [2] throws.
							if (Cards.get(cardIndex).fields.get(i).intLabel.contains("DATE"))
							{
								// dd/MM/yyyy -> yyyy-MM-dd
								String[] splittedSet = fieldsEtArray.get(i).getText().toString().split("/");
								String saveDate = splittedSet[2]+"-"+splittedSet[1]+"-"+splittedSet[0];
								
								Cards.get(cardIndex).fields.get(i).content = saveDate;
							}
							else
								Cards.get(cardIndex).fields.get(i).content = fieldsEtArray.get(i).getText().toString();
						
						} 				                              
						
						// Add tags to current added card
						if ((currentTags.size()) >0)
						{
							// The chosen tags are appended to the card's own tag list when it is
							// saved; a retry after a failed save does not add them again.
							for (int i=0;i<currentTags.size();i++)
								if (!Cards.get(cardIndex).tags.contains(currentTags.get(i)))
									Cards.get(cardIndex).tags.add(currentTags.get(i));
						}
						
						// Save current added description
						Cards.get(cardIndex).name = "";
						// The card's name is left blank, and the typed description becomes its
						// description.
						Cards.get(cardIndex).description = cardDesc.getText().toString();
					
						// The file name is chosen before saving. On success, the same name is
						// registered with the in-memory card list.
						String cardFileName = CardOper.getNextCardFileName(this);
						try {
							// On a false result the screen stays open for another try. On success
							// the card is added to memory, a toast is shown and the activity
							// closes.
							if (CardOper.saveTheCard(cardFileName,Cards.get(cardIndex),getApplicationContext()) == false)
							{
								CustomToast.show(CardCreationActivity.this, R.string.cardcreation_problemsave, CustomToast.TOAST_RED,Toast.LENGTH_LONG);	
							}
							else
							{	
								
								MemCardsOper.addNewMemCard(Cards.get(cardIndex),cardFileName, getApplicationContext());
								CustomToast.show(CardCreationActivity.this, R.string.cardcreation_cardsaved,CustomToast.TOAST_GREEN,Toast.LENGTH_LONG);
								finish();
							}
						} catch (UnsupportedEncodingException e) {
							// An encoding exception is only logged. No toast is shown and the
							// screen stays open.
							e.printStackTrace();
						}
				}
				break;		
			}
			
		}
		// Every case falls through to the superclass result after its work.
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onBackPressed() {
		
		boolean changesMade = false;
		 // Any description, typed field text, chosen tag or date other than today's (a new
		 // card's date) counts as unsaved work, and a confirmation dialog is shown before leaving.
		 if (cardDesc.getText().toString().equals("") == false)
			 changesMade = true;
		
		 // Takes the first token of the printable current date-time, the same form drawFields puts
		 // into empty date fields.
		 String today = DataOper.getPrintableDateTime(DataOper.getCurrentDateTime()).split(" ")[0];
		 // Compares each edit text with its starting value: today for date fields and an empty
		 // string for all others.
		 for (int i=0;i<Cards.get(cardIndex).fields.size();i++)
			    if (fieldsEtArray.get(i).getText().toString().equals(Cards.get(cardIndex).fields.get(i).fieldType == CardStructure.fieldDate ? today : "") == false)
			    	changesMade = true;
		 
		 if (currentTags.size()>0)
				changesMade = true;
		    
		if(changesMade)	
		{
			Dialog yesNoDialog;
			yesNoDialog = new Dialog(CardCreationActivity.this);
			yesNoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			yesNoDialog.setContentView(R.layout.generic_yesno_dialog);
			yesNoDialog.setCancelable(false);
			Button okButton = (Button)yesNoDialog.findViewById(R.id.buttonOk);
			Button noButton = (Button)yesNoDialog.findViewById(R.id.buttonNo);
			TextView yesNoText= (TextView)yesNoDialog.findViewById(R.id.textEncDecMsg);
			yesNoText.setTypeface(tf);
			yesNoText.setTextSize(25);
			okButton.setTypeface(tf);
			okButton.setTextSize(25);
			noButton.setTypeface(tf);
			noButton.setTextSize(25);
			yesNoText.setText(R.string.cardcreation_cardnotsave);
			
			okButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
				        // Calls the superclass back handling directly, which leaves the screen,
				        // then closes the dialog.
				        CardCreationActivity.super.onBackPressed(); 
				        yesNoDialog.cancel();
				}
			});
			
			noButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
						yesNoDialog.cancel();
				}
			});
			yesNoDialog.show();
		}
		else 
			super.onBackPressed();
	}
	
	/**
	 * Adapter class for rendering icons on a grid view for icon selection
	 */
	public class ImageAdapter extends BaseAdapter 
	{
	    
	    private LayoutInflater mInflater;

	    public ImageAdapter(Context context) 
	    {
	        mInflater = LayoutInflater.from(context);
	        // The constructor also overwrites the static mContext with the passed context, here
	        // the activity.
	        CardCreationActivity.mContext = context;
	    }

	    @Override
	    public int getCount() 
	    {
	    	// One grid cell per icon id.
	    	return GraphicsClass.iconResourceID.length;
	    }

	    @Override
	    public Object getItem(int position) 
	    {
	        // getItem and getItemId return placeholders. The grid's click handler works from the
	        // position alone.
	        return null;
	    }

	    @Override
	    public long getItemId(int position) 
	    {
	        return 0;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        ViewHolder holder;
	        // Inflates a cell only when there is no recycled view. The ViewHolder stored as the
	        // view's tag saves repeated findViewById calls.
	        if (convertView == null) 
	        {
	            convertView = mInflater.inflate(R.layout.gridview_icongallery_element, null);
	            holder = new ViewHolder();
	            holder.icon = (ImageView) convertView.findViewById(R.id.image);
	            convertView.setTag(holder);
	        } 
	        else 
	        {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        holder.icon.setImageResource(GraphicsClass.iconResourceID[position]);
	        return convertView;
	    }

	    class ViewHolder 
	    {
	        ImageView icon;
	        TextView title;
	    }
	}
	
	//tags management	
	public void addNewTagDialog()
	{
		// Shows a text-input dialog for a new tag. Confirming with non-empty text adds the tag
		// through addTag, copies typed field text into the model and redraws, so the tags row
		// appears.
		final Dialog customTagDialog = new Dialog(mActivity);
		customTagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		customTagDialog.setContentView(R.layout.tag_input_dialog);
		// Opens the soft keyboard together with the dialog.
		customTagDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// The layout view with id buttonNo serves as the confirm button here. Its text is replaced
		// with R.string.ok below.
		Button okButton = (Button)customTagDialog.findViewById(R.id.buttonNo);
		Button cancButton = (Button)customTagDialog.findViewById(R.id.ButtonCancel);
		TextView tagDialogText= (TextView)customTagDialog.findViewById(R.id.textMessage);
		final EditText dlgTagEdit = (EditText) customTagDialog.findViewById(R.id.editInput);
		dlgTagEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		
		// Restricts what can be typed or pasted into the tag box; see filter below.
		dlgTagEdit.setFilters(new InputFilter[]{filter});

		tagDialogText.setTypeface(tf);
		tagDialogText.setTextSize(25);
		okButton.setTypeface(tf);
		okButton.setTextSize(25);
		cancButton.setTypeface(tf);
		cancButton.setTextSize(25);
		tagDialogText.setText(R.string.cardcreation_insertnewtag);
		okButton.setText(R.string.ok);
		
		cancButton.setOnClickListener(new View.OnClickListener() {

		    public void onClick(View v) {
		    	customTagDialog.dismiss();
		    	
		    }
		});

		OnClickListener listener = new View.OnClickListener() {
		    public void onClick(View view) {
		    	if (dlgTagEdit.getText().toString().equals(""))
		    		CustomToast.show(getActivity(),R.string.cardcreation_tagisempty,CustomToast.TOAST_YELLOW,Toast.LENGTH_LONG);
		    	else
		    	{
		    		// The dialog closes before the tag is added and the table is rebuilt.
		    		customTagDialog.cancel();
			    	addTag(dlgTagEdit.getText().toString());
			    			   	
			    	for (int i =0;i<fieldsEtArray.size();i++)
						Cards.get(cardIndex).fields.get(i).content = fieldsEtArray.get(i).getText().toString();	
					
					
					
					drawFields();
					initFieldsControls();
		    	}
		    			    	
		    }
		};
		okButton.setOnClickListener(listener);
		
		customTagDialog.show();
	}
	
	/**
	 * Accepts an inserted chunk only if every character is in permittedCharSet. Returning null
	 * keeps the source as typed, while returning an empty string drops the whole chunk and shows a
	 * toast. Pasting "ab-c" inserts nothing because '-' is not permitted, while "ab c" goes in.
	 */
	private InputFilter filter = new InputFilter() { 
		  @Override
		  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) { 
		    // A deletion arrives with an empty source range, so the loop does not run and the edit
		    // is kept.
		    if (source != null) {
		        for (int k = start; k < end; k++) {
		            if (permittedCharSet.indexOf(source.charAt(k)) < 0) {
		        	    CustomToast.show(CardCreationActivity.this,R.string.tags_nospecialchar,CustomToast.TOAST_YELLOW,Toast.LENGTH_SHORT);
		                return ""; 
		            }
		        }
		    }
		    return null; 
		  }

		  // Only ASCII letters, digits and the space are permitted.
		  private String permittedCharSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz 0123456789";
		}; 
	
	/**
	 * Adds the tag only if no current tag equals it ignoring case, so "Work" is refused when
	 * "work" is already present. New tags also go to the global list through
	 * GlobalVar.addTagToList. Callers perform the redraw.
	 */
	public void addTag(String addedTag)
	{
		boolean alreadyAdded = false;
		for (int i=0;i<currentTags.size();i++)
			if (addedTag.equalsIgnoreCase(currentTags.get(i)))
				alreadyAdded = true;
		if (!alreadyAdded)
		{
			currentTags.add(addedTag);
			GlobalVar.addTagToList(addedTag);
			
			CustomToast.show(CardCreationActivity.getActivity(),R.string.cardcreation_tagassociated,CustomToast.TOAST_GREEN,Toast.LENGTH_LONG);
		}
		else
			CustomToast.show(CardCreationActivity.getActivity(),R.string.cardcreation_tagalreadyin,CustomToast.TOAST_YELLOW,Toast.LENGTH_LONG);
	}
	
	/**
	 * The copy-then-redraw sequence used after a label edit or a mask toggle. Typed text is saved
	 * into the model first, because drawFields rebuilds every edit text from the model.
	 */
	void refreshGUI()
	{	
		for (int i=0;i<fieldsEtArray.size();i++)// Re-save to array data
		    Cards.get(cardIndex).fields.get(i).content = fieldsEtArray.get(i).getText().toString();	
		drawFields();
		initFieldsControls();
	}
	
	
	
}
