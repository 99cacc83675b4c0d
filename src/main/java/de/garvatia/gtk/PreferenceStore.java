/*
 * Lazily created singleton around the app's default SharedPreferences. The first construction
 * against an empty preference file seeds an initial-start flag, a timestamp and the app version,
 * taken from AppApplication or, when its version name is empty, from the package manager. Each
 * setter commits at once through getEditor, and getters pass their defaults straight to
 * SharedPreferences. Whichever factory runs first fixes the context that is kept.
 */
package de.garvatia.gtk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import de.garvatia.AppApplication;

public final class PreferenceStore {

	/**
	 * Builds the instance from the application context on first use.
	 */
	public static PreferenceStore getInstance() {
		if (PreferenceStore.instance != null)
			return PreferenceStore.instance;
		PreferenceStore.instance = new PreferenceStore(AppApplication.getAppContext());
		return PreferenceStore.instance;
	}

	/**
	 * The given context is used only if no instance exists yet; otherwise it is ignored.
	 */
	public static PreferenceStore getInstanceWithContext(Context context) {
		if (PreferenceStore.instance == null)
			PreferenceStore.instance = new PreferenceStore(context);
		return PreferenceStore.instance;
	}

	private static PreferenceStore instance;

	SharedPreferences prefs;
	private SharedPreferences.Editor pendingEditor;
	private Context context;

	private PreferenceStore(Context context) {
		pendingEditor = null;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.context = context;
		// Seeds values only when the preference file holds no keys at all.
		if(prefs.getAll().size() == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("isInitialStart", true);
			// Stores the current time in milliseconds.
			editor.putLong("gtkint", System.currentTimeMillis());
      if(TextUtils.isEmpty(AppApplication.versionName)) {
        try {
          PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
          editor.putString("lastVersion", pi.versionName);
          editor.putInt("codeVersion", pi.versionCode);
        } catch (Throwable t) {}
      } else {
        editor.putString("lastVersion", AppApplication.versionName);
        editor.putInt("codeVersion", AppApplication.versionCode);
      }
      // commit writes synchronously before the constructor returns.
      editor.commit();
    }
	}

	public void setCodeVersion(int versionCode) {
		SharedPreferences.Editor e = getEditor();
		e.putInt("codeVersion", versionCode);
		e.commit();
	}

	public void removeKey(String key) {
		// An absent key causes no edit and no commit.
		if (prefs.contains(key)) {
			SharedPreferences.Editor e = getEditor();
			e.remove(key);
			e.commit();
		}
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor e = getEditor();
		e.putString(key, value);
		e.commit();
	}

	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor e = getEditor();
		e.putBoolean(key, value);
		e.commit();
	}

	public void setPicServiceRefetch(boolean value) {
		SharedPreferences.Editor e = getEditor();
		e.putBoolean("PIC-SERVICE-REFETCH", value);
		e.commit();
	}

	/**
	 * A missing key reads as 0.
	 */
	public long getLong(final String key) {
		return prefs.getLong(key, 0L);
	}

	/**
	 * Returns pendingEditor when it is set, otherwise a fresh editor on every call; callers commit
	 * it themselves.
	 */
	public final SharedPreferences.Editor getEditor() {
		if (pendingEditor != null) {
			return pendingEditor;
		}
		return prefs.edit();
	}

	public String getString(final String key, final String defValue) {
		return prefs.getString(key, defValue);
	}

	public boolean getBoolean(final String key, final boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	/**
	 * Returns 0 when no code version has been written.
	 */
	public int getCodeVersion() {
		return prefs.getInt("codeVersion", 0);
	}

	/**
	 * Keys are per model, so model "abc" is stored under "USER_FIN_abc".
	 */
	public void setUserFin(String model, String fin) {
		putString("USER_FIN_" + model, fin);
	}

	public boolean containsKey(String key) {
		return prefs.contains(key);
	}

	/**
	 * Returns null when no value is stored for the model.
	 */
	public String getUserFin(String model) {
		return getString("USER_FIN_" + model, null);
	}

	public void removeUserFin(String model) {
		removeKey("USER_FIN_" + model);
	}

}
