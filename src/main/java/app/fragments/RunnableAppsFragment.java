package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ma.appspot.R;

import apps.AppInfo;
import arcana.appspot.ui.activities.MainActivity;
import modes.AppFilter;

import java.util.ArrayList;

/**
 * The apps that have a launcher intent.
 */
public class RunnableAppsFragment extends AppListFragment {

    public RunnableAppsFragment(MainActivity activity) {
        super(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses the fragment_all_apps layout; only the apps and the filter set this tab apart.
        return inflater.inflate(R.layout.fragment_all_apps, container, false);
    }

    // The All tab reports the end of a reload; this one would only repeat it.
    @Override
    protected boolean shouldSkipRefresh() {
        return true;
    }

    @Override
    public ArrayList<AppInfo> getApps() {
        // Asked of the repository on each call.
        return getRepository().getRunnableApps();
    }

    @Override
    public AppFilter getFilter() {
        // Matches the apps returned by getApps above.
        return AppFilter.Runnable;
    }
}
