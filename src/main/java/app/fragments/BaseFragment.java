/*
 * Base for fragments that receive their main activity when they are built, reach the settings
 * through it, and carry a shown flag that changes only when a caller sets it.
 */
package app.fragments;

import androidx.fragment.app.Fragment;

import app.storage.PreferenceStore;
import arcana.appspot.ui.activities.MainActivity;

/**
 * A fragment of the main screen, made by it and knowing it.
 */
public class BaseFragment extends Fragment {
    private final MainActivity mainActivity;
    private boolean fragmentShown = false;

    public BaseFragment(MainActivity activity) {
        this.mainActivity = activity;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public PreferenceStore getSettings() {
        // The store comes from the activity's getNotifier, so every fragment shares the activity's
        // settings.
        return mainActivity.getNotifier();
    }

    public boolean isFragmentShown() {
        return fragmentShown;
    }

    public void setFragmentShown(boolean fragmentShown) {
        this.fragmentShown = fragmentShown;
    }
}
