package com.lanviza.utils.crypto;

import android.util.Base64;

import com.lanviza.config.Options;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts screenshots with AES/CBC/PKCS5Padding when the options carry a base64 AES key under
 * "encryptionKey". The output is a random 16-byte IV followed by the cipher text.
 */
public class Encryptor {

	private static final String OPTION_KEY = "encryptionKey";
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;

	private final Settings settings;
	private final SecretKeySpec key;
	private final SecureRandom random = new SecureRandom();

	public Encryptor(Options options) {
		String encoded = options != null ? options.getString(OPTION_KEY) : null;
		boolean enabled = encoded != null && encoded.length() > 0;
		SecretKeySpec spec = null;
		if (enabled) {
			try {
				byte[] raw = Base64.decode(encoded, Base64.DEFAULT);
				// Only 16, 24 or 32 bytes make an AES-128, -192 or -256 key; any other length
				// leaves the key null while encryption stays on.
				if (raw.length == 16 || raw.length == 24 || raw.length == 32) {
					spec = new SecretKeySpec(raw, "AES");
				}
			} catch (IllegalArgumentException e) {
				// not base64: stays enabled, and encrypt fails rather than send plain bytes
			}
		}
		this.key = spec;
		// Enabled depends only on a non-empty option, not on a valid key, so a bad key makes
		// encrypt throw instead of data going out unencrypted.
		this.settings = new Settings(enabled);
	}

	public Settings getSettings() {
		return settings;
	}

	/**
	 * @return the random IV followed by the cipher text.
	 * @throws GeneralSecurityException when the key is not a valid AES key or the cipher fails.
	 */
	public byte[] encrypt(byte[] data) throws GeneralSecurityException {
		if (key == null) {
			throw new InvalidKeyException("No valid AES key in the options");
		}
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV on every call, so equal screenshots give different cipher text.
		random.nextBytes(iv);
		// Cipher objects are not thread-safe, so one is made per call.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(data);
		// Example: 100 bytes of data pad to 112, so the output is 16 + 112 = 128 bytes.
		byte[] out = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return out;
	}

	/**
	 * Whether encryption is on.
	 */
	public static class Settings {
		private final boolean enabled;

		Settings(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return enabled;
		}
	}
}
