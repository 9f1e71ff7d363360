/*
 * Checks the launch button of the separate landing activity: it starts the main app activity,
 * falls back to the store page when that activity cannot be launched, and shows a toast when
 * neither intent can be opened.
 */
package arcana.appspot;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.ma.appspot.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import arcana.appspot.ui.activities.ASActivityWithPermissionRequest;
import arcana.appspotlandingapp.ASMainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LandingTest extends AppTestBase {

    private View launchButton() {
        // Builds and sets up a new landing activity on each call and returns its launch button.
        return Robolectric.buildActivity(ASMainActivity.class).setup().get().findViewById(R.id.btnLaunch);
    }

    @Test
    public void buttonLaunchesTheApp() {
        assertTrue(launchButton().performClick());
        // Only the component's class name is checked, not the intent's action or flags.
        assertEquals(ASActivityWithPermissionRequest.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutALaunchableAppTheStorePageOpens() {
        // Removing the app activity's intent filter is how these tests make the app count as not
        // launchable.
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName(app, ASActivityWithPermissionRequest.class));
        launchButton().performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        // The store page is opened with a plain view intent on the store URL.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=arcana.appspot", store.getDataString());
    }

    @Test
    public void withoutAStoreTheUserIsTold() {
        shadowOf(app.getPackageManager()).clearIntentFilterForActivity(new ComponentName(app, ASActivityWithPermissionRequest.class));
        // With activity checking on, Robolectric fails to start intents nothing resolves, so the
        // store intent fails too.
        shadowOf(app).checkActivities(true);
        launchButton().performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Nothing was started, and the toast text is the only sign the user gets.
        assertEquals("Neither the app nor its store page could be opened", ShadowToast.getTextOfLatestToast());
    }
}
