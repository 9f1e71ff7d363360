/*
 * Base of the app-list tabs: it wires a list view and a grid view with pull-to-refresh, loads apps
 * through the shared AppListManager on an AsyncTask and shows them through an AppListPresenter in
 * the view mode held in settings. Subclasses choose the app set through getApps and getFilter and
 * decide through shouldSkipRefresh whether a reload clears the main activity's loading state.
 * Control starts in onViewCreated, which runs initViews and the first load; swipes and
 * sortAndReload start further loads, search filters by name on a second task, and item callbacks
 * pass launches, details, toggles and uninstalls to the main activity.
 */
package app.fragments;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ma.appspot.R;

import app.share.AppActions;
import app.ui.adapters.AppListAdapter;
import app.ui.adapters.AppListListener;
import app.ui.adapters.AppListPresenter;
import app.ui.adapters.ModeProvider;
import app.appinfo.AppListManager;
import app.appinfo.AppSortOrder;
import apps.AppInfo;
import arcana.appspot.notfication.ASNotificationIntentService;
import arcana.appspot.ui.activities.MainActivity;
import cache.CacheCleaner;
import callbacks.AppActionsCallback;
import callbacks.AppsSource;
import modes.AppFilter;
import modes.SelectionMode;
import modes.ViewMode;
import uninstall.Uninstaller;
import util.Logger;
import util.StringUtils;

import java.util.ArrayList;

/**
 * Serves as scroll listener for both views, as item listener and mode provider for the adapters
 * and as the uninstall callback target; item positions it receives index the adapter of the view
 * mode currently in settings.
 */
public abstract class AppListFragment extends BaseFragment implements AbsListView.OnScrollListener, AppListListener, AppActionsCallback, ModeProvider, AppsSource {

    private static final String TAG = AppListFragment.class.getSimpleName();
    /**
     * Registered in initViews for the refresh-panel broadcasts, these two show or hide the
     * spinners of both views and are unregistered in onDestroy without a flag check.
     */
    BroadcastReceiver refreshShowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setRefreshing(true);
        }
    };
    BroadcastReceiver refreshHideReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setRefreshing(false);
        }
    };
    /**
     * Shared AppListManager instance, fetched in initViews; until then it is null, and so is
     * getRepository.
     */
    private AppListManager repository = null;
    private LinearLayout listWrapper = null;
    private LinearLayout gridWrapper = null;
    private TextView headerText;
    protected ListView listView = null;
    protected GridView gridView = null;
    /**
     * Latest load; startLoad cancels the previous one before replacing it.
     */
    private AppListFragment.LoadTask loadTask = null;
    /**
     * Latest search; search cancels the previous one with interruption before starting another.
     */
    private AppListFragment.SearchTask searchTask = null;
    /**
     * Current selection mode, reset to AppsNone by initViews and clearSelection and reported to
     * the adapters through getMode.
     */
    private SelectionMode mode = SelectionMode.AppsNone;
    private SwipeRefreshLayout listRefresh = null;
    private SwipeRefreshLayout gridRefresh = null;
    /**
     * Sort order passed to each load; read from settings in initViews and written back by
     * sortAndReload.
     */
    private AppSortOrder sortOrder = AppSortOrder.ByName;
    /**
     * Tracks whether appsReceiver is registered, so it is unregistered once, either when a load
     * finishes or in onDestroy.
     */
    private boolean receiverRegistered = false;
    /**
     * Built in initViews from the main activity, repository and action helper; holds the items and
     * adapters for both views.
     */
    private AppListPresenter adapterManager;
    // Registered while the first load runs; it takes no action on receive
    private BroadcastReceiver appsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    public AppListFragment(MainActivity activity) {
        super(activity);
    }

    /**
     * Sends ACTION_APPWIDGET_UPDATE after each load so widget receivers are asked to redraw from
     * the new data.
     */
    private void sendWidgetUpdate() {
        Intent updateIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        getMainActivity().sendBroadcast(updateIntent);
    }

    /**
     * Both layouts are null-checked, so a call before initViews has found them does nothing.
     */
    private void setRefreshing(boolean refreshing) {
        if (listRefresh != null) {
            listRefresh.setRefreshing(refreshing);
        }
        if (gridRefresh != null) {
            gridRefresh.setRefreshing(refreshing);
        }
    }

    private void launchApp(String app) {
        AppActions.getInstance(getMainActivity().getApplicationContext()).launchApp(app);
        getMainActivity().closeSearch();
    }

    /**
     * Hands the items to the presenter and reattaches the adapter of the active view mode; a null
     * presenter, before initViews, is only logged.
     */
    private void applyAppsList(ArrayList<AppInfo> apps) {
        if (adapterManager != null) {
            adapterManager.updateItems(apps);
            adapterManager.attachAdapterLater(getViewFor(getSettings().getViewKind()), getSettings().getViewKind());
        } else {
            Logger.warn(TAG, "Something went WRONG: adaptersManager is NULL");
        }
    }

    /**
     * showResult true (first load) builds both adapters through setupView; false (a reload) only
     * tells the existing adapters the data changed. Any search text in the main activity is then
     * reapplied without auto-opening, widgets are asked to update and the spinner is hidden.
     */
    private void finishLoading(boolean showResult) {

        try {
            if (showResult) {
                setupView(getSettings().getViewKind());
            } else {
                adapterManager.notifyAdaptersChanged();
            }

            if (!TextUtils.isEmpty(getMainActivity().getSearchText())) {
                search(getMainActivity().getSearchText(), false);
            }

            sendWidgetUpdate();
            setRefreshing(false);
        } catch (Throwable t) {
            Logger.error(TAG, "", t);
        }
    }

    /**
     * cancel(false) lets a running doInBackground finish, but a cancelled AsyncTask skips
     * onPostExecute, so only the newest load runs the finishing steps. reloadData becomes the
     * refresh flag passed to repository.initialize.
     */
    private void startLoad(boolean reloadData, boolean showResult) {

        if (loadTask != null) {
            loadTask.cancel(false);
        }

        loadTask = null;

        loadTask = new AppListFragment.LoadTask(reloadData, showResult);
        loadTask.execute();
    }

    /**
     * Returns to AppsNone, shows the headers panel and clears the active adapter's selection;
     * errors are logged rather than thrown.
     */
    public void clearSelection() {

        try {
            setMode(SelectionMode.AppsNone);
            getMainActivity().showHeadersPanel();
            AppListAdapter adapter = getAdapterFor(getSettings().getViewKind());
            if (adapter != null) {
                adapter.clearSelection();
            }
        } catch (Throwable t) {
            Logger.error(TAG, "", t);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // appsReceiver is unregistered here only if no finished load has done so already.
        if (receiverRegistered) {
            getMainActivity().unregisterReceiver(appsReceiver);
        }

        receiverRegistered = false;
        getMainActivity().unregisterReceiver(refreshShowReceiver);
        getMainActivity().unregisterReceiver(refreshHideReceiver);
    }

    /**
     * Shows the selection panel with the repository's selected count; when that count is 0 the
     * mode is reverted at once through clearSelection, so this call does not leave selection mode
     * on with nothing selected.
     */
    public void enterSelectionMode() {

        try {
            setMode(SelectionMode.AppsSelection);
            getMainActivity().showSelectionPanel();

            int selectedCount = repository.getSelectedCount();
            getMainActivity().showSelectedCount(selectedCount);

            getMainActivity().hideKeyboard();

            if (selectedCount == 0) {
                clearSelection();
            }
        } catch (Throwable t) {
            Logger.error(TAG, "", t);
        }
    }

    protected void setMode(SelectionMode mode) {
        this.mode = mode;
    }

    protected abstract boolean shouldSkipRefresh();

    public void updateHeaderCount(int appCount) {

        try {
            if (headerText != null) {
                // Joins the count and label with the non_breakable_space_txt string: 1 takes
                // application_header_txt, while 0 or 12 take applications_header_txt.
                headerText.setText(appCount + getString(R.string.non_breakable_space_txt) + (appCount == 1 ? getString(R.string.application_header_txt) : getString(R.string.applications_header_txt)));
            }
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
    }

    protected void updateViewVisibility() {
        // Exactly one wrapper is visible; any view kind other than List shows the grid.
        if (getSettings().getViewKind() == ViewMode.List) {
            listWrapper.setVisibility(View.VISIBLE);
            gridWrapper.setVisibility(View.GONE);
        } else {
            listWrapper.setVisibility(View.GONE);
            gridWrapper.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only notifies the adapters of changes; the data is not reloaded.
        refreshAdapter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews also starts the first load, so each view creation loads the apps again.
        initViews();
    }

    @Override
    public void onAppLaunch(int itemPosition) {
        getMainActivity().dismissDialogs();
        // The position indexes the adapter of the active view mode; launching also closes the
        // search.
        AppInfo app = (AppInfo) getAdapterFor(getSettings().getViewKind()).getItem(itemPosition);
        launchApp(app.getPackageName());
    }

    @Override
    public SelectionMode getMode() {
        return mode;
    }

    @Override
    public void onAppSettingsRequested(int itemPosition) {
        getMainActivity().dismissDialogs();
        AppInfo app = (AppInfo) getAdapterFor(getSettings().getViewKind()).getItem(itemPosition);

        getMainActivity().showAppDetails(repository, app);
    }

    @Override
    public void onSuUninstallCancelled(ArrayList<AppInfo> appsToUninstall) {
        getMainActivity().getActionHelper().reset();
        Logger.warn(TAG, "SU Uninstall CANCELED!");
    }

    @Override
    public void onAppToggle(int itemPosition) {
        getMainActivity().dismissDialogs();
        AppInfo app = (AppInfo) getAdapterFor(getSettings().getViewKind()).getItem(itemPosition);

        // isRunnable picks the branch: a runnable app is marked checked through setAppChecked, any
        // other app goes to handleAppToggle.
        boolean checked = AppListManager.getInstance(getMainActivity().getApplicationContext()).isRunnable(app);
        if (checked) {
            getMainActivity().setAppChecked(app, checked);
        } else {
            getMainActivity().handleAppToggle(app);
        }
    }

    @Override
    public void onAppDetailsRequested(int itemPosition) {
        getMainActivity().dismissDialogs();
        AppInfo app = (AppInfo) getAdapterFor(getSettings().getViewKind()).getItem(itemPosition);
        AppActions.getInstance(getMainActivity().getApplicationContext()).openAppInfo(app.getPackageName());
    }

    @Override
    public void onBatchUninstall(ArrayList<AppInfo> appsToUninstall) {
        // Both uninstall outcomes reset the main activity's action helper first; only this one
        // passes the list on to Uninstaller.
        getMainActivity().getActionHelper().reset();
        Uninstaller.getInstance(getMainActivity().getApplicationContext()).uninstall(appsToUninstall);
    }

    @Override
    public void onAppSelected(AppInfo app) {
        getMainActivity().showAppDetails(repository, app);
    }

    @Override
    public void onCountChanged(int i) {
        updateHeaderCount(i);
    }

    @Override
    public void onAppUninstallRequested(int itemPosition) {
        AppInfo appToUninstall = (AppInfo) getAdapterFor(getSettings().getViewKind()).getItem(itemPosition);
        // A single app is wrapped in a one-item list so it takes the same uninstallApps path as a
        // batch.
        ArrayList<AppInfo> apps = new ArrayList<AppInfo>();
        apps.add(appToUninstall);
        getMainActivity().uninstallApps(apps);
    }

    protected AppListManager getRepository() {
        return repository;
    }

    public abstract ArrayList<AppInfo> getApps();

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        try {
            // Any scroll callback closes open dialogs; failures are only logged.
            getMainActivity().dismissDialogs();
        } catch (Throwable e) {
            Logger.error(TAG, "", e);
        }
    }

    /**
     * Runs repository.initialize off the main thread with the sort order and both flags, then
     * finishes on the main thread.
     */
    class LoadTask extends AsyncTask<Void, Void, Void> {

        boolean refresh;
        boolean showResult;

        public LoadTask(boolean refresh, boolean showResult) {
            this.refresh = refresh;
            this.showResult = showResult;
        }

        @Override
        protected Void doInBackground(Void... params) {
            repository.initialize(AppListFragment.this.sortOrder, refresh, showResult);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner is shown before the background work starts; finishLoading hides it
            // again.
            setRefreshing(true);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Lists are refreshed and the cache is cleaned before finishLoading updates the views.
            repository.refreshLists();
            try {
                CacheCleaner.getInstance(getMainActivity().getApplicationContext()).clean();
            } catch (Throwable e) {
                Logger.error(TAG, "", e);
            }

            finishLoading(showResult);

            // The first load's appsReceiver is unregistered once a load finishes; the flag keeps
            // onDestroy from doing it a second time.
            if (receiverRegistered) {
                getMainActivity().unregisterReceiver(appsReceiver);
            }
            receiverRegistered = false;

            // Only a reload (showResult false) can clear the main activity's loading state, and
            // only when the subclass does not skip it; each finished load ends with
            // resetFragments.
            boolean skipRefresh = shouldSkipRefresh();
            if (!showResult && !skipRefresh) {
                getMainActivity().setLoading(false);
            }
            getMainActivity().resetFragments();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Returns null until the view exists or an adapter is attached; a non-null adapter is assumed
     * to be an AppListAdapter.
     */
    public AppListAdapter getAdapterFor(ViewMode mode) {
        if (getViewFor(mode) != null) {
            Adapter adapter = getViewFor(mode).getAdapter();
            if (adapter != null) {
                return (AppListAdapter) adapter;
            }
        }

        return null;
    }

    protected AbsListView getViewFor(ViewMode mode) {
        // Any mode other than List maps to the grid.
        return mode == ViewMode.List ? listView : gridView;
    }

    public abstract AppFilter getFilter();

    /**
     * Needs adapterManager from initViews. Both adapters are built each time, the one for mode is
     * attached, and mode is saved to settings before visibility is switched.
     */
    public void setupView(ViewMode mode) {

        // A selection toggle updates the selection panel and count of both tabs.
        adapterManager.showGrid(this, getMainActivity()::onSelectionRequested, this, this, getFilter());
        adapterManager.showList(this, getMainActivity()::onSelectionRequested, this, this, getFilter());
        adapterManager.attachAdapterLater(getViewFor(mode), mode);

        getSettings().setViewKind(mode);
        updateViewVisibility();
    }

    protected void initViews() {

        // Order matters: views and repository are ready before the presenter is built, and the
        // receivers are registered before startLoad(false, true) so the end of the first load can
        // unregister appsReceiver.
        setMode(SelectionMode.AppsNone);
        listWrapper = requireView().findViewById(R.id.appsListViewWrapper);
        gridWrapper = requireView().findViewById(R.id.appsGridViewWrapper);

        listRefresh = requireView().findViewById(R.id.swipeContainerList);
        listRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AppListFragment.this.onRefresh();
            }
        });
        listRefresh.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorPrimary, R.color.colorAccent);
        gridRefresh = requireView().findViewById(R.id.swipeContainerGrid);
        gridRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                AppListFragment.this.onRefresh();
            }
        });
        gridRefresh.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorPrimary, R.color.colorAccent);

        headerText = requireView().findViewById(R.id.txtAppsHeader);

        listView = requireView().findViewById(R.id.appsListView);
        gridView = requireView().findViewById(R.id.appsGridView);

        listView.setOnScrollListener(this);
        gridView.setOnScrollListener(this);

        sortOrder = getSettings().getSortKind();
        repository = AppListManager.getInstance(getMainActivity().getApplicationContext());
        adapterManager = new AppListPresenter(getMainActivity(), repository, getMainActivity().getActionHelper());

        ASNotificationIntentService.requestUpdate(getMainActivity().getApplicationContext());

        getMainActivity().registerReceiver(refreshShowReceiver, new IntentFilter("ASACTION_REFRESH_PANEL_SHOW"));
        getMainActivity().registerReceiver(refreshHideReceiver, new IntentFilter("ASACTION_REFRESH_PANEL_HIDE"));
        getMainActivity().registerReceiver(appsReceiver, new IntentFilter("ASSHOW_APPS"));
        receiverRegistered = true;

        startLoad(false, true);
    }

    public void refreshAdapter() {
        if (adapterManager != null) {
            adapterManager.notifyAdaptersChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void search(CharSequence query, boolean autoSelect) {

        // cancel(true) may interrupt a running search; a cancelled task skips onPostExecute, so
        // only the last query's results reach the adapters.
        if (searchTask != null) {
            searchTask.cancel(true);
        }

        searchTask = null;

        searchTask = new AppListFragment.SearchTask(query, autoSelect);
        searchTask.execute();
    }

    public void onRefresh() {
        sortAndReload(sortOrder);
    }

    /**
     * The order is saved to settings so the next initViews starts with it; startLoad(true, false)
     * reloads data but keeps the existing adapters.
     */
    public void sortAndReload(AppSortOrder sortOrder) {

        setRefreshing(true);
        getMainActivity().dismissDialogs();
        this.sortOrder = sortOrder;
        getSettings().setSortKind(this.sortOrder);
        startLoad(true, false);
    }

    /**
     * Filters getApps by name on a background thread and applies the result on the main thread.
     */
    class SearchTask extends AsyncTask<Void, Void, Void> {

        private CharSequence query;

        boolean showIfSingle;

        private ArrayList<AppInfo> results = null;

        public SearchTask(CharSequence query, boolean showIfSingle) {
            this.query = query;
            this.showIfSingle = showIfSingle;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An empty query or a null app list leaves results null, and that null is passed on to
            // applyAppsList as is.
            if (!StringUtils.isEmpty(query) && getApps() != null) {
                results = new ArrayList<AppInfo>();
                for (AppInfo app : getApps()) {
                    // Case-insensitive substring match on the name: the query "cal" matches both
                    // "Calculator" and "Local Calendar".
                    if (app.getName().toLowerCase().contains(query.toString().toLowerCase())) {
                        results.add(app);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                setRefreshing(false);
                applyAppsList(results);
                // With showIfSingle and exactly one match, that app's info page opens through
                // AppActions; zero or several matches only update the list.
                if (results != null && results.size() == 1 && showIfSingle) {
                    AppActions.getInstance(getMainActivity().getApplicationContext()).openAppInfo(results.get(0).getPackageName());
                }
                // Each finished search clears any selection and then lets the main activity handle
                // pending notification actions.
                clearSelection();
                getMainActivity().handleNotificationActions();
            } catch (Throwable t) {
                Logger.error(TAG, "", t);
            }
        }
    }
}
