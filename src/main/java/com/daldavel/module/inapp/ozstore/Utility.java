/*
 * Rebuilds constant strings by index and tracks random nonces. getString takes one STRING_SET row,
 * swaps letter case and mirrors digits, Base64-decodes the result through decodeBase64 and reads
 * it as UTF-8; BillingDatabase gets its database, table and column names this way. The nonce
 * methods share one static HashSet: createNonce adds a value, isNonceKnown tests it and
 * removeNonce forgets it.
 */
package com.daldavel.module.inapp.ozstore;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.HashSet;

public class Utility {
	/**
	 * Each constant is a row index into STRING_SET. There are 22 constants (0 to 21) and 22 rows,
	 * and they must stay in the same order.
	 */
	public static final int STRING_DATABASE_NAME = 0;
	public static final int STRING_DATABASE_TABLE_NAME = 1;
	public static final int STRING_DATABASE_SUBTABLE_NAME = 2;
	public static final int STRING_VERIFY_SERVER_NAME = 3;
	public static final int STRING_VERIFY_TEST_SERVER_NAME = 4;
	public static final int STRING_LOG_SERVER_NAME = 5;
	public static final int STRING_LOG_TEST_SERVER_NAME = 6;
	public static final int STRING_DATABASE_ID = 7;
	public static final int STRING_DATABASE_PID = 8;
	public static final int STRING_DATABASE_QUANTITY = 9;
	public static final int STRING_DATABASE_UID = 10;
	public static final int STRING_DATABASE_TRID = 11;
	public static final int STRING_DATABASE_RESULT = 12;
	public static final int STRING_DATABASE_ERROR_VALUE = 13;
	public static final int STRING_DATABASE_ERROR_CODE = 14;
	public static final int STRING_DATABASE_DATELOCAL = 15;
	public static final int STRING_DATABASE_RECEIVE_DATA = 16;
	public static final int STRING_DATABASE_LOG_DATA = 17;
	public static final int STRING_DATABASE_RECEIPT = 18;
	public static final int STRING_DATABASE_ORDERVALUE = 19;
	public static final int STRING_DATABASE_UKEY = 20;
	public static final int STRING_DATABASE_TXID = 21;
	
	/**
	 * Rows hold character codes in the transformed form that getString reverses. Changing a
	 * database row changes the name of the table or column that BillingDatabase uses on disk.
	 */
	private static final int[][] STRING_SET = {
		{ 66, 54, 80, 90, 68, 103, 48, 89, 122, 119, 106, 80, 66, 103, 88, 80, 66, 77, 67, 85, 122, 103, 105, 61 }, 
		{ 67, 104, 118, 89, 121, 55, 72, 72, 67, 55, 117, 61 }, 
		{ 66, 103, 48, 78 }, 
		{ 65, 104, 114, 57, 67, 104, 109, 51, 108, 89, 48, 90, 108, 78, 102, 87, 69, 119, 48, 56, 108, 77, 110, 85, 108,
				55, 110, 86, 66, 119, 56, 86, 66, 73, 48, 73, 65, 119, 88, 83, 65, 119, 52, 78, 108, 54, 122, 76, 67, 77, 76, 77,
				69, 115, 52, 74, 109, 78, 109, 61 }, 
		{ 65, 104, 114, 57, 67, 100, 79, 86, 108, 55, 56, 75, 122, 120, 121, 85, 121, 55, 48, 84, 109, 78, 118, 90, 108,
				77, 52, 76, 68, 99, 48, 74, 66, 55, 56, 84, 66, 55, 53, 86, 121, 77, 76, 83, 66, 103, 76, 85, 122, 89, 48, 55,
				122, 120, 106, 80, 122, 78, 75, 85, 121, 90, 106, 90 }, 
		{ 65, 104, 114, 57, 67, 104, 109, 51, 108, 89, 48, 90, 108, 78, 102, 87, 69, 119, 48, 56, 108, 77, 110, 85, 108,
				55, 110, 86, 66, 119, 56, 86, 66, 73, 48, 73, 65, 119, 88, 83, 65, 119, 52, 78, 108, 55, 88, 86, 122, 89, 52, 74, 109,
				78, 109, 61 },
		{ 65, 104, 114, 57, 67, 100, 79, 86, 108, 55, 56, 75, 122, 120, 121, 85, 121, 55, 48, 84, 109, 78, 118, 90, 108,
				77, 52, 76, 68, 99, 48, 74, 66, 55, 56, 84, 66, 55, 53, 86, 121, 77, 76, 83, 66, 103, 76, 85, 122, 89, 48, 83,
				66, 55, 67, 85, 121, 90, 106, 90}, 
		{66, 54, 106, 75, 122, 120, 106, 82, 122, 120, 75, 61}, 
		{67, 104, 106, 86, 122, 104, 118, 74, 68, 103, 76, 75}, 
		{67, 120, 118, 72, 66, 78, 114, 80, 68, 104, 75, 61}, 
		{68, 119, 52, 80, 67, 120, 118, 76, 65, 119, 113, 61},
		{68, 104, 106, 72, 66, 78, 110, 72, 121, 54, 114, 80, 66, 55, 52, 80, 122, 97, 61, 61}, 
		{66, 119, 102, 82, 122, 120, 114, 89, 122, 120, 110, 56, 66, 104, 113, 61}, 
		{66, 119, 102, 82, 122, 120, 114, 76, 67, 78, 106, 86, 67, 78, 122, 72, 66, 104, 118, 76}, 
		{66, 119, 102, 82, 122, 120, 114, 76, 67, 78, 106, 86, 67, 77, 110, 86, 122, 103, 117, 61}, 
		{67, 104, 118, 89, 121, 55, 72, 72, 67, 55, 118, 75, 68, 103, 76, 84, 122, 113, 61, 61}, 
		{67, 77, 118, 74, 122, 119, 76, 55, 122, 119, 114, 84, 122, 120, 110, 90, 121, 119, 68, 76}, 
		{67, 55, 118, 85, 122, 103, 118, 75, 66, 103, 48, 78, 122, 103, 102, 57, 121, 113, 61, 61}, 
		{66, 119, 102, 89, 65, 55, 118, 57, 67, 77, 118, 74, 122, 119, 76, 87, 68, 97, 61, 61},
		{66, 54, 106, 75, 122, 120, 106, 70, 68, 77, 102, 83, 68, 119, 117, 61},
		{66, 54, 80, 90, 68, 103, 48, 89, 122, 118, 48, 56, 65, 55, 118, 52},
		{66, 54, 80, 90, 68, 103, 48, 89, 122, 118, 48, 57, 69, 103, 76, 75}
	};
	
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Static and shared by all callers for the life of the process; entries stay until
	 * removeNonce. HashSet has no locking of its own, and these methods add none.
	 */
	private static HashSet<Long> mNonces = new HashSet<Long>();
		
	/**
	 * An index outside 0 to 21 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getString(int index) 
	{
		byte[] temp = new byte[STRING_SET[index].length];
		
		for (int i = 0; i < STRING_SET[index].length; i++ ) 
		{
			byte src = (byte)STRING_SET[index][i];
			byte code = src;
			
			// Letters switch case by ±32, e.g. 'A' (65) becomes 'a' (97), and a digit d becomes
			// 'i' - d, so '0' becomes '9' and '3' becomes '6'. Other codes such as '=' pass
			// through unchanged. Applying the mapping twice gives back the input.
			if (src >= 'A' && src <= 'Z') code = (byte)(src + 32);
			else if (src >= 'a' && src <= 'z') code = (byte)(src - 32);
			else if (src >= '0' && src <= '9') code = (byte)('i' - src);
			
			temp[i] = code;
		}
		
		String ret = "";
		
		try 
		{ 
			// UTF-8 support is required on every Java platform, so in practice the catch below
			// never leaves ret as the empty string.
			ret = new String(decodeBase64(temp), "UTF-8"); 
		}
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		return ret;
	}
		
	public static long createNonce()
	{
		// A repeated 64-bit value collapses into one set entry, so a single removeNonce forgets
		// both issues of it.
		long nonce = RANDOM.nextLong();
		mNonces.add(nonce);
		
		return nonce;
	}
	
	public static boolean isNonceKnown(long nonce) 
	{
		// True from createNonce until removeNonce for that value.
		return mNonces.contains(nonce);
	}
	
	public static void removeNonce(long nonce)
	{
		mNonces.remove(nonce);
	}
	
	/**
	 * Loads the Apache Commons Codec Base64 class by name at runtime and invokes its static
	 * decodeBase64, for which the receiver argument is ignored. Any failure, such as the class or
	 * method being absent, is printed and null is returned.
	 */
	public static byte[] decodeBase64(byte[] pSrc) 
	{
		byte[] decodeValue = null;
			try 
			{
			   	Class<?> str = Class.forName("org.apache.commons.codec.binary.Base64");
			   	Method decodeBase64 = str.getMethod("decodeBase64", byte[].class);
			   	decodeValue = (byte[])decodeBase64.invoke(str, pSrc);
			}
			catch (Exception e) 
			{
					e.printStackTrace();
			}
		return decodeValue;
	}
}
