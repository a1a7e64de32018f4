package com.fensavel.gael_clientes;

import android.content.Context;
import android.content.SharedPreferences;

/** Preferencias del servicio, sobre las SharedPreferences del nombre dado. */
public class PrefsHelper {
    private final SharedPreferences prefs;

    private PrefsHelper(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static PrefsHelper open(Context context, String name, int mode) {
        return new PrefsHelper(context.getSharedPreferences(name, mode));
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }
}
