/*
 * Computes MD5 digests as hex strings, either from a string's bytes or by reading an input stream
 * to its end. On failure both methods return a fallback string instead of throwing.
 */
package com.allerio.android.crypt;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Methods for generating MD5 hashes.
 */
public class Md5 {
	
	/** 
	 * @param input String to digest.
	 * @return MD5 hexdigest of the given string.
	 */
	public static String md5(String input) {
		String md5Sum = "";
		try {
		    MessageDigest digest = MessageDigest.getInstance("MD5");
		    // Uses the platform default charset to turn the input into bytes.
		    digest.update(input.getBytes());
		    byte[] messageDigest = digest.digest();
		    
		    // Create Hex String
		    StringBuffer hexString = new StringBuffer();
		    for (int i=0; i<messageDigest.length; i++)
		        hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
		    md5Sum = hexString.toString();
		    
		} catch (NoSuchAlgorithmException nsae) {
		    nsae.printStackTrace();
		}
		return md5Sum;
	}
	
	/** 
	 * @param inputStream A stream to hash.
	 * @return MD5 hexdigest of the given stream.
	 */
   public static String md5(InputStream inputStream) {
       InputStream is = inputStream;
       MessageDigest digest;
       try {
    	   digest = MessageDigest.getInstance("MD5");
           byte[] buffer = new byte[8192];
           int read = 0;
           // Reads in 8 KB chunks until read returns a value of zero or below, hashing only the
           // bytes actually read in each chunk.
           while ((read = is.read(buffer)) > 0) {
               digest.update(buffer, 0, read);
           }
           byte[] md5sum = digest.digest();
           // Treats the digest as a positive number, so bytes with the high bit set do not produce
           // a minus sign in the hex text.
           BigInteger bigInt = new BigInteger(1, md5sum);
           String output = bigInt.toString(16);
           Log.d("AlleRio", "^ MD5: File MD5 is '"+output+"'");
           return output;
       }
       catch (IOException e) {
           Log.e("AlleRio", "^ MD5: Unable to process file for MD5 hashing.");
       }
       catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
       }
       finally {
    	   // The caller's stream is closed here on every path, including failures, so it cannot be
    	   // reused after this call.
    	   try {
               is.close();
           }
           catch (IOException e) {
               ;
           }       
       }
       return "";
   }
}
