/*
 * Creates at most one list adapter and one grid adapter, fills them from AppListManager, and
 * attaches the one matching a view mode to an AbsListView. Filtered results go to the adapter
 * chosen by the stored view kind setting.
 */
package app.ui.adapters;

import android.os.Handler;
import android.os.Looper;
import android.widget.AbsListView;

import java.util.ArrayList;

import app.appinfo.AppListManager;
import app.storage.PreferenceStore;
import apps.AppInfo;
import arcana.appspot.ui.activities.MainActivity;
import callbacks.AppActionsCallback;
import callbacks.AppMenuHost;
import modes.AppFilter;
import modes.ViewMode;

public class AppListPresenter {
	private MainActivity activity; 
	private AppMenuHost host; 
	private ListRowAdapter listAdapter = null;
	private GridAdapter gridAdapter = null;
	private AppListManager appsModel;
	private PreferenceStore settings = null;
	
	public AppListPresenter(MainActivity activity, AppListManager model, AppMenuHost host) {
		setActivity(activity);
		setAppsModel(model);
		setHost(host);
	}
	
	public MainActivity getActivity() {
		return activity;
	}

	protected PreferenceStore getSettings() {
		// The PreferenceStore is created on first use, against whatever activity is set at that
		// moment.
		if (settings == null) {
			settings = new PreferenceStore(getActivity());
		}
		return settings;
	}
	
	public void showGrid(AppListListener listener, Refreshable selectionListener, ModeProvider mode, AppActionsCallback callbacks, AppFilter filter) {
		// Built only on the first call; later calls reuse it, so the listener, mode and callbacks
		// passed then are not applied.
		if (gridAdapter == null)
			gridAdapter = new GridAdapter(getActivity(), host, listener, selectionListener, mode, callbacks);
		
		// The filter goes in first because setFilter posts no redraw; setItems and
		// setRunnableItems each post one.
		gridAdapter.setFilter(filter);
		gridAdapter.setItems(appsModel.getAllApps());
		gridAdapter.setRunnableItems(appsModel.getRunnableApps());
	}
	
	public void showList(AppListListener listener, Refreshable selectionListener, ModeProvider mode, AppActionsCallback callbacks, AppFilter filter) {
		if (listAdapter == null)
			listAdapter = new ListRowAdapter(getActivity(), host, listener, selectionListener, mode, callbacks);
		
		listAdapter.setFilter(filter);
		listAdapter.setItems(appsModel.getAllApps());
		listAdapter.setRunnableItems(appsModel.getRunnableApps());
	}

	/**
	 * Queues a redraw on each existing adapter.
	 */
	public void notifyAdaptersChanged() {
		if (listAdapter != null)
			listAdapter.notifyChanged();
		if (gridAdapter != null)
			gridAdapter.notifyChanged();
	}

	public void setActivity(MainActivity activity) {
		this.activity = activity;
	}

	private AppListAdapter pickAdapter(ViewMode mode) {
		// Any mode other than List gives the grid adapter, which is null until showGrid has run.
		return (mode == ViewMode.List) ? listAdapter : gridAdapter;
	}
	
	public void attachAdapterLater(final AbsListView list, final ViewMode mode) {
		// The adapter is picked when the posted task runs on the main thread, not when this method
		// is called.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				list.setAdapter(pickAdapter(mode));
			}
		});
	}

	public void setAppsModel(AppListManager appsModel) {
		this.appsModel = appsModel;
	}

	public void updateItems(ArrayList<AppInfo> apps) {
		// Uses the saved view kind, not whichever adapter was last attached; passing null apps
		// drops the filter.
		AppListAdapter adapter = pickAdapter(getSettings().getViewKind());

		if (adapter != null) {
			adapter.setFilteredItems(apps);
			adapter.notifyChanged();
		}
	}

	public void setHost(AppMenuHost host) {
		this.host = host;
	}
}
