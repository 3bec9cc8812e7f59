/*
 * Form input checks: non-empty text, email syntax, parseable amounts, and addresses that start
 * with NQ and pass an IBAN-style mod-97 checksum, plus an MD5 hex helper.
 */
package com.sellezo.getnim.api.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Validation {

    public static boolean validateFields(String field) {
        return !TextUtils.isEmpty(field);
    }

    public static boolean validateEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Accepts anything Float.parseFloat takes, including negatives, NaN, Infinity and a trailing
     * f; null is caught and returns false.
     */
    public static boolean validateAmount(String enteredValue) {
        try {
            Float.parseFloat(enteredValue);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean validateAddress(String address) {
        // A null address throws NullPointerException here, because no check runs before
        // replaceAll.
        address = address.replaceAll("\\s+", "");//remove any white spaces

        if (address.length() < 2) {
            return false;
        }

        String countryCode = address.substring(0, 2);
        if (!countryCode.toUpperCase().equals("NQ")) {
            return false;
        }

        // Requires 36 characters after removing whitespace: NQ, two check digits, then 32 more.
        if (address.length() != 36) {
            return false;
        }

        // Moves the first four characters to the end, as the mod-97 algorithm requires; a valid
        // address then leaves a remainder of 1.
        String formattedStr = address.substring(4, address.length()) + address.substring(0, 4);

        return ibanCheck(formattedStr) == 1;
    }

    // IBAN mod-97 check, processed in 6-digit chunks
    private static int ibanCheck(final String str) {
        //String A to Z characters always return base 10 ex: A = 10, B = 11, C = 12, ...
        final char[] arr = str.toCharArray();
        String loopstr = "";

        for (int i = 0; i < arr.length; i++) {
            // Digits keep their value and letters map through code minus 55, so A gives 10 and Z
            // gives 35; NQ becomes 2326.
            final int code = Character.toUpperCase(arr[i]);
            if (code >= 48 && code <= 57) { //numbers
                loopstr += Integer.toString(code - 48);
            } else if (Character.isLetter(code)) { //letters
                loopstr += Integer.toString(code - 55);
            } else { // any other character makes the address invalid
                // Returning 0 can never equal the 1 that validateAddress wants, so this rejects
                // the address.
                return 0;
            }
        }

        String numstr;
        // Each six-digit chunk is prefixed with the previous remainder, which has at most two
        // digits, so numstr stays under 97,000,000 and fits an int; 14 digits give three chunks of
        // 6, 6 and 2.
        final int n = (int)Math.ceil((float)loopstr.length()/6);
        String rest = "";
        for (int i = 0; i < n; i++) {
            final int start = i*6;
            numstr = rest + loopstr.substring(start, Math.min(start+6, loopstr.length()));
            rest = Integer.toString(Integer.parseInt(numstr) % 97);
        }

        return Integer.parseInt(rest);
    }

    /*
    Hashes the given string with MD5 and returns the digest
    as an uppercase hex string, or null if MD5 is unavailable.
     */
    public static String MD5(String input) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(input.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte anArray : array) {
                // OR-ing with 0x100 forces three hex digits so that substring(1,3) keeps a leading
                // zero: byte 0x0A gives 10a, then 0a.
                sb.append(Integer.toHexString((anArray & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString().toUpperCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }
}
