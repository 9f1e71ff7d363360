/*
 * Deletes the leftover directories of an app that was removed, with optional media backup first.
 * The app name and package name come from the start intent. A background search collects matching
 * directories under the data, download cache and external storage roots into relatedFiles. It then
 * stores their total size in megabytes on removalTarget. If that size is above zero, a
 * FinalRemovalTask gets the paths and this service as its callback. When the callback asks for
 * removal, a second background task deletes each directory and then stops the service, so cleanup
 * can only begin after a search has finished.
 */
package arcana.appspot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;

import removal.FinalRemovalTask;
import removal.RemovableApp;
import removal.RemovalCallback;
import app.storage.MediaBackup;
import util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class ASDeleteAllRelatedDataService extends Service implements RemovalCallback
{
	final private static String TAG = ASDeleteAllRelatedDataService.class.getSimpleName();

	/**
	 * Maps each collected directory path to a value; only the keys are read here. A new map
	 * replaces it on every search; a deletion keeps the map that was current when it was requested.
	 */
	private HashMap<String, String> relatedFiles = null;
	
	/**
	 * Built from the start intent's extras; both tasks and the size total read and write it, so it
	 * is replaced on every start command.
	 */
	private RemovableApp removalTarget = null;
	
	
	private DeleteRelatedDataTask deleteTask = null;
	private SearchRelatedDataTask searchTask = null;

	static String getTag()
	{
		return TAG;
	}
	
	private class SearchRelatedDataTask extends AsyncTask<Void, Void, Void>
	{
		String appName = null;
		String packageName = null;
		
		public SearchRelatedDataTask(String appName, String packageName)
		{
			this.appName = appName;
			this.packageName = packageName;
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				relatedFiles = new HashMap<String, String>();

				Logger.info(getTag(), "\nSTART to Search All Related Data to: " + appName + "\n");
				Context ctx = getApplicationContext();

				// Each call adds its matches into the same map, so a directory found from two
				// roots ends up as a single key.
				MediaBackup.getInstance().collectMatchingDirs(ctx, Environment.getDataDirectory(), appName, packageName, relatedFiles);
				
				MediaBackup.getInstance().collectMatchingDirs(ctx, Environment.getDownloadCacheDirectory(), appName, packageName, relatedFiles);

				MediaBackup.getInstance().collectMatchingDirs(ctx, Environment.getExternalStorageDirectory(), appName, packageName, relatedFiles);

				// Runs on the worker thread so the size is set before onPostExecute reads it on
				// the main thread.
				updateTotalSize();
			}
			catch (Exception e)
			{
				// On failure the size check in onPostExecute still runs against whatever total
				// removalTarget holds.
				Logger.error(getTag(), "", e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// A cancelled search never reaches this method, because AsyncTask calls onCancelled
			// instead.
			if (removalTarget.getTotalSize() > 0)
				startCleanup();
			else
				Logger.warn(getTag(), "Nothing left after removing " + removalTarget.getPackageName());
		}
	}
	
	private class DeleteRelatedDataTask extends AsyncTask<Void, Void, Void>
	{
		String appName = null;
		String packageName = null;
		HashMap<String, String> dirs = relatedFiles;

		boolean backupMedia = false;
		
		public DeleteRelatedDataTask(String appName, String packageName, boolean backupMedia)
		{
			this.appName = appName;
			this.packageName = packageName;
			this.backupMedia = backupMedia;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				Logger.info(getTag(), "\nSTART to Delete All Related Data to: " + appName + "\n");
				
				Set<String> keys = dirs.keySet();

				for (String fName : keys)
				{
					// When backupMedia is set, media under each directory is backed up before that
					// directory is deleted. The deletion runs in either case.
					if (backupMedia)
					{
						MediaBackup.getInstance().backupMediaFilesFrom(getApplicationContext(), fName, packageName);
					}
					
					File f = new File(fName);
					MediaBackup.getInstance().deleteRecursive(f);
				}
			}
			catch (Exception e)
			{
				// An exception from one directory ends the loop, so later directories are skipped,
				// but onPostExecute still stops the service.
				Logger.error(getTag(), "", e);
			}

			return null;
		}
		
	
		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			// Routed through the callback method so both normal completion and FinalRemovalTask
			// end the service the same way.
			onRemovalFinished();
		}
	}
	
	/**
	 * Sums the sizes of the collected directories that still exist and stores the total in
	 * megabytes; an empty map gives 0.0.
	 */
	private void updateTotalSize()
	{
		Set<String> keys = relatedFiles.keySet();
		int length = keys.size();
		
		long size = 0;
		
		if (length > 0)
		{
			for (String fName : keys)
			{
				File f = new File(fName);

				if (f.exists())
					size += MediaBackup.getInstance().getDirectorySize(f);
			}
		}

		// bytes to megabytes, rounded to two decimals
		float diskSize = Float.valueOf(String.format(Locale.US, "%.2f", size / (1024.0 * 1024.0)));
		
		removalTarget.setTotalSize(diskSize);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is refused; the service is used only through startService.
		return null;
	}

	@Override
	public void onDestroy()
	{
		onRemovalFinished();
		
		super.onDestroy();
	}

	private void readIntentExtras(Intent intent)
	{
		String packageName = intent.getStringExtra("ASREMOVED_PCKAGE_NAME");
		String appName = intent.getStringExtra("ASREMOVED_APP_NAME");

		removalTarget = new RemovableApp(appName, packageName);
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		int ret = super.onStartCommand(intent, flags, startId);
		
		// The platform passes a null intent when it restarts a sticky service, and that restart is
		// ignored here.
		if (intent != null)
		{
			try
			{
				readIntentExtras(intent);
				
				startSearch();
			}
			catch (Throwable e)
			{
				Logger.error(TAG, "", e);
			}
		}

		return ret;
	}

	private void startSearch()
	{
			// cancel(false) lets a running doInBackground finish, but its onPostExecute is
			// skipped, so only the newest search can start cleanup.
			if (removalTarget.getAppName() != null)
			{
				if (searchTask != null)
					searchTask.cancel(false);
				
				searchTask = null;
				searchTask = new SearchRelatedDataTask(removalTarget.getAppName(), removalTarget.getPackageName());
				searchTask.execute();
			}
	}
	
	private void startCleanup()
	{
		// Hands over the current map and target; later replacement of relatedFiles does not affect
		// what this task received.
		new FinalRemovalTask(getApplicationContext(), relatedFiles, removalTarget, this).start();
	}

	@Override
	public void onRemovalFinished()
	{
		stopSelf();
	}
	
	@Override
	public void onRemovalRequested(boolean backupMedia)
	{
		if (removalTarget.getAppName() != null)
		{
			if (deleteTask != null)
				deleteTask.cancel(false);
		
			deleteTask = null;
			deleteTask = new DeleteRelatedDataTask(removalTarget.getAppName(), removalTarget.getPackageName(), backupMedia);
			deleteTask.execute();
		}
		
	}
}
