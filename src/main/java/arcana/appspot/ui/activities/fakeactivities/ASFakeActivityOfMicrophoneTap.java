/*
 * Sets the microphone-open flag in PreferenceStore, calls clearCache(), asks AppActions to
 * launchSelf and then finishes itself, so R.layout.activity_fake is shown only briefly. The steps
 * run in onStart inside one catch, so a throw in any of them is only logged and finish() is
 * skipped.
 */
package arcana.appspot.ui.activities.fakeactivities;

import android.os.Bundle;

import com.ma.appspot.R;

import app.storage.PreferenceStore;

import util.Logger;

import app.share.AppActions;
import app.ui.base.BaseActivity;

/**
 * Real Fake activity to be started, when user makes a tap on Microphone icon 
 */
public class ASFakeActivityOfMicrophoneTap extends BaseActivity {

	private final static String TAG = ASFakeActivityOfMicrophoneTap.class.getSimpleName();
	
	private PreferenceStore settings = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fake);
		Logger.debug(TAG, "**************** Created! ****************");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		try {
			settings = new PreferenceStore(this);
			settings.setMicrophoneOpen(true);
			clearCache();
			AppActions.getInstance(getApplicationContext()).launchSelf();
			finish();
		} catch (Throwable e) {
			Logger.error(TAG, "", e);
		}
	}
}
