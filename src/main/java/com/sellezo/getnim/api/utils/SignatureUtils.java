/*
 * Computes the SHA-1 fingerprint of a package's first signing certificate as colon-separated
 * uppercase hex, the form that PreferenceProvider compares against.
 */
package com.sellezo.getnim.api.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureUtils {

    public static String getSignatureHash(Context context, String packageName) throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageManager pm = context.getPackageManager();
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        // Only the first signature is hashed, so a package with several certificates is identified
        // by that one alone.
        byte[] cert = packageInfo.signatures[0].toByteArray();
        return toHexStringWithColons(md.digest(cert));
    }

    private static String toHexStringWithColons(byte[] bytes) {
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        // Each byte takes two hex digits, with a colon between bytes, giving n*3-1 characters; the
        // 20 SHA-1 bytes become 59 characters.
        char[] hexChars = new char[bytes.length * 3 - 1];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            // Example: byte 0xB4 (180) gives hexArray[11], which is B, followed by hexArray[4],
            // which is 4.
            hexChars[j * 3] = hexArray[v / 16];
            hexChars[j * 3 + 1] = hexArray[v % 16];
            if (j < bytes.length - 1) {
                hexChars[j * 3 + 2] = ':';
            }
        }
        return new String(hexChars);
    }
}
