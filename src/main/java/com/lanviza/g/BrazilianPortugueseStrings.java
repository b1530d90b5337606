/*
 * Supplies Brazilian Portuguese text for the feedback and update prompts. The constructor fills
 * the inherited translations map from exact English source strings to their translations, and the
 * inherited localize method reads that map, returning any string without an entry unchanged.
 */
package com.lanviza.g;

import com.lanviza.g.j.TranslatedStrings;

public class BrazilianPortugueseStrings extends TranslatedStrings {

	public BrazilianPortugueseStrings() {
		translations.put("Please enter feedback", "Sua mensagem");
		translations.put("Edit/Remove screenshot", "Editar/Remover captura de tela");
		translations.put("Your email", "Seu e-mail");
		translations.put("Would you like to provide feedback?", "Gostaria de deixar um comentário?");
		translations.put("Yes", "Sim");
		translations.put("No", "Não");
		translations.put("Thank you for your feedback", "Agradecemos o seu comentário");	
		translations.put("Please fill in the form", "Por favor preencha o formulário");
		translations.put("Feedback", "Comentários");		
		translations.put("Sending feedback...", "Enviando comentários...");
		// The translation keeps its key's %s placeholder, so the same version argument can fill
		// either string.
		translations.put("Would you like to download and install version %s?", "Deseja baixar e instalar a versão %s?"); 
		translations.put("New version is available!", "Nova versão está disponível!");
	}

}
