package arcana.appspot.ui.activities.fakeactivities;

import android.os.Bundle;
import android.widget.Toast;

import com.ma.appspot.R;

import util.Logger;

import app.share.AppActions;

import toast.ToastHelper;

import app.ui.base.BaseActivity;

/**
 * Fake activity to be started, when user makes a tap on the recent apps button. It finishes right away.
 */
public class ASFakeActivityOfRecent extends BaseActivity {

	private final static String TAG = ASFakeActivityOfRecent.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fake);
		Logger.debug(TAG, "**************** Created! ****************");
		// Shows a message only when the recent apps screen could not be opened; the activity
		// always finishes right after.
		if (!AppActions.getInstance(getApplicationContext()).showRecentApps()) {
			ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.recent_task_txt), Toast.LENGTH_LONG);
		}
		
		finish();
		
	}
	
}
