/*
 * Stores each card as an encrypted XML file in the app's internal file area, and reads, lists,
 * searches and changes those files. To save, getXmlFromCard turns a CardType into XML, the storage
 * key is obtained by decrypting GlobalVar._dbrrk with GlobalVar.KK, and the encrypted bytes go to
 * DataOper.saveInternalFile. Loading runs the same steps in reverse, then parses the XML with
 * KXmlParser in LIGHT mode (summary values) or FULL mode (every value). The listing methods scan
 * context.fileList() and filter by the ".crd" extension, the "d_" name prefix and, for some of
 * them, the syncStatus stored inside the card. Sync state is kept in each card as a one-letter
 * status plus a lastSynced value; the save methods set and change both.
 */
package org.renbevan;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import it.gt50.CryptoOper;

import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.renbevan.types.CardType;
import org.renbevan.types.FieldType;
import org.renbevan.types.OTPType;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CardOper {

	/**
	 * loadTheCard compares loadMode against only these two values. Any other value parses nothing
	 * and returns a card with CardType defaults, plus an OTP built from empty values.
	 */
	public static int LOADCARD_MODE_LIGHT = 1;
	public static int LOADCARD_MODE_FULL = 0;
	
	/**
	 * getSavedCardsNum, getCardsFileNames and getAllBackupableCardsFilenames skip file names that
	 * start with this prefix. getALLCardsFilenames, getAllCardsFilenameAndSyncStatus and
	 * getSavedCardList include them.
	 */
	public static String cardDeletedMark = "d_";
	/**
	 * Most scans use contains(), so a name with ".crd" anywhere in it matches. getSavedCardList
	 * and checkIfCardFileNameExist use endsWith() instead.
	 */
	public static String cardFileExt = ".crd";


	/**
	 * The one-letter values stored in a card's syncStatus tag. saveTheCard turns "s" into "c" and
	 * treats "" as "n". markCardDeleted sets "d", and markAllCardsNew sets "n" on every card not
	 * marked "d".
	 */
	public static String syncStatusNEW = "n";
	public static String syncStatusSYNC = "s";
	public static String syncStatusCHANGE = "c";
	public static String syncStatusDELETE = "d";
					
	/**
	 * Written into lastSynced whenever a card reaches a save with an empty lastSynced.
	 */
	public static String lastSyncedDateForNewCard = "20000101000000";		
	
	/**
	 * Relative folder that debug_loadTheCard passes, with a trailing slash, to
	 * DataOper.loadExternalTextFile.
	 */
	public static String debugDir = "QID_DEBUG";
	public static String debugExtCards = debugDir + "/" + "CARDSREPO";
		
	// Restituisce il numero delle Card salvate sull'archivio interno
	public static int getSavedCardsNum(Context context) {
		int r = 0;
		String[] allfiles = context.fileList();
		for (int i=0; i<allfiles.length;i++) {
			if (allfiles[i].contains(cardFileExt)) {
				if (allfiles[i].startsWith(cardDeletedMark)==false)
					r++;
			}
		}	
		return r;
	}	
	
	// Restituisce una lista con i nomi dei soli files relativi alle Card che possono essere aperte
	public static ArrayList<String> getCardsFileNames(Context context) {

		ArrayList<String> bkfileNames = new ArrayList<String>();
		String[] allfiles = context.fileList();
		for (int i=0; i<allfiles.length;i++) {
			if (allfiles[i].contains(cardFileExt)) {
				if (allfiles[i].startsWith(cardDeletedMark)==false) {
					CardType loadedCard;
					try {
						loadedCard = CardOper.loadTheCard(allfiles[i],CardOper.LOADCARD_MODE_LIGHT,context);
						if (loadedCard!=null) {
						    if (loadedCard.syncStatus.contentEquals(syncStatusDELETE)==false)
							    bkfileNames.add(allfiles[i]);
						}
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			}
		}

		return bkfileNames;
	}
	
	// Restituisce una lista con i nomi dei soli files relativi alle Card che possono essere copiate nei backup: Scarta OTP e Marcati come DELETE
	public static ArrayList<String> getAllBackupableCardsFilenames(Context context) {

		ArrayList<String> bkfileNames = new ArrayList<String>();
		String[] allfiles = context.fileList();
		for (int i=0; i<allfiles.length;i++) {
			if (allfiles[i].contains(cardFileExt)) {
				if (allfiles[i].startsWith(cardDeletedMark)==false) {
					try {
						CardType loadedCard = CardOper.loadTheCard(allfiles[i],CardOper.LOADCARD_MODE_FULL,context);
						if (loadedCard!=null) {
							if (loadedCard.syncStatus.contentEquals(syncStatusDELETE)==false) {
							    // Cards carrying an OTP block are never offered for backup.
							    if (loadedCard.otp.exist == false) { 
							        bkfileNames.add(allfiles[i]);
							    }
						    }
						}
					} catch (Exception e) {
						Log.e("Exception", e.getMessage());
					}
				} 
			}
		}

		return bkfileNames;
	}
	
	
	
	// Restituisce una lista con i nomi di TUTTE le Card anche se marcate come cancellate
	public static ArrayList<String> getALLCardsFilenames(Context context) {
		
		ArrayList<String> bkfileNames = new ArrayList<String>();
		String[] allfiles = context.fileList();
		for (int i=0; i<allfiles.length;i++) {
			if (allfiles[i].contains(cardFileExt)) {
				bkfileNames.add(allfiles[i]);
			}
		}
		
		return bkfileNames;
	}
	
	/**
	 * Each entry is the file name, one space and the stored status, e.g. "ABC.crd n". Files with
	 * the "d_" prefix are included. A file that fails to load is logged and omitted, and so is one
	 * for which loadTheCard returns null.
	 */
	public static ArrayList<String> getAllCardsFilenameAndSyncStatus(Context context) {
		
		ArrayList<String> bkfileNamesAndSS = new ArrayList<String>();
		String[] allfiles = context.fileList();
		for (int i=0; i<allfiles.length;i++) {
			if (allfiles[i].contains(cardFileExt)) {
				try {
					CardType loadedCard = CardOper.loadTheCard(allfiles[i],CardOper.LOADCARD_MODE_LIGHT,context);
					if (loadedCard!=null) {
						bkfileNamesAndSS.add(allfiles[i] + " "+loadedCard.syncStatus);
					}
				} catch (Exception e) {
					Log.e("Exception", e.getMessage());
				}
			}
		}
		
		return bkfileNamesAndSS;
	}
	
	/**
	 * Builds a candidate name from the hash string returned by CryptoOper.strCalculateMD5 over the
	 * current millisecond time plus 20 random characters from CHARSET_AZ_09, then upper-cases it
	 * and adds ".crd". The loop repeats until checkIfFilenameExist finds no file with that name,
	 * ignoring case.
	 */
	public static String getNextCardFileName(Context context) {
		boolean isNewFileName = false;
		String fileName = "";
		while (isNewFileName==false) {
			long si = System.currentTimeMillis();
			String bFileName = CryptoOper.strCalculateMD5(String.valueOf(si).concat(CryptoOper.randomString(CryptoOper.CHARSET_AZ_09,20)));
			fileName = bFileName.toUpperCase()+cardFileExt;
			if (checkIfFilenameExist(fileName, context)== false)
				isNewFileName = true;
		}
		return fileName;
	}
	
	/**
	 * Compares against every internal file, not only cards, and ignores case. The loop does not
	 * stop at the first hit, but the result is the same.
	 */
	public static boolean checkIfFilenameExist(String filename, Context context) {
		boolean ris = false;
		boolean eql;
		int loop;
		String foundFile ="";
		String[] allfiles = context.fileList();
	
		for (loop=0; loop<allfiles.length;loop++) {
			foundFile = allfiles[loop];
			eql = foundFile.equalsIgnoreCase (filename);
			if (eql)
				ris = true;
		}
		return ris;
	}
	
	/**
	 * Returns the decrypted card text without parsing it. Returns null when the key cannot be
	 * decrypted or the card decryption returns null. If the UTF-8 conversion throws, the result
	 * stays "".
	 */
	public static String loadCard(String fileName, Context context) {
		byte[] dbrrk; 
		byte[] plain;
		byte[] cryptedCard;
		String r="";
		
		// The stored key is itself encrypted: GlobalVar._dbrrk is decrypted with GlobalVar.KK, and
		// the result is the key used for the card file.
		dbrrk = CryptoOper.JNIDecryptAES256(GlobalVar._dbrrk, GlobalVar.KK);
		if (dbrrk == null) return(null);
		cryptedCard = DataOper.loadInternalFile(fileName, context);
		plain = CryptoOper.JNIDecryptAES256(cryptedCard,dbrrk);
		if (plain == null) return (null);
		
		try {
			r = new String(plain,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Overwrites this decrypted key copy with zeros once the card text has been built.
		Arrays.fill(dbrrk, (byte)0);

		return r;
	}
	
	/**
	 * Encrypts and writes the caller's buffer exactly as given. Unlike saveTheCard, it builds no
	 * XML and changes no date or sync value.
	 */
	public static boolean saveCard(String fileName, byte[] cardBuffer, Context context) {
		byte[] dbrrk; 
		byte[] ris;

		dbrrk = CryptoOper.JNIDecryptAES256(GlobalVar._dbrrk, GlobalVar.KK);
		if (dbrrk == null) return false;
		ris = CryptoOper.JNIEncryptAES256(cardBuffer, dbrrk);
		// A ciphertext shorter than the input is treated as an encryption failure, and nothing is
		// written.
		if (ris.length< cardBuffer.length) return (false);
		
		boolean saved = DataOper.saveInternalFile(fileName, ris, context);
		Arrays.fill(dbrrk, (byte)0);
		return saved;
	}

	
	/**
	 * Reads a value from a flat "KEY:value;KEY:value;" buffer and returns null when the name does
	 * not appear. The start is taken after the last occurrence of the name plus one character for
	 * the colon. Example: buf "A:1;B:22;", fieldName "B": lastIndexOf("B")=4, so the start is 6;
	 * the end is lastIndexOf(";")+1=9; substring gives "22;", and cutting at the first ";" gives
	 * "22".
	 */
	public static String getValueFromCardBuffer(String buf,String fieldName) {
		String v = null;
		if (buf.contains(fieldName)) {
			String t = buf.substring(buf.lastIndexOf(fieldName)+fieldName.length()+1, buf.lastIndexOf(";")+1);
			v = t.substring(0,t.indexOf(";"));
		}
		return v;
	}

    // Permette di modificare un campo di una Card buffer
	public static String setValueFromCardBuffer(String buf,String fieldName,String newValue,boolean updateLastUpdate,Context context){
		String r= "";
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
		
		String[] fields = buf.split(";");
		try {
			for (int loop=0;loop<fields.length;loop++) {
				// The limit of 2 splits only at the first colon, so values may contain ":" but
				// never ";".
				String[] sField = fields[loop].split(":", 2);
				keys.add(sField[0]);
				values.add(sField[1]);
			}
			for (int loop=0;loop<keys.size();loop++) {
				if (fieldName.contentEquals(keys.get(loop)) ) {
					values.set(loop, newValue);
				}
				if ((updateLastUpdate)&&(keys.get(loop).contentEquals("LUP"))){
					values.set(loop, DataOper.getCurrentDateTime());
				}
				
			}
			for (int loop=0;loop<keys.size();loop++) {
				r += keys.get(loop)+":"+values.get(loop)+";";
			}
		}
		catch (Exception e) {
			
		}
		return r;
	}
	
	// Restituisce L'elenco dei Files salvati nelle Card in [permanental]
	public static ArrayList<String> getSavedCardList(Context context) {
		ArrayList<String> listOfCard = new ArrayList<String>();
		int loop;
		String foundFile ="";
		
		String[] allfiles = context.fileList();
		for (loop=0; loop<allfiles.length;loop++) {
			foundFile = allfiles[loop];
			if (foundFile.endsWith(cardFileExt))
				listOfCard.add(foundFile);
		}	
		return listOfCard;
	}
	
	//Verifica se un FILENAME corrisponde ad una Card
	public static boolean checkIfCardFileNameExist(String fileName,Context context) {
		boolean ris = false;
		boolean eql;
		int loop;
		String foundFile ="";
		String[] allfiles = context.fileList();
	
		for (loop=0; loop<allfiles.length;loop++) {
			foundFile = allfiles[loop];
			if (foundFile.endsWith(cardFileExt)) {
			    eql = foundFile.contentEquals (fileName);
			    if (eql)
				    ris = true;
			}
		}
		return ris;
	}
	

	//Verifica se due card sono uguali
	
	public static boolean checkIfCardsAreEquals (CardType card1, CardType card2) {
		
		if (card1.description.equals(card2.description)==false) return false;
		if (card1.fields.size() != card2.fields.size() ) return false;
		if (card1.iconResource.equals(card2.iconResource) == false) return false;
		
		for (int i=0; i<card1.fields.size(); i++) {
			if (card1.fields.get(i).fieldType != card2.fields.get(i).fieldType ) return false;
			if (card1.fields.get(i).label.equals(card2.fields.get(i).label)==false) return false;
			if (card1.fields.get(i).content.equals(card2.fields.get(i).content)==false) return false;
        }
		
		if (card1.tags.containsAll(card2.tags) == false) {
			return false;
		}
		if (card2.tags.containsAll(card1.tags) == false) {
			return false;
		}
		
		return true;
	}
		
	
	/**
	 * The optional dateType controls the dates and status written. With no argument, lastUpdate is
	 * the current UTC time. "toNormalize" writes SyncOper.normalizationDate for lastUpdate and
	 * lastSynced, and " " for syncStatus. "fromSyncServer" takes [1] as lastUpdate, [2] as
	 * lastSynced and [3] as syncStatus. The passed card's syncStatus and lastSynced are
	 * overwritten. If serialization throws, the error is logged and the partial XML written so far
	 * is returned.
	 */
	public static String getXmlFromCard(CardType thecard, String...dateType) {
		String nowDate = DataOper.getCurrentUTCDateTime();
		KXmlSerializer serializer = new KXmlSerializer();
		StringWriter writer = new StringWriter();
		
        // This check runs before the try block, so "fromSyncServer" with no second entry throws
        // ArrayIndexOutOfBoundsException to the caller. It needs all four entries to finish.
        if (dateType.length > 0) {
        	      if (dateType[0].contentEquals("toNormalize")) nowDate = SyncOper.normalizationDate;
        	      else if (dateType[0].contentEquals("fromSyncServer")) nowDate = dateType[1]; 
        	}

	    try {
			serializer.setOutput(writer);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			serializer.startDocument("UTF-8", true);
		    serializer.startTag("", "card");
		    serializer.startTag("", "categoryId");
		    serializer.text(String.valueOf(thecard.categoryId));
		    serializer.endTag("", "categoryId");
		    
		    serializer.startTag("", "type");
		    serializer.text(thecard.type);
		    serializer.endTag("", "type");
		    
		    serializer.startTag("", "name");
	    	//Se la Card è Nuova non ha la necessità del nome. Se è vuota bisogna lasciare un TAG vuoto.
		    if (thecard.name ==null) {
		    	serializer.text(""); 
		    }
		    else {
		    	// Name, description, labels, contents and tags pass through escapeJava, so quotes,
		    	// newlines and non-ASCII characters are stored as backslash escapes; loadTheCard
		    	// reverses this with unescapeJava. Icon, type, intLabel, OTP and ADES values are
		    	// written raw.
		    	serializer.text(StringEscapeUtils.escapeJava(thecard.name));
		    }
		    serializer.endTag("", "name");
		    
		    serializer.startTag("", "description");
		    serializer.text(StringEscapeUtils.escapeJava(thecard.description));
		    serializer.endTag("", "description");
		    
		    serializer.startTag("", "icon");
		    serializer.text(thecard.iconResource);
		    serializer.endTag("", "icon");
		    
		    
		    // SYNC
		    if (thecard.syncStatus.equals("")) thecard.syncStatus = syncStatusNEW;
			if (dateType.length > 0) {
				if (dateType[0].contentEquals("toNormalize")) thecard.syncStatus = " ";
				else if (dateType[0].contentEquals("fromSyncServer"))  thecard.syncStatus = dateType[3];
			}
		    serializer.startTag("", "syncStatus");
		    serializer.text(thecard.syncStatus);
		    serializer.endTag("", "syncStatus");
		    // An empty lastSynced gets the default before dateType can replace it.
		    if (thecard.lastSynced.equals("")) thecard.lastSynced = lastSyncedDateForNewCard;
			if (dateType.length > 0) {
				if (dateType[0].contentEquals("toNormalize")) thecard.lastSynced = SyncOper.normalizationDate;
				else if (dateType[0].contentEquals("fromSyncServer")) thecard.lastSynced = dateType[2];
			}
		    serializer.startTag("", "lastSynced");
		    serializer.text(thecard.lastSynced);
		    serializer.endTag("", "lastSynced");
		    
		    
		    
		    // The fields element is omitted when there are none. A reload then leaves the card's
		    // field list as CardType created it.
		    if (thecard.fields.size()>0) {
		        serializer.startTag("", "fields");
			    for (int i=0; i<thecard.fields.size(); i++) { 
			    	serializer.startTag("", "field");
					String escSt;
     				escSt = thecard.fields.get(i).label;
     				
			    	
			    	serializer.startTag("", "label");
					serializer.text(StringEscapeUtils.escapeJava(escSt));
			    	serializer.endTag("", "label");
			    	serializer.startTag("", "intLabel");
					serializer.text(thecard.fields.get(i).intLabel);
			    	serializer.endTag("", "intLabel");
			    	serializer.startTag("", "fieldType");
					serializer.text(String.valueOf(thecard.fields.get(i).fieldType));
			    	serializer.endTag("", "fieldType");
			    	serializer.startTag("", "minLength");
					serializer.text(String.valueOf(thecard.fields.get(i).minLength));
			    	serializer.endTag("", "minLength");
			    	serializer.startTag("", "maxLength");
					serializer.text(String.valueOf(thecard.fields.get(i).maxLength));
			    	serializer.endTag("", "maxLength");
			    	serializer.startTag("", "display");
					serializer.text(String.valueOf(thecard.fields.get(i).display));
			    	serializer.endTag("", "display");
			    	serializer.startTag("", "content");
					escSt = thecard.fields.get(i).content;
					escSt = StringEscapeUtils.escapeJava(escSt);
					serializer.text(escSt);
			    	serializer.endTag("", "content");
			    	serializer.startTag("", "userDefined");
					serializer.text(String.valueOf(thecard.fields.get(i).userDefined));
			    	serializer.endTag("", "userDefined");
			    	serializer.endTag("", "field");
			    }
			    serializer.endTag("", "fields");
		    }
		    
		    // TAGS
		    if (thecard.tags.size()>0) {
		    	String t = "";
			    for (int s=0; s<thecard.tags.size();s++)  {
		    	    if (s==0) { 
		    	    	t = t + thecard.tags.get(s) ;
		    	    } 
			        else { 
			    	    t = t +","+ thecard.tags.get(s) ;
			        }
			    }
			    serializer.startTag("", "tags");
				serializer.text(StringEscapeUtils.escapeJava(t));
			    serializer.endTag("", "tags");
			    
			    
		    }

			// OTP
		    if (thecard.otp.exist) {
		        serializer.startTag("", "otp");
		        serializer.startTag("", "opr");
				serializer.text(thecard.otp.OPR);
		        serializer.endTag("", "opr");
		        serializer.startTag("", "oln");
				serializer.text(String.valueOf(thecard.otp.OLN));
		        serializer.endTag("", "oln");
		        serializer.startTag("", "oic");
				serializer.text(String.valueOf(thecard.otp.OIC));
		        serializer.endTag("", "oic");
		        serializer.startTag("", "eid");
				serializer.text(thecard.otp.EID);
		        serializer.endTag("", "eid");
		        serializer.startTag("", "lid");
				serializer.text(thecard.otp.LID);
		        serializer.endTag("", "lid");
		        serializer.startTag("", "ede");
				serializer.text(thecard.otp.EDE);
		        serializer.endTag("", "ede");
		        serializer.startTag("", "uid");
				serializer.text(thecard.otp.UID);
		        serializer.endTag("", "uid");
		        serializer.startTag("", "exd");
				serializer.text(thecard.otp.EXD);
		        serializer.endTag("", "exd");
		        serializer.startTag("", "see");
				serializer.text(thecard.otp.SEE);
		        serializer.endTag("", "see");
		        serializer.startTag("", "bke");
				serializer.text(String.valueOf(thecard.otp.BKE));
		        serializer.endTag("", "bke");
							
				serializer.endTag("", "otp");
        	}
		    
			// ADES
		    if (thecard.ades.exist) {
		        serializer.startTag("", "ades");
		        serializer.startTag("", "ades_eid");
				serializer.text(thecard.ades.EID);
		        serializer.endTag("", "ades_eid");
		        serializer.startTag("", "ades_lid");
				serializer.text(thecard.ades.LID);
		        serializer.endTag("", "ades_lid");
		        serializer.startTag("", "ades_uid");
				serializer.text(thecard.ades.UID);
		        serializer.endTag("", "ades_uid");
		        serializer.startTag("", "ades_kid");
				serializer.text(thecard.ades.KID);
		        serializer.endTag("", "ades_kid");
		        serializer.startTag("", "ades_bke");
				serializer.text(String.valueOf(thecard.ades.BKE));
		        serializer.endTag("", "ades_bke");
		        serializer.startTag("", "ades_fla");
				serializer.text(thecard.ades.FLA);
		        serializer.endTag("", "ades_fla");
		        serializer.startTag("", "ades_url");
				serializer.text(thecard.ades.URL);
		        serializer.endTag("", "ades_url");
		        serializer.startTag("", "ades_keydesc");
				serializer.text(thecard.ades.KeyDesc);
		        serializer.endTag("", "ades_keydesc");
		        serializer.startTag("", "ades_keytype");
				serializer.text(thecard.ades.KeyType);
		        serializer.endTag("", "ades_keytype");
		        serializer.startTag("", "ades_keylen");
				serializer.text(String.valueOf(thecard.ades.KeyLen));
		        serializer.endTag("", "ades_keylen");
		        serializer.startTag("", "ades_expdate");
				serializer.text(String.valueOf(thecard.ades.ExpDate));
		        serializer.endTag("", "ades_expdate");
		        serializer.startTag("", "ades_privatekey");
				serializer.text(String.valueOf(thecard.ades.PrivateKey));
		        serializer.endTag("", "ades_privatekey");
		        serializer.startTag("", "ades_certificate");
				serializer.text(String.valueOf(thecard.ades.Certificate));
		        serializer.endTag("", "ades_certificate");
								
				serializer.endTag("", "ades");
        	}
		    
		    // lastUpdate is the last element, holding the nowDate chosen at the top of the method.
		    serializer.startTag("", "lastUpdate");
		    serializer.text(nowDate);
		    serializer.endTag("", "lastUpdate");
	        serializer.endTag("", "card");
	        serializer.endDocument();
	    } 
	    
	    catch (Exception e) {
	    	Log.e("EXCEPTION getXmlFromCard",e.getMessage());
	    	e.printStackTrace();
	    }
	    
	    String cardText = writer.toString();
	    return(cardText);

	}
	
	// Le date di Sincronizzato e di LastUpdate hanno un valore normalizzato
	public static boolean saveTheCard(String cardFileName, CardType outCard, Context context,String...dateType) throws UnsupportedEncodingException {
		byte[] dbrrk; 
		byte[] cryptedCard;  
		byte[] plain;
		for (int i=0; i<outCard.fields.size(); i++) {
			if (outCard.fields.get(i).intLabel.contains("DATE")) {
				String o = outCard.fields.get(i).content;
				if (o.length() < 9 && o.matches("\\d+/\\d+/\\d+")) {
					String[] dateParts = o.split("/");
					int yy = Integer.parseInt(dateParts[2]);
					String yyyy;
					if (yy > 70)  yyyy = "19"+dateParts[2];
					else          yyyy = "20"+dateParts[2];
					o = yyyy+"-"+dateParts[1]+"-"+dateParts[0];
					outCard.fields.get(i).content = o;
				}
			}
			if (outCard.fields.get(i).intLabel.contains("NOTE")) {
				// NOTE fields still carrying a maxLength of 512 are raised to 8192.
				if   (outCard.fields.get(i).maxLength == 512) outCard.fields.get(i).maxLength = 8192;
			}
		}
		
		//SYNC
		if (outCard.syncStatus.equals(syncStatusNEW) || outCard.syncStatus.equals("")) outCard.syncStatus = syncStatusNEW; 
		// A saved "s" or "c" card becomes "c", and "d" is left alone. A dateType of "toNormalize"
		// or "fromSyncServer" then overrides the status inside getXmlFromCard.
		if (outCard.syncStatus.equals(syncStatusSYNC) || outCard.syncStatus.equals(syncStatusCHANGE)) outCard.syncStatus = syncStatusCHANGE;
		if (outCard.lastSynced.equals("")) outCard.lastSynced = lastSyncedDateForNewCard;
		//

		if (dateType.length > 0) {
					plain = getXmlFromCard(outCard,dateType).getBytes("UTF-8");
					
		}
		else {
			plain = getXmlFromCard(outCard).getBytes("UTF-8");
		}
				
		dbrrk = CryptoOper.JNIDecryptAES256(GlobalVar._dbrrk, GlobalVar.KK);
		if (dbrrk == null) return false;
		cryptedCard = CryptoOper.JNIEncryptAES256(plain, dbrrk);
		// As in saveCard, a ciphertext shorter than the plaintext means failure, and nothing is
		// written.
		if (cryptedCard.length<plain.length) return (false);
		    
		boolean saved = DataOper.saveInternalFile(cardFileName,cryptedCard, context);
		Arrays.fill(dbrrk, (byte)0);
		return saved;
	}


	/**
	 * Saves with sync values supplied by the caller instead of the clock. syncStatus must be one
	 * of "n", "c", "s" or "d", otherwise false is returned and nothing is written. Any short-date
	 * conversion has already changed the card by then. No NOTE length change is made here.
	 */
	public static boolean saveTheCard(String cardFileName, CardType outCard, String syncStatus,String lastSynced,String lastUpdate,Context context) throws UnsupportedEncodingException {
		byte[] dbrrk; 
		byte[] cryptedCard;  
		byte[] plain;
		for (int i=0; i<outCard.fields.size(); i++) {
			if (outCard.fields.get(i).intLabel.contains("DATE")) {
				String o = outCard.fields.get(i).content;
				if (o.length() < 9 && o.matches("\\d+/\\d+/\\d+")) {
					String[] dateParts = o.split("/");
					int yy = Integer.parseInt(dateParts[2]);
					String yyyy;
					if (yy > 70)  {
						yyyy = "19"+dateParts[2];
					}
					else {
						yyyy = "20"+dateParts[2];
					}
					o = yyyy+"-"+dateParts[1]+"-"+dateParts[0];
					outCard.fields.get(i).content = o;
				}
			}
		}
		
		
		//SYNC
		if (syncStatus.equals(syncStatusNEW)) outCard.syncStatus = syncStatusNEW;
		else if (syncStatus.equals(syncStatusCHANGE)) outCard.syncStatus = syncStatusCHANGE;
		else if (syncStatus.equals(syncStatusSYNC))   outCard.syncStatus = syncStatusSYNC;
		else if (syncStatus.equals(syncStatusDELETE))   outCard.syncStatus = syncStatusDELETE;
		else return false;
		
		// Passes the arguments in the order getXmlFromCard expects for "fromSyncServer":
		// lastUpdate, then lastSynced, then status.
		plain = getXmlFromCard(outCard, "fromSyncServer", lastUpdate, lastSynced, outCard.syncStatus).getBytes("UTF-8");
				
		dbrrk = CryptoOper.JNIDecryptAES256(GlobalVar._dbrrk, GlobalVar.KK);
		if (dbrrk == null) return false;
		cryptedCard = CryptoOper.JNIEncryptAES256(plain, dbrrk);
		if (cryptedCard.length<plain.length) return (false);
		    
		boolean saved = DataOper.saveInternalFile(cardFileName,cryptedCard, context);
		Arrays.fill(dbrrk, (byte)0);
		return saved;
	}
	
	
	/**
	 * Returns null when the key or the card cannot be decrypted. Parser errors are thrown, and so
	 * is NumberFormatException from any numeric tag with non-numeric text. LIGHT mode fills name,
	 * description, icon, lastUpdate, syncStatus, lastSynced and tags, and records whether OTP and
	 * ADES blocks exist. FULL mode also fills type, categoryId, every field and every OTP and ADES
	 * value.
	 */
	public static CardType loadTheCard(String cardFileName, int loadMode,Context context)  throws XmlPullParserException, IOException {
		byte[] dbrrk; 
		byte[] cryptedCard;  
		byte[] plain;

		dbrrk = CryptoOper.JNIDecryptAES256(GlobalVar._dbrrk, GlobalVar.KK);
		if (dbrrk == null) return null;
		cryptedCard = DataOper.loadInternalFile(cardFileName, context);
		plain = CryptoOper.JNIDecryptAES256(cryptedCard,dbrrk);
		if (plain == null) return null;
		
		// Decodes as UTF-8, matching the encoding used by both saveTheCard overloads.
		String plainText = new String(plain, "UTF-8");
		CardType newcard = new CardType();
		
		KXmlParser parser = new KXmlParser();
		parser.setInput(new StringReader (plainText));
		int parserEvent = parser.getEventType();
		// Index of the field currently being filled. It stays -1 until the first field element, so
		// a label or content tag before any field would fail on get(-1).
		int fieldIdx = -1;
		
		//OTP  
		String OPR="";
		int OLN=0;
		int OIC=0;
		String EID="";
		String LID="";
		String EDE="";
		String UID="";
		String EXD="";
		String SEE="";
		int BKE=0; 
		// OTP values are collected in locals and combined only after parsing. The card always gets
		// a new OTPType, even in LIGHT mode, where every value except exist stays at its default.
		boolean exist = false;

	    
		if (loadMode == LOADCARD_MODE_LIGHT) {
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
					case XmlPullParser.START_TAG:
					       if (parser.getName().equals("name")) { 
								newcard.name =  StringEscapeUtils.unescapeJava(parser.nextText());
					       }
					       if (parser.getName().equals("description")) { 
								newcard.description =  StringEscapeUtils.unescapeJava(parser.nextText());
					       }
					       if (parser.getName().equals("icon")) { 
								newcard.iconResource = parser.nextText();
					       }
					       if (parser.getName().equals("lastUpdate")) { 
								newcard.lastUpdate = parser.nextText();
					       }
					       if (parser.getName().equals("syncStatus")) { 
								newcard.syncStatus = parser.nextText();
					       }
					       if (parser.getName().equals("lastSynced")) { 
								newcard.lastSynced = parser.nextText();
					       }
							// LIGHT mode splits tags on GlobalVar.tagsSeparator, whereas FULL mode
							// splits on ",".
							if (parser.getName().equals("tags")) { 
								String tgs = StringEscapeUtils.unescapeJava(parser.nextText());
								if (tgs.equals("")== false) {
				                   String[] stringTags = tgs.split(GlobalVar.tagsSeparator); 
				                   List<String> aux = new ArrayList<String>(Arrays.asList(stringTags)); 
				                   
				 		           for (int t=0; t<aux.size(); t++) {
				 		        	   newcard.tags.add(aux.get(t));
				 		           }     
								}
							}
							if (parser.getName().equals("otp")) 
							{
					               exist = true;
							}
							if (parser.getName().equals("ades")) 
							{
								newcard.ades.exist = true;
							}
						// The END_TAG case does nothing. Only start tags are examined.
						break;
					
					case XmlPullParser.END_TAG:
				}
				// After nextText the parser sits on the matching END_TAG, which still has the same
				// name. Later checks in the same pass therefore test that name and do not match a
				// different tag. next() then moves past the end tag.
				parserEvent = parser.next();
			}
		}
		
		else if (loadMode == LOADCARD_MODE_FULL) {
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
				case XmlPullParser.START_TAG:
					   if (parser.getName().equals("name")) { 
							newcard.name =  StringEscapeUtils.unescapeJava(parser.nextText());
				       }
				       if (parser.getName().equals("description")) { 
							newcard.description =  StringEscapeUtils.unescapeJava(parser.nextText());
				       }
				       if (parser.getName().equals("icon")) { 
							newcard.iconResource = parser.nextText();
				       }
				       if (parser.getName().equals("type")) { 
							newcard.type = parser.nextText();
				       }
				       if (parser.getName().equals("categoryId")) { 
							newcard.categoryId = Integer.valueOf(parser.nextText());
				       }
				       if (parser.getName().equals("lastUpdate")) { 
							newcard.lastUpdate = parser.nextText();
				       }
				       if (parser.getName().equals("syncStatus")) { 
							newcard.syncStatus = parser.nextText();
				       }
				       if (parser.getName().equals("lastSynced")) { 
							newcard.lastSynced = parser.nextText();
				       }
				       
				       // Each field element appends a new FieldType. The child tags that follow
				       // write into that latest entry through fieldIdx.
				       if (parser.getName().equals("field")) { 
				    	   newcard.fields.add(new FieldType());
				    	   ++fieldIdx;                                                                                                                                                                                                      
				       }
				       if (parser.getName().equals("label")) {
							newcard.fields.get(fieldIdx).label = StringEscapeUtils.unescapeJava(parser.nextText()); 	       }
				       if (parser.getName().equals("intLabel")) { 
							newcard.fields.get(fieldIdx).intLabel = parser.nextText();
				       }
				       if (parser.getName().equals("fieldType")) { 
							newcard.fields.get(fieldIdx).fieldType = Integer.valueOf(parser.nextText());
				       }
				       if (parser.getName().equals("minLength")) { 
							newcard.fields.get(fieldIdx).minLength = Integer.valueOf(parser.nextText());
				       }
				       if (parser.getName().equals("maxLength")) { 
							newcard.fields.get(fieldIdx).maxLength = Integer.valueOf(parser.nextText());
				       }
				       if (parser.getName().equals("display")) { 
							newcard.fields.get(fieldIdx).display = Integer.valueOf(parser.nextText());
				       }
				       if (parser.getName().equals("content")) { 
							newcard.fields.get(fieldIdx).content = StringEscapeUtils.unescapeJava(parser.nextText());
				       }
				       if (parser.getName().equals("userDefined")) { 
							// Boolean.valueOf gives true only for the text "true", ignoring case.
							// Anything else becomes false.
							newcard.fields.get(fieldIdx).userDefined = Boolean.valueOf(parser.nextText());
				       }
				    		   
				       if (parser.getName().equals("tags")) { 
							String tgs = StringEscapeUtils.unescapeJava(parser.nextText());
							if (tgs.equals("")== false) {
				                String[] stringTags = tgs.split(","); 
				                List<String> aux = new ArrayList<String>(Arrays.asList(stringTags)); 
				 		           for (int t=0; t<aux.size(); t++) {
				 		        	   newcard.tags.add(aux.get(t));
				 		           }     
							}
						}
						
				    	// The otp element only sets the flag. Its children are matched by name on
				    	// their own start tags below.
				    	if (parser.getName().equals("otp")) 
						{
						    exist = true;
						}
						       
						if (parser.getName().equals("opr")) 
						{
							OPR = parser.nextText();
						}
							       
						if (parser.getName().equals("oln")) 
						{
						    OLN = Integer.valueOf(parser.nextText());
						}
							       
						if (parser.getName().equals("oic")) 
						{
							OIC = Integer.valueOf(parser.nextText());
						}
						
						if (parser.getName().equals("eid")) 
						{
							EID = parser.nextText();
						}
						
						if (parser.getName().equals("lid")) 
						{
							LID = parser.nextText();
						}
						
						if (parser.getName().equals("ede")) 
						{
							EDE = parser.nextText();
						}
						
						if (parser.getName().equals("uid")) 
						{
							UID = parser.nextText();
						}
						
						if (parser.getName().equals("exd")) 
						{
							EXD = parser.nextText();
						}
						
						if (parser.getName().equals("see")) 
						{
							SEE = parser.nextText();
						}
						
						if (parser.getName().equals("bke")) 
						{
							BKE = Integer.valueOf(parser.nextText());
						}
						
						if (parser.getName().equals("ades")) 
						{
							newcard.ades.exist = true;
						}
						 
						if (parser.getName().equals("ades_eid")) {                                        
								newcard.ades.EID = parser.nextText();
						}
						if (parser.getName().equals("ades_lid")) {                                        
							newcard.ades.LID = parser.nextText();
						}
						if (parser.getName().equals("ades_uid")) {                                        
							newcard.ades.UID = parser.nextText();
						}
						if (parser.getName().equals("ades_kid")) {                                        
							newcard.ades.KID = parser.nextText();
						}
						if (parser.getName().equals("ades_bke")) {                                        
							newcard.ades.BKE = Integer.valueOf(parser.nextText());
						}
						if (parser.getName().equals("ades_fla")) {                                        
							newcard.ades.FLA = parser.nextText();
						}
						if (parser.getName().equals("ades_url")) {                                        
							newcard.ades.URL = parser.nextText();
						}
						if (parser.getName().equals("ades_keydesc")) {                                        
							newcard.ades.KeyDesc = parser.nextText();
						}
						if (parser.getName().equals("ades_keytype")) {                                        
							newcard.ades.KeyType = parser.nextText();
						}
						if (parser.getName().equals("ades_keylen")) {                                        
							newcard.ades.KeyLen = Integer.valueOf(parser.nextText());
						}
						if (parser.getName().equals("ades_expdate")) {                                        
							newcard.ades.ExpDate = parser.nextText();
						}
						if (parser.getName().equals("ades_privatekey")) {                                        
							newcard.ades.PrivateKey = parser.nextText();
						}
						if (parser.getName().equals("ades_certificate")) {                                        
							newcard.ades.Certificate = parser.nextText();
						}
						
					// The START_TAG case has no break and falls into this empty case, which has no
					// effect.
					case XmlPullParser.END_TAG:
			    }

			    parserEvent = parser.next();
			}
		}
		
		newcard.otp = new OTPType(OPR, OLN, OIC, EID, LID, EDE, UID, EXD, SEE, BKE, exist);
		// Clears the decrypted key copy once parsing has finished.
		Arrays.fill(dbrrk,(byte) 0);
		return newcard;
	}
	
	// HA il compito di aggiungere i campi formali sulla sincronizzazione in accordo al pristino delle Card
	public static boolean addSyncFieldsIfNeeded(String cardFilename, Context context) {
		boolean r = false;
			
		CardType card;
		try {
			card = CardOper.loadTheCard(cardFilename, CardOper.LOADCARD_MODE_FULL, context);
			if ((card.syncStatus.equals(""))||(card.lastSynced.equals(""))) {
				card.syncStatus = CardOper.syncStatusNEW;
				card.lastSynced = CardOper.lastSyncedDateForNewCard;
			    if (CardOper.saveTheCard(cardFilename, card, context))
			    	r= true;
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return r;
	}
	
	/**
	 * A card with an OTP block and a BKE of 0 is removed from storage. Any other card is kept on
	 * disk with status "d", which getCardsFileNames and the backup list then skip. saveTheCard
	 * leaves "d" unchanged.
	 */
	public static boolean markCardDeleted(String cardFilename, Context context) {
		boolean r = false;
		CardType card;
		try {
			card = CardOper.loadTheCard(cardFilename, LOADCARD_MODE_FULL, context);
			if ((card.otp.exist)&&(card.otp.BKE==0)) {
				r = DataOper.delInteralFile(cardFilename, context);
			}
			else {
				card.syncStatus = CardOper.syncStatusDELETE;
			    r = CardOper.saveTheCard(cardFilename, card, context);
			}
			
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return r;
	
	}

	
	/**
	 * Works on getCardsFileNames, which already excludes "d" cards, so the status check here only
	 * repeats that filter. The loop stops at the first failed load or save and returns false, and
	 * cards already rewritten stay rewritten. With no cards, the result is true.
	 */
	public static boolean markAllCardsNew (Context context) {
		boolean r= false;
		ArrayList<String> cardsFilenames = CardOper.getCardsFileNames(context);
		CardType card;

		for (int i=0; i<cardsFilenames.size(); i++) {
			try {
				card = CardOper.loadTheCard(cardsFilenames.get(i), LOADCARD_MODE_FULL, context);
				if (card.syncStatus.contentEquals(CardOper.syncStatusDELETE)) {                                         // se è una Card marcata come cancellata non la riaggiungo alla lista del Sync
				}
				else {
					card.syncStatus = CardOper.syncStatusNEW;
					if (CardOper.saveTheCard(cardsFilenames.get(i), card, context) != true) return r;
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return r;
			} catch (IOException e) {
				e.printStackTrace();
				return r;
			}

		}        
		r = true;
        return r;		
	}
	
	public static ArrayList<String> getCardsWithDeletedMask(Context context) {
		ArrayList<String> maskedCardsFilename = new ArrayList<String>();
		
		return maskedCardsFilename;
	}	
	
//DEBUG	
	// Versione particolare di LoadTheCard che legge la Card in chiaro da FS esterna
	public static CardType debug_loadTheCard(String cardFileName, int loadMode, Context context) throws XmlPullParserException, IOException {
		byte[] plain;

		plain = DataOper.loadExternalTextFile(debugExtCards+"/", cardFileName);
		
		String plainText = new String(plain);
		CardType newcard = new CardType();
		
		XmlPullParser loadparser = Xml.newPullParser();
		loadparser.setInput(new StringReader (plainText));
		int parserEvent = loadparser.getEventType();
		int fieldIdx = -1;
		
		//OTP  
		String OPR="";
		int OLN=0;
		int OIC=0;
		String EID="";
		String LID="";
		String EDE="";
		String UID="";
		String EXD="";
		String SEE="";
		int BKE=0; 
		boolean exist = false;

		
		if (loadMode == LOADCARD_MODE_LIGHT) {
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
					case XmlPullParser.START_TAG:
					       if (loadparser.getName().equals("name")) { 
								newcard.name =  loadparser.nextText();
					       }
					       if (loadparser.getName().equals("description")) { 
								newcard.description =  loadparser.nextText();
					       }
					       if (loadparser.getName().equals("icon")) { 
								newcard.iconResource = loadparser.nextText();
					       }
					       if (loadparser.getName().equals("lastUpdate")) { 
								newcard.lastUpdate = loadparser.nextText();
					       }
						break;
					case XmlPullParser.END_TAG:
				}
				parserEvent = loadparser.next();
			}
		}
		
		else if (loadMode == LOADCARD_MODE_FULL) {
			while (parserEvent != XmlPullParser.END_DOCUMENT) {
				switch (parserEvent) {
				case XmlPullParser.START_TAG:
					   if (loadparser.getName().equals("name")) { 
							newcard.name =  loadparser.nextText();
				       }
				       if (loadparser.getName().equals("description")) { 
							newcard.description =  loadparser.nextText();
				       }
				       if (loadparser.getName().equals("icon")) { 
							newcard.iconResource = loadparser.nextText();
				       }
				       if (loadparser.getName().equals("type")) { 
							newcard.type = loadparser.nextText();
				       }
				       if (loadparser.getName().equals("categoryId")) { 
							newcard.categoryId = Integer.valueOf(loadparser.nextText());
				       }
				       if (loadparser.getName().equals("lastUpdate")) { 
							newcard.lastUpdate = loadparser.nextText();
				       }
				       
				       if (loadparser.getName().equals("field")) { 
				    	   newcard.fields.add(new FieldType());
				    	   ++fieldIdx;                                                                                                                                                                                                      
				       }
				       if (loadparser.getName().equals("label")) {
							newcard.fields.get(fieldIdx).label = loadparser.nextText(); 	       }
				       if (loadparser.getName().equals("intLabel")) { 
							newcard.fields.get(fieldIdx).intLabel = loadparser.nextText();
				       }
				       if (loadparser.getName().equals("fieldType")) { 
							newcard.fields.get(fieldIdx).fieldType = Integer.valueOf(loadparser.nextText());
				       }
				       if (loadparser.getName().equals("minLength")) { 
							newcard.fields.get(fieldIdx).minLength = Integer.valueOf(loadparser.nextText());
				       }
				       if (loadparser.getName().equals("maxLength")) { 
							newcard.fields.get(fieldIdx).maxLength = Integer.valueOf(loadparser.nextText());
				       }
				       if (loadparser.getName().equals("display")) { 
							newcard.fields.get(fieldIdx).display = Integer.valueOf(loadparser.nextText());
				       }
				       if (loadparser.getName().equals("content")) { 
							newcard.fields.get(fieldIdx).content = loadparser.nextText();
				       }
				       if (loadparser.getName().equals("userDefined")) { 
							newcard.fields.get(fieldIdx).userDefined = Boolean.valueOf(loadparser.nextText());
				       }
				    	    
				    	if (loadparser.getName().equals("otp")) 
						{
						    exist = true;
						}

				    	if (loadparser.getName().equals("opr")) 
						{
							OPR = loadparser.nextText();
						}
							       
				    	if (loadparser.getName().equals("oln")) 
						{
							OLN = Integer.valueOf(loadparser.nextText());
						}
							       
				    	if (loadparser.getName().equals("oic")) 
						{
							OIC = Integer.valueOf(loadparser.nextText());
						}
							       
				    	if (loadparser.getName().equals("eid")) 
						{
							EID = loadparser.nextText();
						}
							       
				    	if (loadparser.getName().equals("lid")) 
						{
							LID = loadparser.nextText();
						}
						
				    	if (loadparser.getName().equals("ede")) 
						{
							EDE = loadparser.nextText();
						}
						
				    	if (loadparser.getName().equals("uid")) 
						{
							UID = loadparser.nextText();
						}
		                
				    	if (loadparser.getName().equals("exd")) 
						{
							EXD = loadparser.nextText();
						}
							       
				    	if (loadparser.getName().equals("see")) 
						{
							SEE = loadparser.nextText();
						}
							       
				    	if (loadparser.getName().equals("bke")) 
						{
							BKE = Integer.valueOf(loadparser.nextText());
						 }
					case XmlPullParser.END_TAG:
			    }

			    parserEvent = loadparser.next();
			}
		}
		
		newcard.otp = new OTPType(OPR, OLN, OIC, EID, LID, EDE, UID, EXD, SEE, BKE, exist);
		return newcard;
	}
	
	
	/**
	 * Counts fields whose intLabel is "PASSWORD". ALL_PSW counts all of them; any other value
	 * counts only those with non-empty content.
	 */
	public static int searchPassOnCard (CardType card, int allPassOrFilledPass) {
		int r = 0;
		for (int i=0; i<card.fields.size(); i++) {
			if (allPassOrFilledPass == ALL_PSW) {
			     if (card.fields.get(i).intLabel.equals("PASSWORD"))  r++;     	
			}
			else {
				if (card.fields.get(i).intLabel.equals("PASSWORD"))  {
				     if(card.fields.get(i).content.equals("") == false)		 r++;     	
				}

			}
			
		}
		return r;
	}

	/**
	 * Mode values for searchPassOnCard. Only ALL_PSW is tested, so any other number behaves like
	 * ONLY_FILLED_PSW.
	 */
	public static int ALL_PSW = 0;
	public static int ONLY_FILLED_PSW = 1;
	
	/**
	 * Returns the content of the first PASSWORD field even when it is empty, and null when the
	 * card has none. getFirstSharedKeyFromCard instead skips empty entries.
	 */
	public static String getFirstPasswordFromCard (CardType card) {
		for (int i=0; i<card.fields.size(); i++) {
				if (card.fields.get(i).intLabel.equals("PASSWORD")) {
					return card.fields.get(i).content;
				}
		}
		return null;
	}

	public static int ALL_SHAREDKEYS = 0;
	public static int ONLY_FILLED_SHAREDKEYS = 1;
	
	/**
	 * Same counting rule as searchPassOnCard, applied to "SHAREDKEY" fields.
	 */
	public static int searchSharedKeyOnCard (CardType card, int allSharedOrFilledShared) {
		int r = 0;
		for (int i=0; i<card.fields.size(); i++) {
			if (allSharedOrFilledShared == ALL_SHAREDKEYS) {
			     if (card.fields.get(i).intLabel.equals("SHAREDKEY"))  r++;     	
			}
			else {
				if (card.fields.get(i).intLabel.equals("SHAREDKEY"))  {
				     if(card.fields.get(i).content.equals("") == false)		 r++;     	
				}

			}
			
		}
		return r;
	}
	
	/**
	 * Returns the first non-empty SHAREDKEY content, or null when every such field is empty or
	 * there is none.
	 */
	public static String getFirstSharedKeyFromCard (CardType card) {
		for (int i=0; i<card.fields.size(); i++) {
				if (card.fields.get(i).intLabel.equals("SHAREDKEY") && card.fields.get(i).content.equals("") == false) {
					return card.fields.get(i).content;
				}
		}
		return null;
	}

	
	/**
	 * Case-insensitive substring search over the description, every field content and every tag.
	 * Name and labels are not searched. An empty search text matches any card that loads. A parser
	 * or I/O failure gives false.
	 */
	public static boolean searchTextOnCard(String cardFilename, String searchedText, Context context) {
		boolean itBelongs=false;
		try {
		    CardType loadedCard = loadTheCard(cardFilename, CardOper.LOADCARD_MODE_FULL, context);
		    if (loadedCard.description.toLowerCase().contains(searchedText.toLowerCase())) itBelongs = true;
		    for (int i=0; i<loadedCard.fields.size(); i++) {
		    	  if (loadedCard.fields.get(i).content.toLowerCase().contains(searchedText.toLowerCase())) itBelongs = true;
		    }
		    
		    if (loadedCard.tags.size() >0) {
		    	for (int t=0; t<loadedCard.tags.size(); t++) {
				    if(loadedCard.tags.get(t).toLowerCase().contains(searchedText.toLowerCase())) itBelongs = true;
				      
		    	}
		    }
		    
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ((itBelongs==true)?true:false);
	}	

    /**
     * Writes text to an absolute path, replacing any existing file, in the platform default
     * charset. Returns false for null text or when writing throws an IOException.
     */
    public static boolean saveStringToFile(String text, String fullFilePath) {
    	boolean ris = false;
    	if (text == null) return (false);
		FileWriter out;
		try {
			out = new FileWriter(fullFilePath);
		    out.append(text);
		    out.flush();
		    out.close();
		    ris = true;
		} catch (IOException e) {
		}
		return ris;
    }
    
    
	/**
	 * Deletes only the files getCardsFileNames returns, so files with the "d_" prefix and cards
	 * with status "d" remain. It continues after a failed delete and returns false if any delete
	 * failed.
	 */
	public static boolean debug_deleteAllCards(Context context) {
		boolean r= true;
	
		ArrayList<String> cardsFileNames = CardOper.getCardsFileNames(context);
		for (int i=0; i<cardsFileNames.size(); i++) {
				if (DataOper.delInteralFile(cardsFileNames.get(i), context) == false) r = false;
		
		}
		return r;
	}
		
}
