/*
 * Keeps general settings under the fixed ConfigKeys.GENERAL_URI, so callers need no URI, and
 * offers plain int access by any key.
 */
package com.obvalin.teatalk.preferences;

import android.content.Context;

import com.obvalin.teatalk.database.contract.ConfigKeys;

public class GeneralPreferences extends BasePreferences {
    public GeneralPreferences(Context context) {
        super(context, ConfigKeys.GENERAL_URI);
    }

    public void storeInt(String key, int value) {
        putInt(key, value);
    }
    
    public int  loadInt(String key){
        // Returns 0 for a key that was never stored.
        return getInt(key, 0);
    }
}
