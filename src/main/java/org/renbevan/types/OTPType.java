package org.renbevan.types;

/**
 * OTP data of a card. OPR is the algorithm (OPR_TOTP for time based, anything else is counter
 * based), OLN the number of digits, OIC the event counter, SEE the seed in hex. exist is false
 * for cards without OTP.
 */
public class OTPType {
	/**
	 * The only OPR value read as time based; "HOTP" in the tests, like any other value, means
	 * counter based.
	 */
	public static String OPR_TOTP = "TOTP";

	public String OPR;
	public int OLN;
	/**
	 * The counter the next code is computed from; using a code raises it by one, so 5 shows the
	 * code for 5 and then stores 6.
	 */
	public int OIC;
	public String EID;
	public String LID;
	public String EDE;
	public String UID;
	public String EXD;
	public String SEE;
	public int BKE;
	public boolean exist;

	public OTPType(String OPR, int OLN, int OIC, String EID, String LID, String EDE, String UID, String EXD, String SEE, int BKE, boolean exist) {
		this.OPR = OPR;
		this.OLN = OLN;
		this.OIC = OIC;
		this.EID = EID;
		this.LID = LID;
		this.EDE = EDE;
		this.UID = UID;
		this.EXD = EXD;
		this.SEE = SEE;
		this.BKE = BKE;
		this.exist = exist;
	}
}
