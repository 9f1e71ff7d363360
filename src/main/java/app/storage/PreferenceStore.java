/*
 * Wraps the SharedPreferences supplied by PrefsProvider with typed getters and setters for fixed
 * keys, plus getString and setString for any key. When prefs is missing, because the context was
 * null or the lookup threw, each getter returns the same default it uses for an absent key and
 * each setter does nothing. Writes go through apply, so later reads see them at once. Enums are
 * stored as their toString text and read back with valueOf.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import app.appinfo.AppSortOrder;
import util.Logger;
import settings.PrefsProvider;
import modes.ViewMode;

public class PreferenceStore {
    private static String LOG_TAG = PreferenceStore.class.getSimpleName();
    /**
     * Null when the context was null or PrefsProvider threw; getters then fall back to defaults
     * and setters skip the write.
     */
    private SharedPreferences prefs;

    /**
     * An exception from PrefsProvider is logged and swallowed, leaving prefs null.
     */
    public PreferenceStore(Context context) {
        // allows for a null context
        if(null != context) {
            try {
                prefs = PrefsProvider.getPreferences(context);
            }
            catch (Exception ex) {
                Logger.error(LOG_TAG, "", ex);
            }
        }
    }

    /**
     * Starts at 1, not 0, when no count was stored.
     */
    public long getLaunchCount() {
        if(null == prefs) {
            return 1L;
        }
        return prefs.getLong( "PREF_KEY_APP_LAUNCHES_COUNT", 1L);
    }

    public String getString(String key) {
        if(null == prefs) {
            return null;
        }
        return prefs.getString(key, null);
    }

    public int getRestartRetries() {
        if (null == this.prefs) {
            return 3;
        }
        return this.prefs.getInt( "PREF_KEY_APP_RESTART_RETRIES_COUNT", 3);
    }

    /**
     * Ignores key and always returns 0; setLegacyLong stores nothing, so there is no round trip.
     */
    public long getLegacyLong(String key) {
        return 0L;
    }

    /**
     * valueOf parses by constant name, so a stored string that names no constant throws
     * IllegalArgumentException. The round trip with setSortKind relies on toString giving that
     * name.
     */
    public AppSortOrder getSortKind() {
        if (null == prefs) {
            return AppSortOrder.ByName;
        }
        String mode = prefs.getString( "PREF_KEY_SORT_KIND", AppSortOrder.ByName.toString());
        return (AppSortOrder.valueOf(mode));
    }

    /**
     * Same parsing rules and failure as getSortKind, with List as the default.
     */
    public ViewMode getViewKind() {
        if (null == prefs) {
            return ViewMode.List;
        }
        String mode = prefs.getString("PREF_KEY_VIEW_KIND", ViewMode.List.toString());
        return(ViewMode.valueOf(mode));
    }

    public boolean isHideNotificationForever() {
        if (null == prefs) {
            return true;
        }
        return(prefs.getBoolean("PREF_KEY_IS_HIDE_NOTIFICATION_FOREVER", true));
    }

    public boolean isMicrophoneOpen() {
        if (null == prefs) {
            return false;
        }
        return(prefs.getBoolean("PREF_KEY_IS_MICROPHONE_OPEN", false));
    }

    public boolean isRateAppDontShowAgain() {
        if (null == prefs) {
            return false;
        }
        return(prefs.getBoolean("PREF_KEY_RATE_APP_DONT_SHOW_AGAIN", false));
    }

    public boolean isSearchTextOpen() {
        if (null == prefs) {
            return false;
        }
        return(prefs.getBoolean("PREF_KEY_IS_SEARCH_TEXT_OPEN", false));
    }

    /**
     * Defaults to true; the key text must stay exactly as it is to keep reading values already
     * saved.
     */
    public boolean isUninstallBridgedApps() {
        if (null == prefs) {
            return true;
        }
        return(prefs.getBoolean("PREF_KEY_IS_UNISTALL_BRIDGED_APPS", true));
    }

    public void setLaunchCount(long val) {
        if (null == prefs) {
            return;
        }
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong("PREF_KEY_APP_LAUNCHES_COUNT", val);
        prefEditor.apply();
    }

    /**
     * Writing a fixed key here, such as the launch count key, stores a String where getLaunchCount
     * expects a long, and its getLong then throws ClassCastException.
     */
    public void setString(String key, String val) {
        if (null == prefs) {
            return;
        }
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(key, val);
        prefEditor.apply();
    }

    /**
     * There is no range check: zero or negative retry counts are stored as given.
     */
    public void setRestartRetries(int val) {
        if (null == this.prefs) {
            return;
        }
        SharedPreferences.Editor prefEditor = this.prefs.edit();
        prefEditor.putInt("PREF_KEY_APP_RESTART_RETRIES_COUNT", val);
        prefEditor.apply();
    }

    public void setHideNotificationForever(boolean val) {
        if (null == prefs) {
            return;
        }
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("PREF_KEY_IS_HIDE_NOTIFICATION_FOREVER", val);
        prefEditor.apply();
    }

    public void setLegacyLong(String key, long val) {
    }

    public void setMicrophoneOpen(boolean val) {
        if (null == prefs) {
            return;
        }
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("PREF_KEY_IS_MICROPHONE_OPEN", val);
        prefEditor.apply();
    }

    public void setRateAppDontShowAgain(boolean val) {
        if (null == prefs) {
            return;
        }
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("PREF_KEY_RATE_APP_DONT_SHOW_AGAIN", val);
        prefEditor.apply();
    }

    public void setSearchTextOpen(boolean val) {
        if (null == prefs) {
            return;
        }
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("PREF_KEY_IS_SEARCH_TEXT_OPEN", val);
        prefEditor.apply();
    }

    /**
     * val must be non-null, because its toString is called after the prefs check.
     */
    public void setSortKind(AppSortOrder val) {
        if (null == prefs) {
            return;
        }

        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString( "PREF_KEY_SORT_KIND", val.toString());
        prefEditor.apply();
    }

    public void setUninstallBridgedApps(boolean val) {
        if (null == prefs) {
            return;
        }
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean("PREF_KEY_IS_UNISTALL_BRIDGED_APPS", val);
        prefEditor.apply();
    }

    /**
     * Same non-null rule for val as in setSortKind.
     */
    public void setViewKind(ViewMode val) {
        if (null == prefs) {
            return;
        }

        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("PREF_KEY_VIEW_KIND", val.toString());
        prefEditor.apply();
    }
}
