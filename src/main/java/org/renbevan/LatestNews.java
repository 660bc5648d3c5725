/*
 * Keeps a local copy of the news page in internal storage under localPageFilename and compares
 * newly fetched content against it. Text is stored and read as UTF-8 through DataOper.
 */
package org.renbevan;

import android.content.Context;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class LatestNews {

	public static String newsPageUrl = "https://updates.example/latest_updates.html";

	public static String localPageFilename = "newsPage.html";
	
	/**
	 * The empty-string default is returned only if UTF-8 decoding throws
	 * UnsupportedEncodingException.
	 */
	public static String loadLocalPage(Context context) {
		String localPage = "";
		byte[] localBytes = DataOper.loadInternalFile(localPageFilename, context);
		try {
			localPage = new String(localBytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return localPage;
	}

	/**
	 * Returns DataOper's own save result, or false if encoding the content to UTF-8 throws.
	 */
	public static boolean saveLocalPage(final Context context, String newsPageContent) {
		boolean saved = false;
		byte[] contentBytes;
		try {
			contentBytes = newsPageContent.getBytes("UTF-8");
			saved = DataOper.saveInternalFile(localPageFilename, contentBytes, context);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return saved;
	}

	/**
	 * Returns true only when the stored page equals newsPageContent exactly. When no file exists
	 * yet, it is first seeded with a placeholder marker, so the first real page normally compares
	 * unequal and gives false.
	 */
	public static boolean checkIfNewPageIsUpdated(final Context context, String newsPageContent) {
		boolean isUpdated = false;
		try {
			if (!(new File(context.getFilesDir(), localPageFilename)).exists()) {
				DataOper.saveInternalFile(localPageFilename, "VOID_PAGE".getBytes("UTF-8"), context);
			}
			byte[] bytesLocalPage = DataOper.loadInternalFile(localPageFilename, context);
			String localPage = new String(bytesLocalPage, "UTF-8");
			if (localPage.equals(newsPageContent)) {
				isUpdated = true;
			} else {
				isUpdated = false;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return isUpdated;
	}

}
