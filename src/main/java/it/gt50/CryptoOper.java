/*
 * Static helpers for hashing, random strings, device identifiers, a per-install random key file
 * and clipboard inspection, plus declarations of native routines from the otpjni library. The hex
 * hash helpers differ in output: the two SHA-256 string helpers give uppercase hex and "ERR" on
 * failure, while the MD5 one gives lowercase hex and "" only when the algorithm is missing. The
 * key file is written once by createUniqueKey, probed at the same path by uniqueKeyFileExist and
 * read back by getUniqueKey. checkClipboardData sorts clipboard text by the header and footer
 * constants. Class initialization loads the native library, so it must succeed before any member
 * can be used.
 */
package it.gt50;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.renbevan.DataOper;

/** Class with generic and useful functions.
 *
 */
@SuppressWarnings("unused")
public class CryptoOper {

    /**
     * checkClipboardData needs the trimmed clipboard text to start with this header and end with
     * crypted_footer for it to count as encrypted.
     */
    public static String crypted_header = "-----BEGIN Q-ID MESSAGE-----";
    public static String crypted_footer = "-----END Q-ID MESSAGE-----";
    @SuppressWarnings("FieldCanBeLocal")
    public static String crypted_version = "Version: Q-ID 1.0 - www.vendor.example";
    @SuppressWarnings("FieldCanBeLocal")
    public static String crypted_headverend = "www.vendor.example";
    /**
     * Return codes of checkClipboardData, tested in this order: no text, text without both header
     * and footer, text with both.
     */
    public static final int CLIPBOARD_EMPTY = 0;
    public static final int CLIPBOARD_NOTENCRYPTED = 1;
    public static final int CLIPBOARD_ENCRYPTED = 2;

    /**
     * Streams the file through SHA-256 in 1024-byte chunks, so the whole file is never held in
     * memory; any failure, such as a missing file or a read error, yields "ERR" instead of
     * throwing.
     */
    public static String fileCalculateSHA256(String fileName) {
        byte[] buf = new byte[1024];
        StringBuffer result;
        result = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            FileInputStream in = new FileInputStream(fileName);
            int r;
            // read reports how many bytes it filled, which can be fewer than 1024 on the last
            // chunk, so only those r bytes go into the digest.
            while ((r = in.read(buf)) != -1) {
                md.update(buf, 0, r);
            }
            byte[] b = md.digest();
            for (int ii = 0; ii < b.length; ii++) {
                // Masking maps a negative byte to 0–255, adding 0x100 forces three hex digits, and
                // substring(1) drops the leading 1: byte 0x0A becomes 266, then "10a", then "0a".
                result.append(Integer.toString((b[ii] & 0xff) + 0x100, 16).substring(1));
            }
            in.close();
        } catch (Exception e) {
            return "ERR";
        }
        // Uppercased so the output has the same form as strCalculateSHA256, 64 hex digits.
        return result.toString().toUpperCase();
    }

    /**
     * Returns the raw 32-byte digest, or null when it could not be computed; a null argument, for
     * example, throws inside digest and ends here as null, so callers must check for it.
     */
    public static byte[] baCalculateSHA256(byte[] baString) {
        byte[] baRes = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            baRes = md.digest(baString);
        } catch (Exception e) {
            // not a good thing...
        }
        return baRes;
    }

    /**
     * Hashes the UTF-8 bytes, so the result does not depend on the platform charset; a null
     * argument throws inside the try and returns "ERR".
     */
    public static String strCalculateSHA256(String strString) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] baRes = md.digest(strString.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < baRes.length; i++) {
                String hex = Integer.toHexString(0xFF & baRes[i]);
                // toHexString drops leading zeros, so 0x05 gives "5" and needs a '0' in front to
                // keep every byte at two digits.
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString().toUpperCase();
        } catch (Exception e) {
            return "ERR";
        }
    }

    /**
     * Unlike strCalculateSHA256, this hashes with the platform default charset and returns
     * lowercase hex. A null argument throws NullPointerException to the caller, because only
     * NoSuchAlgorithmException is caught.
     */
    public static final String strCalculateMD5(String strToCalculate) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(strToCalculate.getBytes());
            byte byteData[] = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte aByteData : byteData) {
                String hx = Integer.toHexString(0xFF & aByteData);
                while (hx.length() < 2) {
                    hx = "0" + hx;
                }
                sb.append(hx);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 36 symbols: uppercase letters and digits.
     */
    public static char[] CHARSET_AZ_09 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
    /**
     * 69 symbols: both letter cases, the seven marks $.,!%^* and the digits.
     */
    public static char[] CHARSET_PASSWORD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz$.,!%^*0123456789".toCharArray();

    /**
     * Each position is drawn on its own and uniformly from the set with SecureRandom. Nothing is
     * guarded: an empty set makes nextInt(0) throw IllegalArgumentException, and a negative length
     * throws NegativeArraySizeException. Example: (CHARSET_AZ_09, 8) gives 8 characters, each one
     * of 36 choices.
     */
    public static String randomString(char[] characterSet, int length) {
        Random random = new SecureRandom();
        char[] result = new char[length];
        for (int i = 0; i < result.length; i++) {
            // picks a random index out of the character set
            int randomCharIndex = random.nextInt(characterSet.length);
            result[i] = characterSet[randomCharIndex];
        }
        return new String(result);
    }

    /**
     * Same draw as randomString, except that a non-positive length or an empty set returns ""
     * instead of throwing.
     */
    public static String randomPassword(char[] characterSet, int length) {
        if (length <= 0) return new String("");
        if (characterSet.length <= 0) return new String("");
        Random random = new SecureRandom();
        char[] result = new char[length];
        for (int i = 0; i < result.length; i++) {
            int randomCharIndex = random.nextInt(characterSet.length);
            result[i] = characterSet[randomCharIndex];
        }
        return new String(result);
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the activity's content resolver and returns it as
     * the platform gives it.
     */
    public static String getDeviceUniqueID(Activity activity) {
        ContentResolver cr = activity.getContentResolver();
        String android_id = Settings.Secure.getString(cr,
                Settings.Secure.ANDROID_ID);
        return android_id;
    }

    /**
     * Returns MAC address of the wlan0 interface.
     *
     * @return mac address or empty string
     */
    public static String getDeviceMAC() {
        String interfaceName = "wlan0";
        try {
            // Any exception while listing or reading interfaces is swallowed by the catch below,
            // so the caller always gets a string.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                byte[] mac = intf.getHardwareAddress();
                // An interface without a hardware address ends the search with "" rather than
                // going on to later interfaces.
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                // Each byte becomes two uppercase hex digits plus a colon; a 6-byte address gives
                // 18 characters, and cutting the trailing colon leaves 17, as in
                // AA:BB:CC:DD:EE:FF.
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                // The length check keeps deleteCharAt from throwing when the address array is
                // empty.
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
        } // exceptions are ignored
        return "";
    }

    /**
     * Name of the key file in the app's private files directory; createUniqueKey,
     * uniqueKeyFileExist and getUniqueKey must all use this same name.
     */
    public static String uniqueKeyFilename = "u.key";

    /**
     * Writes the key only when the file is absent; an existing file is never overwritten and the
     * method returns true. The key is 32 random bytes from SecureRandom.
     */
    public static boolean createUniqueKey(Context context) {
        if (!uniqueKeyFileExist(context)) {
            FileOutputStream outputStream;
            try {
                // openFileOutput writes into getFilesDir(), the same directory uniqueKeyFileExist
                // checks; MODE_PRIVATE limits the file to this app.
                outputStream = context.openFileOutput(uniqueKeyFilename, Context.MODE_PRIVATE);
                byte[] baToWrite = new byte[32];
                new SecureRandom().nextBytes(baToWrite);
                outputStream.write(baToWrite);
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    public static boolean uniqueKeyFileExist(Context context) {
        String filePath = context.getFilesDir() + "/" + uniqueKeyFilename;
        File fl = new File(filePath);
        return fl.exists();
    }

    public static byte[] getUniqueKey(Context context) {
        byte[] baKey = DataOper.loadInternalFile(uniqueKeyFilename, context);
        // An empty load gives back a fresh empty array, so callers test the length; non-empty
        // content is returned as loaded, whatever its length.
        if (baKey.length == 0) return new byte[0];
        return baKey;
    }

    /**
     * The text is trimmed before matching, so whitespace or newlines around it do not stop it
     * being seen as encrypted. Example: "  -----BEGIN Q-ID MESSAGE-----\n...\n-----END Q-ID
     * MESSAGE-----\n" returns CLIPBOARD_ENCRYPTED, while text with only the header returns
     * CLIPBOARD_NOTENCRYPTED.
     */
    public static int checkClipboardData(Context context) {
        int data;
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (!clipboard.hasText()) return CLIPBOARD_EMPTY;
        String strClipboardData = clipboard.getText().toString().trim();
        if (!clipboard.hasText()) return CLIPBOARD_EMPTY;
        data = CLIPBOARD_NOTENCRYPTED;
        if (strClipboardData.startsWith(crypted_header) && strClipboardData.endsWith(crypted_footer)) {
            data = CLIPBOARD_ENCRYPTED;
        }
        return data;
    }

    /**
     * Always returns null. The only effect is a long toast showing the current clipboard text, if
     * there is any.
     */
    public static String encryptClipboard(Context context, String masterPassword) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (!clipboard.hasText()) return null;
        String strClipboardData = clipboard.getText().toString();
        Toast.makeText(context, strClipboardData, Toast.LENGTH_LONG).show();

        return null;
    }

    public static String decryptClipboard(String masterPassword) {
        return null;
    }

    static {
        // Runs when the class is first initialized. If the library cannot be loaded, class
        // initialization fails, and every static member becomes unusable, the pure-Java helpers
        // included.
        System.loadLibrary("otpjni");
    }

    /**
     * Declared here and implemented in the otpjni library; each call depends on the static
     * initializer above having loaded it.
     */
    public static native String JNIOTPTGen(int digits, String strSecret, int timeWindow);

    public static native String JNIOTPHGen(int digits, String strSecret, int counter);

    public static native String JNIOTPLibVersion();

    public static native String JNISyncResponseToChallenge(String strChallenge, byte[] baKey);

    public static native String JNIBase32toHex(String strBase32String);

    public static native byte[] JNIB32Decode(String strBase32String);

    public static native String JNIOpenSSLVersion();

    public static native long JNIGetNTPSeconds(String someNTPServer);

    public static native String JNIGetX509PublicKey(String strCertificate);

    public static native String JNIGetX509InfoString(String strCertificate);

    public static native int JNIVerifyRSASignWithPEMKeyString(byte[] baData, byte[] baSign, String strKey);

    public static native int JNIVerifySign(byte[] dataToVerify, byte[] theSignature, String PEM_keyString);

    public static native int JNISignDigest(byte[] digest, String PEM_keyString, String keyPassword, int openssl_const_digest_hex, byte[] RSASignature, int[] signatureLength);

    public static native int JNIVerifyRSASignedDigestWithPEMKeyString(byte[] baDigest, byte[] baSign, int int_DIGEST_HASH_CONST, String strKey);

    public static native byte[] JNIHexStringToByteArray(String Hex);

    public static native byte[] JNIB64Decode(String strB64);

    public static native String JNIB64Encode(byte[] baData);

    public static native byte[] JNIRadix64Decode(String strRadix64);

    public static native String JNIRadix64Encode(byte[] baData);

    public static native String JNIHexToB64(String strCryptoHexArmored);

    public static native byte[] JNIEncryptAES256(byte[] baData, byte[] baKey);

    public static native byte[] JNIDecryptAES256(byte[] baData, byte[] baKey);

    public static native String JNIEncodeSetting(String jsonSetting, byte[] baKey, byte[] baIv);

    public static native String JNIDecodeSetting(String jsonSetting, byte[] baKey, byte[] baIv);

    public static native int JNIGenCryptoKeys(byte[] baSeed, String strMasterPassword, byte[] baKK, byte[] baVK, byte[] baDbrrK, byte[] baRS1, byte[] baLengths);

    public static native int JNIUpdateCryptoKeys(byte[] baRS1, String strOldMasterPassword, String strNewMasterPassword, byte[] baNewKK, byte[] baNewVK, byte[] baNewRS1, byte[] baNewRS1Length);

    public static native int JNICheckMP(String strMasterPassword, byte[] baEncryptedPIN, byte[] baValidationData, byte[] baAES256Key);

    public static native String JNIGenKeyAndCSR(int keyLength, byte[] baPIN, String strCountry, String strState, String strLocality, String strOrganization, String strOrgUnit, String strTitle, String strCommonName, String strGivenName, String strSurname, String strEmail, String strSerialNumber, String strExtKeyUsage, byte[] baCSR, int[] csrLength);
}
