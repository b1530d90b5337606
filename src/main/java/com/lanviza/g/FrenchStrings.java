/*
 * Supplies French text for the feedback and update prompts. The constructor fills the inherited
 * translations map, which localize consults before falling back to the English input.
 */
package com.lanviza.g;

import com.lanviza.g.j.TranslatedStrings;

public class FrenchStrings extends TranslatedStrings {

	public FrenchStrings() {
		// Each key is the exact English string passed to localize; a key differing by one
		// character would not match.
		translations.put("Please enter feedback", "Merci de saisir vos remarques ou commentaires");
		translations.put("Edit/Remove screenshot", "Editer/Supprimer une capture d'écran");
		translations.put("Your email", "Votre adresse électronique");
		translations.put("Would you like to provide feedback?", "Voudriez-vous nous laisser des remarques ou commentaires?");
		translations.put("Yes", "Oui");
		translations.put("No", "Non");
		translations.put("Thank you for your feedback", "Merci pour votre réponse");	
		translations.put("Please fill in the form", "Merci de bien vouloir remplir le formulaire");
		translations.put("Feedback", "Remarques, commentaires");
		translations.put("Sending feedback...", "Envoie des réponses...");
		// The %s placeholder is kept so the version argument still fits.
		translations.put("Would you like to download and install version %s?", "Souhaitez-vous télécharger et installer la version %s?");
		translations.put("New version is available!", "Nouvelle version disponible!");
	}

}
