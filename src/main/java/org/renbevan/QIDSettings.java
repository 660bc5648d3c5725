/*
 * Holds the app settings as public fields with defaults and stores them as one XML document in a
 * private internal file. loadSettings reads the whole file as UTF-8, walks it with a pull parser
 * and overwrites each field whose tag it finds, while saveSettings writes every field back under
 * the same tag names and replaces the file. Free-text fields are Java-escaped on save and
 * unescaped on load. The sync user, password and expiry date go through CryptoOper encode and
 * decode with a key read from an internal file plus GlobalVar.KK, and pwdsymbols is kept in
 * radix-64 form. Two static readers pull out just the hint or pwderrs without needing an instance.
 */
package org.renbevan;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import it.gt50.CryptoOper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.lang.StringEscapeUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A field whose tag is absent from the file keeps its initializer value after loadSettings, so
 * these initializers are also the defaults for a file written before a tag existed.
 */
public class QIDSettings {
	
	// file name used for the encrypted hint
	public static String encryptedHintFilename = "hint.enc";
	// data declaration

	// these are either set by action or loaded and saved by loadSettings and saveSettings
    public long	   autolocktimeout 	= 300;
    public boolean autolock 		= true;
    public boolean autosync			= false;
    public boolean autoclosewithpowerbutt = false;
    public boolean pwderrscheck  = true;
    public int pwderrs = 5;
    
    public String name 				= "";
    public String surname 			= "";
    public String email 			= "";
    public String hint 				= "";
    public String qidusername 		= "";
    public String qidemail 			= "";
    public String qidpassword 		= "";
    public String syncuser 			= "";
    public String syncpassword 		= "";
    public String syncexpirydate 	= "";
    public String lastsync 			= "";
    /**
     * NetOper fills this as device seconds minus NTP seconds: a device reading 1000 while the NTP
     * server reads 990 stores 10.
     */
    public long   lasttimedrift 	= 0;
    public String lastdriftcheck 	= "";
    public String appid = "";
    /**
     * Empty until loaded or saved; saveSettings swaps an empty value for the basic symbol set
     * before encoding, so a saved file always carries a non-empty set.
     */
    public String pwdsymbols = "";
    public boolean quitonbackground = false;
    
    
    // VARIOUS METHODS
    public boolean checkIfSettingsFileExists(Context mContext) {
    	// Same directory that openFileInput and openFileOutput use, so this tells whether load and
    	// save have a file to work on.
    	File settingsFile = new File (mContext.getFilesDir(), GlobalVar.settingsFileName );
    	return settingsFile.exists();
    }
    
    /**
     * Returns "" when the file is missing, has no hint tag, or fails to parse, because hintstr
     * starts as "" and both parse catches return "".
     */
    public static String loadHintFromSettings(Context mContext) {
    	String hintstr="";
    	String settingsFile="";
    	XmlPullParser xpp = Xml.newPullParser();
		try {
			FileInputStream fis = mContext.openFileInput(GlobalVar.settingsFileName);
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			int ch;
		    while( (ch = isr.read()) != -1) settingsFile += Character.toString((char)ch);
		    fis.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	try {
			xpp.setInput( new StringReader ( settingsFile ) );
		    int eventType = xpp.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		        if(eventType == XmlPullParser.START_TAG) {
		            // Reverses the escapeJava applied on save: a newline in the hint is stored as
		            // a backslash followed by n and comes back as a newline.
		            if (xpp.getName().equals("hint")) hintstr = StringEscapeUtils.unescapeJava(xpp.nextText());
		        }
		        eventType = xpp.next();
		    }
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		return hintstr;
    }

    /**
     * Returns -1 when the tag is absent or parsing fails, which callers can tell apart from any
     * count actually stored.
     */
    public static int loadPwderrsFromSettings(Context mContext) {
    	String settingsFile = "";
    	int pwderrs = -1;
    	XmlPullParser xpp = Xml.newPullParser();
		try {
			FileInputStream fis = mContext.openFileInput(GlobalVar.settingsFileName);
			int ch;
		    while( (ch = fis.read()) != -1) settingsFile += Character.toString((char)ch);
		    fis.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	try {
			xpp.setInput( new StringReader ( settingsFile ) );
		    int eventType = xpp.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		        if(eventType == XmlPullParser.START_TAG) {
		            if (xpp.getName().equals("pwderrs")) pwderrs = Integer.valueOf(xpp.nextText());
		        }
		        eventType = xpp.next();
		    }
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return -1;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		
		return pwderrs;
    }	
	
    /**
     * Only fields with a matching tag are changed. On a parse or read error it returns false, and
     * fields parsed before the error keep their new values. A missing file is ignored and leaves
     * the input empty.
     */
    public boolean loadSettings(Context mContext) {
    	String settingsFile = "";
    	XmlPullParser xpp = Xml.newPullParser();
		try {
            FileInputStream fis = mContext.openFileInput(GlobalVar.settingsFileName);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            int ch;
            while( (ch = isr.read()) != -1) settingsFile += Character.toString((char)ch);
            fis.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
			e.printStackTrace();
		}
    	
    	try {
			xpp.setInput( new StringReader ( settingsFile ) );
		    int eventType = xpp.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		        if(eventType == XmlPullParser.START_TAG) {
		            if (xpp.getName().equals("name")) name = StringEscapeUtils.unescapeJava(xpp.nextText());
		            if (xpp.getName().equals("surname")) surname = StringEscapeUtils.unescapeJava(xpp.nextText());
		            if (xpp.getName().equals("email")) email = StringEscapeUtils.unescapeJava(xpp.nextText());
		            if (xpp.getName().equals("hint")) hint = StringEscapeUtils.unescapeJava(xpp.nextText());
		            if (xpp.getName().equals("autolock")) autolock = Boolean.valueOf(xpp.nextText());
		            if (xpp.getName().equals("autolocktimeout")) autolocktimeout = Integer.valueOf(xpp.nextText());
		            if (xpp.getName().equals("autoclosewithpowerbutt")) autoclosewithpowerbutt = Boolean.valueOf(xpp.nextText());
		            if (xpp.getName().equals("pwderrscheck")) pwderrscheck = Boolean.valueOf(xpp.nextText());
		            if (xpp.getName().equals("pwderrs")) pwderrs = Integer.valueOf(xpp.nextText());
		            if (xpp.getName().equals("qidusername")) qidusername = xpp.nextText();
		            if (xpp.getName().equals("qidpassword")) qidpassword = xpp.nextText();
		            if (xpp.getName().equals("qidemail")) qidemail = xpp.nextText();
		            if (xpp.getName().equals("autosync")) autosync = Boolean.valueOf(xpp.nextText());
		            // An empty tag stays "" without calling the decoder, matching saveSettings,
		            // which writes an empty tag for an empty value. Otherwise the key file is
		            // reread and passed with GlobalVar.KK to JNIDecodeSetting, the counterpart of
		            // JNIEncodeSetting on save.
		            if (xpp.getName().equals("syncuser")) {syncuser = xpp.nextText();
		            	// decode only if not ""
		            	if (!syncuser.contentEquals("")) {
		            		byte[] tempKK = DataOper.loadInternalFile(DataOper.file_dbrrK, mContext);
		            		syncuser = CryptoOper.JNIDecodeSetting(syncuser,tempKK,GlobalVar.KK);
		            	} else syncuser = "";
		            }
		            if (xpp.getName().equals("syncpassword")) {syncpassword = xpp.nextText();
	            	// decode only if not ""
	            	if (!syncpassword.contentEquals("")) {
	            		byte[] tempKK = DataOper.loadInternalFile(DataOper.file_dbrrK, mContext);
	            		syncpassword = CryptoOper.JNIDecodeSetting(syncpassword,tempKK,GlobalVar.KK);
	            	} else syncpassword = "";
			        }
		            if (xpp.getName().equals("syncexpirydate")) {syncexpirydate = xpp.nextText();
	            	// decode only if not ""
	            	if (!syncexpirydate.contentEquals("")) {
	            		byte[] tempKK = DataOper.loadInternalFile(DataOper.file_dbrrK, mContext);
	            		syncexpirydate = CryptoOper.JNIDecodeSetting(syncexpirydate,tempKK,GlobalVar.KK);
	            	} else syncexpirydate = "";
			        }
		            // These plain fields are stored without escaping, so they are read back
		            // exactly as written.
		            if (xpp.getName().equals("lastsync")) lastsync = xpp.nextText();
		            if (xpp.getName().equals("lasttimedrift")) lasttimedrift = Long.valueOf(xpp.nextText());
		            if (xpp.getName().equals("lastdriftcheck")) lastdriftcheck = xpp.nextText();
		            if (xpp.getName().equals("appid")) appid = xpp.nextText();
		            if (xpp.getName().equals("pwdsymbols")) { 
		            	pwdsymbols = xpp.nextText();
		            	// The tag holds the radix-64 form of the UTF-8 bytes written on save. A
		            	// null decode falls back to the basic symbol set; otherwise the bytes are
		            	// turned back into text as UTF-8.
		            	byte[] pwdbyte = CryptoOper.JNIRadix64Decode(pwdsymbols);
		            	// use default pwd symbols if decoding failed
		            	if (pwdbyte==null) pwdsymbols=GlobalVar.CHARSET_BASICSYMBOLS.toString();
		            	// or use decoded pwd symbols
		            	else pwdsymbols = new String( pwdbyte, "UTF-8");
		            }
		            if (xpp.getName().equals("quitonbackground")) quitonbackground = Boolean.valueOf(xpp.nextText());
		        }
		        eventType = xpp.next();
		    }
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
    	return true;
    }

    /**
     * Every field is written whether or not it was loaded, so a fresh instance must call
     * loadSettings first, as NetOper does, or its defaults replace the stored values.
     */
    public boolean saveSettings(Context mContext) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        
    	// An app id is made only when none is set, so after the first save the stored id is loaded
    	// and kept on later saves.
    	if (appid.contentEquals("")) {
    		appid = GlobalVar.generateAppID();
    	}
    	
		try {
			serializer.setOutput(writer);
			// Indentation only adds whitespace between tags; the load loops act on START_TAG
			// events and read values with nextText, so the layout does not affect loading.
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	        // Declares UTF-8 and standalone in the XML header, matching the bytes written at the
	        // end and the UTF-8 reader in loadSettings.
	        serializer.startDocument("UTF-8", true);
	        serializer.startTag("", "settings");
	        serializer.startTag("", "name");
	        // The four free-text fields are Java-escaped here and unescaped on load; XML special
	        // characters such as ampersands are still escaped by the serializer itself.
	        serializer.text(StringEscapeUtils.escapeJava(name));
	        serializer.endTag("", "name");
	        serializer.startTag("", "surname");
	        serializer.text(StringEscapeUtils.escapeJava(surname));
	        serializer.endTag("", "surname");
	        serializer.startTag("", "email");
	        serializer.text(StringEscapeUtils.escapeJava(email));
	        serializer.endTag("", "email");
	        serializer.startTag("", "hint");
	        serializer.text(StringEscapeUtils.escapeJava(hint));
	        serializer.endTag("", "hint");
	        serializer.startTag("", "autolocktimeout");
	        serializer.text(String.valueOf(autolocktimeout));
	        serializer.endTag("", "autolocktimeout");
	        serializer.startTag("", "autoclosewithpowerbutt");
	        serializer.text(String.valueOf(autoclosewithpowerbutt));
	        serializer.endTag("", "autoclosewithpowerbutt");
	        serializer.startTag("", "autolock");
	        serializer.text(String.valueOf(autolock));
	        serializer.endTag("", "autolock");
	        serializer.startTag("", "autosync");
	        serializer.text(String.valueOf(autosync));
	        serializer.endTag("", "autosync");
	        serializer.startTag("", "pwderrscheck");
	        serializer.text(String.valueOf(pwderrscheck));
	        serializer.endTag("", "pwderrscheck");
	        serializer.startTag("", "pwderrs");
	        serializer.text(String.valueOf(pwderrs));
	        serializer.endTag("", "pwderrs");
	        serializer.startTag("", "qidusername");
	        serializer.text(qidusername);
	        serializer.endTag("", "qidusername");
	        serializer.startTag("", "qidemail");
	        serializer.text(qidemail);
	        serializer.endTag("", "qidemail");
	        serializer.startTag("", "qidpassword");
	        serializer.text(qidpassword);
	        serializer.endTag("", "qidpassword");
	        serializer.startTag("", "syncuser");
	        // only encode if not ""
	        if (!syncuser.contentEquals("")) {
	        	byte[] tempKK = DataOper.loadInternalFile(DataOper.file_dbrrK, mContext);
	        	serializer.text(CryptoOper.JNIEncodeSetting(syncuser,tempKK,GlobalVar.KK));
	        } else serializer.text("");
	        serializer.endTag("", "syncuser");
	        serializer.startTag("", "syncpassword");
	        // only encode if not ""
	        if (!syncpassword.contentEquals("")) {
	        	byte[] tempKK = DataOper.loadInternalFile(DataOper.file_dbrrK, mContext);
	        	serializer.text(CryptoOper.JNIEncodeSetting(syncpassword,tempKK,GlobalVar.KK));
	        } else serializer.text("");
	        serializer.endTag("", "syncpassword");
	        serializer.startTag("", "syncexpirydate");
	        // only encode if not ""
	        if (!syncexpirydate.contentEquals("")) {
	        	byte[] tempKK = DataOper.loadInternalFile(DataOper.file_dbrrK, mContext);
	        	serializer.text(CryptoOper.JNIEncodeSetting(syncexpirydate,tempKK,GlobalVar.KK));
	        } else serializer.text("");
	        serializer.endTag("", "syncexpirydate");
	        serializer.startTag("", "lastsync");
	        serializer.text(lastsync);
	        serializer.endTag("", "lastsync");
	        serializer.startTag("", "lasttimedrift");
	        serializer.text(String.valueOf(lasttimedrift));
	        serializer.endTag("", "lasttimedrift");
	        serializer.startTag("", "lastdriftcheck");
	        serializer.text(lastdriftcheck);
	        serializer.endTag("", "lastdriftcheck");
	        serializer.startTag("", "appid");
	        serializer.text(appid);
	        serializer.endTag("", "appid");
	        serializer.startTag("", "pwdsymbols");
	        // This also changes the field itself, so after saving the instance holds the default
	        // symbol set instead of an empty one.
	        if (pwdsymbols.isEmpty()) pwdsymbols = String.valueOf(GlobalVar.CHARSET_BASICSYMBOLS);
	        serializer.text(CryptoOper.JNIRadix64Encode(pwdsymbols.getBytes("UTF-8")));
	        serializer.endTag("", "pwdsymbols");
	        serializer.startTag("", "quitonbackground");
	        serializer.text(String.valueOf(quitonbackground));
	        serializer.endTag("", "quitonbackground");
	        serializer.endTag("", "settings");
	        // Any serializer failure returns false before the file is opened, leaving the existing
	        // settings file unchanged.
	        serializer.endDocument();		} catch (IllegalArgumentException e) {
			Log.e("SETTINGS XML CREATION PROBLEM",e.getMessage());
			e.printStackTrace();
			return false;
		} catch (IllegalStateException e) {
			Log.e("SETTINGS XML CREATION PROBLEM",e.getMessage());
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			Log.e("SETTINGS XML CREATION PROBLEM",e.getMessage());
			e.printStackTrace();
			return false;
		}
	    
	    
		try {
			// MODE_PRIVATE replaces the whole file, so no tags from the earlier version are left
			// behind.
			FileOutputStream fos = mContext.openFileOutput(GlobalVar.settingsFileName, Context.MODE_PRIVATE);
			// Written in UTF-8, as the header declares and as loading reads it.
			fos.write(writer.toString().getBytes("UTF-8"));
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e("SETTINGS SAVE PROBLEM",e.getMessage());
	    	return false;
		} catch (IOException e) {
			Log.e("SETTINGS SAVE PROBLEM",e.getMessage());
	    	return false;
		}
		
		return true;
    }

} // end of QIDSettings class
