package com.allerio.android.crypt;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Simple symmetric encryption helpers.
 *
 */
public class Crypt {

    /**
     * Decrypt a cyphertext with the given key.
     * @param key The key to use.
     * @param cyphertext Base64 encoded cyphertext.
     * @return Cleartext
     * @throws Exception 
     */
	public static String decrypt (String key, String cyphertext) throws Exception {
		// The string key is only a seed; getRawKey derives the actual AES key from it.
		byte[] rawKey = getRawKey (key.getBytes());
		byte[] enc = decodeBase64(cyphertext);
		byte[] result = decrypt(rawKey, enc);
		// Decoded with the platform default charset, matching the getBytes call in encrypt.
		return new String (result);
	}

    /**
     * Decrypt cyphertext with a raw key.
     * Equivalent to Crypt.decrypt(String, String) but
     * reuses a generated key.
     * @param key  The key to use.
     * @param cyphertext Raw cyphertext.
     * @return Cleartext
     * @throws Exception
     */
    public static byte[] decrypt (byte[] key, byte[] cyphertext) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, getAlgorithm());
        Cipher cipher;
        cipher = Cipher.getInstance(getAlgorithm());
        // Only the algorithm name is given, so mode and padding are the provider defaults and must
        // match on encrypt and decrypt.
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(cyphertext);
    }
	
	/**
	 * Convenience method for generating a raw key.
	 * @param key Key to use for generation of the raw key.
	 * @return Raw key.
	 */
	public static byte[] getRawKey (byte[] key) throws Exception {
		// A digest of the key gives the same key on every call (a seeded SHA1PRNG does not on
		// providers that mix in their own entropy, so earlier data could not be decrypted).
		// Produces a 128-bit (16-byte) AES key.
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key), 16);
	}
	
    /**
     * Encrypt cleartext to Base64 encoded cyphertext.
     * @param key The key to use.
     * @param cleartext Cleartext to encrypt.
     * @return Base64 encoded cyphertext.
     * @throws Exception
     */
    public static String encrypt (String key, String cleartext) throws Exception {
		byte[] rawKey = getRawKey (key.getBytes());
		byte[] result = encrypt(rawKey, cleartext.getBytes());
		return encodeBase64(result);
    }

    /**
     * Encrypt to a raw cyphertext byte array.
     * Equivalent to Crypt.encrypt(String, String) but
     * reuses a generated key.
     * @param key The key to use.
     * @param cleartext Cleartext to encrypt.
     * @return Raw cyphertext byte array.
     * @throws Exception
     */
    public static byte[] encrypt (byte[] key, byte[] cleartext) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, getAlgorithm());
        Cipher cipher;
        cipher = Cipher.getInstance(getAlgorithm());
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(cleartext);
    }
	
	/**
	 * Decodes a Base64 encoded string to a byte array.
	 * @param encoded Base64 encoded string.
	 * @return Decoded string.
	 */
	public static byte[] decodeBase64(String encoded) {
		byte[] content;
		
		try {
			content = Base64.decode(encoded);
		} catch (IOException e) {
			// Invalid Base64 yields an empty array instead of an exception, which then fails later
			// in decrypt.
			content = "".getBytes();
		}
		return content;
	}

	/**
	 * @param buf The buffer to encode.
	 * @return Base64 encoded chunk.
	 */
	static String encodeBase64 (byte[] buf) {
		return (Base64.encodeBytes(buf).toString());
	}
    
	/**
	 * @param ascii ASCII.
	 * @return Character in a string.
	 */
	private static String charFromAscii(int ascii) {
		char chr = (char) ascii;
		return (String.valueOf(chr));
	}

	/**
	 * @param chr Character.
	 * @return ASCII integer.
	 */
	private static int asciiFromChar(String chr) {
		char ascii = chr.charAt(0);
		return ascii;
	}
	
	/**
	 * @return AES Algorithm
	 */
	private static String getAlgorithm() {
		// Builds the algorithm name "AES" character by character.
		return charFromAscii(asciiFromChar("A")) + charFromAscii(asciiFromChar("E")) + charFromAscii(asciiFromChar("S"));		
	}

}
