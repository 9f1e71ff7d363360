/*
 * List-row version of the app adapter: besides the name and icon, each row shows labelled version
 * and package lines. Unlike the grid, an icon tap outside AppsSelection mode launches the app, and
 * a row tap always reports to the listener without toggling. The menu button passes the activity's
 * active fragment to the host. Views are cached in a ListViewHolder tag, and all listeners are
 * reset on each bind so they refer to the current item.
 */
package app.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ma.appspot.R;

import app.share.AppActions;
import apps.AppInfo;
import arcana.appspot.ui.activities.MainActivity;
import cache.CacheCleaner;
import callbacks.AppActionsCallback;
import callbacks.AppMenuHost;
import holders.ListViewHolder;
import images.ImageLoader;
import modes.SelectionMode;

public class ListRowAdapter extends AppListAdapter {
	public ListRowAdapter(MainActivity pActivity, AppMenuHost pHost,
			AppListListener listener, Refreshable selectionListener,
			ModeProvider modeProvider, AppActionsCallback callbacks) {
		super(pActivity, pHost, listener, selectionListener, modeProvider,
				callbacks);
	}

	@Override
	protected int getSelectedBackground() {
		return R.drawable.list_selected;
	}

	@Override
	protected int getSelectorBackground() {
		return R.drawable.listitem_selector;
	}

	@Override
	public View getView(final int position, View recycledView, ViewGroup parent) {
		View convertView = this.inflateView(recycledView, R.layout.list_row);
		ListViewHolder holder;
		// Only a newly inflated row builds a holder; recycled rows must carry the ListViewHolder
		// set here, or the cast fails.
		if (recycledView == null) {
			holder = new ListViewHolder();
			holder.icon = convertView
					.findViewById(R.id.imgIconAppList);
			holder.check = convertView
					.findViewById(R.id.menuItemCheck);
			holder.menu = convertView
					.findViewById(R.id.rowMenu);
			holder.name = convertView.findViewById(R.id.txtAppName);
			holder.versionName = convertView
					.findViewById(R.id.txtAppVersionName);
			holder.packageName = convertView
					.findViewById(R.id.txtAppPackageName);
			
			convertView.setTag(holder);
		} else {
			holder = (ListViewHolder) convertView.getTag();
		}

		final AppInfo item = getCurrentItems().get(position);

		// The background is reset on each bind, since a recycled row keeps the previous item's
		// background.
		if (item.isSelected()) {
			ImageLoader.getInstance().setBackground(convertView,
					ImageLoader.getInstance().getDrawable(activity, getSelectedBackground()));
		} else {
			convertView.setBackgroundResource(getSelectorBackground());
		}
		final View itemView = convertView;
		final ImageView check = holder.check;
		this.bindSelectionState(convertView, item, check);

		holder.name.setText(item.getName());

		String version = activity.getResources().getString(
				R.string.version_name_txt);
		// Shows the label string followed by the item's version name, separated by a space.
		holder.versionName.setText(version + " "
				+ getCurrentItems().get(position).getVersionName());

		String packageName = activity.getResources().getString(
				R.string.package_txt);
		// The package line uses the item's package name, the same value used to open the app.
		holder.packageName.setText(packageName + " "
				+ getCurrentItems().get(position).getPackageName());

		ImageView imgIcon = holder.icon;

		if (imgIcon != null) {
			CacheCleaner.getInstance(activity.getApplicationContext()).loadIcon(item, imgIcon);
			imgIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Outside selection mode an icon tap opens the app by package instead of calling
					// the listener.
					if (getModeProvider().getMode() == SelectionMode.AppsSelection) {
						ListRowAdapter.super.onItemClicked(itemView, item, check);
					} else {
						// Uses the AppActions instance for the application context and hands it
						// the item's package name.
						AppActions.getInstance(activity.getApplicationContext()).launchApp(item.getPackageName());
					}
				}
			});

			imgIcon.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// A long press toggles selection in any mode and returns true, so no click
					// follows.
					ListRowAdapter.super.onItemLongClicked(itemView,item, check);
					return true;
				}
			});
		}
		
		final ImageView menu = holder.menu;
		if (menu != null) {
			menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					host.onItemAction();
					// The host gets the active fragment here, where the grid adapter passes its
					// callbacks.
					host.showItemMenu(activity.getActiveFragment(), position, menu);
				}
			});
		}

		// Listeners are replaced on each bind so a recycled row acts on its new item and position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A row tap reports to the listener in every mode, even AppsSelection; only icon
				// taps, long presses and the check toggle selection there.
				if (getListener() != null)
					getListener().onAppSelected(item);
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				ListRowAdapter.super.onItemLongClicked(itemView, item, check);
				return true;
			}
		});

		holder.check.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The check toggles selection directly and skips host.onItemAction.
				ListRowAdapter.super.bindItem(itemView, item, check);
			}
		});

		return convertView;
	}
}
