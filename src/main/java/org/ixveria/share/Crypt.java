/*
 * Turns text into UTF-8 Base64 and back, and hashes text with MD5 into hex. It also seals text
 * with AES-GCM: each ciphertext carries its own random 12-byte IV in front, and decrypt expects
 * exactly that layout.
 */
package org.ixveria.share;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * Text encodings and digests of the service. encodeStr/decodeStr give the Base64 text form of
 * every "...64" value; encrypt/decrypt use AES-GCM with a key taken from the server's ABC
 * password, so only this server (or one sharing its metadata password) can decrypt.
 */
public class Crypt {

	/**
	 * GCM nonce size. encrypt prepends this many bytes and decrypt splits the payload at the same
	 * offset, so both must agree.
	 */
	private static final int IV_LENGTH = 12;

	public static String encodeStr(String decodedStr) {
		// Null and "" both encode to "", so a decoded value cannot tell them apart.
		if (decodedStr == null) {
			return "";
		}
		return Base64.encodeBase64String(decodedStr.getBytes(StandardCharsets.UTF_8));
	}

	public static String decodeStr(String encodedStr) {
		if (encodedStr == null) {
			return null;
		}
		// The trim drops surrounding whitespace, such as a trailing newline, before decoding.
		return new String(Base64.decodeBase64(encodedStr.trim()), StandardCharsets.UTF_8);
	}

	public static String md5(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return Hex.encodeHexString(md.digest(String.valueOf(input).getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static SecretKeySpec getKey() throws Exception {
		// The 32-byte SHA-256 digest gives an AES-256 key. It is rebuilt on every call, so
		// changing the password leaves earlier ciphertexts undecryptable.
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		byte[] key = sha.digest(String.valueOf(PG.ABCPASSWORD).getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(key, "AES");
	}

	public static String encrypt(String data) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV on each call means the same text encrypts to different output every time.
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
		byte[] encrypted = cipher.doFinal(String.valueOf(data).getBytes(StandardCharsets.UTF_8));
		// The layout is IV, then ciphertext with a 16-byte tag. For example, 5 bytes of text give
		// 12+5+16=33 bytes, which is 44 Base64 characters.
		byte[] output = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, output, 0, iv.length);
		System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
		return Base64.encodeBase64String(output);
	}

	public static String decrypt(String data) throws Exception {
		byte[] input = Base64.decodeBase64(String.valueOf(data).trim());
		// A payload of 12 bytes or fewer holds no ciphertext, so it is rejected before the cipher
		// is set up.
		if (input.length <= IV_LENGTH) {
			throw new Exception("Invalid encrypted data");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// The IV is read from the first 12 bytes. doFinal checks the tag and throws when the data
		// or the key does not match.
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, input, 0, IV_LENGTH));
		return new String(cipher.doFinal(input, IV_LENGTH, input.length - IV_LENGTH), StandardCharsets.UTF_8);
	}
}
