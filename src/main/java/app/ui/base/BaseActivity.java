/*
 * Base activity giving subclasses clearCache(), which delegates to the AppActions instance for the
 * application context.
 */
package app.ui.base;

import androidx.appcompat.app.AppCompatActivity;

import app.share.AppActions;

public abstract class BaseActivity extends AppCompatActivity {
	protected void clearCache() {
		AppActions.getInstance(getApplicationContext()).clearCache();
	}
}
