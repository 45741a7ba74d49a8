/*
 * sha1Hash returns the lowercase hex SHA-1 digest of a string's UTF-8 bytes. It returns null after
 * printing the stack trace if SHA-1 or UTF-8 is unavailable.
 */
package com.zentaro.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Utils {
	private static String bytesToHexString(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// The mask makes the byte unsigned, so -16 becomes 240, which is "f0". A single digit
			// such as "a" for 10 gets a leading zero and becomes "0a".
			String hex = Integer.toHexString(0xFF & bytes[i]);
			if (hex.length() == 1) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}


	private static String convertToHex(byte[] data) { 
		StringBuilder buf = new StringBuilder();
		for (byte b : data) { 
			// The high nibble goes first, then the loop runs a second time with the low nibble, so
			// 0x3c yields '3' then 'c'.
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;
			do { 
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10))); 
				halfbyte = b & 0x0F;
			} while(two_halfs++ < 1);
		} 
		return buf.toString(); 
	}

	public static String sha1Hash(String data){
		String SHA1 = null; 
		try{ 
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] bytes = data.getBytes("UTF-8");
			digest.update(bytes, 0, bytes.length);
			bytes = digest.digest();
			StringBuilder strBuf = new StringBuilder();
			for(byte b:bytes){
				// For a byte argument, %02x writes negative values as unsigned, so -1 becomes
				// "ff". Each byte therefore always adds two characters.
				strBuf.append(String.format("%02x", b));
			}
			SHA1=strBuf.toString();
		} 
		catch(NoSuchAlgorithmException e){ 
			e.printStackTrace(); 
		} 
		catch(UnsupportedEncodingException e){ 
			e.printStackTrace(); 
		}

		return SHA1;		
	}
}
