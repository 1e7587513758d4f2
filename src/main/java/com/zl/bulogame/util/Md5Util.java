/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as lowercase hexadecimal; a null
 * input, or an unavailable MD5 algorithm, returns null.
 */
package com.zl.bulogame.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
	 public static String md5(String plainText) {  
	        String result = null;
	        try {
				if (plainText != null) {
					MessageDigest md = MessageDigest.getInstance("MD5");

					try {
						md.update(plainText.getBytes("UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// BigInteger with signum 1 reads the digest as a positive number, and its hex
					// form drops leading zeros; an odd-length result gets one zero in front.
					String output = (new BigInteger(1, md.digest())).toString(16);
					if (output.length() % 2 != 0) {
						output = "0" + output;
					}
					result = output;

				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
	        return result;  
	    }  
}
