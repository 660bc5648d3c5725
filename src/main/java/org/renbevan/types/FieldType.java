package org.renbevan.types;

/**
 * One field of a card. fieldType: 0 numeric, 1 text, 2 date, 4 email. display: 0 hidden, 1 PIN,
 * 2 password, 3 credit card, 4 normal.
 */
public class FieldType {
	public String label;
	public String intLabel;
	public int fieldType;
	public int minLength;
	public int maxLength;
	public int display;
	public String content;
	public boolean userDefined;

	/**
	 * Goes through clear(), so a new field has "" strings and no nulls, and can be saved as it is.
	 */
	public FieldType() {
		clear();
	}

	public FieldType(String label, String intLabel, int fieldType, int minLength, int maxLength, int display, String content, boolean userDefined) {
		this.label = label;
		this.intLabel = intLabel;
		this.fieldType = fieldType;
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.display = display;
		this.content = content;
		this.userDefined = userDefined;
	}

	/**
	 * Copies every member one by one; the strings are shared, which cannot leak changes since
	 * String is immutable.
	 */
	public FieldType(FieldType other) {
		this(other.label, other.intLabel, other.fieldType, other.minLength, other.maxLength, other.display, other.content, other.userDefined);
	}

	// back to an empty field: "" strings, 0 numbers, not user defined
	public void clear() {
		label = "";
		intLabel = "";
		fieldType = 0;
		minLength = 0;
		maxLength = 0;
		display = 0;
		content = "";
		userDefined = false;
	}
}
