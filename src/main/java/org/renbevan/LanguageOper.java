package org.renbevan;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LanguageOper {

	/**
	 * Takes a language code (EN, FR, DE, IT, ES) or a device country code (US, GB, FR, CH...) in
	 * any case and switches the app to that language; anything else gives English. The locale keeps
	 * a country (the code itself, GB for EN), so that getCountry() on it maps back to the same
	 * language.
	 */
	public static void changeLang(String code, Context context) {
		// Locale.ROOT keeps the upper-casing free of language rules such as the Turkish dotted i.
		String c = code.toUpperCase(Locale.ROOT);
		String lang = "en";
		// BE maps to French, and AT and CH map to German.
		if (c.equals("FR") || c.equals("BE")) {
			lang = "fr";
		} else if (c.equals("DE") || c.equals("AT") || c.equals("CH")) {
			lang = "de";
		} else if (c.equals("IT")) {
			lang = "it";
		} else if (c.equals("ES")) {
			lang = "es";
		}
		// "EN" is not a country code, so GB stands in for it, and getCountry() still maps back to
		// English.
		if (c.equals("EN"))
			c = "GB";
		Locale locale = new Locale(lang, c);
		Locale.setDefault(locale);
		Resources res = context.getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
