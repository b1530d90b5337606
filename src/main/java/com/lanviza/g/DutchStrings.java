/*
 * Supplies Dutch text for the feedback and update prompts by filling the inherited translations
 * map in the constructor. A lookup must match a key exactly, including case and trailing
 * punctuation, or the English string comes back unchanged.
 */
package com.lanviza.g;

import com.lanviza.g.j.TranslatedStrings;

public class DutchStrings extends TranslatedStrings {

	public DutchStrings() {
		translations.put("Please enter feedback", "Voer je feedback in");
		translations.put("Edit/Remove screenshot", "Bewerk/verwijder de screenshot");
		translations.put("Your email", "Jouw email");
		translations.put("Would you like to provide feedback?", "Wil je feedback geven?");
		translations.put("Yes", "Ja");
		translations.put("No", "Nee");
		translations.put("Thank you for your feedback", "Bedankt voor je feedback");
		translations.put("Please fill in the form", "Graag het formulier invullen.");
		// Dutch keeps the English word here, so the entry maps to an identical string.
		translations.put("Feedback", "Feedback");
		translations.put("Sending feedback...", "Feedback wordt verzonden...");
		translations.put("Would you like to download and install version %s?", "Will je versie %s downloaden en installeren?"); 
		translations.put("New version is available!", "Een nieuwe versie is beschikbaar!");

	}

}
