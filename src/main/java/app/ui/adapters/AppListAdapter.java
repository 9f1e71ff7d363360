/*
 * Shared adapter logic for AppInfo lists, with subclasses supplying getView and the selected and
 * default backgrounds. It holds a full list, a runnable list and an optional filtered list, and
 * getCurrentItems chooses which one positions index into. In AppsSelection mode, or on a long
 * press, a tap flips the item's selected flag, repaints its background and check, tells the host
 * and selection listener, and redraws. Otherwise taps go to the AppListListener.
 */
package app.ui.adapters;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import apps.AppInfo;
import arcana.appspot.ui.activities.MainActivity;
import callbacks.AppActionsCallback;
import callbacks.AppMenuHost;
import images.ImageLoader;
import modes.AppFilter;
import modes.SelectionMode;

public abstract class AppListAdapter extends BaseAdapter {
	private AppListListener listener;
	private AppActionsCallback callbacks;
	private ArrayList<AppInfo> items = new ArrayList<AppInfo>();
	private ArrayList<AppInfo> runnableItems = new ArrayList<AppInfo>();
	private ArrayList<AppInfo> filteredItems = null;
	private ModeProvider modeProvider = null;
	protected MainActivity activity = null;
	protected AppMenuHost host;
	/**
	 * Starts as Runnable, so runnableItems is shown until setFilter says otherwise.
	 */
	private AppFilter filter = AppFilter.Runnable;
	private Refreshable selectionListener = null;
	
	public AppListAdapter(MainActivity pActivity,  AppMenuHost pHost, AppListListener listener, Refreshable selectionListener, ModeProvider modeProvider, AppActionsCallback callbacks) {
		activity = pActivity;
		host = pHost;
		setListener(listener);
		setSelectionListener(selectionListener);
		setModeProvider(modeProvider);
		setCallbacks(callbacks);
	}

	public void clearSelection() {
		for (AppInfo item : getCurrentItems()) {
			item.setSelected(false);
		}
		
		notifyChanged();
	}

	public AppListListener getListener() {
		return listener;
	}

	public AppFilter getFilter() {
		return filter;
	}

	public ModeProvider getModeProvider() {
		return modeProvider;
	}

	// A filtered list takes precedence; otherwise the list is chosen by filter.
	protected ArrayList<AppInfo> getCurrentItems() {
		return filteredItems != null ? filteredItems : (getFilter() == AppFilter.Runnable ? runnableItems : items);
	}

	protected abstract int getSelectedBackground();

	protected abstract int getSelectorBackground();

	@Override
	public int getCount() {
		// Runs each time the view asks for the count, so the listener hears the size then, not
		// only when data changes.
		if (getListener() != null)
			getListener().onCountChanged(getCurrentItems().size());

		return getCurrentItems().size();
	}

	@Override
	public Object getItem(int position) {
		return getCurrentItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public AppActionsCallback getCallbacks() {
		return callbacks;
	}

	public Refreshable getSelectionListener() {
		return selectionListener;
	}

	protected View inflateView(View convertView, int resource) {
		if (convertView == null) {
			// Inflates only when nothing is recycled, with no parent; subclasses test recycledView
			// == null to know a holder must be built.
			convertView = LayoutInflater.from(activity).inflate(resource, null);
		}
		return convertView;
	}

	protected void bindSelectionState(View convertView, AppInfo item, ImageView check) {
		// INVISIBLE rather than GONE keeps the check's space, so the item layout does not shift
		// when selection mode changes.
		check.setVisibility(getModeProvider().getMode() == SelectionMode.AppsSelection ? View.VISIBLE : View.INVISIBLE);
		check.setSelected(item.isSelected());
	}

	public void notifyChanged() {
		// Posts to the main looper so callers on any thread can request a redraw; the redraw
		// happens later, not before this returns.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	protected void bindItem(View convertView, AppInfo item, ImageView check) {
		// Does the same toggle as a long press but without host.onItemAction, and notifies at once
		// rather than posting.
		toggleSelection(item, convertView, getSelectedBackground(), getSelectorBackground());
		updateCheck(item, check);
		notifyDataSetChanged();
	}

	protected void onItemClicked(View convertView, AppInfo item, ImageView check) {
		if (getModeProvider().getMode() == SelectionMode.AppsSelection) {
			toggleSelection(item, convertView, getSelectedBackground(), getSelectorBackground());
			updateCheck(item, check);
			notifyDataSetChanged();
		} else {
			if (getListener() != null)
				getListener().onAppSelected(item);
		}
	}

	/**
	 * A long press toggles selection whatever the mode, and host.onItemAction is told before the
	 * toggle.
	 */
	protected void onItemLongClicked(View convertView, AppInfo item, ImageView check) {
		host.onItemAction();
		toggleSelection(item, convertView, getSelectedBackground(), getSelectorBackground());
		updateCheck(item, check);
		notifyDataSetChanged();
	}

	protected void updateCheck(AppInfo item, ImageView container) {
		container.setSelected(item.isSelected());
	}

	/**
	 * Flips the item's flag, then sets the background: the selected drawable via ImageLoader, or
	 * the default resource. The host is told first and the selection listener last, and that
	 * listener must be non-null.
	 */
	protected void toggleSelection(AppInfo item, View convertView, int selectedBg, int defaultBg) {
		host.onSelectionToggle();
		item.setSelected(!item.isSelected());
		
		if (item.isSelected()) {
			ImageLoader.getInstance().setBackground(convertView, ImageLoader.getInstance().getDrawable(activity, selectedBg));
		} else {
			convertView.setBackgroundResource(defaultBg);
		}
		
		getSelectionListener().refresh();
	}
	
	public void setItems(ArrayList<AppInfo> items) {
		// A null list becomes empty, so getCurrentItems never hands back null for the full or
		// runnable list.
		this.items = items != null ? items : new ArrayList<AppInfo>();
		notifyChanged();
	}

	public void setListener(AppListListener listener) {
		this.listener = listener;
	}

	public void setFilter(AppFilter filter) {
		// Unlike the list setters, this posts no redraw; in AppListPresenter it is followed by
		// setItems, which does.
		this.filter = filter;
	}

	public void setModeProvider(ModeProvider source) {
		modeProvider = source;
	}

	public void setFilteredItems(ArrayList<AppInfo> apps) {
		// Passing null drops the filtered list and goes back to the one the AppFilter picks.
		filteredItems = apps;
		notifyChanged();
	}

	public void setCallbacks(AppActionsCallback callbacks) {
		this.callbacks = callbacks;
	}

	public void setSelectionListener(Refreshable selectionListener) {
		this.selectionListener = selectionListener;
	}
	
	public void setRunnableItems(ArrayList<AppInfo> runnableItems) {
		this.runnableItems = runnableItems != null ? runnableItems : new ArrayList<AppInfo>();
		notifyChanged();
	}
}
