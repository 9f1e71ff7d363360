/*
 * Puts a runtime permission check in front of voice search and four APK sharing actions. Each
 * override first clears its pending flag. It then calls the parent's version directly if the
 * permission is already held. Otherwise it records a pending flag, plus the item for single-app
 * actions, and requests the permission. When the result arrives, each pending flag is checked in
 * turn. The deferred parent action runs if the permission is now granted, or a failure toast is
 * shown, and the flag is then cleared.
 */
package arcana.appspot.ui.activities;

import android.Manifest;
import android.os.Bundle;
import android.widget.Toast;

import com.ma.appspot.R;

import apps.AppInfo;
import toast.ToastHelper;
import util.Logger;
import util.PermissionChecker;

public class ASActivityWithPermissionRequest extends MainActivity
{
	private static final String TAG = "ASActivityWithPermissionRequest";
	
	private PermissionChecker permissionChecker;
	
	/**
	 * Each pending flag is separate, so several actions can wait on one storage request and all of
	 * them run when it is granted.
	 */
	private boolean recordAudioPending = false;
	
	private boolean writeStoragePendingCopy = false;
	/**
	 * Remembered so the deferred copy acts on the same app the user chose.
	 */
	private AppInfo pendingCopyItem = null;
	
	private boolean writeStoragePendingCopyAll = false;
	private boolean writeStoragePendingExport = false;
	private AppInfo pendingExportItem = null;
	
	private boolean writeStoragePendingExportAll = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		permissionChecker = new PermissionChecker(this);
	}

	@Override
	protected void startVoiceSearch()
	{
		recordAudioPending = false;
		
		if (permissionChecker.hasPermission(Manifest.permission.RECORD_AUDIO))
			super.startVoiceSearch();
		else
		{
			recordAudioPending = true;
			permissionChecker.request(new String[]{Manifest.permission.RECORD_AUDIO});
		}		
	}
	
	@Override
	public void shareApkOnDisk(AppInfo item)
	{
		writeStoragePendingCopy = false;
		
		if (permissionChecker.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
			super.shareApkOnDisk(item);
		else
		{
			writeStoragePendingCopy = true;
			pendingCopyItem = item;
			
			permissionChecker.request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
		}
	}
	
	@Override
	public void shareApkVia(AppInfo item)
	{
		writeStoragePendingExport = false;
		
		if (permissionChecker.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
			super.shareApkVia(item);
		else
		{
			writeStoragePendingExport = true;
			pendingExportItem = item;
			
			permissionChecker.request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
		}
	}

	/**
	 * requestCode and grantResults are not used; the checker is asked again, so each pending
	 * action depends on the current permission state.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		Logger.debug(TAG, "onRequestPermissionsResult");
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (recordAudioPending)
		{
			// Calls the parent directly, because the override would just request the permission
			// again.
			if (permissionChecker.hasPermission(Manifest.permission.RECORD_AUDIO))
				super.startVoiceSearch();
			
			recordAudioPending = false;
		}
		
		if (writeStoragePendingCopy)
		{
			// The flag and item are cleared only inside this branch, so a pending copy without an
			// item stays flagged.
			if(pendingCopyItem != null)
			{
				if (permissionChecker.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
					super.shareApkOnDisk(pendingCopyItem);
				else
					ToastHelper.getInstance(getApplicationContext()).show(
							pendingCopyItem.getName() + " " + getString(R.string.apk_copy_fail_txt),
							Toast.LENGTH_LONG);
				
				writeStoragePendingCopy = false;
				pendingCopyItem = null;
			}
		}
		
		if (writeStoragePendingCopyAll)
		{
			// Copy-all uses the same failure string, but without any app name.
			if (permissionChecker.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
				super.shareApksDisk();
			else
				ToastHelper.getInstance(getApplicationContext()).show(
						getString(R.string.apk_copy_fail_txt),
						Toast.LENGTH_LONG);
			
			writeStoragePendingCopyAll = false;
		}
		
		if (writeStoragePendingExport)
		{
			if(pendingExportItem != null)
			{
				// Export uses its own item field, so a pending copy and a pending export can both
				// complete after one grant.
				if (permissionChecker.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
					super.shareApkVia(pendingExportItem);
				else
					ToastHelper.getInstance(getApplicationContext()).show(
							pendingExportItem.getName() + " " + getString(R.string.apk_copy_fail_txt),
							Toast.LENGTH_LONG);
				
				writeStoragePendingExport = false;
				pendingExportItem = null;
			}
		}
		
		if (writeStoragePendingExportAll)
		{
			if (permissionChecker.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
				super.shareApksVia();
			else
				ToastHelper.getInstance(getApplicationContext()).show(
						getString(R.string.apk_copy_fail_txt),
						Toast.LENGTH_LONG);
			
			writeStoragePendingExportAll = false;
		}
	}

	@Override
	public void shareApksDisk()
	{
		// Clearing the flag first drops a stale pending state from an earlier request before the
		// check runs again.
		writeStoragePendingCopyAll = false;
		
		if (permissionChecker.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
			super.shareApksDisk();
		else
		{
			writeStoragePendingCopyAll = true;
			permissionChecker.request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
		}
	}
	
	@Override
	public void shareApksVia()
	{
		writeStoragePendingExportAll = false;
		
		if (permissionChecker.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
			super.shareApksVia();
		else
		{
			writeStoragePendingExportAll = true;
			permissionChecker.request(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
		}
	}

}
