/*
 * Chooses a string table from the language of the Context's current configuration locale. Each
 * language is tested in turn, and Portuguese is then split by country. A new table is built on
 * every call, and any other language gets DefaultStrings.
 */
package com.lanviza.g.k;

import android.content.Context;

import com.lanviza.g.BrazilianPortugueseStrings;
import com.lanviza.g.DefaultStrings;
import com.lanviza.g.DutchStrings;
import com.lanviza.g.FrenchStrings;
import com.lanviza.g.GermanStrings;
import com.lanviza.g.HebrewStrings;
import com.lanviza.g.PortugueseStrings;
import com.lanviza.g.SpanishStrings;
import com.lanviza.g.TurkishStrings;
import com.lanviza.g.j.SessionInfo;

import java.util.Locale;

public class StringsFactory {

	public static SessionInfo forContext(final Context context) {
		final Locale locale = context.getResources().getConfiguration().locale;
		// The language is compared with a Locale built from "he" rather than a literal, because
		// Locale may normalise Hebrew to the older "iw" code. Both sides go through the same
		// normalisation.
		final Locale localeHebrew = new Locale("he");
		if (locale.getLanguage().equals(localeHebrew.getLanguage())) {
			return new HebrewStrings();
		} else {
			final Locale localePortuguese = new Locale("pt");
			if (locale.getLanguage().equals(localePortuguese.getLanguage())) {
				// Lowercasing with Locale.ENGLISH keeps the country check independent of the
				// default locale's case rules. For example, pt_BR gives Brazilian and pt_PT gives
				// European Portuguese.
				if(locale.getCountry().toLowerCase(Locale.ENGLISH).equals("br"))
					return new BrazilianPortugueseStrings();
				return new PortugueseStrings();
			}
			else {
				final Locale localeTurkish = new Locale("tr");
				if (locale.getLanguage().equals(localeTurkish.getLanguage())) {
					return new TurkishStrings();
				}
			
				else {
					final Locale localeFrench = new Locale("fr");
					if (locale.getLanguage().equals(localeFrench.getLanguage())) {
						return new FrenchStrings();					
					} else {
						final Locale localeGerman = new Locale("de");
						if (locale.getLanguage().equals(localeGerman.getLanguage())) {
							return new GermanStrings();
						}
						else {
							final Locale localeDutch = new Locale("nl");
							if (locale.getLanguage().equals(localeDutch.getLanguage())) {
								return new DutchStrings();
							}
							else {
								final Locale localeSpanish= new Locale("es");
								if (locale.getLanguage().equals(localeSpanish.getLanguage())) {
									return new SpanishStrings();
								}
							else {
							// Any language not listed falls through here, and its strings stay in
							// English.
							return new DefaultStrings();
										}
								}
							}
						}
					}
				}
			}
		}

}
