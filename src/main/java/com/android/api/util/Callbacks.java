/*
 * Namespace holding an empty Callback marker interface without methods.
 */
package com.android.api.util;

public class Callbacks {

    public interface Callback {
    }
}
