/*
 * Supplies European Portuguese text for the feedback and update prompts by filling the inherited
 * translations map. StringsFactory picks this table for any Portuguese locale whose country is not
 * Brazil, including a locale with no country.
 */
package com.lanviza.g;

import com.lanviza.g.j.TranslatedStrings;

public class PortugueseStrings extends TranslatedStrings {

	public PortugueseStrings() {
		translations.put("Please enter feedback", "Insira a sua mensagem");
		translations.put("Edit/Remove screenshot", "Editar/Remover captura de ecrã");
		translations.put("Your email", "O seu e-mail");
		translations.put("Would you like to provide feedback?", "Gostaria de deixar um comentário?");
		translations.put("Yes", "Sim");
		translations.put("No", "Não");
		translations.put("Thank you for your feedback", "Obrigado pelo seu comentário");	
		translations.put("Please fill in the form", "Por favor preencha o formulário");
		translations.put("Feedback", "Comentário");
		translations.put("Sending feedback...", "A enviar o comentário...");
		// The %s from the key is kept, so the version argument still fits the translated text.
		translations.put("Would you like to download and install version %s?", "Gostaria de fazer o download e instalar a versão %s?");
		translations.put("New version is available!", "Uma nova versão está disponível!");
	}

}
