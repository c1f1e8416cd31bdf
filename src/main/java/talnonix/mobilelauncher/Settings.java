/*
 * Holds one SharedPreferences object for the whole process. setPrefs must run before any getter or
 * setter, since each of them reads prefs directly. Every setter writes through commit(), which
 * saves synchronously before returning.
 */
package talnonix.mobilelauncher;

import android.content.SharedPreferences;

/**
 * Singleton over the app's SharedPreferences; every set is stored at once.
 */
public class Settings {
	private static Settings instance;
	private SharedPreferences prefs;

	public static Settings getInstance() {
		if (instance == null) {
			// Created lazily on first call; prefs stays null until setPrefs is called.
			instance = new Settings();
		}
		return instance;
	}

	public void setPrefs(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void setBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void setString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}
}
