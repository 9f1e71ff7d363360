/*
 * Grid-cell version of the app adapter: getView inflates or reuses a cell, caches its views in a
 * holder tag, and paints the background from the item's selected flag. It then loads the icon
 * through CacheCleaner and rewires every click listener. Cell and icon taps go through
 * onItemClicked, long presses through onItemLongClicked and check taps through bindItem, and the
 * menu button asks the host to show the item menu.
 */
package app.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ma.appspot.R;

import apps.AppInfo;
import arcana.appspot.ui.activities.MainActivity;
import cache.CacheCleaner;
import callbacks.AppActionsCallback;
import callbacks.AppMenuHost;
import holders.GridViewHolder;
import holders.ViewHolder;
import images.ImageLoader;

public class GridAdapter extends AppListAdapter {
	public GridAdapter(MainActivity pActivity, AppMenuHost pHost, AppListListener listener, Refreshable selectionListener,
			ModeProvider modeProvider, AppActionsCallback callbacks) {
		super(pActivity, pHost, listener, selectionListener, modeProvider, callbacks);
	}

	@Override
	protected int getSelectedBackground() {
		return R.drawable.gridcell_selected;
	}

	@Override
	protected int getSelectorBackground() {
		return R.drawable.gridcell_selector;
	}

	@Override
	public View getView(final int position, View recycledView, ViewGroup parent) {
		View convertView = inflateView(recycledView, R.layout.grid_cell);
		ViewHolder holder;
		// A fresh view gets a new holder stored as its tag; a recycled view must carry the
		// GridViewHolder set here, or the cast fails.
		if (recycledView == null) {
			holder = new GridViewHolder();
			holder.icon = convertView.findViewById(R.id.imgIconAppList);
			holder.check = convertView.findViewById(R.id.menuItemCheck);
			holder.menu = convertView.findViewById(R.id.rowMenu);
			holder.name = convertView.findViewById(R.id.txtAppName);

			convertView.setTag(holder);
		} else {
			holder = (GridViewHolder) convertView.getTag();
		}

		final AppInfo item = getCurrentItems().get(position);
		// The background is set on every bind because a recycled cell still shows whatever the
		// previous item left.
		if (item.isSelected()) {
			ImageLoader.getInstance().setBackground(convertView, ImageLoader.getInstance().getDrawable(activity, getSelectedBackground()));
		} else {
			convertView.setBackgroundResource(getSelectorBackground());
		}
		final View itemView = convertView;
		final ImageView check = holder.check;
		bindSelectionState(convertView, item, check);

		holder.name.setText(item.getName());
		ImageView imgIcon = holder.icon;

		// Icon wiring is skipped when the layout has no icon view.
		if (imgIcon != null) {
			CacheCleaner.getInstance(activity.getApplicationContext()).loadIcon(item, imgIcon);
			imgIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GridAdapter.super.onItemClicked(itemView, item, check);
				}
			});

			imgIcon.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					GridAdapter.super.onItemLongClicked(itemView,item, check);
					// Returning true consumes the long press, so no click follows it.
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
					// Passes this adapter's callbacks, where the list adapter passes the active
					// fragment.
					host.showItemMenu(getCallbacks(), position, menu);
				}
			});
		}

		// Listeners are re-created on each bind so they capture this item and position, not those
		// from the cell's earlier use.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GridAdapter.super.onItemClicked(itemView, item, check);
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				GridAdapter.super.onItemLongClicked(itemView, item, check);
				return true;
			}
		});

		holder.check.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GridAdapter.super.bindItem(itemView, item, check);

			}
		});

		return convertView;
	}

}
