/*
 * Holds three preference stores. The config and general stores are built in the constructor; the
 * user store is built by initStore or on the first getAltStore call. Each getter rebuilds its
 * store from the saved Context when the field is null, then returns the held instance.
 */
package com.obvalin.teatalk.audiovideo;

import android.content.Context;

import com.obvalin.teatalk.database.contract.ConfigKeys;
import com.obvalin.teatalk.preferences.ConfigPreferences;
import com.obvalin.teatalk.preferences.GeneralPreferences;
import com.obvalin.teatalk.preferences.UserPreferences;

public class ManagerHolder {
    private UserPreferences    altStore;
    private ConfigPreferences  store;
    private GeneralPreferences cache;

    private Context            context;

    public ManagerHolder(Context context) {
        store = new ConfigPreferences(context, ConfigKeys.CONFIG_PREFERENCES);
        cache = new GeneralPreferences(context);
        this.context = context;
    }

    /**
     * Builds a new user store from the Context passed in, not the saved one, and replaces any
     * store already held.
     */
    public void initStore(Context context)

    {
        altStore = new UserPreferences(context, ConfigKeys.USER_PREFERENCES);
    }

    public UserPreferences getAltStore() {
        if (altStore == null) {
            altStore = new UserPreferences(context, ConfigKeys.USER_PREFERENCES);
        }
        return altStore;
    }

    public ConfigPreferences getStore() {
        if (store == null) {
            store = new ConfigPreferences(context, ConfigKeys.CONFIG_PREFERENCES);
        }
        return store;
    }

    public GeneralPreferences getCache() {
        if (cache == null) {
            cache = new GeneralPreferences(context);
        }
        return cache;
    }

}
