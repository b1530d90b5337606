/*
 * Supplies Spanish text for the feedback and update prompts. The constructor fills the inherited
 * translations map, which localize checks first before returning the English input.
 */
package com.lanviza.g;

import com.lanviza.g.j.TranslatedStrings;

public class SpanishStrings extends TranslatedStrings {

	public SpanishStrings() {
		translations.put("Please enter feedback", "Por favor déjanos tu feedback");
		translations.put("Edit/Remove screenshot", "Modifica/cancela captura de pantalla");
		translations.put("Your email", "Tu correo");
		translations.put("Would you like to provide feedback?", "Te gustaría darnos un feedback?");
		translations.put("Yes", "Sí");
		// The Spanish word has the same spelling, so this entry gives the same result as the
		// fallback.
		translations.put("No", "No");
		translations.put("Thank you for your feedback", "Muchas gracias por tu feedback");
		translations.put("Please fill in the form", "Por favor completa el formulario");
		translations.put("Feedback", "Feedback");
		translations.put("Sending feedback...", "Enviando feedback...");	
		// Keeps the key's %s, so the version number is still inserted.
		translations.put("Would you like to download and install version %s?", "¿Te gustaría descargar y instalar la versión %s"); 
		translations.put("New version is available!", "Nueva versión disponible!");
	}

}
