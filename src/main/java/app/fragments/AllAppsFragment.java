/*
 * Feeds the list screen of AppListFragment with the repository's full app list and the All filter;
 * loading, search and selection stay in the base class.
 */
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

public class AllAppsFragment extends AppListFragment {

    public AllAppsFragment(MainActivity activity) {
        super(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_all_apps, container, false);
    }

    @Override
    protected boolean shouldSkipRefresh() {
        // Returning false lets a finished reload clear the main activity's loading state, since
        // LoadTask checks this when showResult is false.
        return false;
    }

    @Override
    public ArrayList<AppInfo> getApps() {
        return getRepository().getAllApps();
    }

    @Override
    public AppFilter getFilter() {
        return AppFilter.All;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
