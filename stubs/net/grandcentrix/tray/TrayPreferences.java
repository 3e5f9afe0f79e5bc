// Replacement for Tray's TrayPreferences (net.grandcentrix.tray), which is not served here.
// A module's values live in the SharedPreferences file "tray_<module>", stored as strings as Tray
// stores them; its version lives in "tray_versions". onCreate runs the first time a module is
// opened. Unlike Tray it is not shared between processes.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import net.grandcentrix.tray.core.SharedPreferencesImport;

public class TrayPreferences {
    private final Context context;
    private final SharedPreferences storage;

    public TrayPreferences(Context context, String module, int version) {
        this.context = context.getApplicationContext();
        storage = this.context.getSharedPreferences("tray_" + module, Context.MODE_PRIVATE);
        SharedPreferences versions = this.context.getSharedPreferences("tray_versions", Context.MODE_PRIVATE);
        int storedVersion = versions.getInt(module, 0);
        if (storedVersion != version) {
            if (storedVersion == 0) {
                onCreate(version);
            }
            versions.edit().putInt(module, version).commit();
        }
    }

    protected void onCreate(int initialVersion) {
    }

    public Context getContext() {
        return context;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = storage.getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public boolean put(String key, boolean value) {
        return storage.edit().putString(key, String.valueOf(value)).commit();
    }

    /** Copies each value that is present into this module, then removes it from its old place. */
    public void migrate(SharedPreferencesImport... migrations) {
        for (SharedPreferencesImport migration : migrations) {
            if (migration.shouldMigrate()) {
                storage.edit().putString(migration.getTrayKey(), String.valueOf(migration.getData())).commit();
                migration.onPostMigrate();
            }
        }
    }
}
