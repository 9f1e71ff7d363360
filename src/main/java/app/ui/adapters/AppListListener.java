/*
 * Receives apps tapped outside selection mode and item counts from the adapters.
 */
package app.ui.adapters;

import apps.AppInfo;

public interface AppListListener {
	void onAppSelected(AppInfo appInfo);

	void onCountChanged(int count);
}
