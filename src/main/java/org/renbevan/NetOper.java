package org.renbevan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import it.gt50.CryptoOper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class NetOper {
	
	public static boolean updateTimedriftEnd = false;
	
	public static boolean isNetworkAvailable(Context mContext) {
	    ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    if (activeNetworkInfo!=null && activeNetworkInfo.isConnected()) return true;
	    else return false;
	}
	
	/**
	 * Returns at once, before the background task runs; callers poll updateTimedriftEnd to know
	 * when the drift has been stored.
	 */
	public static boolean updateTimedrift(final Context mContext) {

		// the NTP time is fetched on a background thread; updateTimedriftEnd
		// is set to true once the drift has been stored in the settings
		
		new AsyncTask<Void, Void, Void>() {
        long deviceSeconds;
        long NTPSeconds;
        @Override
        protected void onPreExecute() {
            // Runs on the calling thread before the background work, so the flag is already false
            // when this method returns.
            updateTimedriftEnd = false;
        }
        
    	protected Void doInBackground(Void ... unused) {
    		// get the device time and the ntp server time (in seconds)
            deviceSeconds = DataOper.getCurrentUTCseconds();
            NTPSeconds = CryptoOper.JNIGetNTPSeconds(null);
            return(null);
        }
    	
		protected void onPostExecute(Void unused) {
			// save the drift to settings
			if (NTPSeconds!=0) {
				// The drift is device time minus NTP time, so a device that runs 5 seconds fast
				// stores 5 and a slow one a negative value.
				long drift = deviceSeconds- NTPSeconds;
				// Settings are reloaded right before saving, so only the two drift fields change
				// and other fields keep their stored values.
				QIDSettings mSettings = new QIDSettings();
				mSettings.loadSettings(mContext);
				mSettings.lasttimedrift = drift;
				mSettings.lastdriftcheck = DataOper.getCurrentDateTime();
				mSettings.saveSettings(mContext);
			}
			updateTimedriftEnd = true;
		}
		}.execute();
		
		
		return true;
	}

    /**
     * Opens urlToConnect with an SSLContext that trusts only the app's CA, the asset qid_ca.pem.
     */
    void tryHttpsConnection(Context mContext, String urlToConnect) throws CertificateException,
            IOException, KeyStoreException,
            NoSuchAlgorithmException, KeyManagementException {
        // Load CAs from an InputStream
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        InputStream caInput = new BufferedInputStream(mContext.getAssets().open("qid_ca.pem"));
        Certificate ca;
        try {
            ca = cf.generateCertificate(caInput);
            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
        } finally {
            caInput.close();
        }
 
        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null creates an empty in-memory KeyStore that holds nothing but the
        // certificate added next.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);
 
        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);
 
        // Create an SSLContext that uses our TrustManager
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
 
        // Tell the URLConnection to use a SocketFactory from our SSLContext
        URL url = new URL(urlToConnect);
        HttpsURLConnection urlConnection = (HttpsURLConnection)url.openConnection();
        urlConnection.setSSLSocketFactory(context.getSocketFactory());
        urlConnection.getInputStream();
    }
	
	public static String getDateTimeNTP() {
		return "";
	}

}
