package app.ui.base;

import android.app.Activity;

import actions.AppActions;

/**
 * Base for activities that need access to the shared app-wide cache clearing action.
 */
public abstract class BaseActivity extends Activity {
	protected void clearCache() {
		AppActions.getInstance(getApplicationContext()).clearCache();
	}
}
