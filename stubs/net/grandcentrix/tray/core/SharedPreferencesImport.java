// Replacement for Tray's SharedPreferencesImport (net.grandcentrix.tray.core), which is not served
// here: moves one key of a SharedPreferences file into a TrayPreferences module.
package net.grandcentrix.tray.core;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesImport {
    private final SharedPreferences preferences;
    private final String sharedPrefsKey;
    private final String trayKey;

    public SharedPreferencesImport(Context context, String sharedPrefsName, String sharedPrefsKey, String trayKey) {
        preferences = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
        this.sharedPrefsKey = sharedPrefsKey;
        this.trayKey = trayKey;
    }

    public boolean shouldMigrate() {
        return preferences.contains(sharedPrefsKey);
    }

    public Object getData() {
        return preferences.getAll().get(sharedPrefsKey);
    }

    public String getTrayKey() {
        return trayKey;
    }

    public void onPostMigrate() {
        preferences.edit().remove(sharedPrefsKey).commit();
    }
}
