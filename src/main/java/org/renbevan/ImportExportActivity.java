/*
 * Backs up stored cards to a comma-separated text file and restores them from one, with an
 * optional password. Export loads the cards, leaves out those whose otp.exist is set, and writes
 * one quoted stream with no line breaks between records. That stream holds a header of four card
 * columns plus one type, label and content triplet per field slot, and goes to a document the user
 * creates, plain or encrypted. Import copies the picked document into app storage, then accepts it
 * as plain text if its header matches, or asks for a password if it starts with the encrypted-file
 * header. It then splits the stream on commas and rebuilds cards in a background task. The static
 * mActivity and mContext set in onCreate serve the static tasks and dialogs, while saveCryptedCSV
 * and storedEncCSVTmpPsw carry the export choice from the password dialog to onActivityResult.
 */
package org.renbevan;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.gt50.CryptoOper;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.renbevan.types.CardType;
import org.renbevan.types.FieldType;
import org.renbevan.types.OTPType;
import org.xmlpull.v1.XmlPullParserException;

public class ImportExportActivity extends Activity {


    /**
     * Font loaded from assets in onCreate and applied to the buttons and texts styled here,
     * including those in dialogs built by static methods; it is null until onCreate has run.
     */
    static Typeface tf;

    /**
     * Holds the shared-key chooser built by getSharedKeyFromCard so its item listener can dismiss
     * it; the export dialog in onCreate uses a local variable of the same name instead.
     */
    static Dialog selectPassDialog;

    /**
     * Set in onCreate and read by the static export, import and dialog code, which has no instance
     * of its own, so those paths need onCreate to have run first; mContext is the application
     * context, used for strings and resources.
     */
    private static Activity mActivity;
    private static Context mContext;


    TextView impExpMsg;
    Button impButton, expButton;


    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; SaveCSV
     * serves both plain and encrypted export, and saveCryptedCSV tells the two apart.
     */
    private static int PickCSV = 1;
    private static int SaveCSV = 2;
    private static int SaveEncCSV = 3;


    /**
     * Separator after every item in the stream; import splits on it with surrounding whitespace
     * removed, so a comma inside a value has to be written as commaEntity by
     * convertCharToEntities.
     */
    private static String csvSeparator = ",";
    /**
     * Regex form of the pipe that joins tags, escaped because String.split takes a regular
     * expression and a bare pipe would be read as alternation.
     */
    private static String tagsSeparator = "\\|";

    /**
     * Import limits: a description or field content longer than its limit is cut to it, an icon
     * name over iconNameMaxLen falls back to the blank icon, and an intLabel over
     * singleFieldMaxLen is cut before lookup.
     */
    private static int descriptionMaxLen 	= 64;
    private static int iconNameMaxLen 		= 255;
    private static int singleFieldMaxLen 	= 8192;


    /**
     * Column titles written in the export header; checkIfValidCSV requires the first four in this
     * order, ignoring case, and the three field prefixes are followed by an index padded below 10,
     * as in FieldType-00, FieldType-09, FieldType-10.
     */
    private static String cardDescriptionStr 	= "CardDescription";
    private static String cardTypeStr 			= "CardType";
    private static String iconTypeStr 			= "IconType";
    private static String tagsStr 				= "Tags";
    private static String fieldTypeStr 			= "FieldType-";
    private static String fieldDescStr 			= "FieldDesc-";
    private static String fieldContentStr 		= "FieldContent-";


    /**
     * Prefix placed before the CSV text inside the encrypted payload; decryptCSV checks for it
     * after decrypting, to tell usable output from garbage, and strips it before the text is
     * imported.
     */
    private static String internalHeaderEncCSV = "Q-ID.org";

    /**
     * Written in plain text ahead of the encrypted payload and followed by a NUL byte; only its
     * first 11 characters are compared when a file is recognised as encrypted.
     */
    private static String externalHeaderEncCSV = "Q-ID.net CSV Android v1.0";

    /**
     * Name of the app-storage copy of a picked document; the previous copy is deleted before each
     * new import.
     */
    private static String csvTmpFileName = "__tmpcsv";
    private static String encCsvFileExt = ".csv.enc";

    /**
     * Set in the export dialog before the save picker is launched, and read back in
     * onActivityResult to decide whether storedEncCSVTmpPsw is passed to doExport.
     */
    private static boolean saveCryptedCSV = false;

    /**
     * In both password dialogs an empty field gets a no-password toast and 1 to 3 characters get a
     * too-short toast; in either case the dialog stays open.
     */
    private static int minPasswordLen = 4;

    /**
     * True while the password field is masked; each toggle flips it together with the field's
     * transformation method and eye icon.
     */
    private boolean passVisibility = true;

    /**
     * Export password held between the dialog and the picker's result, because onActivityResult
     * cannot reach the dialog's field; it is cleared at the start of every Export press.
     */
    private static String storedEncCSVTmpPsw = null;

    private static String CSVDefaultFilename = "qid_backup_cards.csv";
    private static String CSVEncryptedFilename = "qid_backup_cards.csv.enc";

    /**
     * Numeric character references that replace comma, double quote, line feed and carriage return
     * in exported text, so the comma split and the quote stripping on import leave values intact.
     */
    private static String commaEntity 		= "&#44;";
    private static String quotemarkEntity 	= "&#34;";
    private static String linefeedEntity 	= "&#10;";
    private static String carriageEntity 	= "&#13;";


    private void readTextFile(Uri uri){
        BufferedReader reader = null;

        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            reader = new BufferedReader(new InputStreamReader(inputStream));


            reader.close();
            inputStream.close();
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    // save the Uri to an internal App file
    private boolean saveUriToLocalFile(Uri uri, String fileName){

        // Copies the document behind the Uri into app storage in 4 KB chunks, returning true on
        // success and false after any exception. The finally block closes whichever streams were
        // opened, so a failure mid-copy does not leave them open. The target path is getFilesDir()
        // with fileName appended directly, which is also how onActivityResult builds the path it
        // imports from.
        InputStream input = null;
        OutputStream output = null;

        try {
            input = getContentResolver().openInputStream(uri);
            output = new FileOutputStream(getFilesDir()+fileName);

            byte[] buffer = new byte[4 * 1024];
            int read;
            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // bytes actually read.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }

            output.close();
            input.close();

            return true;

        } catch(Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (output != null) {
                    output.close();

                }
                if (input != null) {
                    input.close();
                }
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    // manage the result of IMPORT and EXPORT requests
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // Only RESULT_OK results are acted on; a cancelled picker returns here without deleting
        // the temporary file or starting an export.
        super.onActivityResult(requestCode,resultCode,data);

        if(requestCode == PickCSV && resultCode == Activity.RESULT_OK){
            // The old copy is deleted first so a new pick never imports the previous file's
            // content; the path string matches the one saveUriToLocalFile writes and doImport
            // reads.
            Uri csvURI = data.getData();
            // Before to import the previous savef file is deleted
            DataOper.deleteFile(getFilesDir() + csvTmpFileName);
            // Copy the CSV file to application folder (so we can manage it)
            saveUriToLocalFile(csvURI,csvTmpFileName);
            // Do import from this file
            doImport(getFilesDir() + csvTmpFileName, this);
        }
        // Plain and encrypted exports both come back under SaveCSV; the flag set when the dialog
        // closed decides whether the stored password is passed on, and a null password means plain
        // output.
        if(requestCode == SaveCSV && resultCode == Activity.RESULT_OK){
            Uri csvURI = data.getData();
            if(!saveCryptedCSV) {
                doExport(csvURI, null);
            } else {
                doExport(csvURI, storedEncCSVTmpPsw);
            }
        }
    }



    /**
     * Sets up the screen, stores this activity and the application context in the static fields
     * the background tasks use, and wires the two buttons. Nothing is imported or exported until a
     * picker returns to onActivityResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GraphicsClass.setupActionBar(this);
        GraphicsClass.activityPreventScreenshot(this);
        setContentView(R.layout.activity_import_export);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.title_activity_import_export);

        mContext = getApplicationContext();
        mActivity = this;

        GlobalVar.backToLoginIfSessionExpired(this);

        tf = Typeface.createFromAsset(getAssets(),"fonts/futura_c.otf");

        impExpMsg = (TextView) findViewById(R.id.textImpExpMsg);
        impButton = (Button) findViewById(R.id.buttonImport);
        expButton = (Button) findViewById(R.id.buttonExport);

        impExpMsg.setTypeface(tf);
        impExpMsg.setTextSize(20);
        impButton.setTypeface(tf);
        impButton.setTextSize(20);
        expButton.setTypeface(tf);
        expButton.setTextSize(20);




        // When hit the Import button the document picker is launched to select the CSV file
        impButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any MIME type may be picked; doImport decides from the content whether the file
                // is a plain export, an encrypted one, or neither.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // Application returns data from this intent
                startActivityForResult(intent,PickCSV);

            }
        });



        // When hit the Export button a dialog is launched. the dialog asks for the encryption password (or none)
        expButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(storedEncCSVTmpPsw!=null){
                    storedEncCSVTmpPsw = null;
                }

                // The dialog is offered only when getAllBackupableCardsFilenames returns at least
                // one name; otherwise an information dialog says there is nothing to export. The
                // export itself loads getCardsFileNames and leaves out cards with otp.exist set.
                if(CardOper.getAllBackupableCardsFilenames(getApplicationContext()).size() > 0 ) {

                    // Built anew on every press, so the check box, field and listeners start fresh
                    // each time; it shadows the static selectPassDialog.
                    final Dialog selectPassDialog = new Dialog(ImportExportActivity.this);
                    selectPassDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    selectPassDialog.setContentView(R.layout.encrypt_csv_password_dialog);

                    final TextView textMessage = (TextView) selectPassDialog.findViewById(R.id.textMessage);
                    final EditText editInput = (EditText) selectPassDialog.findViewById(R.id.editInput);
                    final Button buttonPassFromCard = (Button) selectPassDialog.findViewById(R.id.buttonPassFromCard);
                    final CheckBox checkBoxNoPassword = (CheckBox) selectPassDialog.findViewById(R.id.checkBoxNoPassword);
                    final Button buttonEncrypt = (Button) selectPassDialog.findViewById(R.id.buttonEncrypt);
                    final Button buttonShowPass = (Button) selectPassDialog.findViewById(R.id.buttonShowPass);

                    buttonPassFromCard.setTypeface(tf);
                    buttonPassFromCard.setTextSize(22);
                    buttonShowPass.setTypeface(tf);
                    buttonShowPass.setTextSize(22);
                    buttonEncrypt.setTypeface(tf);
                    buttonEncrypt.setTextSize(22);


                    // This is the listener for the "generate password" button on the right side of the edit field
                    editInput.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Index 2 of getCompoundDrawables is the right-hand drawable, in the
                            // order left, top, right, bottom. A release whose x lies within that
                            // drawable's width of the right edge opens the password generator. On
                            // a 600 px wide field with a 48 px icon, any x of 552 or more counts.
                            // Returning false lets the field still handle the touch itself.
                            final int DRAWABLE_RIGHT = 2;
                            if(event.getAction() == MotionEvent.ACTION_UP) {
                                if (!checkBoxNoPassword.isChecked()) {
                                    if(event.getX() >= (editInput.getWidth() - editInput.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                                        CustomDialogs.passwordGeneratorDialog(mActivity,editInput,40);
                                    }
                                }
                            }
                            return false;
                        }
                    });

                    // When this checkbox is active the buttons are disabled and no password can be inserted
                    checkBoxNoPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Checking the box hides the field, the card button and the show
                            // button, and the no-password path never reads the field; unchecking
                            // brings them back with whatever was typed.
                            if(isChecked) {
                                editInput.setEnabled(false);
                                buttonPassFromCard.setEnabled(false);
                                textMessage.setVisibility(View.GONE);
                                editInput.setVisibility(View.GONE);
                                buttonPassFromCard.setVisibility(View.GONE);
                                buttonShowPass.setVisibility(View.GONE);
                            } else {
                                editInput.setEnabled(true);
                                buttonPassFromCard.setEnabled(true);
                                textMessage.setVisibility(View.VISIBLE);
                                editInput.setVisibility(View.VISIBLE);
                                buttonPassFromCard.setVisibility(View.VISIBLE);
                                buttonShowPass.setVisibility(View.VISIBLE);
                            }
                        }
                    });


                    buttonPassFromCard.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Fills editInput with a shared key taken from a stored card instead
                            // of a typed password.
                            getPasswordFromCard(editInput,ImportExportActivity.this);
                        }
                    });


                    buttonShowPass.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The selection is saved and restored because setting a new
                            // transformation method resets the text, which can move the caret.
                            int st = editInput.getSelectionStart();
                            int ed = editInput.getSelectionEnd();

                            // Now hidden, do visibile...
                            if(passVisibility){
                                passVisibility = false;
                                editInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                                buttonShowPass.setCompoundDrawablesWithIntrinsicBounds (0, 0, R.drawable.ic_action_nosee_white, 0);
                            } else {
                                passVisibility = true;
                                editInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                buttonShowPass.setCompoundDrawablesWithIntrinsicBounds (0, 0, R.drawable.ic_action_see_white, 0);
                            }
                            editInput.setSelection(st, ed);
                        }
                    });


                    buttonEncrypt.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // No password, save direct file
                            if(checkBoxNoPassword.isChecked()) {
                                // Plain export: the dialog closes and a text/csv document named
                                // CSVDefaultFilename is requested, with no password stored.
                                saveCryptedCSV = false;
                                selectPassDialog.dismiss();
                                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("text/csv");
                                intent.putExtra(Intent.EXTRA_TITLE, CSVDefaultFilename);
                                startActivityForResult(intent, SaveCSV);

                            } else {
                                // Set before the length check, but nothing is launched until a
                                // long enough password is entered, and a later plain export resets
                                // it.
                                saveCryptedCSV = true;

                                // If password is less then len a message is shown
                                if(editInput.getText().length() < minPasswordLen ){
                                    if(editInput.getText().length()==0) {
                                        CustomToast.show(ImportExportActivity.this, R.string.impexp_nopassinserted, CustomToast.TOAST_YELLOW,Toast.LENGTH_SHORT);
                                    } else {
                                        CustomToast.show(ImportExportActivity.this,R.string.impexp_passtooshort, CustomToast.TOAST_YELLOW,Toast.LENGTH_SHORT);
                                    }
                                } else {
                                    selectPassDialog.dismiss();

                                    storedEncCSVTmpPsw = editInput.getText().toString();

                                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                                    intent.setType("*/*");
                                    intent.putExtra(Intent.EXTRA_TITLE, CSVEncryptedFilename);
                                    startActivityForResult(intent, SaveCSV);
                                }
                            }
                        }
                    });


                    selectPassDialog.show();

                } else {
                // No exportable cards: the user is informed
                Dialog dialog = new Dialog(ImportExportActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.generic_info_dialog);
                // Back presses and outside taps do not close this dialog; only its close button
                // does.
                dialog.setCancelable(false);

                Button button_Close = (Button) dialog.findViewById(R.id.buttonNo);
                TextView infoText = (TextView) dialog.findViewById(R.id.textEncDecMsg);

                infoText.setTypeface(tf);
                infoText.setTextSize(25);

                button_Close.setTypeface(tf);
                button_Close.setTextSize(25);
                infoText.setText(R.string.impexp_nocardsexportable);

                button_Close.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                dialog.show();
            }



            }
        });


    }


    /**
     * Every return to the screen runs the background-quit and session-expiry checks; onPause
     * stores GlobalVar.appIsInBackground before the screen goes away.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        GlobalVar.backToLoginIfQuitOnBackground(this);
        GlobalVar.backToLoginIfSessionExpired(this);
    }



    /**
     * Each pause stores the result of GlobalVar.isApplicationSentToBackground in the shared
     * GlobalVar.appIsInBackground flag.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        GlobalVar.appIsInBackground = GlobalVar.isApplicationSentToBackground(getApplicationContext());
    }



    /**
     * Builds the whole export in memory and writes it to csvURI from a background task, encrypted
     * with encPass unless that is null. With n as the most fields on any non-OTP card, the header
     * has 4 + 3n items. Each written card has the same count, since missing field slots are padded
     * with empty quoted items, and getCardsNumber relies on that on import. Items end with a comma
     * and a space, and records are not separated by line breaks.
     */
    private static void doExport(Uri csvURI, String encPass){

        final Uri csvFileUri = csvURI;
        final String password = encPass;


        AsyncTask<Void, Void, Void> doExportTask = new AsyncTask<Void, Void, Void>() {

            ProgressDialog	pd;
            // Filled in doInBackground; a card whose file throws while loading is logged and left
            // out.
            ArrayList<CardType> cards = new ArrayList<CardType>();
            boolean written = false;


            @Override
            protected void onPreExecute() {

                // The progress dialog is tied to mActivity, the activity that last ran onCreate.
                pd = new ProgressDialog(mActivity);
                pd.setMessage(mContext.getString(R.string.impexp_exporting));
                pd.setCancelable(false);
                pd.setIndeterminate(true);
                pd.show();
            }

            // Runs off the UI thread and loads every listed card file in full, OTP ones included;
            // those are filtered out while the stream is written.
            @Override
            protected Void doInBackground(Void... params) {


                ArrayList<String>cardsFilesList = CardOper.getCardsFileNames(mContext);

                for(int i=0; i<cardsFilesList.size(); i++ ){
                    try {
                        cards.add(CardOper.loadTheCard(cardsFilesList.get(i), CardOper.LOADCARD_MODE_FULL, mContext));
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // n counts only non-OTP cards, so the columns match what is actually written.
                int maxNumOfFields = numOfMaxFields(cards);

                // Write the line buit using the fields names
                String dataStream = "\"" + cardDescriptionStr + "\"" + csvSeparator + " \"" + cardTypeStr + "\"" + csvSeparator + " \"" + iconTypeStr + "\"" + csvSeparator + " \"" + tagsStr + "\"" + csvSeparator + " ";

                for(int c=0; c<maxNumOfFields; c++){

                    // Indexes below 10 get a leading zero, so c = 3 gives FieldType-03 and c = 12
                    // gives FieldType-12; getFieldsNumber reads either back through
                    // Integer.valueOf.
                    if(c<10) {
                        dataStream = dataStream + "\"" + fieldTypeStr + "0" + String.valueOf(c) + "\"" + csvSeparator + " \"" + fieldDescStr +   "0" + String.valueOf(c) + "\"" + csvSeparator + " \"" + fieldContentStr +   "0" + String.valueOf(c) + "\"" + csvSeparator + " ";
                    } else {
                        dataStream = dataStream + "\"" + fieldTypeStr + String.valueOf(c) + "\"" + csvSeparator + " \"" + fieldDescStr +   String.valueOf(c) + "\"" + csvSeparator + " \"" + fieldContentStr +   String.valueOf(c) + "\"" + csvSeparator + " ";
                    }

                }


                // Write the lines built using the cards data
                for(int i=0; i<cards.size();i++){

                    // We save only normal cards (without OTP function)
                    if(!cards.get(i).otp.exist){

                        cards.get(i).description.replace("\"", " ");
                        cards.get(i).description.replace(csvSeparator, " ");

                        // Card and icon info
                        dataStream = dataStream + "\"" + convertCharToEntities(cards.get(i).description) + "\"" + csvSeparator + " \"" + String.valueOf(cards.get(i).categoryId) + "\"" + csvSeparator + " \"" + cards.get(i).iconResource + "\"" + csvSeparator + " \"";

                        // Each tag is escaped and followed by a pipe, so tags a and b become a|b|
                        // inside one quoted item, and the import split on the pipe drops the
                        // trailing empty piece. The description is escaped the same way, while
                        // categoryId and iconResource are written as they are.
                        for(int t=0; t<cards.get(i).tags.size(); t++){
                            dataStream = dataStream + convertCharToEntities(cards.get(i).tags.get(t)) + "|";
                        }
                        dataStream = dataStream + "\"" + csvSeparator + " ";

                        // Slots past sz are written as three empty quoted items so every record
                        // keeps n triplets. Escaping overwrites label and content on the loaded
                        // card objects before they are appended, and intLabel is written
                        // unescaped.
                        int sz = cards.get(i).fields.size();
                        for(int j=0; j<maxNumOfFields; j++){
                            if(j<sz) {
                                cards.get(i).fields.get(j).label = convertCharToEntities(cards.get(i).fields.get(j).label);
                                cards.get(i).fields.get(j).content = convertCharToEntities(cards.get(i).fields.get(j).content);
                                dataStream = dataStream + "\"" + cards.get(i).fields.get(j).intLabel + "\"" + csvSeparator + " \"" +
                                        cards.get(i).fields.get(j).label + "\"" + csvSeparator + " \"" +
                                        cards.get(i).fields.get(j).content + "\"" + csvSeparator + " ";
                            } else {
                                dataStream = dataStream + "\"" + "\"" + csvSeparator + " \"" + "\"" + csvSeparator + " \"" + "\"" + csvSeparator + " ";
                            }
                        }
                        // On the last record the trailing separator is removed
                        if(i == cards.size()-1){
                            // Removes the final two characters, the comma and space, after the
                            // last card's record.
                            dataStream = dataStream.substring(0, dataStream.length() - 2);
                        }
                    }
                }


                // A null password writes the text with the platform default charset; otherwise
                // encryptCSVtoBA adds both headers and encrypts it. written turns true only after
                // the write and both closes succeed, and it chooses the success or failure dialog.
                if(password==null){

                    try {
                        // The content resolver opens the picked document in write mode, and its
                        // file descriptor is wrapped directly in a FileOutputStream.
                        ParcelFileDescriptor csvfile = mContext.getContentResolver().openFileDescriptor(csvFileUri, "w");
                        FileOutputStream fileOutputStream = new FileOutputStream(csvfile.getFileDescriptor());
                        fileOutputStream.write(dataStream.getBytes());
                        fileOutputStream.close();
                        csvfile.close();
                        written = true;
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                } else {
                    try {
                        ParcelFileDescriptor csvfile = mContext.getContentResolver().openFileDescriptor(csvFileUri, "w");
                        FileOutputStream fileOutputStream = new FileOutputStream(csvfile.getFileDescriptor());
                        fileOutputStream.write(encryptCSVtoBA(dataStream, password));
                        fileOutputStream.close();
                        csvfile.close();
                        written = true;
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void param) {

                if(pd!=null) {
                    pd.dismiss();
                }
                // On success the completion text is followed by the CSV warning text; otherwise
                // only the failure text is shown.
                String infoString = written ? mContext.getString(R.string.impexp_expcomplete) + mContext.getString(R.string.impexp_csvwarning) : mContext.getString(R.string.impexp_expfailed);
                String okString 		= mContext.getString(R.string.ok);
                CustomDialogs.infoDialog(mActivity,infoString,okString);
            }
        };
        doExportTask.execute((Void[])null);
    }




    /**
     * Returns the largest fields.size() among cards whose otp.exist is false, or 0 when there are
     * none. For example, non-OTP cards with 3 and 5 fields and an OTP card with 9 give 5.
     */
    private static int numOfMaxFields(ArrayList<CardType> cards){
        int max = 0;
        for(int i=0; i<cards.size();i++){
            // If there are OTP skip this card
            if(!cards.get(i).otp.exist){
                if(cards.get(i).fields.size()>max) {
                    max = cards.get(i).fields.size();
                }
            }
        }
        return max;
    }








    /**
     * Decides whether the copied file is a plain export, an encrypted one, or neither, and routes
     * it. Plain text goes straight through cleanData to doFinalImport. An encrypted file first
     * gets a password dialog whose Decrypt button does the same with the decrypted text. Anything
     * else gets the not-valid dialog. The method returns true on every path, so results are
     * reported only through dialogs.
     */
    private boolean doImport(String CSVTmpPath, Activity activity){

        ArrayList<String> formattedCardData = new ArrayList<String>();

        String fileText="";

        File inFile = new File(CSVTmpPath);
        Long inFileSize = inFile.length();

        // To avoid overhead the max allowed CSV size is 64MB
        long maxFileSize = 64*1024*1024;

        // Check against the maximum allowed size
        if(inFileSize >= maxFileSize) {
            String infoString = mContext.getString(R.string.impexp_csvnotvalid);
            String okString = mContext.getString(R.string.impexp_dbg_buttback);
            CustomDialogs.infoDialog(mActivity, infoString, okString);

        } else {

            // The plain-text check runs first even on encrypted files; their first item is the
            // external header rather than CardDescription, so they fall through to the encrypted
            // test.
            fileText = DataOper.loadExternalTextFile(CSVTmpPath);

            // Check if the file if a valid CSV
            if (checkIfValidCSV(fileText)) {

                // Apparently this is a valid CSV...
                formattedCardData = cleanData(Arrays.asList(fileText.split("\\s*" + csvSeparator + "\\s*")));

                // Launch the thread for the real import
                doFinalImport(formattedCardData);

            } else {

                // Check if the file if a valid ENCRYPTED CSV
                // Apparently this is a valid ENC CSV...
                if (checkIfSeemsEncryptedCSV(CSVTmpPath)) {

                    // Built on the passed activity; decryption runs on the UI thread inside the
                    // Decrypt handler, and only the card rebuilding moves to doFinalImport's
                    // background task.
                    Dialog passDecryptDialog = new Dialog(activity);
                    passDecryptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    passDecryptDialog.setContentView(R.layout.decrypt_csv_password_dialog);

                    final EditText editInput = (EditText) passDecryptDialog.findViewById(R.id.editInput);
                    final Button buttonPassFromCard = (Button) passDecryptDialog.findViewById(R.id.buttonPassFromCard);
                    final Button buttonDecrypt = (Button) passDecryptDialog.findViewById(R.id.buttonDecrypt);

                    buttonPassFromCard.setTypeface(tf);
                    buttonPassFromCard.setTextSize(22);
                    buttonDecrypt.setTypeface(tf);
                    buttonDecrypt.setTextSize(22);


                    // Here a tap on the field itself toggles masking, and the eye icon is set on
                    // the field's own right-hand drawable.
                    editInput.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            int st = editInput.getSelectionStart();
                            int ed = editInput.getSelectionEnd();

                            // Now hidden, do visibile...
                            if(passVisibility){
                                passVisibility = false;
                                editInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                                editInput.setCompoundDrawablesWithIntrinsicBounds (0, 0, R.drawable.ic_action_nosee, 0);
                            } else {
                                passVisibility = true;
                                editInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                editInput.setCompoundDrawablesWithIntrinsicBounds (0, 0, R.drawable.ic_action_see, 0);
                            }
                            editInput.setSelection(st, ed);
                        }
                    });

                    buttonPassFromCard.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            getPasswordFromCard(editInput,activity);
                        }
                    });


                    // When user click on the Decrypt button..
                    buttonDecrypt.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // If password is less then len a message is shown
                            if (editInput.getText().toString().length() < minPasswordLen) {
                                if (editInput.getText().length() == 0) {
                                    CustomToast.show(ImportExportActivity.this,R.string.impexp_nopassinserted,CustomToast.TOAST_YELLOW,Toast.LENGTH_SHORT);
                                } else {
                                    CustomToast.show(ImportExportActivity.this,R.string.impexp_passtooshort,CustomToast.TOAST_YELLOW,Toast.LENGTH_SHORT);
                                }

                            } else {
                                // The dialog closes before decrypting, so after a wrong password
                                // the file has to be picked again.
                                passDecryptDialog.cancel();

                                String decryptedContent = decryptCSV(CSVTmpPath, editInput.getText().toString());

                                // If there's one ore more errors
                                if (decryptedContent.startsWith("ERR_")) {
                                    String errorMsg;
                                    if (decryptedContent.equals("ERR_001")) {
                                        errorMsg = activity.getApplicationContext().getResources().getString((R.string.impexp_cannotdecrypt)) + activity.getApplicationContext().getResources().getString((R.string.impexp_genericerror));
                                    } else if (decryptedContent.equals("ERR_002")) {
                                        errorMsg = activity.getApplicationContext().getResources().getString((R.string.impexp_cannotdecrypt)) + activity.getApplicationContext().getResources().getString((R.string.impexp_filenotexist));
                                    } else {
                                        errorMsg = activity.getApplicationContext().getResources().getString((R.string.impexp_cannotdecrypt)) + activity.getApplicationContext().getResources().getString((R.string.impexp_errpassorfile)) ;
                                    }


                                    Dialog dialog = new Dialog(activity);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.generic_info_dialog);
                                    final Button button_Close = (Button) dialog.findViewById(R.id.buttonNo);
                                    final TextView infoText = (TextView) dialog.findViewById(R.id.textEncDecMsg);

                                    infoText.setTypeface(tf);
                                    infoText.setTextSize(25);

                                    button_Close.setTypeface(tf);
                                    button_Close.setTextSize(25);
                                    infoText.setText(errorMsg);

                                    button_Close.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.cancel();
                                        }
                                    });

                                    dialog.show();

                                } else {
                                    // Password is ok, decryption is ok. So importing data as we do with a not crypted CSV
                                    ArrayList<String> formattedCardData = cleanData(Arrays.asList(decryptedContent.split("\\s*" + csvSeparator + "\\s*")));
                                    doFinalImport(formattedCardData);
                                }

                            }
                        }
                    });

                    passDecryptDialog.show();


                } else {

                    // This doesn't seems a valid CSV
                    String infoString = mContext.getString(R.string.impexp_csvnotvalid);
                    String okString = mContext.getString(R.string.impexp_dbg_buttback);
                    CustomDialogs.infoDialog(mActivity, infoString, okString);
                }


            }
        }

        return true;
    }







    /**
     * Accepts content whose first four items, with quotes removed, equal the four card titles
     * ignoring case, followed by at least one FieldType-, FieldDesc-, FieldContent- triplet. For
     * example, a header with two triplets followed by a card described as Bank is scanned from
     * position 4 to 9, counts 2, stops at Bank and returns true. A FieldType- item not followed by
     * a FieldDesc- one returns false.
     */
    private static boolean checkIfValidCSV(String Content){

        ArrayList<String> validTitles = new ArrayList<String>();

        validTitles.add(cardDescriptionStr);
        validTitles.add(cardTypeStr);
        validTitles.add(iconTypeStr);
        validTitles.add(tagsStr);

        List<String> itemList = Arrays.asList(Content.split("\\s*" + csvSeparator + "\\s*"));

        // Check if the header of this file really is a Q-ID CSV
        for( int c=0; c<validTitles.size(); c++){
            // If current string is not equal then the file is not a Q-ID CSV
            String itemListString = itemList.get(c).replace("\"", "");
            if(!validTitles.get(c).equalsIgnoreCase(itemListString)) {
                return false;
            }
        }


        // Now check if fields are valid
        // field[i].intlabel must contain "FieldType-"
        // field[i].description must contain "FieldDesc-"
        // field[i].content must contain "FieldContent-"

        int fieldCount = 0;

        int currentPos = validTitles.size();

        while(true){

            // contains is used rather than equals, so any suffix after the prefix passes; the
            // first item without FieldType- ends the scan.
            if(itemList.get(currentPos).contains(fieldTypeStr)) {
                currentPos++;
                if (itemList.get(currentPos).contains(fieldDescStr)) {
                    currentPos++;
                    if (itemList.get(currentPos).contains(fieldContentStr)) {
                        fieldCount++;
                        currentPos++;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                break;
            }
        }

        // If even one field record is found then the fields table is ok
        if(fieldCount>0) {
            return true;
        } else {
            return false;
        }
    }




    /**
     * Returns a new list with every double quote removed from each item, so the quoted item Tags
     * becomes Tags and an empty quoted item becomes an empty string. Quotes inside values survive
     * because export writes them as quotemarkEntity.
     */
    private static ArrayList<String> cleanData(List<String> _importedCardData){

        ArrayList<String> formattedCardData = new ArrayList<String>();

        // The CSV data must be stored on this list for the loop below
        List<String> itemList = _importedCardData;

        for( int i=0; i<itemList.size(); i++){
            String itemListString = itemList.get(i).replace("\"", "");
            formattedCardData.add(itemListString);

        }

        return formattedCardData;

    }





    /**
     * Finds the last item anywhere in the list that contains FieldType- and returns its numeric
     * suffix plus one, or -1 when there is none. With header columns up to FieldType-04 the result
     * is 5, since Integer.valueOf reads 04 as 4. A suffix that is not a number throws
     * NumberFormatException.
     */
    private static int getFieldsNumber(ArrayList<String> cardData){

        String lastFieldTypeStr = "";
        int lastFieldIndex = 0;
        for( int i=0; i<cardData.size(); i++) {
            if (cardData.get(i).contains(fieldTypeStr)) {
                lastFieldTypeStr = cardData.get(i);
            }
        }

        if (!lastFieldTypeStr.equals("")) {
            lastFieldIndex = Integer.valueOf(lastFieldTypeStr.substring(lastFieldTypeStr.indexOf("-") + 1, lastFieldTypeStr.length()));
            return lastFieldIndex + 1;

        } else {
            return -1;
        }

    }


    /**
     * Each record, header included, has fields × 3 + 4 items, so the card count is the item count
     * divided by that, minus the header row. With 2 fields a record is 10 items, and 30 items give
     * 30 / 10 − 1 = 2 cards. Integer division drops an incomplete trailing record.
     */
    private static int getCardsNumber(ArrayList<String> cardData){

        if(getFieldsNumber(cardData)!=-1) {
            Integer n = getFieldsNumber(cardData) * 3 + 4;
            return (cardData.size() / n) - 1;
        } else {
            return -1;
        }
    }



    private static String replaceTagsSeparator(String str){

        return str.replace("|",",");
    }



    /**
     * Rebuilds and saves cards from the cleaned item list in a background task. onPreExecute
     * checks the counts and shows progress, and doInBackground walks the list with a single cursor
     * k, saving each card as soon as it is built. onPostExecute then reports how many records were
     * read.
     */
    private static void doFinalImport(ArrayList<String> cardsToImport){

        final ArrayList<String> importedCardsData = cardsToImport;


        AsyncTask<Void, Void, Void> doFinalImportTask = new AsyncTask<Void, Void, Void>() {

            ProgressDialog	pd;
            int fieldsNum;
            int cardsNum;



            @Override
            protected void onPreExecute() {


                // Getting all info on data stream

                fieldsNum = getFieldsNumber(importedCardsData);
                cardsNum  = getCardsNumber(importedCardsData);

                // If data stream is not valid we stop the import process and a message is shown
                if(fieldsNum == -1 || cardsNum == -1) {

                    String infoString = mContext.getString(R.string.impexp_csvnotvalid);
                    String okString = mContext.getString(R.string.impexp_dbg_buttback);
                    CustomDialogs.infoDialog(mActivity, infoString, okString);

                    // Cancelling in onPreExecute makes AsyncTask skip doInBackground and call
                    // onCancelled instead of onPostExecute, so no progress dialog is made and no
                    // completion message appears.
                    this.cancel(true);

                } else {

                    pd = new ProgressDialog(mActivity);
                    pd.setMessage(mContext.getString(R.string.impexp_importing));
                    pd.setCancelable(false);
                    pd.setIndeterminate(true);
                    pd.show();
                }


            }

            @Override
            protected Void doInBackground(Void... params) {

                // List passed to CardStructure.getFieldByLabel with each imported intLabel.
                ArrayList<FieldType>predefinedEmptyFieldsList = CardStructure.initFieldsTypes();

                ArrayList<FieldType>fields = new ArrayList<FieldType>();

                FieldType singleField = new FieldType();
                CardType card = new CardType();

                CardStructure.initCards();

                String      description     = "";
                int     	cardType        = CardStructure.CardBlank;
                String     	iconResource    = "icn_card_blankdoc";
                // The same OTPType instance is given to every card built in this import.
                OTPType     otp             = new OTPType("", 0, 0, "", "", "", "", "", "", 0, false);
                ArrayList<String>    tags    = new ArrayList<String>();





                // k starts at the first item after the header and moves forward by exactly fields
                // × 3 + 4 per card. A skipped field still advances it by 3, so each card is read
                // from the start of its own record.
                int k=getFieldsNumber(importedCardsData)*3 + 4;

                // First CardType will be at this position:
                // 0-CardDescription 1-CardType 2-IconType 3-Tags 4-FieldType-0 5-FieldDesc-0 6-FieldContent-0 7-FieldType-1 8-FieldDesc-1 9-FieldContent-1 ...
                //              10-FieldType-2 11-FieldDesc-2
                //
                // So to reach the right position it must be:
                // number of fields multiplied by 3 [FieldsTypes, FieldsDescriptions and FieldsContents] plus 4 [CardDescription, CardType, IconType, Tags]


                for(int i=0; i<cardsNum; i++){

                    // Get all info about the card...

                    fields = new ArrayList<FieldType>();
                    // tags is one list cleared at the start of each card, while fields gets a new
                    // list per card.
                    tags.clear();


                    // Getting card description using a fine substring
                    if(!(importedCardsData.get(k)).isEmpty()) {
                        if (importedCardsData.get(k).length() > descriptionMaxLen) {
                            description = convertEntitiesToChar(importedCardsData.get(k).substring(0, descriptionMaxLen));
                        } else {
                            description = convertEntitiesToChar(importedCardsData.get(k));
                        }
                    } else {
                        description = "Unnamed Card";
                    }
                    k++;

                    // Getting card type using a fine substring
                    if(DataOper.isNumeric(importedCardsData.get(k))){
                        int readParam 	= Integer.valueOf(importedCardsData.get(k));

                        // Category ID defaults to 12 (if it's between 0 and 15 it's imported as read)
                        if ( readParam >= 0 && readParam < 16){
                            cardType = readParam;
                        } else {
                            cardType = CardStructure.CardBlank;
                        }
                    } else {
                        cardType = CardStructure.CardBlank;
                    }
                    k++;

                    // Getting icon name using a fine substring
                    if(!(importedCardsData.get(k)).isEmpty()) {
                        // The name is kept only when getIdentifier finds a drawable of that name
                        // in this package, that is a non-zero id; an empty name, one over
                        // iconNameMaxLen characters or an unknown one becomes icn_card_blankdoc.
                        if (importedCardsData.get(k).length() <= iconNameMaxLen) {
                            // now we check if the icon name is really listed
                            int imgId = mContext.getResources().getIdentifier(importedCardsData.get(k), "drawable", mContext.getPackageName());
                            if (imgId != 0) {
                                iconResource = importedCardsData.get(k);
                            } else {
                                iconResource = "icn_card_blankdoc";
                            }
                        } else {
                            iconResource = "icn_card_blankdoc";
                        }
                    } else {
                        iconResource = "icn_card_blankdoc";
                    }
                    k++;


                    // Getting tags info
                    if(!(importedCardsData.get(k)).isEmpty()) {
                        // Regex to remove all spacesn around the separator
                        String replaceStr = "\\s*" + tagsSeparator + "\\s*";
                        // Get import tags by splitting current string
                        List<String> itemList = Arrays.asList(importedCardsData.get(k).split(replaceStr));
                        for (int t=0; t<itemList.size();t++){
                            tags.add(convertEntitiesToChar(itemList.get(t)));
                        }

                    } else {
                        tags.clear();
                    }
                    k++;

                    // Getting fields info


                    for(int x=0; x<fieldsNum; x++){

                        // A fresh FieldType for each slot; a field is added to the card only when
                        // its intLabel item is non-empty.
                        singleField = new FieldType();
                        singleField.clear();

                        // Look for a valid intLabel (to obtain a valid field type)
                        if(!(importedCardsData.get(k)).isEmpty()) {

                            // To avoid false matchings the length of the intlabel is limited to singleFieldMaxLen
                            if(importedCardsData.get(k).length() > singleFieldMaxLen){
                                // singleField becomes whatever getFieldByLabel returns for this
                                // intLabel, and its label and content are replaced only by
                                // non-empty imported values.
                                singleField = CardStructure.getFieldByLabel(importedCardsData.get(k).substring(0,singleFieldMaxLen),predefinedEmptyFieldsList);
                            } else {
                                singleField = CardStructure.getFieldByLabel(importedCardsData.get(k),predefinedEmptyFieldsList);
                            }
                            k++;

                            // If a valid visibile label is found then keep it on the new field
                            if(!(importedCardsData.get(k)).isEmpty()) {
                                singleField.label = convertEntitiesToChar(importedCardsData.get(k));

                            }
                            k++;

                            if(!(importedCardsData.get(k)).isEmpty()) {

                                // Content is cut to singleFieldMaxLen characters of escaped text
                                // before entities are decoded.
                                if(importedCardsData.get(k).length() > singleFieldMaxLen){
                                    singleField.content = convertEntitiesToChar(importedCardsData.get(k).substring(0,singleFieldMaxLen));
                                } else {
                                    singleField.content = convertEntitiesToChar(importedCardsData.get(k));
                                }
                            }
                            k++;

                            // If it's a date format
                            if(singleField.intLabel.contains("DATE")){
                                // If content doesn't match a date-format we reset the field to default
                                if(!DataOper.isDateValidFormat(singleField.content)) {
                                    // Any field whose intLabel contains DATE has its content
                                    // checked by DataOper.isDateValidFormat, and content that
                                    // fails is replaced with 0000-00-00.
                                    singleField.content = "0000-00-00";
                                }
                            }


                            fields.add(new FieldType(singleField));
                        } else {
                            // If cannot determine the field type we skip all 3 entries of this field and we continue with the next one
                            k++;
                            k++;
                            k++;
                        }

                    }

                    // If we are here then the card is complete (fields data included)
                    card = new CardType(cardType, "", iconResource, "", description, fields, tags, otp);
                    // Now the new card is added to Qid
                    try {
                        // Each card is saved under the name from getNextCardFileName as soon as it
                        // is built, so cards saved before a failing one stay saved; an
                        // UnsupportedEncodingException skips only that card's save.
                        CardOper.saveTheCard(CardOper.getNextCardFileName(mActivity), card, mContext);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }

                // We load the card and put it in the arraylist
                MemCardsOper.loadMemCards(mActivity);

                return null;
            }

            @Override
            protected void onPostExecute(Void param) {

                if(pd!=null) {
                    pd.dismiss();
                }
                // The count shown is cardsNum, the number of records read from the stream, which
                // includes records whose fields were all skipped.
                String infoString = mContext.getString(R.string.impexp_impcomplete) + String.valueOf(cardsNum) + ". " + mContext.getString(R.string.impexp_csvwarning);
                String okString = mContext.getString(R.string.ok);
                CustomDialogs.infoDialog(mActivity, infoString, okString);

            }
        };
        doFinalImportTask.execute((Void[])null);
    }




    /**
     * Encrypts the same way as encryptCSVtoBA but writes the bytes to fileName itself. It returns
     * 0 when saveByteArrayToFile reports success, -1 when it reports failure, and -2 after any
     * exception.
     */
    private static int encryptCSV(String text, String psw, String fileName ){


        int result = -1;

        try {

            byte[] dataToEncrypt = (internalHeaderEncCSV+text).getBytes("UTF-8");

            byte[] encryptedData = CryptoOper.JNIEncryptAES256(dataToEncrypt, CryptoOper.baCalculateSHA256(psw.getBytes("UTF-8")));

            // Concatenate external header
            String header = externalHeaderEncCSV + '\0';
            byte[] headerBA = header.getBytes("UTF-8");

            byte[] fileToSave = DataOper.concatenateByteArrays(headerBA, encryptedData);

            // Now data is encrypted we can save it
            if(DataOper.saveByteArrayToFile(fileToSave, fileName)) {
                result = 0;
            }

        } catch (Exception ex) {
            Log.e("encryptCSV excep.", ex.getMessage());
            result = -2;
        }

        return result;
    }


    
    
    /**
     * Produces the whole encrypted file: the external header and a NUL byte, then the
     * CryptoOper.JNIEncryptAES256 output for the internal header plus text, all as UTF-8. The key
     * is CryptoOper.baCalculateSHA256 of the password's UTF-8 bytes. It returns null when anything
     * throws.
     */
    private static byte[] encryptCSVtoBA(String text, String psw ){

        byte[] result = null;

        try {

            byte[] dataToEncrypt = (internalHeaderEncCSV+text).getBytes("UTF-8");

            byte[] encryptedData = CryptoOper.JNIEncryptAES256(dataToEncrypt, CryptoOper.baCalculateSHA256(psw.getBytes("UTF-8")));

            // Concatenate external header
            String header = externalHeaderEncCSV + '\0';
            byte[] headerBA = header.getBytes("UTF-8");

            result = DataOper.concatenateByteArrays(headerBA, encryptedData);

        } catch (Exception ex) {
            Log.e("encryptCSV excep.", ex.getMessage());
        }

        return result;
    }


    /**
     * Reverses encryptCSVtoBA from a file. It reads all bytes, checks the plain header before the
     * first NUL, decrypts the rest with the same password-derived key, and returns the text after
     * the internal header. Failures come back as codes, not exceptions: ERR_002 unreadable file,
     * ERR_004 header mismatch, ERR_003 null decryption output, ERR_005 missing inner header,
     * ERR_001 any exception.
     */
    private static String decryptCSV(String fileName, String psw ){
        String result = "";

        // We compare with only this part of the complete header (just to recognize a valid Q-ID CSV)
        String stampheaderEncCSV = externalHeaderEncCSV.substring(0,11);

        File file = new File(fileName);
        // The array is sized from File.length; a missing file makes FileInputStream throw, which
        // leaves data null.
        byte[] data = new byte[(int) file.length()];
        try {
            // convert file into array of bytes
            DataInputStream dis = new DataInputStream(new FileInputStream(file));
            dis.readFully(data);
            dis.close();
        } catch (Exception ex) {
            data = null;
        }

        // If file exist then...
        if(data!=null) {

            // Finding the index of the first occurrence of the 0 char (end of data if missing)
            int terminatorPos = data.length;
            // Takes the position of the first zero byte; with none, the whole file counts as
            // header. With the 25-character external header the NUL sits at index 25 and the
            // payload starts at 26.
            for (int i=0; i<data.length; i++) {
                if(data[i] == '\0'){
                    terminatorPos = i;
                    break;
                }
            }

            try {
                // Only the first 11 characters of externalHeaderEncCSV have to match, so the rest
                // of the header text may differ.
                if(new String(data, 0, terminatorPos, "UTF-8").startsWith(stampheaderEncCSV)) {
                        // Data are found just after the terminator itself
                        terminatorPos++;
                        data = Arrays.copyOfRange(data, terminatorPos, data.length);
                        byte[] dataDecrypted = null;
                        try {
                            dataDecrypted = CryptoOper.JNIDecryptAES256(data, CryptoOper.baCalculateSHA256(psw.getBytes("UTF-8")));

                            if (dataDecrypted != null) {

                                String plainText = new String(dataDecrypted, "UTF-8");

                                // Output that does not begin with the internal header gives
                                // ERR_005, which is how bytes decrypted with the wrong key are
                                // told apart from real text.
                                if (plainText.startsWith(internalHeaderEncCSV)) {
                                    // Internal header must be deleted
                                    plainText = plainText.substring(internalHeaderEncCSV.length());
                                    result = plainText;
                                } else {
                                    result = "ERR_" + "005";
                                }
                            } else {
                                result = "ERR_" + "003";
                            }
                        } catch (Exception ex) {
                            result = "ERR_" + "001";
                        }
                    } else {
                        result = "ERR_" + "004";
                    }
            } catch (Exception ex) {
                result = "ERR_" + "001";
            }

        } else {
            result = "ERR_" + "002";
        }

        return result;
    }

    /**
     * Runs the same read and prefix test as decryptCSV without decrypting anything. It returns
     * true when the text before the first NUL starts with the first 11 characters of
     * externalHeaderEncCSV, and false on a mismatch or any read or decode error.
     */
    private static boolean checkIfSeemsEncryptedCSV(String fileName){

        // We compare with only this part of the complete header (just to recognize a valid Q-ID CSV)
        String stampheaderEncCSV = externalHeaderEncCSV.substring(0,11);

        File file = new File(fileName);
        byte[] data = new byte[(int) file.length()];
        try {
            // convert file into array of bytes
            DataInputStream dis = new DataInputStream(new FileInputStream(file));
            dis.readFully(data);
            dis.close();
        } catch (Exception ex) {
            return false;
        }

        // Finding the index of the first occurrence of the 0 char (end of data if missing)
        int terminatorPos = data.length;
        for (int i=0; i<data.length; i++) {
            if(data[i] == '\0'){
                terminatorPos = i;
                break;
            }
        }

        try {
            if(new String(data, 0, terminatorPos, "UTF-8").startsWith(stampheaderEncCSV)) {

                return true;

            } else {
                return false;
            }

        } catch (Exception ex) {
            return false;
        }
    }



    /**
     * Lists each stored card that has at least one filled shared key and lets the user pick one.
     * The pick fills targetView with that key, or opens getSharedKeyFromCard when the card has
     * several. Cards that fail to load are logged and left out, and with none listed a toast says
     * no shared key was found. The three lists stay in step because they are only added to
     * together.
     */
    private static void getPasswordFromCard(EditText targetView, Activity activity){

        final EditText et = targetView;
        final Activity act = activity;

        ArrayList<String> listOfCards = new ArrayList<String>();
        ArrayList<Integer> listOfIcons = new ArrayList<Integer>();
        ArrayList<String> listOfCardFiles = new ArrayList<String>();

        listOfCards.clear();
        listOfIcons.clear();
        listOfCardFiles.clear();
        CardType tmpCard;

        ArrayList<String> allCards = CardOper.getCardsFileNames(activity.getApplicationContext());

        int numOfSharedKeys;

        for(int i=0; i<allCards.size(); i++){
            try {
                String file = allCards.get(i);
                tmpCard = CardOper.loadTheCard(file, CardOper.LOADCARD_MODE_FULL, activity.getApplicationContext());

                if((numOfSharedKeys = CardOper.searchSharedKeyOnCard(tmpCard, CardOper.ONLY_FILLED_SHAREDKEYS)) > 0) {

                    // If there are more then one sharedkey field filled then the card label
                    // must reports how many sharedkeys are present on that card
                    if(numOfSharedKeys>1) {
                        // A card with 3 filled keys is listed as its description, two spaces and
                        // [3]; a card with one key shows only its description.
                        listOfCards.add(tmpCard.description + "  ["+String.valueOf(numOfSharedKeys)+"]" );
                    } else {
                        listOfCards.add(tmpCard.description);
                    }

                    listOfIcons.add(GraphicsClass.getDrawableId(tmpCard.iconResource,R.drawable.class, activity.getApplicationContext()));
                    listOfCardFiles.add(file);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        if(listOfCardFiles.size()!=0) {
            IconAndTextListAdapter cardsAdapter = new IconAndTextListAdapter(act, listOfCards, listOfIcons);

            AlertDialog.Builder dlg = new AlertDialog.Builder(act);

            dlg.setTitle("Select a card:");
            dlg.setAdapter(cardsAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dInterface, int which) {
                    try {
                        CardType selectedCard;
                        // The chosen card is loaded again from its file when picked, and its keys
                        // are counted again.
                        String file = listOfCardFiles.get(which);
                        selectedCard = CardOper.loadTheCard(file, CardOper.LOADCARD_MODE_FULL, act.getApplicationContext());
                        int numOfSHaredKey = CardOper.searchSharedKeyOnCard(selectedCard, CardOper.ONLY_FILLED_SHAREDKEYS);
                        // If sharedkeys are more the one then a selection dialog must appear
                        if (numOfSHaredKey > 1) {
                            getSharedKeyFromCard(selectedCard, et, act);
                        } else {
                            et.setText(CardOper.getFirstSharedKeyFromCard(selectedCard));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Show the chooser dialog
            dlg.show();
        } else {
            CustomToast.show(act, R.string.impexp_nosharedkeyfound, CustomToast.TOAST_YELLOW, Toast.LENGTH_SHORT);
        }


    }


    // This will fired when card contains more then a SharedKey field
    public static void getSharedKeyFromCard(CardType card, EditText et, Activity activity){

        // Shows the filled SHAREDKEY fields of card with masked values and puts the chosen key,
        // unmasked, into et. passArrayKeys and passArrayLabels are filled together, so one list
        // position indexes both.
        selectPassDialog = new Dialog(activity.getApplicationContext());

        AlertDialog.Builder builder = new AlertDialog.Builder( activity);
        builder.setTitle("Select a shared key from this card:");

        ListView lv = new ListView( activity.getApplicationContext() );

        final ArrayList<String> passArrayKeys = new ArrayList<String>();
        final ArrayList<String> passArrayLabels = new ArrayList<String>();

        int i;
        for (i = 0; i < card.fields.size(); i++) {
            if(card.fields.get(i).intLabel.equals("SHAREDKEY") && !card.fields.get(i).content.equals("")) {
                passArrayKeys.add(card.fields.get(i).content);
                // Only the first two chars of the key are shown
                char[] maskedKey = card.fields.get(i).content.toCharArray();
                // Characters from index 2 onward become asterisks, so secret shows as se****,
                // while keys of one or two characters are shown whole.
                for (int j = 2; j < maskedKey.length; j++) {
                    maskedKey[j] = '*';
                }
                passArrayLabels.add(card.fields.get(i).label + " : " + String.valueOf(maskedKey));
            }
        }

        // Create a simple adapter which will hold your listView content
        ArrayAdapter adapter = new ArrayAdapter<String>(activity.getApplicationContext(), android.R.layout.simple_list_item_1, passArrayLabels) {
            // Each row's text is set to black after the default row is built.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView =(TextView) view.findViewById(android.R.id.text1);

                textView.setTextColor(Color.BLACK);
                // Generate ListView Item using TextView
                return view;
            }
        };

        // Set the adapter to want your listView to hold as its data.
        lv.setAdapter ( adapter );

        builder.setView(lv);
        // The built dialog is kept in the static field so the item listener below can dismiss it
        // once a key is picked.
        selectPassDialog = builder.create();

        selectPassDialog.show();

        // When the user do a choice the selection dialog disappears and the selected password
        // is put on the editing box..
        lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick ( AdapterView<?> parent, View view, int position, long id ) {
                selectPassDialog.dismiss();
                et.setText(passArrayKeys.get(position));
            }
        } );
    }


    // Convert special characters to entities
    private static String convertCharToEntities(String text){

        // Replaces comma, double quote, line feed and carriage return with their entities; for
        // example Hi, Bob followed by a line feed becomes Hi&#44; Bob&#10;.
        String result = text.replace(",", commaEntity);
        result = result.replace("\"", quotemarkEntity);
        result = result.replace("\n", linefeedEntity);
        result = result.replace("\r", carriageEntity);

        return result;

    }


    // Convert entities special characters to chars
    private static String convertEntitiesToChar(String text){

        // Undoes convertCharToEntities and then deletes every carriage return, so CRLF ends up as
        // LF: a&#13;&#10;b becomes a, CR, LF, b and then a, LF, b.
        String result = text.replace(commaEntity, ",");
        result = result.replace(quotemarkEntity, "\"");
        result = result.replace(linefeedEntity, "\n");
        result = result.replace(carriageEntity, "\r");
        // CarriageEntities alone must be deleted (we accept only LF and CRLF)
        result = result.replace("\r", "");

        return result;

    }


}
