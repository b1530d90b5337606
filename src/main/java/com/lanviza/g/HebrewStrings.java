/*
 * Supplies Hebrew text for the feedback and update prompts. The constructor fills the inherited
 * translations map from English keys, and localize reads it and returns unknown strings as given.
 */
package com.lanviza.g;

import com.lanviza.g.j.TranslatedStrings;

public class HebrewStrings extends TranslatedStrings {

	public HebrewStrings() {
		translations.put("Please enter feedback", "אנא הוסיפו משוב");
		translations.put("Edit/Remove screenshot", "עריכה/הסרה");
		translations.put("Your email", "אימייל");
		translations.put("Would you like to provide feedback?", "האם תרצו לשלוח משוב?");
		translations.put("Yes", "כן");
		translations.put("No", "לא");
		translations.put("Thank you for your feedback", "תודה רבה על המשוב");
		translations.put("Please fill in the form", "אנא מלאו את הטופס");
		translations.put("Feedback", "משוב");	
		translations.put("Sending feedback...", "שולח משוב");
		// The translation keeps the key's %s, so the version argument still has a place.
		translations.put("Would you like to download and install version %s?", "האם תרצו להוריד ולהתקין את הגרסא %s?"); 
		translations.put("New version is available!", "קיימת גרסא חדשה!");
	}

}
