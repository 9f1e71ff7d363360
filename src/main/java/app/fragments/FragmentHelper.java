/*
 * Wraps one activity's support fragment manager; getInstance builds a new helper on each call, and
 * replace swaps the fragment in a container through a transaction whose commit runs
 * asynchronously.
 */
package app.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class FragmentHelper {
    private final FragmentActivity activity;

    private FragmentHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    public static FragmentHelper getInstance(FragmentActivity activity) {
        return new FragmentHelper(activity);
    }

    public void replace(int containerId, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
    }
}
