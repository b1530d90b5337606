/*
 * Supplies Turkish text for the feedback and update prompts by filling the inherited translations
 * map that localize reads. Any string without an entry falls back to its English form.
 */
package com.lanviza.g;

import com.lanviza.g.j.TranslatedStrings;

public class TurkishStrings extends TranslatedStrings {

	public TurkishStrings() {
		translations.put("Please enter feedback", "Lütfen geri bildiriminizi belirtin");
		// No other table in this package defines this key, so other locales return it unchanged.
		translations.put("Include screenshot", "Ekran görüntüsü iliştir");
		translations.put("Edit/Remove screenshot", "Ekran görüntüsünü düzenle/sil");
		translations.put("Your email", "E-posta adresi");
		translations.put("Would you like to provide feedback?", "Geri bildirimde bulunmak ister misiniz?");
		translations.put("Yes", "Evet");
		translations.put("No", "Hayır");
		translations.put("Thank you for your feedback", "Geri bildiriminiz için teşekkürler");
		translations.put("Please fill in the form", "Lütfen formu doldurun");
		translations.put("Feedback", "Geri Bildirim");	
		translations.put("Sending feedback...", "Gönderiliyor...");
		translations.put("Would you like to download and install version %s?", "Yeni sürümü indirip yüklemek ister misiniz?");
		translations.put("New version is available!", "Yeni sürüm bulundu!");
	}

}
