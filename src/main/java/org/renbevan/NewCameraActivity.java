/*
 * Runs the back camera as a QR-code scanner and hands the first code it sees to a handler chosen
 * by DataOper.checkIfSQCode. Enrolment, premium-registration and mode-2 codes go to DataOper.
 * Authentication codes produce a TOTP or HOTP from a stored card. R codes sign a digest with a
 * stored AdES card's key and post the result to a server. K1 codes generate a key and CSR and save
 * the returned certificate as a new card. Detections arrive from the detector's processing thread
 * and are posted to the UI thread, where the barcodeScanned flag lets one code through at a time,
 * and stopAcquisitionMode and backToAcquisitionMode pause and resume camera and animation around
 * each handler.
 */
package org.renbevan;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import it.gt50.CryptoOper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.renbevan.types.CardType;
import org.renbevan.types.FieldType;
import org.renbevan.types.OTPType;
import org.xmlpull.v1.XmlPullParserException;

/*
 * NewCameraActivity:
 *
 * Camera activity that scans QR codes and acts on their content.
 */

public class NewCameraActivity extends Activity {

    /**
     * Set once per scan in the detection runnable and read again by doAuthentication,
     * doSQCodeRStuff and doSQCodeK1Stuff. doSQCodeK1Stuff overwrites it with its preamble-stripped
     * form.
     */
    private String dataBlob; // contains the Barcode/QRCODE text
    /**
     * Guards against handling several codes at once. It is set to true on the UI thread when a
     * code is taken. Only dialog buttons that resume scanning through backToAcquisitionMode set it
     * back to false; buttons that restart MainScreenActivity leave it set.
     */
    private boolean barcodeScanned = false;
    /**
     * Read by doSQCodeRStuff to choose between asking and signing. The yes button raises it only
     * for the length of its nested doSQCodeRStuff call, so each new R code starts by asking again.
     */
    private boolean signConfirmed = false; // the user said yes to signing the R code's document

    /**
     * Built for QR codes only and handed to cameraSource, which feeds it preview frames. Its
     * processor is where scanned codes enter the activity.
     */
    BarcodeDetector barcodeDetector;
    SurfaceView surfaceView;
    /**
     * Started once the preview surface exists and camera permission is held, stopped while a code
     * is handled or when the surface goes away, restarted by backToAcquisitionMode and released in
     * onDestroy.
     */
    CameraSource cameraSource;

    View scannerLayout;
    /**
     * The moving line inside scannerLayout. Its color also shows the scanning state and is
     * switched by stopAcquisitionMode and backToAcquisitionMode.
     */
    View scannerBar;

    /**
     * Null until the first layout pass creates it in onGlobalLayout. stopAcquisitionMode and
     * backToAcquisitionMode cancel and start it, so both depend on that layout pass having run.
     */
    ObjectAnimator animator;

    /**
     * Length in milliseconds of the vibration given when a code is taken.
     */
    private static int vibrationSmall = 100;
    private static int vibrationMedium = 200;
    private static int vibrationLong = 300;

    /**
     * One sweep of the scanner bar in one direction; with the reverse repeat, a full down-and-up
     * cycle takes twice this, 4000 ms.
     */
    private static int scannerBarSpeed = 2000; // ms

    /**
     * Font loaded from assets in onCreate and applied to the dialog texts built here; the K1
     * description dialog loads the same asset again on its own.
     */
    Typeface tf;

    /**
     * New AdES card assembled by doSQCodeK1Stuff. It is kept in a field so that the description
     * dialog's OK handler can finish and save it after doSQCodeK1Stuff has returned.
     */
    CardType card;

    /**
     * Card matched by doAuthentication. It is reloaded from its file before use and is read by the
     * TOTP dialog handlers after doAuthentication has returned.
     */
    CardType theCard;

    /**
     * Mode values compared with the result of DataOper.checkIfSQCode in the detection runnable. A
     * result that matches none of them and is not 2 falls through to showing the raw text.
     */
    static int SQCODE_S = 100;
    static int SQCODE_R = 600;
    static int SQCODE_E = 200;
    static int SQCODE_K1 = 700;
    static int SQCODE_AU = 201;
    static int SQCODE_U = 400;

    /**
     * Sets up the window and the camera pipeline, then registers three callbacks: the layout
     * listener that starts the scanner-bar animation, the surface callback that starts and stops
     * the camera, and the detector processor that dispatches scanned codes. Nothing is scanned
     * until the preview surface has been created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locked to portrait. Rotating would otherwise recreate the activity and rebuild the
        // camera and detector.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Keeps the display from sleeping while this window is shown, because scanning itself
        // involves no touch input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features must be requested before setContentView, so this call has to come before
        // the layout is inflated.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        GraphicsClass.setupActionBar(this);
        GraphicsClass.activityPreventScreenshot(this); // prevent screenshot

        // Inflates the views looked up below; findViewById calls made before this would return
        // null.
        setContentView(R.layout.activity_new_camera);

        // Preview target for cameraSource; its holder callback below starts and stops the camera.
        surfaceView = (SurfaceView) findViewById(R.id.camerapreview);
        tf = Typeface.createFromAsset(getAssets(), "fonts/futura_c.otf");

        scannerLayout = findViewById(R.id.scannerLayout);
        scannerBar = findViewById(R.id.scannerBar);

        // Stays null until the first global layout, because the sweep distance needs measured view
        // sizes.
        animator = null;

        // With formats limited to QR_CODE, other barcode types never reach the processor.
        barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        // Screen size in pixels, passed to the camera builder as a requested preview size.
        DisplayMetrics d = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(d);
        int screenX = d.widthPixels;
        int screenY = d.heightPixels;
        // Back camera with autofocus at a requested 15 frames per second. Each frame is passed to
        // barcodeDetector, whose processor is set further down.
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setAutoFocusEnabled(true)
                .setRequestedPreviewSize(640, 480)
                .setRequestedPreviewSize(screenX, screenY)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedFps(15.0f)
                .build();

        // Animate the scanner bar once the layout size is known
        scannerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call so the animator is created once. Global layout fires
                // again on later layout changes and would otherwise start extra animators.
                scannerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The sweep ends with the bar's top at the layout's bottom minus the bar's own
                // height, so the bar stays inside the layout. With a layout at y 100, height 800
                // and a bar 10 tall, the bar moves between 100 and 890.
                float newY = scannerLayout.getY() + scannerLayout.getHeight() - scannerBar.getHeight();
                animator = ObjectAnimator.ofFloat(scannerBar, "translationY", scannerLayout.getY(), newY);
                // REVERSE together with INFINITE repeats moves the bar down and back up without
                // end, easing at both ends through the accelerate-decelerate interpolator.
                animator.setRepeatMode(ValueAnimator.REVERSE);
                animator.setRepeatCount(ValueAnimator.INFINITE);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.setDuration(scannerBarSpeed);
                animator.start();
            }
        });

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // Returns without starting the camera when camera permission has not been
                    // granted. Nothing here requests the permission, so it must already be held
                    // when this activity opens.
                    if (ActivityCompat.checkSelfPermission(NewCameraActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // start needs a created surface, which is why it is called here and not in
                    // onCreate. An IOException from opening the camera is only logged.
                    cameraSource.start(holder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Size changes are ignored; the camera source keeps the preview size chosen at build
            // time.
            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Stops the preview when the surface goes away. The camera is released only in
                // onDestroy, so it can start again on the next surfaceCreated.
                cameraSource.stop();
            }
        });

        // Receives the results of each processed frame on the detector's own thread, not on the UI
        // thread.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // Frames with no QR code give an empty array and are ignored.
                final SparseArray<Barcode> qrcodes = detections.getDetectedItems();
                if (qrcodes.size() != 0) {
                    // Work is posted to the UI thread through scannerBar, because dialogs and
                    // views may only be touched there. A burst of frames can queue several of
                    // these runnables before the first one runs.
                    scannerBar.post(new Runnable() {
                        @Override
                        public void run() {
                            if (barcodeScanned) // a later frame of a code already taken
                                return;
                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            // A short vibration confirms that a code was taken.
                            vibrator.vibrate(vibrationSmall);

                            // Camera and animation stop before any handler runs, so no new frames
                            // are processed while its dialogs are up.
                            stopAcquisitionMode();

                            // Set before dispatching, so runnables already queued by later frames
                            // return at the top.
                            barcodeScanned = true;

                            // When several codes are in one frame, only the entry at index 0 of
                            // the array is handled.
                            dataBlob = qrcodes.valueAt(0).rawValue;

                            // The returned mode selects one branch below: one of the SQCODE
                            // constants, 2, or any other value for plain text.
                            int mode = DataOper.checkIfSQCode(dataBlob);

                            if (mode == SQCODE_E) { // E
                                // Enrolment, and premium registration below, are left entirely to
                                // DataOper, which receives this activity as context and the raw
                                // text. No dialog or rescan is set up here for them.
                                DataOper.doEnrollment(NewCameraActivity.this, dataBlob);
                            } else if (mode == SQCODE_AU) { // AU AUTHENTICATION
                                // The return value is ignored; doAuthentication shows its own
                                // dialogs.
                                doAuthentication();
                            } else if (mode == SQCODE_U) { // U
                                DataOper.doPremiumRegistration(NewCameraActivity.this, dataBlob);
                            } else if (mode == SQCODE_K1) { // K1
                                // The K1 and R handlers show their own dialogs and reset the guard
                                // themselves when they resume scanning.
                                doSQCodeK1Stuff();
                            } else if (mode == SQCODE_R) { // R
                                doSQCodeRStuff();
                            } else if (mode == SQCODE_S) { // S

                                // The S branch only reports that such a code was found. Its single
                                // button resets the guard and resumes scanning.
                                final Dialog SQCodeSdialog = new Dialog(NewCameraActivity.this);
                                SQCodeSdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                SQCodeSdialog.setContentView(R.layout.generic_info_dialog);
                                // Not cancelable, so the user can only leave through the button,
                                // which is what resets barcodeScanned.
                                SQCodeSdialog.setCancelable(false);

                                Button dismissButton = (Button) SQCodeSdialog.findViewById(R.id.buttonNo);
                                TextView InfoTextView = (TextView) SQCodeSdialog.findViewById(R.id.textEncDecMsg);
                                InfoTextView.setTypeface(tf);
                                InfoTextView.setTextSize(25.0f);
                                dismissButton.setTypeface(tf);
                                dismissButton.setTextSize(25.0f);

                                InfoTextView.setText(R.string.cameraactivity_sqcodesfound);
                                dismissButton.setText(R.string.cameraactivity_dismissdialog);

                                dismissButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        SQCodeSdialog.cancel();
                                        barcodeScanned = false;
                                        backToAcquisitionMode();
                                    }

                                });
                                SQCodeSdialog.show();

                            } else if (mode == 2) { // otpauth URI

                                // A false result from getOTPAUTHcode shows a not-supported message
                                // and resumes scanning. On true, no dialog is shown here and the
                                // guard is not reset.
                                if (DataOper.getOTPAUTHcode(dataBlob, NewCameraActivity.this) == false) {

                                    final Dialog infoDialog = new Dialog(NewCameraActivity.this);
                                    infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    infoDialog.setContentView(R.layout.generic_info_dialog);
                                    infoDialog.setCancelable(false);

                                    Button okButton = (Button) infoDialog.findViewById(R.id.buttonNo);
                                    TextView InfoTextView = (TextView) infoDialog.findViewById(R.id.textEncDecMsg);
                                    InfoTextView.setTypeface(tf);
                                    InfoTextView.setTextSize(25.0f);
                                    okButton.setTypeface(tf);
                                    okButton.setTextSize(25.0f);

                                    InfoTextView.setText(R.string.otpauth_notsupported);
                                    okButton.setText(R.string.ok);

                                    okButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            infoDialog.dismiss();
                                            barcodeScanned = false;
                                            backToAcquisitionMode();
                                        }

                                    });

                                    infoDialog.show();


                                }

                            } else {

                                // Any other text is shown in an editable field with two exits.
                                // Both cancel the dialog and bring MainScreenActivity forward.
                                final Dialog genericQRCodedialog = new Dialog(NewCameraActivity.this);
                                genericQRCodedialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                genericQRCodedialog.setContentView(R.layout.generic_qrcodecontent_dialog);
                                genericQRCodedialog.setCancelable(false);

                                Button copyToClipboardButton = (Button) genericQRCodedialog.findViewById(R.id.buttonCopyToClipboard);
                                Button exitButton = (Button) genericQRCodedialog.findViewById(R.id.buttonExit);
                                TextView titleTextView = (TextView) genericQRCodedialog.findViewById(R.id.textTitle);
                                EditText contentEditText = (EditText) genericQRCodedialog.findViewById(R.id.editQRCodeCont);

                                // The field only displays the code; neither button reads it back.
                                contentEditText.setText(dataBlob);
                                copyToClipboardButton.setTypeface(tf);
                                copyToClipboardButton.setTextSize(25.0f);
                                exitButton.setTypeface(tf);
                                exitButton.setTextSize(25.0f);
                                titleTextView.setTypeface(tf);
                                titleTextView.setTextSize(25.0f);

                                titleTextView.setText(R.string.cameraactivity_qrcodecontent);

                                copyToClipboardButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // Copies dataBlob itself, not the field's current text, so
                                        // edits made in the dialog are not what gets copied.
                                        DataOper.copyToClipboard(getApplicationContext(), dataBlob);
                                        CustomToast.show(NewCameraActivity.this, R.string.cardview_clipboardcopied, CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
                                        genericQRCodedialog.cancel();

                                        // Close everything and restart
                                        Intent intent = new Intent(getApplicationContext(), MainScreenActivity.class);
                                        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an
                                        // existing MainScreenActivity in the task, this one
                                        // included, instead of stacking a new copy on top.
                                        intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                });

                                exitButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        genericQRCodedialog.cancel();

                                        // Close everything and restart
                                        Intent intent = new Intent(getApplicationContext(), MainScreenActivity.class);
                                        intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }
                                });
                                genericQRCodedialog.show();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        cameraSource.release(); // the camera and its detector
        super.onDestroy();
    }

    /**
     * Handles an AU code. It finds the stored card matching the code's EID, UID and optional LID,
     * checks the code's end digest against that card's LID, and then shows a one-time password.
     * TOTP cards get a code from DataOper.doGenerateTOTP, with a confirmation step when it reports
     * an error. Other cards get an HOTP from the card's counter, which is advanced and saved.
     * Returns 0 on every path, and the caller ignores the result.
     */
    private int doAuthentication() {

        // Values read from the scanned text by key. LID may be absent, and that switches the
        // matching rule below.
        String EID = CardOper.getValueFromCardBuffer(dataBlob, "EID");
        String EDE = CardOper.getValueFromCardBuffer(dataBlob, "EDE");
        String UID = CardOper.getValueFromCardBuffer(dataBlob, "UID");
        String LID = CardOper.getValueFromCardBuffer(dataBlob, "LID");

        // get all strings from cards folder
        ArrayList<String> theList = CardOper.getCardsFileNames(this.getApplicationContext());

        // Load all the cards one by one...
        int resultIndex = 0;
        // cardFound is set only when the identifiers match and the digest check passes. Once it is
        // true, later files are still loaded but no longer compared.
        boolean cardFound = false;
        String errorMsg = null;
        // Each card file is loaded in full; a file that throws while loading is logged and
        // skipped.
        for (int i = 0; i < theList.size(); i++) {
            try {
                String iCardFileName = theList.get(i);

                CardType cardtmp = CardOper.loadTheCard(iCardFileName, CardOper.LOADCARD_MODE_FULL, this.getApplicationContext());

                if (cardFound == false) {
                    // With LID present in the code, the card must match all three identifiers,
                    // compared ignoring case, and the digest is checked using the code's LID.
                    if (LID != null) { // If LID is Present, use it for search...
                        if (cardtmp.otp.UID.equalsIgnoreCase(UID) && cardtmp.otp.EID.equalsIgnoreCase(EID)
                                && cardtmp.otp.LID.equalsIgnoreCase(LID)) {

                            if (checkSQCodeAUhash(dataBlob, LID))
                                cardFound = true;
                            else
                                errorMsg = getString(R.string.cameraactivity_authcodeinvalid);
                            // resultIndex is set on any identifier match while cardFound is still
                            // false, whether the digest passed or not. After a failed digest the
                            // loop goes on, so a later match with a valid digest can still set
                            // cardFound, and errorMsg then goes unused.
                            resultIndex = i;
                        }
                    } else { // otherwise match on EID and UID, checking with the card's LID

                        // Without LID, EID and UID select the card, and the digest is checked with
                        // the LID stored on that card.
                        if (cardtmp.otp.EID.equalsIgnoreCase(EID) && cardtmp.otp.UID.equalsIgnoreCase(UID)) {

                            if (checkSQCodeAUhash(dataBlob, cardtmp.otp.LID))
                                cardFound = true;
                            else
                                errorMsg = getString(R.string.cameraactivity_authcodeinvalid);
                            resultIndex = i;
                        }
                    }
                }
            } catch (XmlPullParserException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        // No valid match: errorMsg separates a digest failure from the case where no card matched
        // at all.
        if (cardFound == false) {

            final Dialog dialoginf = new Dialog(this);
            dialoginf.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialoginf.setContentView(R.layout.generic_info_dialog);
            // Not cancelable, so the user leaves through the button, which restarts
            // MainScreenActivity.
            dialoginf.setCancelable(false);

            Button okButton = (Button) dialoginf.findViewById(R.id.buttonNo);
            TextView InfoTextView = (TextView) dialoginf.findViewById(R.id.textEncDecMsg);

            InfoTextView.setTypeface(tf);
            InfoTextView.setTextSize(25.0f);
            okButton.setTypeface(tf);
            okButton.setTextSize(25.0f);

            if (errorMsg == null) {
                // Literal text used when no card matched the identifiers; a digest failure shows
                // the string resource held in errorMsg instead.
                InfoTextView.setText("No associated account found!");
            } else {
                InfoTextView.setText(errorMsg);
            }
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Close everything and restart
                    Intent intent = new Intent(getApplicationContext(), MainScreenActivity.class);
                    intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    dialoginf.cancel();
                }
            });
            dialoginf.show();
            return 0;
        } else {//We have to do authentication code from the related card...

            this.theCard = new CardType();
            try {
                // The matched card is read from its file again rather than taken from the loop. If
                // loading throws, theCard stays the empty CardType created on the line above.
                this.theCard = CardOper.loadTheCard(theList.get(resultIndex), CardOper.LOADCARD_MODE_FULL, this.getApplicationContext());
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // OPR selects TOTP; any other value takes the HOTP path in the else branch.
            if (this.theCard.otp.OPR.equals(OTPType.OPR_TOTP)) {
                // generate the TOTP

                String newTOTP = DataOper.doGenerateTOTP(NewCameraActivity.this, this.theCard);

                // doGenerateTOTP returns either the code or an error string containing _ERR. For
                // the error form, field 1 of a split on colons is shown as the question, so
                // "X_ERR:Clock off:more" displays "Clock off" with yes and no buttons.
                if (newTOTP.contains("_ERR")) {

                    String totpdata[] = newTOTP.split(":");

                    final Dialog totpYestimeShiftingMsg = new Dialog(NewCameraActivity.this);
                    totpYestimeShiftingMsg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    totpYestimeShiftingMsg.setContentView(R.layout.generic_yesno_dialog);
                    totpYestimeShiftingMsg.setCancelable(false);

                    Button yesButton = (Button) totpYestimeShiftingMsg.findViewById(R.id.buttonOk);
                    Button noButton = (Button) totpYestimeShiftingMsg.findViewById(R.id.buttonNo);
                    TextView InfoTextView = (TextView) totpYestimeShiftingMsg.findViewById(R.id.textEncDecMsg);

                    InfoTextView.setTypeface(tf);
                    InfoTextView.setTextSize(25.0f);
                    yesButton.setTypeface(tf);
                    yesButton.setTextSize(25.0f);
                    noButton.setTypeface(tf);
                    noButton.setTextSize(25.0f);

                    InfoTextView.setText(totpdata[1]);
                    yesButton.setText(R.string.yes);
                    noButton.setText(R.string.no);

                    // Yes computes a code anyway with CryptoOper.JNIOTPTGen from the card's OLN
                    // and SEE, with SEE converted from hex to Base64 first. The code is shown
                    // beside a QR image of the payload built by
                    // DataOper.createQRCodeNextOTPString.
                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            totpYestimeShiftingMsg.cancel();

                            final Dialog dialog = new Dialog(NewCameraActivity.this);
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.setContentView(R.layout.otp_dialog_with_qrcode);
                            dialog.setCancelable(false);

                            Button okButton = (Button) dialog.findViewById(R.id.buttonNo);
                            TextView topTextView = (TextView) dialog.findViewById(R.id.textMessage);
                            TextView userMsg = (TextView) dialog.findViewById(R.id.textUserMsg);
                            TextView usr = (TextView) dialog.findViewById(R.id.textUsr);
                            TextView passMsg = (TextView) dialog.findViewById(R.id.TextPassMsg);
                            TextView pass = (TextView) dialog.findViewById(R.id.textPass);
                            ImageView imageView = (ImageView) dialog.findViewById(R.id.imageQRCode);

                            topTextView.setTypeface(tf);
                            topTextView.setTextSize(25.0f);
                            userMsg.setTypeface(tf);
                            userMsg.setTextSize(20.0f);
                            passMsg.setTypeface(tf);
                            passMsg.setTextSize(20.0f);
                            usr.setTypeface(tf);
                            usr.setTextSize(30.0f);
                            pass.setTypeface(tf);
                            pass.setTextSize(30.0f);
                            okButton.setTypeface(tf);
                            okButton.setTextSize(25.0f);

                            // Qid: here OTP generated..
                            String OTP = CryptoOper.JNIOTPTGen(NewCameraActivity.this.theCard.otp.OLN, CryptoOper.JNIHexToB64(NewCameraActivity.this.theCard.otp.SEE), 0);
                            topTextView.setText("");
                            usr.setText(NewCameraActivity.this.theCard.otp.UID);
                            pass.setText(OTP);

                            // QR code for the generated OTP
                            String qrcode_value = DataOper.createQRCodeNextOTPString(theCard, OTP);

                            // encodeAsBitmap turns the QR payload into the image shown next to the
                            // code.
                            Bitmap bitmap = GraphicsClass.encodeAsBitmap(qrcode_value);
                            imageView.setImageBitmap(bitmap);

                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    dialog.cancel();

                                    // Close everything and restart
                                    Intent intent = new Intent(getApplicationContext(), MainScreenActivity.class);
                                    intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });

                            dialog.show();
                            // Tapping the code or the user id copies that view's text to the
                            // clipboard under the label QID_TEXT and confirms with a toast; the
                            // same pair of listeners appears in each OTP dialog.
                            pass.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TextView t = (TextView) v;
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("QID_TEXT", t.getText().toString());
                                    clipboard.setPrimaryClip(clip);
                                    CustomToast.show(NewCameraActivity.this, R.string.cameraactivity_otpcopied, CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
                                }
                            });
                            usr.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    TextView t = (TextView) v;
                                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                    ClipData clip = ClipData.newPlainText("QID_TEXT", t.getText().toString());
                                    clipboard.setPrimaryClip(clip);
                                    CustomToast.show(NewCameraActivity.this, R.string.cameraactivity_usercopied, CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
                                }
                            });

                        }
                    });

                    // No ends the flow without a code and returns to MainScreenActivity.
                    noButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            totpYestimeShiftingMsg.cancel();

                            // Close everything and restart
                            Intent intent = new Intent(getApplicationContext(), MainScreenActivity.class);
                            intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });
                    totpYestimeShiftingMsg.show();
                    // Returning here stops the plain TOTP dialog below from also being shown.
                    return 0;

                }

                // No error from doGenerateTOTP: the value it returned is the code shown.
                final Dialog dialog = new Dialog(NewCameraActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.otp_dialog);
                dialog.setCancelable(false);

                Button okButton = (Button) dialog.findViewById(R.id.buttonNo);
                TextView topTextView = (TextView) dialog.findViewById(R.id.textMessage);
                TextView userMsg = (TextView) dialog.findViewById(R.id.textUserMsg);
                TextView usr = (TextView) dialog.findViewById(R.id.textUsr);
                TextView passMsg = (TextView) dialog.findViewById(R.id.TextPassMsg);
                TextView pass = (TextView) dialog.findViewById(R.id.textPass);
                ImageView imageView = (ImageView) dialog.findViewById(R.id.imageQRCode);

                topTextView.setTypeface(tf);
                topTextView.setTextSize(25.0f);
                userMsg.setTypeface(tf);
                userMsg.setTextSize(20.0f);
                passMsg.setTypeface(tf);
                passMsg.setTextSize(20.0f);
                usr.setTypeface(tf);
                usr.setTextSize(30.0f);
                pass.setTypeface(tf);
                pass.setTextSize(30.0f);
                okButton.setTypeface(tf);
                okButton.setTextSize(25.0f);

                topTextView.setText("");
                usr.setText(this.theCard.otp.UID);
                // newTOTP is shown exactly as returned, and the same value goes into the QR
                // payload below.
                pass.setText(newTOTP);

                // QR code for the generated OTP
                String qrcode_value = DataOper.createQRCodeNextOTPString(theCard, newTOTP);

                Bitmap bitmap = GraphicsClass.encodeAsBitmap(qrcode_value);
                imageView.setImageBitmap(bitmap);


                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.cancel();

                        // Close everything and restart
                        Intent intent = new Intent(getApplicationContext(), MainScreenActivity.class);
                        intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });

                dialog.show();
                pass.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView t = (TextView) v;
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("QID_TEXT", t.getText().toString());
                        clipboard.setPrimaryClip(clip);
                        CustomToast.show(NewCameraActivity.this, R.string.cameraactivity_otpcopied, CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
                    }
                });
                usr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView t = (TextView) v;
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("QID_TEXT", t.getText().toString());
                        clipboard.setPrimaryClip(clip);
                        CustomToast.show(NewCameraActivity.this, R.string.cameraactivity_usercopied, CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
                    }
                });
            } else { // if !(TOTP)
                // HOTP path. The card is loaded once more, into cardB, whose counter OIC is both
                // the input to JNIOTPHGen and the value that is then advanced and saved.
                try {

                    CardType cardB = CardOper.loadTheCard(theList.get(resultIndex), CardOper.LOADCARD_MODE_FULL, this.getApplicationContext());

                    // The code is computed from the current counter before it is advanced. With
                    // OIC at 5, this shows the code for 5 and stores 6, so the next scan uses 6.
                    String OTP = CryptoOper.JNIOTPHGen(cardB.otp.OLN, CryptoOper.JNIHexToB64(cardB.otp.SEE), cardB.otp.OIC);

                    // advance the HOTP counter and store it
                    cardB.otp.OIC += 1;
                    // The counter is saved before the dialog is built. Any exception in this
                    // block, whether from loading, generating or saving, is caught below and no
                    // dialog is shown.
                    CardOper.saveTheCard(theList.get(resultIndex), cardB, this.getApplicationContext());

                    final Dialog dialog = new Dialog(this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.otp_dialog);
                    dialog.setCancelable(false);

                    Button okButton = (Button) dialog.findViewById(R.id.buttonNo);
                    TextView topTextView = (TextView) dialog.findViewById(R.id.textMessage);
                    TextView userMsg = (TextView) dialog.findViewById(R.id.textUserMsg);
                    TextView usr = (TextView) dialog.findViewById(R.id.textUsr);
                    TextView passMsg = (TextView) dialog.findViewById(R.id.TextPassMsg);
                    TextView pass = (TextView) dialog.findViewById(R.id.textPass);
                    ImageView imageView = (ImageView) dialog.findViewById(R.id.imageQRCode);

                    topTextView.setTypeface(tf);
                    topTextView.setTextSize(25.0f);
                    userMsg.setTypeface(tf);
                    userMsg.setTextSize(20.0f);
                    passMsg.setTypeface(tf);
                    passMsg.setTextSize(20.0f);
                    usr.setTypeface(tf);
                    usr.setTextSize(30.0f);
                    pass.setTypeface(tf);
                    pass.setTextSize(30.0f);
                    okButton.setTypeface(tf);
                    okButton.setTextSize(25.0f);

                    usr.setText(cardB.otp.UID);
                    pass.setText(OTP);
                    topTextView.setText("");

                    // QR code for the generated OTP
                    String qrcode_value = DataOper.createQRCodeNextOTPString(cardB, OTP);

                    Bitmap bitmap = GraphicsClass.encodeAsBitmap(qrcode_value);
                    imageView.setImageBitmap(bitmap);

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Close everything and restart
                            Intent intent = new Intent(getApplicationContext(), MainScreenActivity.class);
                            intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                            dialog.cancel();
                        }
                    });

                    dialog.show();
                    pass.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView t = (TextView) v;
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("QID_TEXT", t.getText().toString());
                            clipboard.setPrimaryClip(clip);
                            CustomToast.show(NewCameraActivity.this, R.string.cameraactivity_otpcopied, CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
                        }
                    });
                    usr.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView t = (TextView) v;
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("QID_TEXT", t.getText().toString());
                            clipboard.setPrimaryClip(clip);
                            CustomToast.show(NewCameraActivity.this, R.string.cameraactivity_usercopied, CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
                        }
                    });
                } catch (Exception e) {
                    // Logged only; when this block throws, no dialog is built.
                    e.printStackTrace();
                }
            }
            return 0;
        }
    }

    /**
     * Handles an R code in two passes. The first pass parses the code, finds the matching AdES
     * card and asks the user to confirm signing, naming the code's label. The yes button raises
     * signConfirmed and calls this method again. That second pass repeats the parsing and lookup,
     * signs the DIG value with the card's private key, and posts the Base64 signature to an https
     * address built from the URL field. A server ERR of 0 counts as signed. Returns 0 on every
     * path.
     */
    private int doSQCodeRStuff() {

        // These stay null when the try block throws; in that case fatalError routes to the
        // bad-code dialog before any of them is used.
        String b64EncodedToBeSigned = null;
        String strEndingPoint = null;

        String inSEID = null;
        String inSLID = null;
        String inSUID = null;
        String inSKID = null;

        String inTID = null;
        String inLBL = null;
        boolean fatalError = false;

        // Missing fields surface here. URLDecoder.decode on a null URL, or building a String from
        // null bytes, throws NullPointerException, and the multi-catch turns that into fatalError.
        try {

            // now pick SEID SLID SUID SKID
            inSEID = CardOper.getValueFromCardBuffer(dataBlob, "EID");
            // EID, LID, UID and KID identify the signing card for findAdESCard.
            inSLID = CardOper.getValueFromCardBuffer(dataBlob, "LID");
            inSUID = CardOper.getValueFromCardBuffer(dataBlob, "UID");
            inSKID = CardOper.getValueFromCardBuffer(dataBlob, "KID");

            inTID = CardOper.getValueFromCardBuffer(dataBlob, "TID");

            strEndingPoint = CardOper.getValueFromCardBuffer(dataBlob, "URL");
            // The URL arrives percent-encoded; for example, %2F decodes to a slash. The scheme is
            // prepended later.
            strEndingPoint = URLDecoder.decode(strEndingPoint, "UTF-8");

            inLBL = CardOper.getValueFromCardBuffer(dataBlob, "LBL");
            // LBL is Base64 of UTF-8 text; the decoded label is inserted into the confirmation
            // question.
            byte[] baLBLBytes = CryptoOper.JNIB64Decode(inLBL);
            inLBL = new String(baLBLBytes, "UTF-8");

            String inFLA = CardOper.getValueFromCardBuffer(dataBlob, "FLA");

            // DIG stays in Base64 until the signing pass decodes it.
            b64EncodedToBeSigned = CardOper.getValueFromCardBuffer(dataBlob, "DIG");

        } catch (UnsupportedEncodingException | NullPointerException | IllegalArgumentException e) { // also a field missing or not readable
            e.printStackTrace();
            fatalError = true;
        }

        if (fatalError == false) {

            // findAdESCard returns the file name of the card matching these identifiers, or null
            // when none does.
            String findCardRet = DataOper.findAdESCard(getApplicationContext(), inSEID, inSUID, inSLID, inSKID);

            if (findCardRet == null) {

                final Dialog infoDialog = new Dialog(NewCameraActivity.this);
                infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                infoDialog.setContentView(R.layout.generic_info_dialog);
                infoDialog.setCancelable(false);

                Button okButton = (Button) infoDialog.findViewById(R.id.buttonNo);
                TextView InfoTextView = (TextView) infoDialog.findViewById(R.id.textEncDecMsg);
                InfoTextView.setTypeface(tf);
                InfoTextView.setTextSize(25.0f);
                okButton.setTypeface(tf);
                okButton.setTextSize(25.0f);

                InfoTextView.setText(R.string.cameraactivity_nocardforsign);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        infoDialog.dismiss();
                        barcodeScanned = false;
                        backToAcquisitionMode();
                    }

                });

                infoDialog.show();
            } else { // Card Found...

                CardType tmpCard = new CardType();

                boolean noEx = false;

                try {
                    // noEx becomes true only when loadTheCard returns. Any exception leaves it
                    // false and tmpCard as an empty card, which leads to the cannot-load dialog.
                    tmpCard = CardOper.loadTheCard(findCardRet, CardOper.LOADCARD_MODE_FULL, getApplicationContext());
                    noEx = true;
                } catch (Exception e) {
                }

                if (noEx == false) {
                    final Dialog infoDialog = new Dialog(this);
                    infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    infoDialog.setContentView(R.layout.generic_info_dialog);
                    infoDialog.setCancelable(false);

                    Button okButton = (Button) infoDialog.findViewById(R.id.buttonNo);
                    TextView InfoTextView = (TextView) infoDialog.findViewById(R.id.textEncDecMsg);
                    InfoTextView.setTypeface(tf);
                    InfoTextView.setTextSize(25.0f);
                    okButton.setTypeface(tf);
                    okButton.setTextSize(25.0f);

                    // A matching card file was found but could not be loaded; the button resumes
                    // scanning.
                    InfoTextView.setText(R.string.cameraactivity_cannotloadadescard);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            infoDialog.dismiss();
                            barcodeScanned = false;
                            backToAcquisitionMode();
                        }
                    });

                    infoDialog.show();
                } else if (signConfirmed == false) {
                    // ask the user before signing, showing the document's label
                    final Dialog yesNoDialog = new Dialog(this);
                    yesNoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    yesNoDialog.setContentView(R.layout.generic_yesno_dialog);
                    yesNoDialog.setCancelable(false);

                    Button yesButton = (Button) yesNoDialog.findViewById(R.id.buttonOk);
                    Button noButton = (Button) yesNoDialog.findViewById(R.id.buttonNo);
                    TextView InfoTextView = (TextView) yesNoDialog.findViewById(R.id.textEncDecMsg);
                    InfoTextView.setTypeface(tf);
                    InfoTextView.setTextSize(25.0f);
                    yesButton.setTypeface(tf);
                    yesButton.setTextSize(25.0f);
                    noButton.setTypeface(tf);
                    noButton.setTextSize(25.0f);

                    // getString with a format argument inserts the decoded label into the
                    // confirmation text.
                    InfoTextView.setText(getString(R.string.cameraactivity_signconfirm, inLBL));

                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            yesNoDialog.dismiss();
                            // The flag is raised just for the nested call, which redoes the
                            // parsing and card lookup and then takes the signing branch. Lowering
                            // it afterwards makes the next R code ask again. Any dialog the nested
                            // call shows is already up when the flag drops.
                            signConfirmed = true;
                            doSQCodeRStuff();
                            signConfirmed = false;
                        }
                    });

                    noButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // No returns to MainScreenActivity without signing.
                            yesNoDialog.dismiss();

                            Intent intent = new Intent(NewCameraActivity.this, MainScreenActivity.class);
                            intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    });

                    yesNoDialog.show();
                } else {
                    // sign the digest with the card's key and send it back

                    byte[] baBytes2Sign = CryptoOper.JNIB64Decode(b64EncodedToBeSigned);

                    // Output buffer of 2048 bytes for the signature. JNISignDigest reports the
                    // number of bytes it wrote in iaSignatureLen[0]. A 2048-bit RSA signature, for
                    // example, uses 256 of them.
                    byte[] baSignature = new byte[2048];
                    int[] iaSignatureLen = new int[1];

                    // Signs with the card's stored private key, key type and key length. ret 0
                    // means success; any other value is appended to the failure message shown to
                    // the user.
                    int ret = CryptoOper.JNISignDigest(baBytes2Sign, tmpCard.ades.PrivateKey, tmpCard.ades.KeyType, tmpCard.ades.KeyLen, baSignature, iaSignatureLen);
                    if (ret == 0) { // SUCCESS!!!


                        // Trims the signature to its reported length; with 256 reported, bytes 0
                        // to 255 are copied.
                        byte[] baSignedDigest = new byte[iaSignatureLen[0]];
                        System.arraycopy(baSignature, 0, baSignedDigest, 0, iaSignatureLen[0]);
                        String b64SignedDigest = CryptoOper.JNIB64Encode(baSignedDigest);

                        if (b64SignedDigest != null) {

                            // Connectivity is checked before any request. When offline, a message
                            // is shown and its button resumes scanning.
                            boolean canContinue = true;
                            //Simple check if internet available now

                            if (NetOper.isNetworkAvailable(getApplicationContext()) == false) {
                                final Dialog infoDialog = new Dialog(NewCameraActivity.this);
                                infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                infoDialog.setContentView(R.layout.generic_info_dialog);
                                infoDialog.setCancelable(false);

                                Button okButton = (Button) infoDialog.findViewById(R.id.buttonNo);
                                TextView InfoTextView = (TextView) infoDialog.findViewById(R.id.textEncDecMsg);
                                InfoTextView.setTypeface(tf);
                                InfoTextView.setTextSize(25.0f);
                                okButton.setTypeface(tf);
                                okButton.setTextSize(25.0f);

                                InfoTextView.setText(R.string.cameraactivity_noconnectivity);

                                okButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        infoDialog.dismiss();
                                        barcodeScanned = false;
                                        backToAcquisitionMode();
                                    }

                                });

                                infoDialog.show();

                                // Skips the request; the offline dialog is already showing.
                                canContinue = false;
                            }
                            if (canContinue) {

                                strEndingPoint = "https://" + strEndingPoint;
                                URL mURLToPOST = null;

                                HttpURLConnection urlConnection = null;

                                // permitAll lifts StrictMode's thread checks, including the one
                                // that rejects network access on the main thread. This code runs
                                // on the UI thread, from a posted runnable or a click, and the
                                // request below runs there too, bounded by the timeouts that
                                // follow.
                                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                                StrictMode.setThreadPolicy(policy);
                                try {
                                    mURLToPOST = new URL(strEndingPoint);
                                    urlConnection = (HttpURLConnection) mURLToPOST.openConnection();
                                    // Read timeout of 10 s and connect timeout of 15 s; exceeding
                                    // either throws into the catch below.
                                    urlConnection.setReadTimeout(10000);
                                    urlConnection.setConnectTimeout(15000);
                                    // POST with output enabled, so the form body can be written
                                    // before the reply is read.
                                    urlConnection.setRequestMethod("POST");
                                    urlConnection.setDoInput(true);
                                    urlConnection.setDoOutput(true);

                                    HashMap<String, String> postVars = new HashMap<String, String>();
                                    // The signature is sent as the form field signed_hash.
                                    // getPostDataString URL-encodes it, so the Base64 characters
                                    // +, / and = become %2B, %2F and %3D.
                                    postVars.put("signed_hash", b64SignedDigest);

                                    OutputStream os = urlConnection.getOutputStream();
                                    BufferedWriter writer = new BufferedWriter(
                                            new OutputStreamWriter(os, "UTF-8"));
                                    writer.write(getPostDataString(postVars));

                                    writer.flush();
                                    writer.close();
                                    os.close();

                                    urlConnection.connect();

                                    // A Scanner with the \\A delimiter returns the whole response
                                    // body as one token. An empty body throws
                                    // NoSuchElementException, which the catch below reports as a
                                    // connection problem.
                                    String strAnswer = new java.util.Scanner(urlConnection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                                    String inError = CardOper.getValueFromCardBuffer(strAnswer, "ERR");

                                    // Only an ERR equal to 0, ignoring case, counts as signed, and
                                    // that dialog returns to MainScreenActivity. Any other value
                                    // is appended to the server error text, and that dialog
                                    // resumes scanning.
                                    if (inError.equalsIgnoreCase("0")) {

                                        final Dialog infoDialog = new Dialog(this);
                                        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        infoDialog.setContentView(R.layout.generic_info_dialog);
                                        infoDialog.setCancelable(false);

                                        Button okButton = (Button) infoDialog.findViewById(R.id.buttonNo);
                                        TextView InfoTextView = (TextView) infoDialog.findViewById(R.id.textEncDecMsg);
                                        InfoTextView.setTypeface(tf);
                                        InfoTextView.setTextSize(25.0f);
                                        okButton.setTypeface(tf);
                                        okButton.setTextSize(25.0f);

                                        InfoTextView.setText(R.string.cameraactivity_docsigned);

                                        okButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                infoDialog.dismiss();

                                                Intent intent = new Intent(NewCameraActivity.this, MainScreenActivity.class);
                                                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                            }

                                        });

                                        infoDialog.show();
                                    } else {
                                        final Dialog infoDialog = new Dialog(this);
                                        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        infoDialog.setContentView(R.layout.generic_info_dialog);
                                        infoDialog.setCancelable(false);

                                        Button okButton = (Button) infoDialog.findViewById(R.id.buttonNo);
                                        TextView InfoTextView = (TextView) infoDialog.findViewById(R.id.textEncDecMsg);
                                        InfoTextView.setTypeface(tf);
                                        InfoTextView.setTextSize(25.0f);
                                        okButton.setTypeface(tf);
                                        okButton.setTextSize(25.0f);

                                        InfoTextView.setText(getString(R.string.cameraactivity_serveradeserror) + inError);

                                        okButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                infoDialog.dismiss();
                                                barcodeScanned = false;
                                                backToAcquisitionMode();
                                            }

                                        });

                                        infoDialog.show();
                                    }

                                } catch (Exception ex) { // SOMETHING'S GONE WRONG. TRY AGAIN

                                    // Any exception, from building the URL through reading the
                                    // reply, ends here. It is shown as a connection problem with a
                                    // button that resumes scanning.
                                    final Dialog dialogInfo = new Dialog(this);
                                    dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialogInfo.setContentView(R.layout.generic_info_dialog);
                                    dialogInfo.setCancelable(false);

                                    Button okButton = (Button) dialogInfo.findViewById(R.id.buttonNo);
                                    TextView infoTextView = (TextView) dialogInfo.findViewById(R.id.textEncDecMsg);
                                    infoTextView.setTypeface(tf);
                                    infoTextView.setTextSize(25.0f);
                                    okButton.setTypeface(tf);
                                    okButton.setTextSize(25.0f);

                                    infoTextView.setText(R.string.cameraactivity_connectionproblem);

                                    okButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            dialogInfo.dismiss();
                                            barcodeScanned = false;
                                            backToAcquisitionMode();
                                        }
                                    });
                                    dialogInfo.show();

                                }
                            }
                        } else {
                            final Dialog infoDialog = new Dialog(this);
                            infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            infoDialog.setContentView(R.layout.generic_info_dialog);
                            infoDialog.setCancelable(false);

                            Button okButton = (Button) infoDialog.findViewById(R.id.buttonNo);
                            TextView InfoTextView = (TextView) infoDialog.findViewById(R.id.textEncDecMsg);
                            InfoTextView.setTypeface(tf);
                            InfoTextView.setTextSize(25.0f);
                            okButton.setTypeface(tf);
                            okButton.setTextSize(25.0f);

                            InfoTextView.setText(R.string.cameraactivity_noconnectivity);

                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    infoDialog.dismiss();
                                    barcodeScanned = false;
                                    backToAcquisitionMode();
                                }

                            });

                            infoDialog.show();

                        }
                    } else {
                        final Dialog infoDialog = new Dialog(this);
                        infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        infoDialog.setContentView(R.layout.generic_info_dialog);
                        infoDialog.setCancelable(false);

                        Button okButton = (Button) infoDialog.findViewById(R.id.buttonNo);
                        TextView InfoTextView = (TextView) infoDialog.findViewById(R.id.textEncDecMsg);
                        InfoTextView.setTypeface(tf);
                        InfoTextView.setTextSize(25.0f);
                        okButton.setTypeface(tf);
                        okButton.setTextSize(25.0f);

                        // The native return code is appended to the message. This dialog returns
                        // to MainScreenActivity instead of resuming the scan.
                        InfoTextView.setText(getString(R.string.cameraactivity_digestsignfail) + String.valueOf(ret));

                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                infoDialog.dismiss();

                                // CLOSE EVERTYTHING AND FORCE MAINSCREEN RESTART
                                Intent intent = new Intent(NewCameraActivity.this, MainScreenActivity.class);
                                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }

                        });

                        infoDialog.show();

                    }
                }
            }
        } else {
            // fatalError from parsing: the code is reported as malformed and scanning resumes.
            final Dialog infoDialog = new Dialog(this);
            infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            infoDialog.setContentView(R.layout.generic_info_dialog);
            infoDialog.setCancelable(false);

            Button okButton = (Button) infoDialog.findViewById(R.id.buttonNo);
            TextView InfoTextView = (TextView) infoDialog.findViewById(R.id.textEncDecMsg);
            InfoTextView.setTypeface(tf);
            InfoTextView.setTextSize(25.0f);
            okButton.setTypeface(tf);
            okButton.setTextSize(25.0f);

            InfoTextView.setText(R.string.cameraactivity_badsqcoder);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    infoDialog.dismiss();
                    barcodeScanned = false;
                    backToAcquisitionMode();
                }

            });

            infoDialog.show();

        }
        return 0;
    }

    /**
     * Handles a K1 code. It reads the subject fields, key length and target URL, generates a
     * private key and CSR from 64 random bytes, and posts the CSR with the serial number. On an
     * accepted answer it builds an AdES card holding the key, certificate and expiry, which is
     * saved after the user gives it a description. Missing or empty fields end in the bad-code
     * dialog; being offline, server errors and exceptions end in dialogs that resume scanning.
     * Returns 0 on every path.
     */
    private int doSQCodeK1Stuff() {

        // Set by a parsing exception or by any required field found empty; this flag alone decides
        // whether key generation runs.
        boolean dataErrorExistsBOOL = false;

        Toast.makeText(getApplicationContext(), "SQCode K1!!", Toast.LENGTH_SHORT).show();

        // The stripped text replaces dataBlob, so every read below sees the code without its
        // preamble.
        dataBlob = DataOper.stripPreamble(dataBlob, true);

        // random seed for the key generation
        SecureRandom secrand = new SecureRandom();
        // 64 bytes from SecureRandom, passed to the key generator as its seed.
        byte[] baRandomSeed = new byte[64];
        secrand.nextBytes(baRandomSeed);

        // KLB is read as text here and parsed inside the try block.
        String inKLB = CardOper.getValueFromCardBuffer(dataBlob, "KLB");
        int keyLen = 0;
        // CNT, EID, LID and UID are read outside the try block and checked below for null or
        // empty.
        String inCNT = CardOper.getValueFromCardBuffer(dataBlob, "CNT");
        String inEID = CardOper.getValueFromCardBuffer(dataBlob, "EID");
        String inLID = CardOper.getValueFromCardBuffer(dataBlob, "LID");
        String inUID = CardOper.getValueFromCardBuffer(dataBlob, "UID");

        String inKID = "";

        // These start as empty strings. After a successful try, each holds decoded text and is
        // never null, so later only emptiness is checked.
        String inSTA = "";
        String inLOC = "";
        String inORG = "";
        String inOUN = "";
        String inTTL = "";
        String inCNA = "";
        String inGNA = "";
        String inSNA = "";
        String inEMA = "";
        String inSNU = "";
        String inEKU = "";

        String inURL = null;
        boolean fatalError = false;

        try {
            // KLB holds the key length as decimal text. A missing or non-numeric value throws
            // NumberFormatException, a subclass of IllegalArgumentException, which the multi-catch
            // handles. For example, "2048" gives 2048, while "" throws.
            keyLen = Integer.valueOf(inKLB);

            // STA through EMA are each Base64 of UTF-8 text and are decoded the same way.
            inSTA = CardOper.getValueFromCardBuffer(dataBlob, "STA");
            byte[] baSTAbytes = CryptoOper.JNIB64Decode(inSTA);
            inSTA = new String(baSTAbytes, StandardCharsets.UTF_8);

            inLOC = CardOper.getValueFromCardBuffer(dataBlob, "LOC");
            byte[] baLOCbytes = CryptoOper.JNIB64Decode(inLOC);
            inLOC = new String(baLOCbytes, StandardCharsets.UTF_8);

            inORG = CardOper.getValueFromCardBuffer(dataBlob, "ORG");
            byte[] baORGbytes = CryptoOper.JNIB64Decode(inORG);
            inORG = new String(baORGbytes, StandardCharsets.UTF_8);

            inOUN = CardOper.getValueFromCardBuffer(dataBlob, "OUN");
            byte[] baOUNbytes = CryptoOper.JNIB64Decode(inOUN);
            inOUN = new String(baOUNbytes, StandardCharsets.UTF_8);

            inTTL = CardOper.getValueFromCardBuffer(dataBlob, "TTL");
            byte[] baTTLbytes = CryptoOper.JNIB64Decode(inTTL);
            inTTL = new String(baTTLbytes, StandardCharsets.UTF_8);

            inCNA = CardOper.getValueFromCardBuffer(dataBlob, "CNA");
            byte[] baCNAbytes = CryptoOper.JNIB64Decode(inCNA);
            inCNA = new String(baCNAbytes, StandardCharsets.UTF_8);

            inGNA = CardOper.getValueFromCardBuffer(dataBlob, "GNA");
            byte[] baGNAbytes = CryptoOper.JNIB64Decode(inGNA);
            inGNA = new String(baGNAbytes, StandardCharsets.UTF_8);

            inSNA = CardOper.getValueFromCardBuffer(dataBlob, "SNA");
            byte[] baSNAbytes = CryptoOper.JNIB64Decode(inSNA);
            inSNA = new String(baSNAbytes, StandardCharsets.UTF_8);

            inEMA = CardOper.getValueFromCardBuffer(dataBlob, "EMA");
            byte[] baEMAbytes = CryptoOper.JNIB64Decode(inEMA);
            inEMA = new String(baEMAbytes, StandardCharsets.UTF_8);

            // KID, SNU and EKU are kept as read, without Base64 decoding.
            inKID = CardOper.getValueFromCardBuffer(dataBlob, "KID");

            inSNU = CardOper.getValueFromCardBuffer(dataBlob, "SNU");
            inEKU = CardOper.getValueFromCardBuffer(dataBlob, "EKU");

            inURL = CardOper.getValueFromCardBuffer(dataBlob, "URL");
            inURL = URLDecoder.decode(inURL, "UTF-8");
        } catch (UnsupportedEncodingException | NullPointerException | IllegalArgumentException e) { // also a field missing or not readable
            e.printStackTrace();
            fatalError = true;
            dataErrorExistsBOOL = true;
        }

        // These checks run only when parsing succeeded; after an exception the error flag is
        // already set.
        if (fatalError == false) {
            //check if not null or empty
            if (inEID == null || inEID.contentEquals("")) {
                dataErrorExistsBOOL = true;
            }
            if (inLID == null || inLID.contentEquals("")) {
                dataErrorExistsBOOL = true;
            }
            if (inUID == null || inUID.contentEquals("")) {
                dataErrorExistsBOOL = true;
            }
            // A KLB of 0 is rejected the same way as a missing field.
            if (keyLen == 0) {
                dataErrorExistsBOOL = true;
            }
            if (inCNT == null || inCNT.contentEquals("")) {
                dataErrorExistsBOOL = true;
            }
            // These come from new String and so are never null here; only empty decoded text is
            // rejected.
            if (inSTA.contentEquals("")) {
                dataErrorExistsBOOL = true;
            }
            if (inLOC.contentEquals("")) {
                dataErrorExistsBOOL = true;
            }
            if (inORG.contentEquals("")) {
                dataErrorExistsBOOL = true;
            }
            if (inOUN.contentEquals("")) {
                dataErrorExistsBOOL = true;
            }
            if (inTTL.contentEquals("")) {
                dataErrorExistsBOOL = true;
            }
            if (inCNA.contentEquals("")) {
                dataErrorExistsBOOL = true;
            }
            if (inGNA.contentEquals("")) {
                dataErrorExistsBOOL = true;
            }
            if (inSNA.contentEquals("")) {
                dataErrorExistsBOOL = true;
            }
            if (inEMA.contentEquals("")) {
                dataErrorExistsBOOL = true;
            }
            if (inSNU == null || inSNU.contentEquals("")) {
                dataErrorExistsBOOL = true;
            }
            if (inEKU == null || inEKU.contentEquals("")) {
                dataErrorExistsBOOL = true;
            }
            if (inURL == null || inURL.contentEquals("")) {
                dataErrorExistsBOOL = true;
            }
            if (inKID == null || inKID.contentEquals("")) {
                dataErrorExistsBOOL = true;
            }

        }

        if (dataErrorExistsBOOL == false) {

            // create key and CSR
            byte[] ba_CSR_bytes = new byte[64000];
            int[] iaLen = new int[1];

            // JNIGenKeyAndCSR returns the private key as a string and writes the CSR into the
            // 64000-byte buffer, with its length in iaLen[0]. Only that prefix is copied out.
            String strPrivateKey = CryptoOper.JNIGenKeyAndCSR(keyLen, baRandomSeed, inCNT, inSTA, inLOC, inORG, inOUN, inTTL, inCNA, inGNA, inSNA, inEMA, inSNU,
                    inEKU, ba_CSR_bytes, iaLen);
            byte[] csr_bytes = new byte[iaLen[0]];
            System.arraycopy(ba_CSR_bytes, 0, csr_bytes, 0, iaLen[0]);

            // The CSR bytes are read as UTF-8 text for the csr form field.
            String strCSR = new String(csr_bytes, StandardCharsets.UTF_8);
            if (fatalError == true) {
                final Dialog infoDialog = new Dialog(this);
                infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                infoDialog.setContentView(R.layout.generic_info_dialog);
                infoDialog.setCancelable(false);

                Button okButton = (Button) infoDialog.findViewById(R.id.buttonOk);
                TextView InfoTextView = (TextView) infoDialog.findViewById(R.id.textEncDecMsg);
                InfoTextView.setTypeface(tf);
                InfoTextView.setTextSize(25.0f);
                okButton.setTypeface(tf);
                okButton.setTextSize(25.0f);

                InfoTextView.setText(R.string.cameraactivity_badsqcodek1);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        infoDialog.dismiss();
                        barcodeScanned = false;
                        backToAcquisitionMode();
                    }

                });
                infoDialog.show();

            } else {

                // The request is sent only when the network is available; otherwise a message is
                // shown and scanning resumes.
                if (NetOper.isNetworkAvailable(getApplicationContext())) {
                    // the certificate is requested online

                    inURL = "https://" + inURL;
                    URL mURLToPOST = null;
                    HttpURLConnection urlConnection = null;

                    // Same StrictMode relaxation as in doSQCodeRStuff, because this also runs on
                    // the UI thread.
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);

                    try {

                        mURLToPOST = new URL(inURL);
                        urlConnection = (HttpURLConnection) mURLToPOST.openConnection();
                        // Same 10 s read and 15 s connect timeouts as the signing request.
                        urlConnection.setReadTimeout(10000);
                        urlConnection.setConnectTimeout(15000);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);

                        //PREPARE POST Variables
                        HashMap<String, String> postVars = new HashMap<String, String>();
                        // Two form fields, csr and serial. getPostDataString joins them with & in
                        // HashMap iteration order, giving either csr=...&serial=... or the
                        // reverse.
                        postVars.put("csr", strCSR);
                        postVars.put("serial", inSNU);

                        OutputStream os = urlConnection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(getPostDataString(postVars));

                        writer.flush();
                        writer.close();
                        os.close();

                        urlConnection.connect();
                        // Reads the whole reply as one string, as in doSQCodeRStuff; an empty body
                        // throws into the catch below.
                        String strresp = new java.util.Scanner(urlConnection.getInputStream(), "UTF-8").useDelimiter("\\A").next();

                        // We have to parse the resulting string and retrieve ERR, EXPDATE and CERTIFICATE
                        String ERR = CardOper.getValueFromCardBuffer(strresp, "ERR");
                        String EXPDATE = CardOper.getValueFromCardBuffer(strresp, "EXPIRY");
                        String certificate = CardOper.getValueFromCardBuffer(strresp, "CRT");

                        // Both ALREADY and 0 in ERR lead to card creation; any other value is
                        // appended to the server error text in the else branch.
                        if (ERR.contentEquals("ALREADY") || ERR.contentEquals("0")) {

                            // Assigned to the field because the OK handler below reads it after
                            // this method has returned.
                            card = new CardType();
                            // name stays empty, and description starts as the UID until the user
                            // types one.
                            card.name = "";
                            card.description = inUID;
                            card.iconResource = "icn_card_key";
                            card.categoryId = CardStructure.CardAdES;
                            card.type = "AdES";

                            // The card gets the UserID, URL and Note field types from the standard
                            // list.
                            ArrayList<FieldType> fieldsTypes = CardStructure.initFieldsTypes();

                            // canonical fields
                            card.fields.add(CardStructure.getFieldByNameLabel("UserID", fieldsTypes));
                            card.fields.add(CardStructure.getFieldByNameLabel("URL", fieldsTypes));
                            card.fields.add(CardStructure.getFieldByNameLabel("Note", fieldsTypes));

                            // The card carries no OTP data: an OTPType built from empty strings,
                            // zeros and false fills that slot.
                            card.otp = new OTPType("", 0, 0, "", "", "", "", "", "", 0, false);
                            // exist marks the ades section as filled in.
                            card.ades.exist = true;
                            card.ades.EID = inEID;
                            card.ades.UID = inUID;
                            card.ades.LID = inLID;
                            card.ades.URL = inURL;
                            card.ades.FLA = "";
                            card.ades.KeyLen = keyLen;
                            // EXPIRY from the reply is stored as given.
                            card.ades.ExpDate = EXPDATE;
                            // KeyType is set to RSA here; no field of the code is read for it.
                            // doSQCodeRStuff later passes KeyType and KeyLen, together with this
                            // key, to JNISignDigest.
                            card.ades.KeyType = "RSA";
                            card.ades.KID = inKID;
                            card.ades.Certificate = certificate;
                            // The private key returned by JNIGenKeyAndCSR is stored on the card,
                            // and signing reads it from there.
                            card.ades.PrivateKey = strPrivateKey;

                            final Dialog dialogInput = new Dialog(NewCameraActivity.this);
                            dialogInput.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialogInput.setContentView(R.layout.enrollment_desc_input_dialog);
                            dialogInput.setCancelable(false);

                            final Button okdButton = (Button) dialogInput.findViewById(R.id.buttonNo);
                            final Button cancdButton = (Button) dialogInput.findViewById(R.id.ButtonCancel);
                            final EditText editDEsc = (EditText) dialogInput.findViewById(R.id.editTextServDesc);
                            final TextView msgsrv = (TextView) dialogInput.findViewById(R.id.textMessage);

                            // The field starts empty, while the card's description keeps the UID
                            // default until the user types a replacement.
                            editDEsc.setText("");

                            editDEsc.setSelectAllOnFocus(true);
                            editDEsc.clearFocus();
                            editDEsc.requestFocus();
                            // Opens the keyboard when the dialog appears, aimed at the description
                            // field focused just above.
                            dialogInput.setOnShowListener(new DialogInterface.OnShowListener() {

                                @Override
                                public void onShow(DialogInterface arg0) {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(editDEsc, InputMethodManager.SHOW_IMPLICIT);
                                }
                            });

                            // Same font asset as tf, loaded again for this dialog.
                            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/futura_c.otf");
                            msgsrv.setTypeface(typeface);
                            msgsrv.setTextSize(25.0f);
                            okdButton.setTypeface(typeface);
                            okdButton.setTextSize(25.0f);
                            cancdButton.setTypeface(typeface);
                            cancdButton.setTextSize(25.0f);

                            // Cancel discards the card without writing any file and returns to
                            // MainScreenActivity.
                            cancdButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogInput.dismiss();
                                    CustomToast.show(NewCameraActivity.this, R.string.cameraactivity_nocardwascreated, CustomToast.TOAST_RED, Toast.LENGTH_SHORT);

                                    // CLOSE EVERTYTHING AND FORCE MAINSCREEN RESTART
                                    Intent intent = new Intent(NewCameraActivity.this, MainScreenActivity.class);
                                    intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });

                            okdButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // An empty description shows a warning and leaves the dialog
                                    // open.
                                    if ((editDEsc.getText().toString().length() == 0) || editDEsc.getText().toString().equals("")) {
                                        CustomToast.show(NewCameraActivity.this, R.string.cardcreation_enterdesc, CustomToast.TOAST_RED, Toast.LENGTH_SHORT);

                                    } else {
                                        dialogInput.dismiss();

                                        // Non-empty input replaces the UID default; text equal to
                                        // it is left as it is.
                                        if (!editDEsc.getText().toString().contentEquals(card.description)) {
                                            card.description = editDEsc.getText().toString();
                                        }

                                        // getNextCardFileName chooses the file the new card is
                                        // written to. A save that returns false or throws
                                        // UnsupportedEncodingException gives the problem toast;
                                        // either way MainScreenActivity is brought forward.
                                        String cardFileName = CardOper.getNextCardFileName(getApplicationContext());

                                        boolean cardSaveStatus = false;
                                        try {
                                            cardSaveStatus = CardOper.saveTheCard(cardFileName, card, getApplicationContext());
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                        if (cardSaveStatus == false) {
                                            CustomToast.show(NewCameraActivity.this, R.string.cardcreation_problemsave, CustomToast.TOAST_RED, Toast.LENGTH_SHORT);
                                        } else {
                                            CustomToast.show(NewCameraActivity.this, R.string.cardcreation_cardsaved, CustomToast.TOAST_GREEN, Toast.LENGTH_SHORT);
                                        }

                                        // CLOSE EVERTYTHING AND FORCE MAINSCREEN RESTART
                                        Intent intent = new Intent(NewCameraActivity.this, MainScreenActivity.class);
                                        intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                    }

                                }
                            });
                            dialogInput.show();

                            //else certificate error..
                        } else {
                            final Dialog infoDialog = new Dialog(this);
                            infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            infoDialog.setContentView(R.layout.generic_info_dialog);
                            infoDialog.setCancelable(false);

                            Button okButton = (Button) infoDialog.findViewById(R.id.buttonNo);
                            TextView InfoTextView = (TextView) infoDialog.findViewById(R.id.textEncDecMsg);
                            InfoTextView.setTypeface(tf);
                            InfoTextView.setTextSize(25.0f);
                            okButton.setTypeface(tf);
                            okButton.setTextSize(25.0f);

                            // Any ERR other than ALREADY or 0 is appended to the server error
                            // text, and the button resumes scanning.
                            InfoTextView.setText(getResources().getString(R.string.cameraactivity_serveradeserror) + ERR);

                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    infoDialog.dismiss();
                                    barcodeScanned = false;
                                    backToAcquisitionMode();
                                }

                            });

                            infoDialog.show();
                        }
                    } catch (Exception ex) {// SOMETHING'S GONE WRONG. TRY AGAIN

                        // Exceptions from building the URL through parsing the reply end here,
                        // reported as a connection problem.
                        final Dialog dialogInfo = new Dialog(this);
                        dialogInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialogInfo.setContentView(R.layout.generic_info_dialog);
                        dialogInfo.setCancelable(false);

                        Button okButton = (Button) dialogInfo.findViewById(R.id.buttonNo);
                        TextView infoTextView = (TextView) dialogInfo.findViewById(R.id.textEncDecMsg);
                        infoTextView.setTypeface(tf);
                        infoTextView.setTextSize(25.0f);
                        okButton.setTypeface(tf);
                        okButton.setTextSize(25.0f);

                        infoTextView.setText(R.string.cameraactivity_connectionproblem);

                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                dialogInfo.dismiss();
                                barcodeScanned = false;
                                backToAcquisitionMode();
                            }
                        });
                        dialogInfo.show();
                    }

                } else {

                    final Dialog infoDialog = new Dialog(this);
                    infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    infoDialog.setContentView(R.layout.generic_info_dialog);
                    infoDialog.setCancelable(false);

                    final Button okButton = (Button) infoDialog.findViewById(R.id.buttonNo);
                    TextView InfoTextView = (TextView) infoDialog.findViewById(R.id.textEncDecMsg);
                    InfoTextView.setTypeface(tf);
                    InfoTextView.setTextSize(25.0f);
                    okButton.setTypeface(tf);
                    okButton.setTextSize(25.0f);

                    InfoTextView.setText(R.string.cameraactivity_noconnectivity);

                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            infoDialog.dismiss();
                            barcodeScanned = false;
                            backToAcquisitionMode();
                        }
                    });
                    infoDialog.show();
                }
            }
        } else {

            // Parsing failures and empty required fields share this bad-code dialog, whose button
            // resumes scanning.
            final Dialog infoDialog = new Dialog(this);
            infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            infoDialog.setContentView(R.layout.generic_info_dialog);
            infoDialog.setCancelable(false);

            final Button okButton = (Button) infoDialog.findViewById(R.id.buttonNo);
            TextView InfoTextView = (TextView) infoDialog.findViewById(R.id.textEncDecMsg);
            InfoTextView.setTypeface(tf);
            InfoTextView.setTextSize(25.0f);
            okButton.setTypeface(tf);
            okButton.setTextSize(25.0f);

            InfoTextView.setText(R.string.cameraactivity_badsqcodek1);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    infoDialog.dismiss();
                    barcodeScanned = false;
                    backToAcquisitionMode();
                }
            });

            infoDialog.show();
        }
        return 0;
    }

    // Computes SHA256(SHA256(body) + LID) and the digest carried at the end of the code;
    // the code is accepted only when both digests match.
    private boolean checkSQCodeAUhash(String inSQCode, String LID) {

        // Two forms of the text are used: the stripped one gives the body that is hashed, and the
        // unstripped input gives the digest at its end.
        String toBeChecked = inSQCode.toString();

        try {
            toBeChecked = DataOper.stripPreamble(toBeChecked.toString(), true);

            // getEndB64SHA256 yields the Base64 digest at the end of the code, for example 44
            // characters for a padded 32-byte value. That many characters are cut from the end of
            // the stripped text.
            String b64EndDigest = DataOper.getEndB64SHA256(inSQCode.toString());
            int digLen = b64EndDigest.length();

            // For example, a stripped text of 120 characters ending in a 44-character digest
            // leaves a 76-character body to hash.
            toBeChecked = toBeChecked.substring(0, toBeChecked.length() - digLen);

            // First round: SHA-256 over the UTF-8 bytes of the body.
            byte[] baDataToCheckHMAC = CryptoOper.baCalculateSHA256(toBeChecked.getBytes("UTF-8"));

            //s1+LID
            byte[] baLID = LID.getBytes("UTF-8");
            // Input to the second round: the 32-byte first digest followed by the LID's UTF-8
            // bytes, so a 6-byte LID gives 38 bytes. LID must not be null; a NullPointerException
            // here is not caught by this method.
            byte[] baDigestAndLID = new byte[baDataToCheckHMAC.length + baLID.length];

            System.arraycopy(baDataToCheckHMAC, 0, baDigestAndLID, 0, baDataToCheckHMAC.length);
            System.arraycopy(baLID, 0, baDigestAndLID, baDataToCheckHMAC.length, baLID.length);

            byte[] baComputedDigest = CryptoOper.baCalculateSHA256(baDigestAndLID);
            // The end digest is decoded from Base64 so that Arrays.equals compares raw bytes.
            byte[] baSHA256Digest = CryptoOper.JNIB64Decode(DataOper.getEndB64SHA256(inSQCode.toString()));

            // Arrays.equals is false for arrays of different lengths as well as for differing
            // bytes.
            return Arrays.equals(baComputedDigest, baSHA256Digest);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        // An encoding exception gives false, the same result as a mismatch.
        return false;
    }

    /**
     * Resumes scanning: resets the bar's color, restarts the camera on the existing preview
     * surface and starts the bar animation again. Every caller shown sets barcodeScanned to false
     * first, so the next detection is handled. A failed camera start is only logged.
     */
    public void backToAcquisitionMode() {
        try {
            scannerBar.setBackgroundColor(Color.parseColor("#aae3001a"));// AA for transparency 00 to FF from transparent to not
            cameraSource.start(surfaceView.getHolder());
            animator.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses scanning when a code is taken: changes the bar's color, stops camera frames and
     * cancels the animation, which leaves the bar where it was.
     */
    public void stopAcquisitionMode() {
        scannerBar.setBackgroundColor(Color.parseColor("#aa00d97e"));
        cameraSource.stop();
        animator.cancel();
    }

    /**
     * Builds a form-encoded body with each key and value URL-encoded as UTF-8 and the pairs joined
     * by &. For a single entry serial mapped to "A B", the result is serial=A+B. Entry order
     * follows HashMap iteration, and URLEncoder does not accept null keys or values.
     */
    private static String getPostDataString(HashMap<String, String> params)
            throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        // first suppresses the separator before the first pair, so no leading & appears.
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            // URLEncoder turns spaces into + and writes characters outside letters, digits and a
            // few marks as %XX escapes of their UTF-8 bytes.
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
