/*
 * Lets the user edit one stored card (description, icon, field values and labels, user-added
 * fields and tags) and write it back to its file. onCreate loads the card twice, refreshCardView
 * rebuilds the table of label, edit box and remove button per field, and refreshFieldsControls
 * then attaches listeners to those widgets. Listeners recover a field's index from the widget id
 * minus a fixed start offset, so ids and list positions must stay aligned with card.fields.
 * Handlers that rebuild the table first copy the typed text back into card.fields, since the
 * rebuild throws the old edit boxes away. Save and back compare card with originalCard plus the
 * tagsHasChanged flag to decide whether to write or to ask.
 */
package org.renbevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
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
import android.view.ViewGroup;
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

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.renbevan.types.CardType;
import org.renbevan.types.FieldType;
import org.xmlpull.v1.XmlPullParserException;

public class CardModifyActivity extends Activity {

    /**
     * Set in onCreate and read by the toast, dialog and input-method calls below. The ImageAdapter
     * constructor also writes mContext with the context it is given.
     */
    private static Context mContext;
    private static Activity mActivity;

    /**
     * Id offsets for the per-field widgets: field i gets label id 100+i, edit box 200+i and remove
     * button 300+i. A click handler subtracts the offset from view.getId() to find the field; for
     * example the edit box with id 203 maps to index 3.
     */
    private static int labelTextStartIndex = 100;
    private static int editTextStartIndex = 200;
    private static int remFieldStartIndex = 300;

    /**
     * Icon button at the top of the form; tapping it opens the icon grid dialog built in onCreate.
     */
    ImageButton iconSel;

    EditText cardDesc;
    /**
     * originalCard is never edited and serves as the baseline for change detection; card receives
     * every edit and is what gets saved.
     */
    CardType originalCard;
    CardType card;
    /**
     * Name of the card file passed in the launching intent; used for both loads and for the save.
     */
    String cardFileName;

    /**
     * Parallel widget lists refilled by refreshCardView in card.fields order, so entry i of each
     * list belongs to field i. A remove button exists for every field even when it is not placed
     * in the row.
     */
    private ArrayList<TextView> fieldsTvArray = new ArrayList<>();
    private ArrayList<EditText> fieldsEtArray = new ArrayList<>();
    private ArrayList<ImageButton> fieldsRmArray = new ArrayList<>();
    /**
     * Catalog of field types offered by the add-field dialog, reloaded from CardStructure each
     * time that dialog opens.
     */
    private ArrayList<FieldType> fields = new ArrayList<>();

    /**
     * maskedContent is toggled by the "see" action and picks the transformation for password and
     * PIN boxes; hiddenFields is recomputed by each rebuild and is true when at least one such box
     * exists.
     */
    boolean maskedContent=true;
    boolean hiddenFields=false;

    Typeface tf;
    /**
     * Holds the icon picker dialog so the grid click listener can dismiss it.
     */
    Dialog dialog;
    Dialog fieldSelDialog;
    Dialog tagsSelDialog;

    TableRow tagsRow;

    /**
     * tagsHasChanged marks tag edits so save and back treat them as a change; fieldWasAdded makes
     * each later rebuild focus the last edit box.
     */
    boolean tagsHasChanged=false;
    boolean fieldWasAdded=false;

    /**
     * Loop counter of refreshFieldsControls only; the listeners it installs read their index from
     * the view id instead of this field.
     */
    public int currIndex;

    /**
     * Applies the action bar and screenshot blocking before the layout is set, checks the session,
     * then loads the card and builds the form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GraphicsClass.setupActionBar(this);
        GraphicsClass.activityPreventScreenshot(this);
        setContentView(R.layout.activity_card_modify);
        mContext = getApplicationContext();
        mActivity = CardModifyActivity.this;

        GlobalVar.backToLoginIfSessionExpired(this);

        cardDesc = (EditText) findViewById(R.id.cardDesc);
        iconSel = (ImageButton)findViewById(R.id.iconSelect);

        Intent intentDispatcher = getIntent();
        // The card to edit is chosen by the file name passed from the launching screen.
        cardFileName = intentDispatcher.getStringExtra("CARD_FILE_NAME");

        // Custom font reused by every dialog title and button on this screen.
        tf = Typeface.createFromAsset(getAssets(), "fonts/futura_c.otf");

        // The card is loaded twice so that originalCard stays unchanged and card takes the edits.
        // Save and back compare the two to decide whether anything changed. A card that cannot be
        // read closes the screen.
        try {
            originalCard = CardOper.loadTheCard(cardFileName, CardOper.LOADCARD_MODE_FULL, getApplicationContext());
            card = CardOper.loadTheCard(cardFileName, CardOper.LOADCARD_MODE_FULL, getApplicationContext());
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (card == null) {
            finish();
            return;
        }

        // Builds a new icon picker each time: a grid of every icon from
        // GraphicsClass.iconResourceID plus a button that restores the category default.
        iconSel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) CardModifyActivity.this
                        .getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(
                        R.layout.gridview_icongallery,
                        (ViewGroup) findViewById(R.id.layout_root));

                GridView gridView = (GridView) layout.findViewById(R.id.gridview);
                TextView title = (TextView) layout.findViewById(R.id.text1);
                Button cancel = (Button) layout.findViewById(R.id.buttonIconSelBackToDefault);

                title.setTypeface(tf);
                title.setTextSize(25);
                cancel.setTypeface(tf);
                cancel.setTextSize(25);

                gridView.setAdapter(new ImageAdapter(CardModifyActivity.this));
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View v,
                                            int position, long id) {
                    // Grid position indexes the same array the adapter draws, so the tapped cell's
                    // icon is shown and its resource entry name is stored on the card.
                    // refreshCardView turns that name back into a drawable id.
                    iconSel.setImageResource(GraphicsClass.iconResourceID[position]);
                    card.iconResource=getResources().getResourceEntryName(GraphicsClass.iconResourceID[position]);
                    dialog.dismiss();
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Restores the category's default icon name and resolves it to a drawable
                        // id by name in this package.
                        card.iconResource = CardStructure.getCardDefaultIcon(card.categoryId);
                        iconSel.setImageResource(getResources().getIdentifier(CardStructure.getCardDefaultIcon(card.categoryId) , "drawable", getPackageName()));
                        dialog.cancel();
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(CardModifyActivity.this);
                builder.setView(layout);

                dialog = builder.create();
                dialog.show();
            }
        });

        // refreshCardView must run before refreshFieldsControls, because the latter reads the
        // widget lists and tagsRow that the former creates.
        cardDesc.setText(card.description);
        refreshCardView();
        refreshFieldsControls();
    }

    /**
     * Static accessors for the context and activity captured in onCreate.
     */
    public static Context getAppContext() {
        return mContext;
    }

    public static Activity getActivity() {
        return mActivity;
    }

    /**
     * Repeats the session checks each time the screen returns to the foreground.
     */
    @Override
    public void onResume(){
        super.onResume();
        GlobalVar.backToLoginIfQuitOnBackground(this);
        GlobalVar.backToLoginIfSessionExpired(this);
    }

    /**
     * Stores in GlobalVar.appIsInBackground what GlobalVar.isApplicationSentToBackground reports
     * at the moment this screen pauses.
     */
    @Override
    public void onPause(){
        super.onPause();
        GlobalVar.appIsInBackground = GlobalVar.isApplicationSentToBackground(getApplicationContext());
    }

    /**
     * Menu offers see, tags, add, clear and save, handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.card_modify, menu);
        return true;
    }

    /**
     * Handles the five menu actions; every case breaks out of the switch and the call then falls
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_see:
                // Masking can only be toggled when the last rebuild found a password or PIN field.
                // The flag flips, the icon switches, and refreshGUI rebuilds so every hidden box
                // gets the new transformation.
                if (hiddenFields) {
                    if (maskedContent) {
                        maskedContent = false;
                        CustomToast.show(mActivity, R.string.cardview_hiddenfieldsvis,
                                CustomToast.TOAST_BLUE, Toast.LENGTH_SHORT);
                        item.setIcon(R.drawable.ic_action_nosee_white);
                    } else {
                        maskedContent = true;
                        CustomToast.show(mActivity, R.string.cardview_hiddenfieldshid,
                                CustomToast.TOAST_BLUE, Toast.LENGTH_SHORT);
                        item.setIcon(R.drawable.ic_action_see_white);
                    }
                } else {
                    CustomToast.show(mActivity, R.string.cardview_nohiddenfield,
                            CustomToast.TOAST_YELLOW, Toast.LENGTH_SHORT);
                }

                refreshGUI();
                break;

            case R.id.action_tags:
                // Tag picker: row 0 is the "add custom" entry and rows 1..n are the global tag
                // list, so row position p maps to allTagsList index p-1 (row 3 picks entry 2).
                if (GlobalVar.allTagsList.size() > 0) {
                    tagsSelDialog = new Dialog(this);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(getString(R.string.tags_select));
                    alertDialogBuilder.setIcon(R.drawable.ic_action_new);

                    ListView modeList = new ListView(this);
                    ArrayList<String> tags = new ArrayList<>();
                    tags.add(getString(R.string.tags_addcustom));

                    for (int i = 0; i < GlobalVar.allTagsList.size(); i++) {
                        tags.add(GlobalVar.allTagsList.get(i));
                    }
                    ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, tags);
                    modeList.setAdapter(modeAdapter);
                    alertDialogBuilder.setView(modeList);
                    tagsSelDialog = alertDialogBuilder.create();
                    tagsSelDialog.show();

                    modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (position == 0) {
                                addNewTagDialog();
                            } else {
                                String tagText = GlobalVar.allTagsList.get(position - 1).toString();
                                addTag(tagText);

                                // Typed text is copied into card.fields before the rebuild,
                                // otherwise unsaved edits would be replaced by the stored content.
                                for (int k = 0; k < fieldsEtArray.size(); k++) {
                                    card.fields.get(k).content = fieldsEtArray.get(k).getText().toString();
                                }

                                refreshCardView();
                                refreshFieldsControls();
                            }
                            tagsSelDialog.dismiss();
                        }
                    });
                } else {
                    CustomToast.show(mActivity, R.string.cardcreation_notagsinlist,
                            CustomToast.TOAST_YELLOW, Toast.LENGTH_SHORT);
                    // With no known tags the picker is skipped and the free-text tag dialog opens
                    // straight away.
                    addNewTagDialog();
                }
                break;

            case R.id.action_add:
                // Dialog rows are built in the same order as fields, so the clicked position
                // indexes fields directly.
                fields = CardStructure.initFieldsTypes();
                fieldSelDialog = new Dialog(this);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.cardmodified_selfield);
                ListView modeList = new ListView(this);
                ArrayList<String> stringArrFields = new ArrayList<>();
                for (int i = 0; i < fields.size(); i++){
                    stringArrFields.add(i, fields.get(i).label);
                    }
                ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, stringArrFields);
                modeList.setAdapter(modeAdapter);
                alertDialogBuilder.setView(modeList);
                fieldSelDialog = alertDialogBuilder.create();
                fieldSelDialog.show();

                modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // Saves the current box text first so the rebuild after the append
                            // keeps what the user typed.
                            for(int i=0; i<fieldsEtArray.size(); i++) {
                                card.fields.get(i).content = fieldsEtArray.get(i).getText().toString();
                            }

                            // The appended field is flagged userDefined so its row gets a remove
                            // button; fieldWasAdded makes the rebuild focus its box, which is the
                            // last one.
                            card.fields.add(fields.get(position));
                            card.fields.get(card.fields.size()-1).userDefined=true;
                            fieldWasAdded=true;

                            refreshCardView();
                            refreshFieldsControls();
                            fieldSelDialog.dismiss();
                    }
                });
                break;

            case R.id.action_clear:
                // Non-cancellable yes/no dialog that empties every field after confirmation.
                final Dialog clearFieldsDialog = new Dialog(this);

                clearFieldsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                clearFieldsDialog.setContentView(R.layout.generic_yesno_dialog);
                clearFieldsDialog.setCancelable(false);

                Button buttonOk = (Button) clearFieldsDialog.findViewById(R.id.buttonOk);
                Button buttonCancel = (Button) clearFieldsDialog.findViewById(R.id.buttonNo);
                TextView messageText = (TextView) clearFieldsDialog.findViewById(R.id.textEncDecMsg);

                messageText.setTypeface(tf);
                messageText.setTextSize(25);
                buttonOk.setTypeface(tf);
                buttonOk.setTextSize(25);
                buttonCancel.setTypeface(tf);
                buttonCancel.setTextSize(25);

                messageText.setText(R.string.cardcreation_erasecurval);

                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Blanks both the boxes and the card contents, index by index.
                        for(int i=0; i<fieldsEtArray.size(); i++) {
                            fieldsEtArray.get(i).setText("");
                            card.fields.get(i).content = "";
                        }

                        // Date fields are not left empty: they are refilled from myCalendar in
                        // dd/MM/yyyy form. myCalendar holds the screen's creation time, or the
                        // last date chosen in the picker.
                        for(int i=0; i<fieldsEtArray.size(); i++) {
                            if(card.fields.get(i).intLabel.contains("DATE")){
                                String myFormat = "dd/MM/yyyy";
                                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                                card.fields.get(i).content = sdf.format(myCalendar.getTime());
                                fieldsEtArray.get(i).setText(sdf.format(myCalendar.getTime()));
                            }
                        }

                        clearFieldsDialog.cancel();
                    }
                });

                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearFieldsDialog.cancel();
                    }
                });

                clearFieldsDialog.show();
                break;

            case R.id.action_save:
                // Validation pass: any failure sets error and shows a red toast, and nothing is
                // written unless error stays 0.
                int error=0;
                // The description is required.
                if(cardDesc.getText().toString().equals("")){
                    CustomToast.show(mActivity, R.string.cardmodified_nodesc,CustomToast.TOAST_RED, Toast.LENGTH_SHORT);
                    error=1;
                }
                // E-mail and URL fields are checked only when not empty; an invalid one is named
                // in the toast and its box gets the error background.
                for(int i=0; i<fieldsEtArray.size(); i++) {
                    if(card.fields.get(i).intLabel.equals("EMAIL") && !DataOper.isEmailValid(fieldsEtArray.get(i).getText().toString()) && !fieldsEtArray.get(i).getText().toString().contentEquals("")){
                        String toast_msg = card.fields.get(i).label + " " + getResources().getString(R.string.cardcreation_mailnotvalid);
                        CustomToast.show(mActivity,toast_msg,CustomToast.TOAST_RED, Toast.LENGTH_LONG);
                        fieldsEtArray.get(i).setBackgroundResource(R.drawable.edittext_roundstyle_err);
                        ((EditText)findViewById(editTextStartIndex+i)).setBackgroundResource(R.drawable.edittext_roundstyle_err);
                        error=1;
                    }
                    if(card.fields.get(i).intLabel.equals("URL") && !DataOper.isUrlValid(fieldsEtArray.get(i).getText().toString()) && !fieldsEtArray.get(i).getText().toString().contentEquals("")){
                        String toast_msg = card.fields.get(i).label + " " + getResources().getString(R.string.cardcreation_urlnotvalid);
                        CustomToast.show(mActivity,toast_msg,CustomToast.TOAST_RED, Toast.LENGTH_LONG);
                        ((EditText)findViewById(editTextStartIndex+i)).setBackgroundResource(R.drawable.edittext_roundstyle_err);
                        error=1;
                    }
                }
                // Copies every box into card.fields, converting date boxes from display form to
                // stored form.
                if(error==0) {
                    for(int i=0; i<fieldsEtArray.size(); i++) {
                        if (card.fields.get(i).intLabel.contains("DATE")) {
                            // Expects three slash-separated parts d/m/y and joins them in reverse
                            // with hyphens, so "dd/MM/yyyy" becomes "yyyy-MM-dd", the form
                            // refreshCardView splits on '-'.
                            String dateStr[]= fieldsEtArray.get(i).getText().toString().split("/");
                            dateStr[2]=dateStr[2]+"-"; dateStr[1]=dateStr[1]+"-";
                            String convDateStr = dateStr[2]+dateStr[1]+dateStr[0];
                            card.fields.get(i).content = convDateStr;
                        } else {
                            card.fields.get(i).content = fieldsEtArray.get(i).getText().toString();
                        }
                    }

                    // name is blanked before the comparison, as onBackPressed also does, so both
                    // comparisons see the same name value.
                    card.name = "";
                    card.description = cardDesc.getText().toString();

                    try {

                        // Writes only when the cards differ or the tag flag is set; otherwise the
                        // screen closes with a "no change" toast.
                        if(!CardOper.checkIfCardsAreEquals(originalCard, card) || tagsHasChanged==true) {

                            // On a successful write the in-memory copy is updated and the screen
                            // closes; on failure it stays open so the user can retry.
                            if (CardOper.saveTheCard(cardFileName, card, getApplicationContext())) {
                                MemCardsOper.updateMemCard(card, cardFileName, getApplicationContext());
                                CustomToast.show(mActivity, R.string.cardmodified_oksaving,
                                        CustomToast.TOAST_GREEN, Toast.LENGTH_LONG);
                                finish();
                            } else {
                                CustomToast.show(mActivity, R.string.cardmodified_errsaving,
                                        CustomToast.TOAST_RED, Toast.LENGTH_LONG);
                            }
                        } else {
                            CustomToast.show(mActivity, R.string.cardmodified_nochange,
                                    CustomToast.TOAST_BLUE, Toast.LENGTH_LONG);
                            finish();
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the whole form from card: one row per field in card.fields order, then an optional
     * tags row. The widget lists are refilled so their index i matches field i, and hiddenFields
     * is recomputed from scratch.
     */
    void refreshCardView() {

        TableLayout tlayout = (TableLayout) findViewById(R.id.fieldstable);
        tlayout.removeAllViews();

        hiddenFields=false;

        String tagsString="";

        fieldsTvArray.clear();
        fieldsEtArray.clear();
        fieldsRmArray.clear();

        // The stored icon name is resolved back to a drawable id.
        iconSel.setImageResource(GraphicsClass.getDrawableId(card.iconResource, R.drawable.class, getApplicationContext()));

        for(int i=0; i<card.fields.size(); i++) {
            TableRow trow = new TableRow(this);
            // Row ids are 500+i; the tags row below uses 5000.
            trow.setId(500+i);
            trow.setGravity(Gravity.CENTER_VERTICAL);

            TextView label = new TextView(this);
            label.setId(labelTextStartIndex + i);
            label.setText(card.fields.get(i).label + ":");
            label.setWidth(GraphicsClass.dpToPx(40));
            label.setTextSize(14);
            label.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            fieldsTvArray.add(label);

            EditText et = new EditText(this);
            et.setId(editTextStartIndex + i);
            final int padding = GraphicsClass.dpToPx(8);
            et.setPadding(padding, padding, padding, padding);
            et.setHeight(GraphicsClass.dpToPx(40));
            et.setWidth(GraphicsClass.dpToPx(160));
            et.setBackgroundResource(R.drawable.edittext_roundstyle);
            // Autofill is disabled for the boxes on API 26 and above, where the call exists.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                et.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            }

            // Base input type from CardStructure; the checks below may overwrite it, and the last
            // matching one wins (password/PIN, then e-mail, date, URL).
            et.setInputType(CardStructure.getInputTypeFromField(card.fields.get(i)));

            // Password display: text input masked by dots unless the user chose to see hidden
            // fields.
            if (card.fields.get(i).display == CardStructure.displayPassword) {
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                if (maskedContent) {
                    et.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                hiddenFields = true;
            }

            // PIN display: same masking rules as passwords, but with a numeric keypad.
            if (card.fields.get(i).display == CardStructure.displayPIN) {
                et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                if (maskedContent) {
                    et.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    et.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                hiddenFields = true;
            }

            if (card.fields.get(i).intLabel.contentEquals("EMAIL")) {
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }

            // Date fields use the date input type and hint. An empty date is filled with the first
            // space-separated part of DataOper's printable current date-time.
            if (card.fields.get(i).fieldType == CardStructure.fieldDate) {
                et.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
                et.setHint(R.string.cardcreation_datemask);
                if(card.fields.get(i).content.equals("")){
                    String currDT = DataOper.getCurrentDateTime();
                    String[] dateStr = DataOper.getPrintableDateTime(currDT).split(" ");
                    card.fields.get(i).content = dateStr[0];
                }
            }

            if (card.fields.get(i).intLabel.contentEquals("URL")) {
                et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            }

            // Stored dates in "yyyy-MM-dd" are shown as "dd/MM/yyyy": splitting on '-' gives [y,
            // m, d], joined as d/m/y. Text without a hyphen is shown unchanged.
            if (card.fields.get(i).content != "" || card.fields.get(i).content != null) {
                if (card.fields.get(i).intLabel.contains("DATE") && card.fields.get(i).content.contains("-")) {
                    String[] dateStr = card.fields.get(i).content.split("-");
                    String convDateStr = dateStr[2] + "/" + dateStr[1] + "/" + dateStr[0];
                    et.setText(convDateStr);
                } else {
                    et.setText(card.fields.get(i).content);
                }
            }

            // Date boxes cannot take focus, so no keyboard appears and a tap goes to the click
            // listener that opens the date picker.
            if (card.fields.get(i).fieldType == CardStructure.fieldDate){
                et.setFocusable(false);
            }

            // PASSWORD fields get an icon on the right edge. A touch released inside the icon's
            // width opens the password generator for this box, limited to the field's maxLength;
            // in a 400 px box with a 48 px icon that means x >= 352. Returning false keeps normal
            // touch handling.
            if (card.fields.get(i).intLabel.contentEquals("PASSWORD")) {
                et.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_create_black, 0);

                final EditText editText = et;
                final int fieldIndex = i;
                editText.setOnTouchListener(
                        new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    if (event.getX() >= (editText.getWidth() - editText.getCompoundDrawables()[2].getBounds().width())) {

                                        CustomDialogs.passwordGeneratorDialog(mActivity, editText, card.fields.get(fieldIndex).maxLength);
                                    }
                                }
                                return false;
                            }
                        });
            }

            // SHAREDKEY fields get the same generator icon and touch handling as PASSWORD fields.
            if (card.fields.get(i).intLabel.contentEquals("SHAREDKEY")) {
                et.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_create_black, 0);

                final EditText editText = et;
                final int fieldIndex = i;
                editText.setOnTouchListener(
                        new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    if (event.getX() >= (editText.getWidth() - editText.getCompoundDrawables()[2].getBounds().width())) {

                                        CustomDialogs.passwordGeneratorDialog(mActivity, editText, card.fields.get(fieldIndex).maxLength);
                                    }
                                }
                                return false;
                            }
                        });
            }


            // Input is capped at the field's maxLength characters.
            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(card.fields.get(i).maxLength)});

            // Fields allowing more than 255 characters, except SHAREDKEY, become three-line boxes
            // with no enter action.
            if(card.fields.get(i).maxLength>255 && !card.fields.get(i).intLabel.contentEquals("SHAREDKEY")){
                et.setLines(3);
                et.setMaxLines(3);
                et.setSingleLine(false);
                et.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            }

            et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(card.fields.get(i).maxLength)});

            TableRow.LayoutParams etParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
            int margin=GraphicsClass.dpToPx(10);
            etParams.setMargins(0 ,margin, 0, margin);
            et.setLayoutParams(etParams);

            // After a field is added through the menu, focus goes to the last box, which holds the
            // new field.
            if(i==card.fields.size()-1 && fieldWasAdded){
                et.requestFocus();
            }

            fieldsEtArray.add(et);

            // A remove button is built for every field so fieldsRmArray stays aligned with the
            // other lists; only userDefined fields show it in their row.
            ImageButton remBtn = new ImageButton(this);
            remBtn.setId(remFieldStartIndex+i);
            remBtn.setImageResource(R.drawable.icon_cancel);
            // 0xFFFFFF as an ARGB int has alpha 0, so the button background is transparent.
            remBtn.setBackgroundColor(0xFFFFFF);
            remBtn.setLayoutParams(new TableRow.LayoutParams(GraphicsClass.dpToPx(48),TableRow.LayoutParams.WRAP_CONTENT));

            fieldsRmArray.add(remBtn);

            trow.addView(label);
            trow.addView(fieldsEtArray.get(i));
            if(card.fields.get(i).userDefined)
                trow.addView(fieldsRmArray.get(i));

            tlayout.addView(trow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT));
        }

        // Tags are joined with " , " (tags a and b give "a , b") into one centered cell spanning
        // two columns.
        if(card.tags.size()>0) {

            tagsRow = new TableRow(this);
            tagsRow.setId(5000);
            tagsRow.setGravity(Gravity.CENTER);
            tagsRow.setBackgroundResource(R.drawable.cardviewrow_style);

            for (int i = 0; i < card.tags.size(); i++) {
                if(i==0)
                    tagsString=tagsString + card.tags.get(i);
                else
                    tagsString=tagsString + " , " + card.tags.get(i);
            }

            TextView labelTags = new TextView(this);
            labelTags.setText("Tags:\r\n\r\n" + tagsString);
            labelTags.setGravity(Gravity.CENTER);
            TableRow.LayoutParams tagsParams=new TableRow.LayoutParams();
            tagsParams.span=2;

            tagsRow.addView(labelTags,tagsParams);
            tlayout.addView(tagsRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,TableLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Attaches listeners to the widgets from the last refreshCardView and must run right after it.
     * The tags row gets a listener only when tags exist, which is when refreshCardView created it.
     */
    void refreshFieldsControls(){

        if(card.tags.size()>0) {
            tagsRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tagsSelDialog = new Dialog(mActivity);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                    alertDialogBuilder.setTitle(getString(R.string.tags_remove));
                    alertDialogBuilder.setIcon(R.drawable.ic_action_discard);
                    ListView tagList = new ListView(mActivity);
                    // The adapter reads card.tags directly, so the clicked position is the index
                    // of the tag to remove.
                    ArrayAdapter<String> cardTagsAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, android.R.id.text1, card.tags);
                    tagList.setAdapter(cardTagsAdapter);
                    alertDialogBuilder.setView(tagList);
                    tagsSelDialog = alertDialogBuilder.create();
                    tagsSelDialog.show();
                    tagList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            tagsSelDialog.dismiss();
                            // Removes the tag, marks tags as changed, saves the typed text and
                            // rebuilds the form.
                            card.tags.remove(position);
                            CustomToast.show(mActivity, R.string.cardcreation_tagremoved,
                                    CustomToast.TOAST_BLUE, Toast.LENGTH_SHORT);
                            tagsHasChanged=true;
                            for (int k = 0; k < fieldsEtArray.size(); k++) {
                                card.fields.get(k).content = fieldsEtArray.get(k).getText().toString();
                            }
                            refreshCardView();
                            refreshFieldsControls();
                        }
                    });
                }
            });
        }

        for(currIndex=0; currIndex<card.fields.size(); currIndex++) {

            // Tapping a label opens a dialog to rename that field's label.
            fieldsTvArray.get(currIndex).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Dialog renFieldLabelDialog = new Dialog(CardModifyActivity.this);

                    renFieldLabelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    renFieldLabelDialog.setContentView(R.layout.fieldname_input_dialog);

                    Button buttonOk = (Button) renFieldLabelDialog.findViewById(R.id.buttonConfirm);
                    final EditText newLabelName = (EditText) renFieldLabelDialog.findViewById(R.id.editInput);
                    TextView messageText = (TextView) renFieldLabelDialog.findViewById(R.id.textMessage);

                    Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/futura_c.otf");
                    messageText.setTypeface(tf);
                    messageText.setTextSize(25);
                    buttonOk.setTypeface(tf);
                    buttonOk.setTextSize(25);

                    // Label ids are 100+i, so subtracting the offset gives the field index.
                    final int labelTextIndex = view.getId() - labelTextStartIndex;
                    newLabelName.setText(card.fields.get(labelTextIndex).label);
                    newLabelName.setSelectAllOnFocus(true);
                    newLabelName.clearFocus();
                    newLabelName.requestFocus();

                    renFieldLabelDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(newLabelName, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });

                    buttonOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty label is refused with a toast and the dialog stays open.
                            if (newLabelName.getText().length() == 0) {
                                CustomToast.show(mActivity, R.string.cardmodified_mustinslabel,
                                        CustomToast.TOAST_RED, Toast.LENGTH_SHORT);
                            } else {

                                card.fields.get(labelTextIndex).label = new String(newLabelName.getText().toString());
                                // refreshGUI saves the typed text and rebuilds so the new label
                                // appears.
                                refreshGUI();
                                renFieldLabelDialog.dismiss();
                            }
                        }
                    });
                    renFieldLabelDialog.show();
                }
            });

            // Tapping a box clears any error background; for date fields it also opens the picker
            // seeded from myCalendar.
            fieldsEtArray.get(currIndex).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Edit box ids are 200+i. currDateEtIndex records which field the picker's
                    // date listener must fill.
                    int currInd = view.getId() - editTextStartIndex;
                    if (card.fields.get(currInd).fieldType == CardStructure.fieldDate) {
                        currDateEtIndex = currInd;
                        new DatePickerDialog(CardModifyActivity.this, date, myCalendar
                                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
                    }
                    view.setBackgroundResource(R.drawable.edittext_roundstyle);
                }
            });

            fieldsEtArray.get(currIndex).addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reset the error style of the field being edited
                    for (int i = 0; i < fieldsEtArray.size(); i++) {
                        if (fieldsEtArray.get(i).getText().hashCode() == s.hashCode()) {
                            fieldsEtArray.get(i).setBackgroundResource(R.drawable.edittext_roundstyle);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {}
            });

            // The remove button asks for confirmation before deleting its field.
            fieldsRmArray.get(currIndex).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    final Dialog deleteFieldAlert = new Dialog(CardModifyActivity.this);

                    deleteFieldAlert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    deleteFieldAlert.setContentView(R.layout.generic_yesno_dialog);
                    deleteFieldAlert.setCancelable(false);

                    Button buttonOk = (Button) deleteFieldAlert.findViewById(R.id.buttonOk);
                    Button buttonCancel = (Button) deleteFieldAlert.findViewById(R.id.buttonNo);
                    TextView messageText = (TextView) deleteFieldAlert.findViewById(R.id.textEncDecMsg);

                    messageText.setTypeface(tf);
                    messageText.setTextSize(25);
                    buttonOk.setTypeface(tf);
                    buttonOk.setTextSize(25);
                    buttonCancel.setTypeface(tf);
                    buttonCancel.setTextSize(25);

                    messageText.setText(R.string.cardcreation_delfieldmsg);

                    // Remove button ids are 300+i, giving the field to delete.
                    final int storedIndex=view.getId() - remFieldStartIndex;

                    buttonOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // At least one field must remain, so deleting the last one is refused.
                            if (card.fields.size() <= 1) {
                                CustomToast.show(mActivity, R.string.cardcreation_atleastonef,
                                        CustomToast.TOAST_YELLOW, Toast.LENGTH_LONG);
                                deleteFieldAlert.cancel();
                            } else {
                                // Typed text is saved before removal; after the rebuild ids and
                                // lists are renumbered to the shorter field list.
                                for (int k = 0; k < fieldsEtArray.size(); k++) {
                                    card.fields.get(k).content = fieldsEtArray.get(k).getText().toString();
                                }

                                card.fields.remove(storedIndex);

                                refreshCardView();
                                refreshFieldsControls();
                                deleteFieldAlert.cancel();
                            }
                        }
                    });

                    buttonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteFieldAlert.cancel();
                        }
                    });

                    deleteFieldAlert.show();
                }
            });

        }
    }

    /**
     * Free-text tag dialog. The confirm button is the view with id buttonNo, relabelled OK, and
     * the permitted-character filter is applied to the input.
     */
    public void addNewTagDialog(){
        final Dialog customTagDialog = new Dialog(mActivity);
        customTagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        customTagDialog.setContentView(R.layout.tag_input_dialog);
        Button buttonOk = (Button) customTagDialog.findViewById(R.id.buttonNo);
        Button buttonCancel = (Button) customTagDialog.findViewById(R.id.ButtonCancel);
        TextView messageText = (TextView) customTagDialog.findViewById(R.id.textMessage);
        final EditText dlgTagEdit = (EditText) customTagDialog.findViewById(R.id.editInput);

        // Asks for the soft keyboard to be shown when the dialog opens.
        customTagDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        messageText.setTypeface(tf);
        messageText.setTextSize(25);
        buttonOk.setTypeface(tf);
        buttonOk.setTextSize(25);
        buttonCancel.setTypeface(tf);
        buttonCancel.setTextSize(25);

        messageText.setText(R.string.cardcreation_insertnewtag);
        buttonOk.setText(R.string.ok);
        dlgTagEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        dlgTagEdit.setFilters(new InputFilter[]{filter});

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customTagDialog.dismiss();
            }
        });

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty tag is refused and the dialog stays open; otherwise the tag is added
                // and the form rebuilt with the typed text kept.
                if(dlgTagEdit.getText().toString().equals("")){
                    CustomToast.show(mActivity, R.string.cardcreation_tagisempty,
                            CustomToast.TOAST_YELLOW, Toast.LENGTH_LONG);
                }else {
                    customTagDialog.cancel();
                    addTag(dlgTagEdit.getText().toString());
                    for (int k = 0; k < fieldsEtArray.size(); k++) {
                        card.fields.get(k).content = fieldsEtArray.get(k).getText().toString();
                    }
                    refreshCardView();
                    refreshFieldsControls();
                }
            }
        });
        customTagDialog.show();
    }

    /**
     * Adds a tag unless the card already has it, compared ignoring case ("Work" matches "work"). A
     * new tag also goes into the global tag list and sets tagsHasChanged.
     */
    public void addTag(String tag){
        boolean tagFound=false;
        for(int i=0; i<card.tags.size(); i++) {
            if (tag.equalsIgnoreCase(card.tags.get(i))) {
                tagFound=true;
            }
        }
        if(tagFound==false) {
            card.tags.add(tag);
            GlobalVar.addTagToList(tag);
            tagsHasChanged=true;
            CustomToast.show(mActivity, R.string.cardcreation_tagassociated,
                    CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
        }else{
            CustomToast.show(mActivity, R.string.cardcreation_tagalreadyin,
                    CustomToast.TOAST_YELLOW, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Copies the boxes into card the same way save would, then leaves at once if nothing changed,
     * or asks before discarding the changes.
     */
    @Override
    public void onBackPressed() {

        boolean ask=false;

        for(int i=0; i<fieldsEtArray.size(); i++) {
            card.fields.get(i).content = fieldsEtArray.get(i).getText().toString();
            // Date boxes show "dd/MM/yyyy", the loaded copy keeps "yyyy-MM-dd" as save stores it.
            if (card.fields.get(i).intLabel.contains("DATE"))
                card.fields.get(i).content = card.fields.get(i).content.replaceAll("^(\\d+)/(\\d+)/(\\d+)$", "$3-$2-$1");
        }

        // name is blanked and the description copied, as in save, so the comparison matches what
        // save would write.
        card.name = "";
        card.description = cardDesc.getText().toString();

        if(!CardOper.checkIfCardsAreEquals(originalCard, card) || tagsHasChanged==true)
            ask=true;
        else
            super.onBackPressed();

        if(ask) {

            final Dialog closeActivityDialog = new Dialog(this);

            closeActivityDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            closeActivityDialog.setContentView(R.layout.generic_yesno_dialog);
            closeActivityDialog.setCancelable(false);

            Button buttonOk = (Button) closeActivityDialog.findViewById(R.id.buttonOk);
            Button buttonCancel = (Button) closeActivityDialog.findViewById(R.id.buttonNo);
            TextView messageText = (TextView) closeActivityDialog.findViewById(R.id.textEncDecMsg);

            messageText.setTypeface(tf);
            messageText.setTextSize(25);
            buttonOk.setTypeface(tf);
            buttonOk.setTextSize(25);
            buttonCancel.setTypeface(tf);
            buttonCancel.setTextSize(25);

            messageText.setText(R.string.cardmodified_cardnotsave);

            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming leaves without saving by calling the superclass directly, which
                    // skips this override's change check.
                    CardModifyActivity.super.onBackPressed();
                    closeActivityDialog.cancel();
                }
            });

            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeActivityDialog.cancel();
                }
            });

            closeActivityDialog.show();
        }
    }

    /**
     * Tags may contain only ASCII letters, digits and spaces.
     */
    private String permittedCharSet="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz 0123456789";
    /**
     * Used as the tag input's filter in addNewTagDialog.
     */
    private InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Checks each inserted character against the permitted set. A rejected insertion is
            // replaced with "" and a toast is shown.
            for(int k=start; source!=null && k<end; k++) {
                if(permittedCharSet.indexOf(source.charAt(k))<0){
                    CustomToast.show(mActivity, R.string.tags_nospecialchar, CustomToast.TOAST_YELLOW, Toast.LENGTH_SHORT);
                    return "";
                }
            }
            // Returning null keeps the inserted text unchanged, per the InputFilter contract.
            return null;
        }
    };

    /**
     * Grid adapter for the icon picker: one cell per entry in GraphicsClass.iconResourceID, where
     * cell position equals array index, matching the picker's click handler.
     */
    public class ImageAdapter extends BaseAdapter {
        class ViewHolder {
            ImageView icon;
            TextView title;
        }

        private LayoutInflater mInflater;

        /**
         * Besides keeping the inflater, this stores the given context in the activity's static
         * mContext.
         */
        public ImageAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
            mContext = c;
        }

        public int getCount() {
            return GraphicsClass.iconResourceID.length;
        }

        /**
         * Items and ids are not used; the click handler works from the position alone.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled cell and its ViewHolder when one is given, and inflates a new one
         * otherwise; only the icon is set.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.gridview_icongallery_element,null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.icon.setImageResource(GraphicsClass.iconResourceID[position]);

            return convertView;
        }
    }

    /**
     * Saves the typed text into card.fields, then rebuilds the form and reattaches its listeners.
     */
    void refreshGUI(){

        for(int i=0; i<fieldsEtArray.size(); i++) {
            card.fields.get(i).content = fieldsEtArray.get(i).getText().toString();
        }

        refreshCardView();
        refreshFieldsControls();
    }

    //date picker
    private int currDateEtIndex = -1;
    /**
     * currDateEtIndex is the date field the picker fills, -1 until a date box is tapped;
     * myCalendar starts at the screen's creation time, keeps the last chosen date and seeds both
     * the picker and the clear action.
     */
    Calendar myCalendar = Calendar.getInstance();

    /**
     * Stores the chosen date in myCalendar and writes it as "dd/MM/yyyy" to the field and its box.
     * The picker's zero-based month matches Calendar.MONTH, so it is passed through unchanged.
     */
    DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, monthOfYear);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String myFormat = "dd/MM/yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
            card.fields.get(currDateEtIndex).content = sdf.format(myCalendar.getTime());
            fieldsEtArray.get(currDateEtIndex).setText(sdf.format(myCalendar.getTime()));
        }
    };
}
