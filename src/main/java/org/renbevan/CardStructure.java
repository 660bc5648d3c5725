/*
 * Defines the numeric ids for card categories, field kinds and display modes, builds the catalogue
 * of field templates, and assembles the built-in card templates from it. initCards takes field
 * templates by display label from initFieldsTypes, so each label it asks for must exist there, or
 * the lookup falls back to the "Note" entry at index 16. getCardDefaultIcon rebuilds that card
 * list on every call to map a category id to an icon name, with special cases for the two
 * categories initCards does not build. getInputTypeFromField maps a field kind to an Android
 * InputType class.
 */
package org.renbevan;

import android.text.InputType;

import java.util.ArrayList;

import org.renbevan.types.CardType;
import org.renbevan.types.FieldType;
import org.renbevan.types.OTPType;

public class CardStructure {

    /**
     * 0 is never given to a card; the built-in ids run from 1 to 15, plus CardAdES at 17.
     */
    public static final int CardReserved = 0; /* reserved, not a card type */
    public static final int numOfCardTypes = 16;

    public static final int CardWebLogin = 1;
    public static final int CardEmail = 2;
    public static final int CardCC = 3;
    public static final int CardBank = 4;
    public static final int CardOTPLogin = 5;
    public static final int CardNote = 6;
    public static final int CardDevice = 7;
    public static final int CardLicense = 8;
    public static final int CardPassport = 9;
    public static final int CardVehicle = 10;
    public static final int CardFlyer = 11;
    public static final int CardBlank = 12;
    public static final int CardMembership = 13;
    public static final int CardPortal = 14;
    public static final int CardSmartcard = 15;
    /**
     * initCards builds no card for this id; getCardDefaultIcon maps it straight to icnCardAdES.
     */
    public static final int CardAdES = 17;

    /**
     * getCardDefaultIcon returns a literal with the same text for CardOTPLogin rather than this
     * constant, so the two must be changed together.
     */
    public static final String icnCardOTPLogin = "icn_card_otp";
    public static final String icnCardAdES = "icn_card_key";

    /**
     * Field kind codes, passed as the third FieldType argument; only fieldNumeric changes what
     * getInputTypeFromField returns, and every other kind gets text input.
     */
    public static final int fieldNumeric = 0;
    public static final int fieldText = 1;
    public static final int fieldDate = 2;
    public static final int fieldEmail = 4;

    /**
     * Display mode codes, passed as the sixth FieldType argument in initFieldsTypes: PIN, CVV and
     * PUK use displayPIN, Password and Shared Key use displayPassword, and Card Number uses
     * displayCreditCard.
     */
    public static final int displayhiddenField = 0;
    public static final int displayPIN = 1;
    public static final int displayPassword = 2;
    public static final int displayCreditCard = 3;
    public static final int displayNormal = 4;


    /** Builds the list of all known field types. */
    public static ArrayList<FieldType> initFieldsTypes() {
        // The order matters: both lookup methods fall back to index 16, which is "Note" only while
        // exactly sixteen entries come before it, so adding or removing an entry above it changes
        // the fallback.
        ArrayList<FieldType> FldsTypes = new ArrayList<>();
        FldsTypes.add(new FieldType("Address", "ADDRESS", fieldText, 0, 255, displayNormal, "", false));
        FldsTypes.add(new FieldType("BIC/SWIFT", "SWIFT", fieldText, 8, 11, displayNormal, "", false));
        // Birth Date carries the PURCHDATE internal label, so looking up PURCHDATE by internal
        // label returns Purchase Date, the later entry.
        FldsTypes.add(new FieldType("Birth Date", "PURCHDATE", fieldDate, 2, 10, displayNormal, "", false));
        FldsTypes.add(new FieldType("Birth Place", "PLACE", fieldText, 4, 255, displayNormal, "", false));
        // Internal labels repeat (USERID, PHONE, SERIAL, URL, PURCHDATE) while display labels are
        // all distinct, and initCards looks up all but one field by display label.
        FldsTypes.add(new FieldType("Call Center", "PHONE", fieldNumeric, 3, 30, displayNormal, "", false));
        FldsTypes.add(new FieldType("Card Number", "CC", fieldNumeric, 16, 16, displayCreditCard, "", false));
        FldsTypes.add(new FieldType("Category", "CAT", fieldText, 1, 16, displayNormal, "", false));
        FldsTypes.add(new FieldType("Citizenship", "NATIONALITY", fieldText, 4, 255, displayNormal, "", false));
        FldsTypes.add(new FieldType("CVV", "CVV", fieldNumeric, 4, 16, displayPIN, "", false));
        FldsTypes.add(new FieldType("Date", "DATE", fieldDate, 2, 10, displayNormal, "", false));
        FldsTypes.add(new FieldType("Email", "EMAIL", fieldEmail, 4, 60, displayNormal, "", false));
        FldsTypes.add(new FieldType("Expiry Date", "EXPDATE", fieldDate, 2, 10, displayNormal, "", false));
        FldsTypes.add(new FieldType("Full IBAN", "IBAN", fieldText, 15, 31, displayNormal, "", false));
        FldsTypes.add(new FieldType("Issue Date", "ISSUEDATE", fieldDate, 2, 10, displayNormal, "", false));
        FldsTypes.add(new FieldType("Model", "MODEL", fieldText, 4, 255, displayNormal, "", false));
        FldsTypes.add(new FieldType("Name", "USERID", fieldText, 4, 40, displayNormal, "", false));
        // Index 16, the fallback target of getFieldByLabel and getFieldByNameLabel.
        FldsTypes.add(new FieldType("Note", "NOTE", fieldText, 0, 8192, displayNormal, "", false));
        FldsTypes.add(new FieldType("Number", "CODENUMBER", fieldText, 4, 40, displayNormal, "", false));
        FldsTypes.add(new FieldType("Owner Name", "USERID", fieldText, 4, 40, displayNormal, "", false));
        FldsTypes.add(new FieldType("Password", "PASSWORD", fieldText, 4, 64, displayPassword, "", false));
        FldsTypes.add(new FieldType("Phone", "PHONE", fieldNumeric, 3, 30, displayNormal, "", false));
        FldsTypes.add(new FieldType("Phone Support", "PHONE", fieldNumeric, 3, 30, displayNormal, "", false));
        FldsTypes.add(new FieldType("PIN", "PIN", fieldNumeric, 4, 16, displayPIN, "", false));
        FldsTypes.add(new FieldType("Plate Number", "SERIAL", fieldText, 4, 40, displayNormal, "", false));
        FldsTypes.add(new FieldType("PUK", "PUK", fieldNumeric, 4, 12, displayPIN, "", false));
        FldsTypes.add(new FieldType("Purchase Date", "PURCHDATE", fieldDate, 2, 10, displayNormal, "", false));
        FldsTypes.add(new FieldType("Seller", "SELLER", fieldText, 4, 255, displayNormal, "", false));
        FldsTypes.add(new FieldType("Serial Number", "SERIAL", fieldText, 4, 255, displayNormal, "", false));
        FldsTypes.add(new FieldType("Shared Key", "SHAREDKEY", fieldText, 4, 512, displayPassword, "", false));
        FldsTypes.add(new FieldType("State", "STATE", fieldText, 2, 40, displayNormal, "", false));
        FldsTypes.add(new FieldType("UserID", "USERID", fieldText, 4, 40, displayNormal, "", false));
        FldsTypes.add(new FieldType("URL", "URL", fieldText, 4, 255, displayNormal, "", false));
        FldsTypes.add(new FieldType("VIN", "SERIAL", fieldText, 4, 40, displayNormal, "", false));
        FldsTypes.add(new FieldType("Web Support", "URL", fieldText, 4, 255, displayNormal, "", false));
        return FldsTypes;
    }

    /** getFieldByLabel()
     * @param intLabel internal label to find; falls back to the "Note" field  */
    public static FieldType getFieldByLabel(String intLabel, ArrayList<FieldType> FldsTypes) {
        // The loop does not stop at a match, so among duplicate internal labels the last wins:
        // "USERID" matches Name (15), Owner Name (18) and UserID (30) and returns UserID. The
        // comparison is case-sensitive.
        int index = -1;
        for (int i = 0; i < FldsTypes.size(); i++) {
            if (FldsTypes.get(i).intLabel.equals(intLabel)) {
                index = i;
            }
        }
        // The inner loop sets index to 16 only when the list is non-empty; with an empty list
        // index stays -1 and get(-1) throws IndexOutOfBoundsException, as get(16) also does on a
        // list of sixteen or fewer entries.
        if (index == -1) {
            for (int i = 0; i < FldsTypes.size(); i++) {
                index = 16;
            }
        }
        // Returns a new FieldType built from the matched template by the constructor that takes a
        // FieldType, not the list element itself.
        return new FieldType(FldsTypes.get(index));
    }

    public static FieldType getFieldByNameLabel(String texLabel, ArrayList<FieldType> FldsTypes) {
        /* falls back to the "Note" field when the label is not found */
        int index = -1;
        for (int i = 0; i < FldsTypes.size(); i++) {
            // Display labels are compared ignoring case, so "userid" finds UserID; they are
            // distinct in initFieldsTypes, so at most one entry matches there.
            if (FldsTypes.get(i).label.equalsIgnoreCase(texLabel)) {
                index = i;
            }
        }
        // Same fallback as getFieldByLabel: index 16 on a non-empty list,
        // IndexOutOfBoundsException on an empty one. A misspelt label in initCards ends up here
        // without any error and gives a Note field.
        if (index == -1) {
            for (int i = 0; i < FldsTypes.size(); i++) { index = 16; }
        }
        return new FieldType(FldsTypes.get(index));
    }

    /**
     * Builds fourteen card templates in a fixed order, Blank first; CardOTPLogin and CardAdES get
     * none. Every display label asked for below exists in initFieldsTypes, so no lookup takes the
     * Note fallback.
     */
    public static ArrayList<CardType> initCards() {
	    // internal use card structures
        ArrayList<CardType> mCardsType = new ArrayList<>();

        ArrayList<FieldType> mFldsTypes = CardStructure.initFieldsTypes();
        ArrayList<FieldType> mFields = new ArrayList<FieldType>();
        ArrayList<String> mTags;
        OTPType mOtpType;
        mTags = new ArrayList<>();
        mTags.clear();
        // The same mTags and mOtpType instances are passed to every card below. mFields is one
        // list that is cleared and refilled before each card.
        mOtpType = new OTPType("", 0, 0, "", "", "", "", "", "", 0, false);
        mFields.clear();
        // The blank card receives the list right after clear(), so it is built with no fields.
        mCardsType.add(new CardType(CardBlank, "Blank Card", "icn_card_blankdoc", "Blank Card", // 12
                "", mFields, mTags, mOtpType));

        mFields.clear();
        mFields.add(getFieldByNameLabel("UserID", mFldsTypes));
        mFields.add(getFieldByNameLabel("Password", mFldsTypes));
        mFields.add(getFieldByNameLabel("Full IBAN", mFldsTypes));
        mFields.add(getFieldByNameLabel("BIC/SWIFT", mFldsTypes));
        mFields.add(getFieldByNameLabel("PIN", mFldsTypes));
        mFields.add(getFieldByNameLabel("Phone", mFldsTypes));
        mFields.add(getFieldByNameLabel("Note", mFldsTypes));
        // Every card after Blank ends with the Note field, and for Notes it is the only field.
        mCardsType.add(new CardType(CardBank, "Bank Account", "icn_card_bank", "Bank Account",
                "", mFields, mTags, mOtpType));

        mFields.clear();
        // Card Number is the only template with displayCreditCard, and as fieldNumeric it gets
        // numeric input.
        mFields.add(getFieldByNameLabel("Card Number", mFldsTypes));
        mFields.add(getFieldByNameLabel("UserID", mFldsTypes));
        mFields.add(getFieldByNameLabel("Expiry Date", mFldsTypes));
        mFields.add(getFieldByNameLabel("CVV", mFldsTypes));
        mFields.add(getFieldByNameLabel("PIN", mFldsTypes));
        mFields.add(getFieldByNameLabel("Call Center", mFldsTypes));
        mFields.add(getFieldByNameLabel("Note", mFldsTypes));
        mCardsType.add(new CardType(CardCC, "Credit Card", "icn_card_creditcard", "Credit Card",
                "", mFields, mTags, mOtpType));

        mFields.clear();
        mFields.add(getFieldByNameLabel("Model", mFldsTypes));
        mFields.add(getFieldByNameLabel("Serial Number", mFldsTypes));
        mFields.add(getFieldByNameLabel("Purchase Date", mFldsTypes));
        mFields.add(getFieldByNameLabel("Seller", mFldsTypes));
        mFields.add(getFieldByNameLabel("Phone Support", mFldsTypes));
        mFields.add(getFieldByNameLabel("Web Support", mFldsTypes));
        mFields.add(getFieldByNameLabel("Note", mFldsTypes));
        mCardsType.add(new CardType(CardDevice, "Device", "icn_card_screen", "Device",
                "", mFields, mTags, mOtpType));

        mFields.clear();
        mFields.add(getFieldByNameLabel("UserID", mFldsTypes));
        mFields.add(getFieldByNameLabel("Password", mFldsTypes));
        mFields.add(getFieldByNameLabel("Email", mFldsTypes));
        mFields.add(getFieldByNameLabel("Note", mFldsTypes));
        mCardsType.add(new CardType(CardEmail, "Email Account", "icn_card_mail", "Email Account",
                "", mFields, mTags, mOtpType));

        mFields.clear();
        mFields.add(getFieldByNameLabel("Number", mFldsTypes));
        mFields.add(getFieldByNameLabel("Name", mFldsTypes));
        mFields.add(getFieldByNameLabel("Issue Date", mFldsTypes));
        mFields.add(getFieldByNameLabel("Note", mFldsTypes));
        mCardsType.add(new CardType(CardFlyer, "Frequent Flyer", "icn_card_plane", "Frequent Flyer",
                "", mFields, mTags, mOtpType));

        mFields.clear();
        mFields.add(getFieldByNameLabel("Number", mFldsTypes));
        mFields.add(getFieldByNameLabel("State", mFldsTypes));
        mFields.add(getFieldByNameLabel("Expiry Date", mFldsTypes));
        mFields.add(getFieldByNameLabel("Category", mFldsTypes));
        mFields.add(getFieldByNameLabel("Issue Date", mFldsTypes));
        mFields.add(getFieldByNameLabel("Note", mFldsTypes));
        mCardsType.add(new CardType(CardLicense, "License", "icn_card_license", "License",
                "", mFields, mTags, mOtpType));

        mFields.clear();
        mFields.add(getFieldByNameLabel("UserID", mFldsTypes));
        mFields.add(getFieldByNameLabel("Password", mFldsTypes));
        mFields.add(getFieldByNameLabel("Card Number", mFldsTypes));
        mFields.add(getFieldByNameLabel("Expiry Date", mFldsTypes));
        mFields.add(getFieldByNameLabel("Name", mFldsTypes));
        mFields.add(getFieldByNameLabel("Note", mFldsTypes));
        mCardsType.add(new CardType(CardMembership, "Membership", "icn_card_membership", "Membership",
                "", mFields, mTags, mOtpType));

        mFields.clear();
        // Looks up by internal label "NOTE", which only the Note entry carries, so this gives the
        // same index-16 entry as the name lookups for "Note".
        mFields.add(getFieldByLabel("NOTE", mFldsTypes));
        mCardsType.add(new CardType(CardNote, "Notes", "icn_card_notes", "Notes",
                "", mFields, mTags, mOtpType));

        mFields.clear();
        mFields.add(getFieldByNameLabel("Number", mFldsTypes));
        mFields.add(getFieldByNameLabel("Name", mFldsTypes));
        mFields.add(getFieldByNameLabel("Birth Date", mFldsTypes));
        mFields.add(getFieldByNameLabel("Birth Place", mFldsTypes));
        mFields.add(getFieldByNameLabel("Citizenship", mFldsTypes));
        mFields.add(getFieldByNameLabel("Expiry Date", mFldsTypes));
        mFields.add(getFieldByNameLabel("Note", mFldsTypes));
        mCardsType.add(new CardType(CardPassport, "Passport", "icn_card_passport", "Passport",
                "", mFields, mTags, mOtpType));

        /* *** OTHER NON-MAIN CARDS SECTION ******************************************** */
        mFields.clear();
        mFields.add(getFieldByNameLabel("UserID", mFldsTypes));
        mFields.add(getFieldByNameLabel("Password", mFldsTypes));
        mFields.add(getFieldByNameLabel("PIN", mFldsTypes));
        mFields.add(getFieldByNameLabel("Email", mFldsTypes));
        mFields.add(getFieldByNameLabel("URL", mFldsTypes));
        mFields.add(getFieldByNameLabel("Note", mFldsTypes));
        mCardsType.add(new CardType(CardPortal, "Portal", "icn_card_portal", "Portal",
                "", mFields, mTags, mOtpType));

        mFields.clear();
        // Plate Number and VIN share the SERIAL internal label; looking them up by display label
        // keeps them two distinct fields.
        mFields.add(getFieldByNameLabel("Plate Number", mFldsTypes));
        mFields.add(getFieldByNameLabel("VIN", mFldsTypes));
        mFields.add(getFieldByNameLabel("Model", mFldsTypes));
        mFields.add(getFieldByNameLabel("Purchase Date", mFldsTypes));
        mFields.add(getFieldByNameLabel("Phone Support", mFldsTypes));
        mFields.add(getFieldByNameLabel("Note", mFldsTypes));
        mCardsType.add(new CardType(CardVehicle, "Vehicle", "icn_card_vehicle", "Vehicle",
                "", mFields, mTags, mOtpType));

        mFields.clear();
        mFields.add(getFieldByNameLabel("Card Number", mFldsTypes));
        mFields.add(getFieldByNameLabel("Expiry Date", mFldsTypes));
        mFields.add(getFieldByNameLabel("Name", mFldsTypes));
        mFields.add(getFieldByNameLabel("PIN", mFldsTypes));
        // PUK is added only here, to the SmartCard template.
        mFields.add(getFieldByNameLabel("PUK", mFldsTypes));
        mFields.add(getFieldByNameLabel("Note", mFldsTypes));
        mCardsType.add(new CardType(CardSmartcard, "SmartCard", "icn_card_smartcard", "SmartCard",
                "", mFields, mTags, mOtpType));

        mFields.clear();
        mFields.add(getFieldByNameLabel("URL", mFldsTypes));
        mFields.add(getFieldByNameLabel("UserID", mFldsTypes));
        mFields.add(getFieldByNameLabel("Password", mFldsTypes));
        mFields.add(getFieldByNameLabel("Note", mFldsTypes));
        // WebLogin is added last although CardWebLogin is 1, so list position says nothing about
        // the id; code must match on categoryId, not on index.
        mCardsType.add(new CardType(CardWebLogin, "WebLogin", "icn_card_weblogin", "WebLogin",
                "", mFields, mTags, mOtpType));

        return mCardsType;
    }


    /**
     * Builds the whole card list on each call. CardOTPLogin is special-cased because initCards has
     * no entry for it, and so is CardAdES. Any other id with no matching card returns null.
     */
    public static String getCardDefaultIcon(int card_type_id) {
    	/* CardType vars */
        ArrayList<CardType> mCardsType = initCards();
        String card_icon = null;
        if (card_type_id == CardOTPLogin) {
        	card_icon = "icn_card_otp";
        } else if (card_type_id == CardAdES) {
        	card_icon = icnCardAdES;
        } else {
	        // Example: CardCC finds the Credit Card entry and returns "icn_card_creditcard";
	        // CardReserved or 16 match no entry, so card_icon stays null.
	        for (int i = 0; i < mCardsType.size(); i++) {
	            // There is no break, so if two cards shared a categoryId the icon of the later one
	            // would be returned.
	            if (mCardsType.get(i).categoryId == card_type_id) {
	                card_icon = mCardsType.get(i).iconResource;
	            }
	        }
        }
        return card_icon;
    }

	/** getInputTypeFromField(FieldType tmp_field)
	 * numeric fields get a number input, all others a text input */
    public static int getInputTypeFromField(FieldType tmp_field) {
    	int local_input_type;
	    // fieldDate and fieldEmail also get TYPE_CLASS_TEXT: Card Number yields TYPE_CLASS_NUMBER,
	    // while Birth Date and Email yield TYPE_CLASS_TEXT.
	    if (tmp_field.fieldType == fieldNumeric) {
	        local_input_type = InputType.TYPE_CLASS_NUMBER;
	    } else {
	        local_input_type = InputType.TYPE_CLASS_TEXT;
	    }
	    return local_input_type;
	}

}
