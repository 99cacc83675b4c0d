/*
 * Wraps a named, app-private SharedPreferences file with string save and load, and seeds the file
 * the first time it is opened while it holds no entries.
 */
package de.garvatia.gtk.bookmarks;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import de.garvatia.AppApplication;

public abstract class PreferenceStore
{
    private SharedPreferences.Editor editor = null;
    private SharedPreferences preferences;
    private Context context;

    /**
     * When the file is empty it writes isInitialStart, the current time under "gtkint" and
     * lastVersion; the version comes from AppApplication.versionName or, when that is empty, from
     * the package manager, and is left out if that lookup fails.
     */
    public PreferenceStore(final Context context, final String preferenceStoreName)
    {
        this.preferences = context.getSharedPreferences(preferenceStoreName,
                Context.MODE_PRIVATE);
        this.context = context;

        // initializing
        if (0 == this.preferences.getAll().size())
        {
            final SharedPreferences.Editor editor = this.preferences.edit();
            editor.putBoolean("isInitialStart", true);
            editor.putLong("gtkint", System.currentTimeMillis());
            if (TextUtils.isEmpty(AppApplication.versionName))
            {

                try
                {
                    String versionName = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionName;
                    editor.putString("lastVersion", versionName);
                }
                catch (Throwable ignored)
                {
                }
            }
            else
            {
                editor.putString("lastVersion", AppApplication.versionName);
            }
            editor.commit();
        }
    }

    /**
     * commit() writes synchronously before returning; its success result is not checked.
     */
    public final void saveString(final String key, final String value)
    {
        final SharedPreferences.Editor editor = this.editor != null ? this.editor
                : this.preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public final String loadString(final String key, final String defaultValue)
    {
        // Returns defaultValue when the key is absent; BookmarksManager passes an empty string to
        // mean nothing stored.
        return this.preferences.getString(key, defaultValue);
    }
}
