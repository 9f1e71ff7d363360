/*
 * Gives every caller the context's default SharedPreferences, so all callers read and write the
 * same file.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's one preferences file.
 */
public class PrefsProvider {
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
