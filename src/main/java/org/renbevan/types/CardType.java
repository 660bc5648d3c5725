package org.renbevan.types;

import java.util.ArrayList;

/**
 * A card as loaded from or saved to its file. Every constructor leaves the strings "", the lists
 * empty, a blank otp and an ades with exist false, so a new card can be saved as it is.
 */
public class CardType {
	public int categoryId;
	public String type = "";
	public String name = "";
	public String description = "";
	public String iconResource = "";
	public String lastUpdate = "";
	public String syncStatus = "";
	public String lastSynced = "";
	public ArrayList<FieldType> fields = new ArrayList<FieldType>();
	public ArrayList<String> tags = new ArrayList<String>();
	/**
	 * A blank OTP with exist false, so a card without OTP still has an otp object to save and
	 * read.
	 */
	public OTPType otp = new OTPType("", 0, 0, "", "", "", "", "", "", 0, false);
	public AdESType ades = new AdESType();

	/**
	 * Key and certificate of an advanced electronic signature card.
	 */
	public static class AdESType {
		public boolean exist = false;
		public String EID = "";
		public String LID = "";
		public String UID = "";
		public String KID = "";
		public int BKE;
		public String FLA = "";
		public String URL = "";
		public String KeyDesc = "";
		public String KeyType = "";
		public int KeyLen;
		public String ExpDate = "";
		public String PrivateKey = "";
		public String Certificate = "";
	}

	public CardType() {
	}

	/**
	 * The lists are copied (each field too), since callers reuse the same lists for several cards.
	 */
	public CardType(int categoryId, String type, String iconResource, String name, String description, ArrayList<FieldType> fields, ArrayList<String> tags, OTPType otp) {
		this.categoryId = categoryId;
		this.type = type;
		this.iconResource = iconResource;
		this.name = name;
		this.description = description;
		// Each field goes through the copy constructor, so editing this card's fields leaves the
		// caller's list and its fields as they were.
		for (int i = 0; i < fields.size(); i++) {
			this.fields.add(new FieldType(fields.get(i)));
		}
		// A new list, so tags added to this card do not show in the caller's list.
		this.tags = new ArrayList<String>(tags);
		// The otp object is kept, not copied: a change to it shows in every card built with the
		// same one.
		this.otp = otp;
	}
}
