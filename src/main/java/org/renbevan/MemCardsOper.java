package org.renbevan;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.Xml;

import it.gt50.CryptoOper;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.renbevan.types.CardType;
import org.renbevan.types.MemCardType;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MemCardsOper {
	
	public static boolean memCardsLoaded = false;
	/** Memory cards are the saved cards kept in memory (with their encrypted raw data)
	 * so that they can be listed, updated, searched and removed.
	 * 
	 * */
	// declare the Memory Cards list
	public static ArrayList<MemCardType> memCards = new ArrayList<MemCardType>();
	
	
	public static boolean loadMemCards(Context applicationContext) {

		// get list of qid file names (cards saved on qid mobile)
		ArrayList<String> fileNames = CardOper.getSavedCardList(applicationContext);

		// The list is emptied first, so a reload replaces the cards rather than appending
		// duplicates.
		memCards.clear();
		
		// load the cards of matching filenames
		// in the MemCards array (skip cards marked for deletion)
		// fileNames.get(i) is the card filename
		for (int i=0;i<fileNames.size();i++) {
			
			try {
				// loading the card LIGHT so that to optimize speed
				CardType card = CardOper.loadTheCard(fileNames.get(i), CardOper.LOADCARD_MODE_LIGHT, applicationContext);
				
				// A card whose syncStatus equals CardOper.syncStatusDELETE is skipped, so cards
				// marked for deletion never reach memCards even though their file is still listed.
				if (!card.syncStatus.equals(CardOper.syncStatusDELETE)) memCards.add(new MemCardType(    fileNames.get(i),       card.description, card.iconResource, DataOper.loadInternalFile(fileNames.get(i), applicationContext)  ));

			} catch (Exception e1) {
				Log.e("MemCardsOper init()", e1.getMessage());
				return false;
			}
		}

		// The list is sorted before memCardsLoaded is set, so the flag marks a list that is both
		// complete and ordered.
		arrangeMemCardsAlphabetically();
		memCardsLoaded = true;
		return true;
	}

	public static boolean loadMemCards(Activity mContext) {

		// get list of qid file names (cards saved on qid mobile)
		ArrayList<String> fileNames = CardOper.getSavedCardList(mContext.getApplicationContext());

		memCards.clear();
		
		// load the cards of matching filenames and add them all in the MemCards
		// fileNames.get(i) is the card filename
		for (int i=0;i<fileNames.size();i++) {
			
			try {
				// loading the card LIGHT so that to optimize speed
				CardType card = CardOper.loadTheCard(fileNames.get(i), CardOper.LOADCARD_MODE_LIGHT, mContext.getApplicationContext());
				// This overload tolerates a null card by logging and moving on, where the Context
				// overload would throw on card.syncStatus and abort the load.
				if (card!=null) {
					if (!card.syncStatus.equals(CardOper.syncStatusDELETE)) memCards.add(new MemCardType(    fileNames.get(i),       card.description, card.iconResource, DataOper.loadInternalFile(fileNames.get(i), mContext.getApplicationContext())  ));
				} else Log.e("loadMemCards","ERR on card "+fileNames.get(i)+" - is null!");
			} catch (Exception e1) {
				Log.e("MemCardsOper init()", e1.getMessage());
				return false;
			}
		}

		arrangeMemCardsAlphabetically();
		memCardsLoaded = true;
		return true;
	}

	
	/**
	 * The index refers to the current sorted order; an index outside 0..size-1 throws
	 * IndexOutOfBoundsException from ArrayList.remove.
	 */
	public static boolean removeByIndex(int i) {
		memCards.remove(i);
		arrangeMemCardsAlphabetically();
		return true;
	}
	
	/**
	 * Only the first card with a matching fileName is removed; the method returns true even when
	 * no card matched.
	 */
	public static boolean removeByFilename(String FileName) {
		
		// find the first card with this file name
		int i = -1;
		for (int ii=0; ii<memCards.size() && i==-1; ii++) 
			if (memCards.get(ii).fileName.equals(FileName)) i = ii;		
		
		if (i!=-1) {
			memCards.remove(i);
		}

		arrangeMemCardsAlphabetically();
		return true;
	}

	
	
	/**
	 * Returns false when no card has this fileName; the list is not re-sorted here, so a changed
	 * description can leave memCards out of alphabetical order.
	 */
	public static boolean updateMemCard(CardType card, String fileName, Context mContext) {

		// find the card position
		int i = -1;
		for (int ii=0; ii<memCards.size() && i==-1; ii++) 
			if (memCards.get(ii).fileName.equals(fileName)) i = ii;		
		
		if (i!=-1) {
			// update the card in the memCards
			memCards.get(i).description    = card.description; 
			memCards.get(i).iconResource    = card.iconResource;
			// Raw data is reloaded from the card file, so the caller must have written the file
			// before calling this.
			memCards.get(i).rawData       = DataOper.loadInternalFile(memCards.get(i).fileName, mContext);
		}
		
		if (i!=-1) return true; else return false;
	}
	
	/**
	 * Adds without checking for an existing entry with the same fileName, so calling it twice for
	 * one file leaves two entries.
	 */
	public static boolean addNewMemCard(CardType card, String fileName, Context mContext) {
		memCards.add(new MemCardType(    fileName,  card.description, card.iconResource, DataOper.loadInternalFile(fileName, mContext)  ));
		arrangeMemCardsAlphabetically();
		return true;
	}
	
	// search the query in description, contents, labels and tags of a memory card
	public static boolean searchQueryInMemCard(int memCardIndex, String query, Context mContext) {
		
		// decrypt the data loaded from the memory card file
		byte[] tempKK = CryptoOper.JNIDecryptAES256(GlobalVar._dbrrk,GlobalVar.KK);
		// The card key is first decrypted from GlobalVar._dbrrk with GlobalVar.KK; a null result
		// means the card data cannot be read.
		if (tempKK==null) return false;
		byte[] plain = CryptoOper.JNIDecryptAES256(memCards.get(memCardIndex).rawData, tempKK);
		if (plain==null) return false;
		
		// load content and labels
		ArrayList<String> cardcontentlist = new ArrayList<String>();
    	ArrayList<String> cardlabellist = new ArrayList<String>();
		String carddescription = "";
		ArrayList<String> cardtaglist = new ArrayList<String>();
		
    	try {
			String cardXMLstring = new String(plain, "UTF-8");
			XmlPullParser xpp = Xml.newPullParser();
		    xpp.setInput( new StringReader ( cardXMLstring ) );
		    int eventType = xpp.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		        if(eventType == XmlPullParser.START_TAG) {
		            // Only the last description element is kept, while every content and label
		            // element is collected.
		            if (xpp.getName().equals("description")) carddescription = xpp.nextText();
		            if (xpp.getName().equals("content")) cardcontentlist.add(xpp.nextText());
		            if (xpp.getName().equals("label")) cardlabellist.add(xpp.nextText());
		            if (xpp.getName().equals("tags")) {
		            	String TEMPcardtags = xpp.nextText();
		            	if (!TEMPcardtags.equals("")) {
		            		// The tags text is split on GlobalVar.tagsSeparator, which
		            		// String.split treats as a regular expression.
		            		String[] TEMPcardtaglist = TEMPcardtags.split(GlobalVar.tagsSeparator);
		            		List<String> list = new ArrayList<String>(Arrays.asList(TEMPcardtaglist));
		            		for (int i = 0; i < list.size(); i++) cardtaglist.add( list.get(i));
		            	}
		            }
		        }
		        eventType = xpp.next();
		    }
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return false;
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
			return false;
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}

		boolean matchFound = false;
		// Matching is a case-insensitive substring test, so an empty query matches every card that
		// decrypts and parses.
		if (carddescription.toLowerCase().contains(query.toLowerCase())) matchFound = true;
		for (int i=0;i<cardcontentlist.size();i++) 
			if (cardcontentlist.get(i).toLowerCase().contains(query.toLowerCase())) matchFound = true;
		for (int i=0;i<cardlabellist.size();i++) 
			if (cardlabellist.get(i).toLowerCase().contains(query.toLowerCase())) matchFound = true;
		
		if (cardtaglist.size()>0) 
			for (int i=0;i<cardtaglist.size();i++) 
				if (cardtaglist.get(i).toLowerCase().contains(query.toLowerCase())) matchFound = true;
		
		// clear sensitive data
    	java.util.Arrays.fill(plain, (byte) 0);
		cardcontentlist.clear();
		
		return matchFound;
	}
	
	private static boolean arrangeMemCardsAlphabetically() {
		// sort the memCards array into alphabetical order in the list only if they're 2 or more
		boolean ret = false;
		if (memCards.size()>1) {
			Collections.sort(memCards,new memCardDescriptionComparator());
			ret=true;
		}
		return ret;
	}
	
	public static class memCardDescriptionComparator implements Comparator<MemCardType> {		
		@Override
		public int compare(MemCardType x, MemCardType y) {
			// Descriptions are compared case-insensitively; a null description throws
			// NullPointerException during the sort.
			return x.description.toLowerCase().compareTo(y.description.toLowerCase());
		}
	}
}
