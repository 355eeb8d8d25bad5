/*
 * Encrypts and decrypts strings with a key bound to this install and device. calculateLocalKey
 * concatenates the package name, Build.PRODUCT, a random UID stored in default shared preferences
 * and an MD5 hex of a fixed name. Crypt.getRawKey turns that text into an AES key, and
 * localEncrypt and localDecrypt pass it to Crypt with Base64 for the text form. Changing any part,
 * such as clearing preferences so that a new UID is made, produces a different key, and earlier
 * ciphertext can then no longer be decrypted.
 */
package com.allerio.android.crypt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.allerio.android.utils.SharedPreferencesCompat;

import java.util.UUID;

public class EgCrypt { 
	
	private static final String DEFAULT_STRING = "$%*#$&^her2g4d1!";
	private static final String COMPANY_NAME = "ExampleCompany";

	private static byte[] calculateLocalKey(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The UID has to be stored before getPart3 reads it, so that every call after the first
		// builds the same key.
		if (!settings.contains("local_uid")) {
			 SharedPreferences.Editor editor = settings.edit();
			 editor.putString("local_uid", createUID());
			 SharedPreferencesCompat.apply(editor);
		}
		
		String part1 = getPart1(context);
		String part2 = getPart2(context);
		String part3 = getPart3(context); 
		String part4 = getPart4(context); 
		
		
		// The order of the parts is part of the key, so reordering them changes every derived key.
		String key = part1 + part2 + part3 + part4;
		return key.getBytes();
	}

	public static String createUID() {
		return UUID.randomUUID().toString();
	}
	
	/**
	 * Fallback used by each part getter when its source is null or empty.
	 */
	private static String getDefaultString() {
		return Md5.md5(DEFAULT_STRING);
	}
	
	private static String getPart1(Context context) {
		String pack = context.getPackageName(); 
		if (pack == null || pack.length() == 0) {
			pack = getDefaultString();
		}
		return pack;
	}

	private static String getPart2(Context context) {
		String product = Build.PRODUCT; 
		if (product == null || product.length() == 0) {
			product = getDefaultString();
		}
		return product;
	}
	
	private static String getPart3(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The random default applies only when "local_uid" is absent, which calculateLocalKey
		// rules out by writing the UID first.
		String uid = settings.getString("local_uid", createUID());
		if (uid == null || uid.length() == 0) {
			uid = getDefaultString();
		}
		return uid;
	}
	
	private static String getPart4(Context context) {
		String md5Company = Md5.md5(COMPANY_NAME);
		if (md5Company == null || md5Company.length() == 0) {
			md5Company = getDefaultString();
		}
		return md5Company;
	}
	
	/**
	 * Decrypt a value encrypted by localEncrypt.
	 * @param context Context.
	 * @param cypher Base64 encoded cypher text.
	 * @return Cleartext.
	 * @throws Exception
	 */
	public static String localDecrypt (Context context, String cypher) throws Exception {
		// The key is rebuilt from the same parts on every call, so decryption works only on the
		// install and device that encrypted the value.
		byte[] rawKey = Crypt.getRawKey(EgCrypt.calculateLocalKey(context));
		byte[] enc = Crypt.decodeBase64(cypher);
		byte[] result = Crypt.decrypt(rawKey, enc);
		return new String (result);
	}

	
	/**
	 * Encrypt a value with the application's unique key.
	 * @param context Context.
	 * @param cleartext Cleartext.
	 * @return Cypher text.
	 * @throws Exception
	 */
	public static String localEncrypt(Context context, String cleartext) throws Exception {
		// The cleartext is turned into bytes with the platform default charset before encryption.
		byte[] rawKey = Crypt.getRawKey(EgCrypt.calculateLocalKey(context));
		byte[] result = Crypt.encrypt (rawKey, cleartext.getBytes());
		return Crypt.encodeBase64(result);
	}
	
}
