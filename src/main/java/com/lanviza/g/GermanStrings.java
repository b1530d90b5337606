/*
 * Supplies German text for the feedback and update prompts by filling the inherited translations
 * map. Any string missing from the map is returned untranslated by localize.
 */
package com.lanviza.g;

import com.lanviza.g.j.TranslatedStrings;

public class GermanStrings extends TranslatedStrings {

	public GermanStrings() {
		translations.put("Please enter feedback", "Bitte gebe uns Feedback");
		translations.put("Edit/Remove screenshot", "Editiere/Entferne den Screenshot");
		translations.put("Your email", "Deine E-Mail");
		translations.put("Would you like to provide feedback?", "Möchtest du feedback geben?");
		translations.put("Yes", "Ja");
		translations.put("No", "Nein");
		translations.put("Thank you for your feedback", "Vielen Dank für dein Feedback");
		translations.put("Please fill in the form", "Bitte fülle das Formular aus");
		// German uses the same word here, so the value equals its key.
		translations.put("Feedback", "Feedback");
		translations.put("Sending feedback...", "Feedback wird gesendet");
		// The %s from the key is kept, so the version number can still be filled in.
		translations.put("Would you like to download and install version %s?", "Möchtest du Version %s herunterladen und installieren?"); 
		translations.put("New version is available!", "Eine neue Version ist verfügbar!");
	}

}
