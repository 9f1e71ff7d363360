/*
 * Supplies grid cells for the widget's remote adapter from the runnable-app list held by
 * AppListManager. The list is read in the constructor and again in onDataSetChanged. When it is
 * empty, or a cell cannot be built, the factory broadcasts ASACTION_REFRESH_APP_LISTS; the
 * provider answers with a non-forced reload and a data-changed notice, which leads back to
 * onDataSetChanged.
 */
package arcana.appspot.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.ma.appspot.R;

import java.util.ArrayList;

import util.Logger;

import cache.CacheCleaner;

import app.appinfo.AppListManager;

import apps.AppInfo;

/**
 * This adapter provides list items to the widget
 */
class AppsRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private final static String TAG = AppsRemoteViewsFactory.class.getSimpleName();
	
	private Context context;
		
	/**
	 * Null until refreshApps runs; getCount counts null as zero items.
	 */
	private ArrayList<AppInfo> apps = null;
	
	private Object lock = new Object();
	
	public AppsRemoteViewsFactory(Context context, Intent intent) {
		Logger.debug(TAG, "CTR");
		this.context = context;
		
		refreshApps();
	}
	
	private void refreshApps(){
		
		synchronized (lock) {
			Logger.debug(TAG, "initialize()");
			apps = AppListManager.getInstance(context).getRunnableApps();
		}
	}
		
	@Override
	public void onCreate() {

	}

	@Override
	public void onDestroy() {
		Logger.debug(TAG, "onDestroy()");
	}

	@Override
	public int getCount() {
		
		int res = 0;
		if (null != apps){res = apps.size();}
		if (res == 0){
			context.sendBroadcast(new Intent("ASACTION_REFRESH_APP_LISTS"));
		}
		return res;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		
		RemoteViews res = null;
		
		try {
			// An index past the list end, or a null list, throws here and falls through to the
			// blank cell below.
			AppInfo ai = apps.get(position);
			res = new RemoteViews(context.getPackageName(), R.layout.widget_grid_cell);
			
			res.setTextViewText(R.id.txtAppName, ai.getName());
			
			CacheCleaner.getInstance(context.getApplicationContext()).bindViews(ai, res);
			
			// Merged with the provider's click template; it carries only the package name.
			Intent iWidgetItem = new Intent();
			Bundle extrasWidgetItem = new Bundle();
			extrasWidgetItem.putString("APPSPOT_EXTRA_PACKAGE_NAME", ai.getPackageName());
			iWidgetItem.putExtras(extrasWidgetItem);
			
			res.setOnClickFillInIntent(R.id.widgetCell, iWidgetItem);
			
			
		} catch (Exception e) {
			Logger.warn(TAG, "################## CREATE FAKE RemoteViews!!! ##################" );
			// A cell from the same layout, with no name, icon binding or click fill-in, so the
			// grid still gets a view while a refresh is requested.
			res = new RemoteViews("arcana.appspot", R.layout.widget_grid_cell);
			context.sendBroadcast(new Intent("ASACTION_REFRESH_APP_LISTS"));
		}
		return res;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public void onDataSetChanged() {
		refreshApps();
	}

}
