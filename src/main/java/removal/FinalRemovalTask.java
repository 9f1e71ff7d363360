package removal;

import android.content.Context;

import java.util.HashMap;

import app.storage.PreferenceStore;
import util.Logger;

/**
 * Decides what happens to a removed app's leftover folders: with the "uninstall bridged apps"
 * option on, their media is backed up and they are deleted; otherwise they stay.
 */
public class FinalRemovalTask {
    private static final String TAG = "FinalRemovalTask";

    private final Context context;
    private final HashMap<String, String> dirs;
    private final RemovableApp app;
    private final RemovalCallback callback;

    public FinalRemovalTask(Context context, HashMap<String, String> dirs, RemovableApp app, RemovalCallback callback) {
        this.context = context;
        this.dirs = dirs;
        this.app = app;
        this.callback = callback;
    }

    /**
     * The option is read when start runs, not when the task is made. Exactly one callback method
     * is called, and deletion always asks for a media backup first.
     */
    public void start() {
        // The size is whatever RemovableApp holds, 0 when it was never set.
        Logger.info(TAG, app.getPackageName() + " left " + dirs.size() + " folders, " + app.getTotalSize() + " MB");
        if (new PreferenceStore(context).isUninstallBridgedApps()) {
            callback.onRemovalRequested(true);
        } else {
            callback.onRemovalFinished();
        }
    }
}
