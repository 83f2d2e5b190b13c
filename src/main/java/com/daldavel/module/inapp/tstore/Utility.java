/*
 * Holds the index constants and the runtime decoding for the strings the billing code uses, for
 * example as database, table and column names in BillingDatabase, plus a process-wide registry of
 * random nonces. getString turns one stored row of character codes into Base64 text by swapping
 * letter case and mirroring digits. It then decodes that text with Apache Commons Codec, loaded by
 * reflection, and reads the bytes as UTF-8. Nonces come from one shared SecureRandom and sit in a
 * static set, so a value from createNonce stays known until removeNonce drops it.
 */
package com.daldavel.module.inapp.tstore;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.HashSet;

public class Utility {
    /**
     * Each STRING_* value is a row index into STRING_SET and is only meaningful when passed to
     * getString; the valid range is 0 to 24, matching the 25 rows.
     */
    public static final int STRING_DATABASE_NAME       = 0;
    public static final int STRING_DATABASE_TABLE_NAME = 1;
    public static final int STRING_DATABASE_SUBTABLE_NAME = 2;
    
    public static final int STRING_VERIFY_SERVER_NAME = 3;
    public static final int STRING_VERIFY_TEST_SERVER_NAME = 4;
    public static final int STRING_LOG_SERVER_NAME = 5;
    public static final int STRING_LOG_TEST_SERVER_NAME = 6;
    public static final int STRING_ORDER_SERVER_NAME = 7;
    public static final int STRING_ORDER_TEST_SERVER_NAME = 8;
    
    public static final int STRING_DATABASE_ID        = 9;
    public static final int STRING_DATABASE_PID       = 10;
    public static final int STRING_DATABASE_QUANTITY  = 11;
    public static final int STRING_DATABASE_UID       = 12;
    public static final int STRING_DATABASE_TRANSACTION = 13;
    public static final int STRING_DATABASE_RESULT    = 14;
    public static final int STRING_DATABASE_ERROR_VALUE = 15;
    public static final int STRING_DATABASE_ERROR_CODE  = 16;
    public static final int STRING_DATABASE_ERROR_MSG   = 17;
    public static final int STRING_DATABASE_RECEIVE_DATA = 18;
    public static final int STRING_DATABASE_LOG_DATA     = 19;
    public static final int STRING_DATABASE_RECEIPT      = 20; 
    public static final int STRING_DATABASE_ORDERVALUE   = 21;
    
    public static final int STRING_SANDBOX_DATABASE_NAME = 22;
    public static final int STRING_SANDBOX_VERIFY_SERVER_NAME = 23;
    public static final int STRING_SANDBOX_LOG_SERVER_NAME = 24;
    
    /**
     * One generator is shared by every createNonce call in the process.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Static, so nonces are shared by all callers for the life of the process; the set is not
     * locked, so concurrent use relies on callers.
     */
    private static HashSet<Long> mNonces = new HashSet<Long>();
    
    /**
     * Returns a random 64-bit value and records it so isNonceKnown later answers true for it; if
     * the same value came up twice it would still be stored once.
     */
    public static long createNonce() {
        long nonce = RANDOM.nextLong();
        mNonces.add(nonce);
        return nonce;
    }

    /**
     * True only for a value created here and not yet removed.
     */
    public static boolean isNonceKnown(long nonce) {
        return mNonces.contains(nonce);
    }

    /**
     * Removing a value that is not present does nothing.
     */
    public static void removeNonce(long nonce) {
        mNonces.remove(nonce);
    }
    
    // Obfuscated Base64 strings, decoded by getString
    private static final int[][] STRING_SET = new int[][] {
        new int[]{ 68, 104, 110, 57, 66, 54, 106, 76, 121, 77, 76, 83, 66, 103, 76, 85, 122, 89, 52, 75, 121, 71, 61, 61 },
        new int[]{ 67, 104, 118, 89, 121, 55, 72, 72, 67, 55, 117, 61 },
        new int[]{ 66, 103, 48, 78 },
        new int[]{ 65, 104, 114, 57, 67, 104, 109, 51, 108, 89, 48, 90, 108, 78, 102, 87, 69, 119, 48, 56, 108, 77, 110, 85, 108, 55, 110, 86, 66, 119, 56, 86, 66, 73, 48, 73, 65, 119, 88, 83, 65, 119, 52, 78, 108, 54, 122, 76, 67, 77, 76, 77, 69, 115, 52, 74, 109, 78, 109, 61 },
        new int[]{ 65, 104, 114, 57, 67, 100, 79, 86, 108, 55, 56, 75, 122, 120, 121, 85, 121, 55, 48, 84, 109, 78, 118, 90, 108, 77, 52, 76, 68, 99, 48, 74, 66, 55, 56, 84, 66, 55, 53, 86, 121, 77, 76, 83, 66, 103, 76, 85, 122, 89, 48, 55, 122, 120, 106, 80, 122, 78, 75, 85, 121, 90, 106, 90 },
        new int[]{ 65, 104, 114, 57, 67, 104, 109, 51, 108, 89, 48, 90, 108, 78, 102, 87, 69, 119, 48, 56, 108, 77, 110, 85, 108, 55, 110, 86, 66, 119, 56, 86, 66, 73, 48, 73, 65, 119, 88, 83, 65, 119, 52, 78, 108, 55, 88, 86, 122, 89, 52, 74, 109, 78, 109, 61 },
        new int[]{ 65, 104, 114, 57, 67, 100, 79, 86, 108, 55, 56, 75, 122, 120, 121, 85, 121, 55, 48, 84, 109, 78, 118, 90, 108, 77, 52, 76, 68, 99, 48, 74, 66, 55, 56, 84, 66, 55, 53, 86, 121, 77, 76, 83, 66, 103, 76, 85, 122, 89, 48, 83, 66, 55, 67, 85, 121, 90, 106, 90 },
        new int[]{ 65, 104, 114, 57, 67, 104, 109, 51, 108, 89, 48, 90, 108, 78, 102, 87, 69, 119, 48, 56, 108, 77, 110, 85, 108, 55, 110, 86, 66, 119, 56, 86, 66, 73, 48, 73, 65, 119, 88, 83, 65, 119, 52, 78, 108, 55, 68, 76, 68, 102, 48, 57, 65, 119, 113, 85, 121, 90, 106, 90 },
        new int[]{ 65, 104, 114, 57, 67, 100, 79, 86, 108, 55, 56, 75, 122, 120, 121, 85, 121, 55, 48, 84, 109, 78, 118, 90, 108, 77, 52, 76, 68, 99, 48, 74, 66, 55, 56, 84, 66, 55, 53, 86, 121, 77, 76, 83, 66, 103, 76, 85, 122, 89, 48, 78, 122, 120, 114, 70, 68, 103, 76, 75, 108, 77, 109, 89, 67, 87, 61, 61 },
        new int[]{ 66, 54, 106, 75, 122, 120, 106, 82, 122, 120, 75, 61 },
        new int[]{ 67, 104, 106, 86, 122, 104, 118, 74, 68, 103, 76, 75 },
        new int[]{ 67, 120, 118, 72, 66, 78, 114, 80, 68, 104, 75, 61 },
        new int[]{ 68, 119, 52, 80, 67, 120, 118, 76, 65, 119, 113, 61 },
        new int[]{ 68, 104, 110, 57, 66, 54, 106, 76, 65, 119, 113, 61 },
        new int[]{ 66, 119, 102, 82, 122, 120, 114, 89, 122, 120, 110, 56, 66, 104, 113, 61 },
        new int[]{ 66, 119, 102, 82, 122, 120, 114, 76, 67, 78, 106, 86, 67, 78, 122, 72, 66, 104, 118, 76 },
        new int[]{ 66, 119, 102, 82, 122, 120, 114, 76, 67, 78, 106, 86, 67, 77, 110, 86, 122, 103, 117, 61 },
        new int[]{ 67, 104, 118, 89, 121, 55, 72, 72, 67, 55, 118, 75, 68, 103, 76, 84, 122, 113, 61, 61 },
        new int[]{ 67, 77, 118, 74, 122, 119, 76, 55, 122, 119, 114, 84, 122, 120, 110, 90, 121, 119, 68, 76 },
        new int[]{ 67, 55, 118, 85, 122, 103, 118, 75, 66, 103, 48, 78, 122, 103, 102, 57, 121, 113, 61, 61 },
        new int[]{ 66, 119, 102, 89, 65, 55, 118, 57, 67, 77, 118, 74, 122, 119, 76, 87, 68, 97, 61, 61 },
        new int[]{ 66, 54, 106, 75, 122, 120, 106, 70, 68, 77, 102, 83, 68, 119, 117, 61 },
        new int[]{ 67, 55, 102, 85, 122, 99, 56, 57, 67, 54, 114, 86, 67, 77, 118, 73, 65, 119, 88, 83, 65, 119, 52, 78, 108, 77, 114, 73 },
        new int[]{ 65, 104, 114, 57, 67, 104, 109, 51, 108, 89, 48, 90, 121, 119, 52, 75, 121, 77, 48, 53, 108, 120, 109, 85, 121, 55, 48, 84, 109, 78, 118, 90, 108, 77, 52, 76, 68, 99, 48, 74, 66, 55, 56, 84, 66, 55, 53, 86, 121, 77, 76, 83, 66, 103, 76, 85, 122, 89, 48, 55, 122, 120, 106, 80, 122, 78, 75, 85, 121, 90, 106, 90 },
        new int[]{ 65, 104, 114, 57, 67, 104, 109, 51, 108, 89, 48, 90, 121, 119, 52, 75, 121, 77, 48, 53, 108, 120, 109, 85, 121, 55, 48, 84, 109, 78, 118, 90, 108, 77, 52, 76, 68, 99, 48, 74, 66, 55, 56, 84, 66, 55, 53, 86, 121, 77, 76, 83, 66, 103, 76, 85, 122, 89, 48, 83, 66, 55, 67, 85, 121, 90, 106, 90 }
    };
    
    /**
     * Rebuilds the Base64 text for one row, then decodes it. An index outside 0 to 24 throws
     * ArrayIndexOutOfBoundsException. If decoding or the UTF-8 conversion fails, the result is not
     * a usable name, so callers such as BillingDatabase depend on every row decoding successfully.
     */
    public static String getString(int index) {
        byte[] str = new byte[STRING_SET[index].length];
        
        for (int i = 0; i < STRING_SET[index].length; ++i) {
            // Every stored value is an ASCII code, so the narrowing cast keeps it unchanged;
            // characters other than letters and digits, such as '+', '/' and '=', pass through as
            // they are.
            byte b = (byte) STRING_SET[index][i];
            // a~z, A~Z 구분 없이 대소문자 swap 시킴
            if (b >= 'A' && b <= 'Z')           
                b += 32;
            else if (b >= 'a' && b <= 'z')
                b -= 32;
            else if (b >= '0' && b <= '9')
            // digits are mirrored: '0' -> '9', '1' -> '8' ~ '9' -> '0'
                b = (byte) (105 - b);
            
            str[i] = b;
        }
        
        // Starts empty so the method still returns a String if the UTF-8 charset is reported
        // unsupported.
        String ss = "";
        try {
            ss = new String(decodeBase64(str), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return ss;
    }
    
    /**
     * Looks the codec class up by name at run time instead of importing it. If the class or method
     * cannot be found or invoked, the exception is printed and null is returned.
     */
    public static byte[] decodeBase64(byte[] base64Data) {
        byte[] decData = null;
        
        try {
            Class<?> cls = Class.forName("org.apache.commons.codec.binary.Base64");
            Method method = cls.getMethod("decodeBase64", byte[].class);
            // decodeBase64 is static, so the receiver argument of invoke is ignored and passing
            // the Class object works the same as passing null.
            decData = (byte[]) method.invoke(cls, base64Data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return decData;
    }
}
