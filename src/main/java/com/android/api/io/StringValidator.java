/*
 * Null, empty and whitespace-only strings all count as empty.
 */
package com.android.api.io;

public class StringValidator {
    public static boolean isEmpty(String value) {
        return value == null || value.trim().length() == 0;
    }
}
