// Stand-in for the com.sign Base64 helper (not served by any registry): hands on to java.util.Base64.
package com.sign;

public class Base64 {

    /** Standard Base64 text of the bytes (callers put it into a sign-in URL). */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
