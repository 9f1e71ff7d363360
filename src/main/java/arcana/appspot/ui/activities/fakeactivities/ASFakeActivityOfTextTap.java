/*
 * Sets the search-text-open flag in PreferenceStore, calls clearCache(), asks AppActions to
 * launchSelf and finishes, all within onCreate, so the activity ends before it is shown.
 */
package arcana.appspot.ui.activities.fakeactivities;

import android.os.Bundle;

import com.ma.appspot.R;

import app.storage.PreferenceStore;

import util.Logger;

import app.share.AppActions;
import app.ui.base.BaseActivity;

/**
 * Real Fake activity to be started, when user makes a tap on Search icon 
 */
public class ASFakeActivityOfTextTap extends BaseActivity {

	private final static String TAG = ASFakeActivityOfTextTap.class.getSimpleName();
	
	private PreferenceStore settings = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fake);
		Logger.debug(TAG, "**************** Created! ****************");
		// No catch surrounds these steps, so a throw from any of them escapes onCreate and
		// finish() is not reached.
		settings = new PreferenceStore(getApplicationContext());
		settings.setSearchTextOpen(true);
		clearCache();
		AppActions.getInstance(getApplicationContext()).launchSelf();
		finish();
	}
	
	
}
