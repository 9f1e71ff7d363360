/*
 * Drives the home-screen widget. Every broadcast passes through onReceive, which stores the
 * context, manager and current widget ids in fields, then either launches the app named in a
 * grid-click extra or starts an AppListLoadTask. The task fills the AppListManager lists off the
 * main thread, then refreshes them and rebuilds every widget through updateWidgets. updateWidgets
 * wires the buttons to PendingIntents from buildPendingIntent and binds the grid to
 * ASWidgetService. Grid clicks return here as broadcasts that carry the package name.
 */
package arcana.appspot.ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.ma.appspot.R;

import app.share.AppActions;

import util.Logger;

import app.appinfo.AppListManager;

import app.storage.PreferenceStore;

public class ASWidgetProvider extends AppWidgetProvider {

	private final static String TAG = ASWidgetProvider.class.getSimpleName();
	
	private AppListLoadTask loadTask = null;
	/**
	 * context, widgetManager and widgetIds are overwritten by each onReceive and read later by
	 * updateWidgets and getSettings from the task's callbacks.
	 */
	private Context context = null;
	private AppWidgetManager widgetManager = null;
	int[] widgetIds = null;
	private Object lock = new Object();
	private PreferenceStore settings = null;
	
	/**
	 * Builds a PendingIntent that starts an activity from the matching AppActions intent. Every
	 * case uses request code 0 and no flags, so two results are distinct only if their intents
	 * differ under Intent.filterEquals, which ignores extras. Returns null for an unmatched action
	 * or when a call throws, and that button then has no click handler.
	 */
	private PendingIntent buildPendingIntent(WidgetAction action) {
		PendingIntent res = null;
		
		try {
			Intent intent = null;
			switch (action) {
			case ACTION_WIDGET_PRESSED_SEARCH:
				intent = AppActions.getInstance(context.getApplicationContext()).getSearchIntent();
				res = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
				break;
				
			case ACTION_WIDGET_PRESSED_SEARCH_TEXT:
				intent = AppActions.getInstance(context.getApplicationContext()).getSearchTextIntent();
				res = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
				break;
				
			case ACTION_WIDGET_PRESSED_MICROPHONE:
				intent = AppActions.getInstance(context.getApplicationContext()).getMicrophoneIntent();
				res = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
				break;
				
			case ACTION_WIDGET_PRESSED_RECENT:
				intent = AppActions.getInstance(context.getApplicationContext()).getRecentIntent();
				res = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
				break;
				
			case ACTION_WIDGET_PRESSED_SETTINGS:
				intent = AppActions.getInstance(context.getApplicationContext()).getSettingsIntent();
				res = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, 0);
				break;

			default:
				break;
			}
		} catch (Throwable e) {
			Logger.error(TAG, "", e);
		}
		
		return res;
	}
	
	private void updateWidgets() {
		try {
			// If widgetIds is still null because no onReceive has run, this throws and the error
			// is logged; an empty array updates nothing.
			for (int currentWidgetId:widgetIds){
				
				RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget);
				
				remoteView.setOnClickPendingIntent(R.id.btnWidgetSearchIcon, buildPendingIntent(WidgetAction.ACTION_WIDGET_PRESSED_SEARCH));
				
				remoteView.setOnClickPendingIntent(R.id.btnWidgetSearchTxt, buildPendingIntent(WidgetAction.ACTION_WIDGET_PRESSED_SEARCH_TEXT));

				remoteView.setOnClickPendingIntent(R.id.btnWidgetMicrophone, buildPendingIntent(WidgetAction.ACTION_WIDGET_PRESSED_MICROPHONE));

				remoteView.setOnClickPendingIntent(R.id.btnWidgetSettingsIcon, buildPendingIntent(WidgetAction.ACTION_WIDGET_PRESSED_SETTINGS));
				
				// For example, 42 runnable apps give "42 " followed by the header string.
				String headerTxt = AppListManager.getInstance(context).getRunnableApps().size()+" "+context.getString(R.string.applications_header_txt);
									
				remoteView.setTextViewText(R.id.txtAppsHeaderWidget, headerTxt);
				
				Intent i = new Intent(context, ASWidgetService.class);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, currentWidgetId);
				// Putting the intent's own URI into its data makes the intent differ for each
				// widget id; without it, the intents for different widgets would compare equal,
				// since extras are ignored.
				i.setData(Uri.parse(i.toUri(Intent.URI_INTENT_SCHEME)));
				remoteView.setRemoteAdapter(R.id.appsGridViewWidget, i);
				remoteView.setEmptyView(R.id.appsGridViewWidget, R.id.widgetloading);
				
				Intent launchIntent = new Intent(context, ASWidgetProvider.class);
				// Template for grid clicks: each cell's fill-in intent adds
				// APPSPOT_EXTRA_PACKAGE_NAME, and the merged broadcast reaches the click branch of
				// onReceive.
				launchIntent.setAction("APPSPOT_APPS_LIST_CLICK_ACTION");
				launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, currentWidgetId);
				launchIntent.setData(Uri.parse(launchIntent.toUri(Intent.URI_INTENT_SCHEME)));
				PendingIntent launchPendIntent = PendingIntent.getBroadcast(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				remoteView.setPendingIntentTemplate(R.id.appsGridViewWidget, launchPendIntent);
				
				widgetManager.updateAppWidget(currentWidgetId, remoteView);
				// Makes the remote adapter reload, which reaches
				// AppsRemoteViewsFactory.onDataSetChanged.
				widgetManager.notifyAppWidgetViewDataChanged(currentWidgetId, R.id.appsGridViewWidget);
			}
		} catch (Throwable e) {
			Logger.error(TAG, "", e);
		}
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Logger.warn(TAG, "onDeleted!");
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Logger.info(TAG, "onDisabled!");
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Logger.info(TAG, "onEnabled!");
	}
	
	
	private void loadAppsAsync(boolean forceRefresh, boolean sendProgress) {
		Logger.debug(TAG, "performInitListUIAsynchroniusly("+forceRefresh+")");
		if (null != loadTask) {
			// cancel(false) does not interrupt a running doInBackground, but a cancelled task
			// skips onPostExecute, so only the newest task rebuilds the widgets.
			loadTask.cancel(false);
		}
		loadTask = null;
		
		loadTask = new AppListLoadTask(forceRefresh, sendProgress);
		loadTask.execute();
	}
	
	/**
	 * Created lazily from context, so it depends on onReceive having set that field first.
	 */
	protected PreferenceStore getSettings() {
		if (null == settings) {
			settings = new PreferenceStore(context.getApplicationContext());
		}
		
		return settings;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Both the branch handling and super.onReceive run under lock; super.onReceive dispatches
		// the standard widget broadcasts to onEnabled, onDeleted and the other callbacks.
		synchronized (lock) {
			try {
				this.context = context;
				widgetManager = AppWidgetManager.getInstance(context);
				ComponentName cn = new ComponentName(context.getPackageName(), ASWidgetProvider.class.getName());
				widgetIds = widgetManager.getAppWidgetIds(cn);
				
				final String action = intent.getAction();
				if (action != null){
					Logger.debug(TAG, "onReceive: action = " + action);
					
					if (action.equals("APPSPOT_APPS_LIST_CLICK_ACTION")) {
						
						String packageName = intent.getStringExtra("APPSPOT_EXTRA_PACKAGE_NAME");
						if (!TextUtils.isEmpty(packageName)){
							AppActions.getInstance(context.getApplicationContext()).launchApp(packageName);
						}else{
							Logger.warn(TAG, "Received EXTRA_PACKAGE_NAME is EMPTY!");
						}
						
					}else if(action.equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)){
						// Update and plain refresh both reload without forcing; only the FORCE
						// action passes forceRefresh=true, and progress is never requested.
						loadAppsAsync(false, false);
					}else
					if(action.equalsIgnoreCase("ASACTION_REFRESH_APP_LISTS")){
						loadAppsAsync(false, false);
					}else
					if(action.equalsIgnoreCase("ASACTION_REFRESH_APP_LISTS_FORCE")){
						loadAppsAsync(true, false);
					}
					
				}
					
			} catch (Throwable e) {
				Logger.error(TAG, "", e);
			}
			super.onReceive(context, intent);
		}
	}

	/**
	 * An inner class, so it reads whatever context and settings the latest onReceive left in the
	 * provider.
	 */
	class AppListLoadTask extends AsyncTask<Void, Void, Void> {
		
		boolean forceRefresh = false;
		boolean sendProgress = false;
		
		
		public AppListLoadTask(boolean forceRefresh, boolean sendProgress) {
			super();
			this.forceRefresh = forceRefresh;
			this.sendProgress = sendProgress;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			AppListManager.getInstance(context).initialize(getSettings().getSortKind(), forceRefresh, sendProgress);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Runs on the main thread after initialize has returned, then rebuilds each widget.
			AppListManager.getInstance(context).refreshLists();
			
			updateWidgets();
		}
	}
	
	
}
