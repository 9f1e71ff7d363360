/*
 * Drives the main screen through its two tabs: loading lists for installed packages,
 * pull-to-refresh and a forced-refresh broadcast, sort order and list or grid view chosen from the
 * main menu, search filtering, and the double back press to exit. Tests that check that a choice
 * is kept destroy the activity, reset the singletons and start again, so only what the app stored
 * survives. Because lists reload in the background, each change is followed by a wait for the
 * expected rows.
 */
package arcana.appspot;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.ma.appspot.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.fragments.AllAppsFragment;
import app.fragments.RunnableAppsFragment;
import arcana.appspot.ui.autocomplete.ASAutoCompleteTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    /**
     * Reads every row's shown name in adapter order.
     */
    private List<String> names(Class<? extends app.fragments.AppListFragment> type) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count(type); i++) {
            names.add(name(type, i));
        }
        return names;
    }

    @Test
    public void launchShowsBothTabsWithRowsAndCounts() throws Exception {
        // Installed without a launcher filter, so it appears on the All tab only.
        installApp("com.example.service", "Background Service", false, 1000);
        startApp();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("Runnable", tabs.getTabAt(0).getText().toString());
        assertEquals("All", tabs.getTabAt(1).getText().toString());
        // Runnable counts only this app itself, All also counts the service; the space before the
        // word is a non-breaking space.
        assertEquals("1\u00A0application", header(RunnableAppsFragment.class));
        assertEquals("2\u00A0applications", header(AllAppsFragment.class));

        View row = row(RunnableAppsFragment.class, 0);
        assertEquals("App Manager", ((TextView) row.findViewById(R.id.txtAppName)).getText().toString());
        assertEquals("Version: 1.0", ((TextView) row.findViewById(R.id.txtAppVersionName)).getText().toString());
        // Row 0 of Runnable is this app itself, which is the only runnable package here.
        assertEquals("Package: arcana.appspot", ((TextView) row.findViewById(R.id.txtAppPackageName)).getText().toString());
        assertTrue(names(AllAppsFragment.class).contains("Background Service"));
    }

    @Test
    public void pullToRefreshAndForceBroadcastReloadBothTabs() throws Exception {
        startApp();
        installApp("com.example.fresh", "Fresh", true, 1000);
        SwipeRefreshLayout swipe = tab(AllAppsFragment.class).requireView().findViewById(R.id.swipeContainerList);
        // The listener is read by reflection and called directly, the same call a swipe gesture
        // makes.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Fresh is runnable, so after the reload both tabs hold this app and Fresh.
        waitUntil(() -> count(RunnableAppsFragment.class) == 2 && count(AllAppsFragment.class) == 2);
        assertEquals("2\u00A0applications", header(RunnableAppsFragment.class));

        installApp("com.example.later", "Later", false, 1000);
        // Later is not runnable, so after the forced reload only the All tab grows to 3 while
        // Runnable stays at 2.
        app.sendBroadcast(new Intent("ASACTION_REFRESH_APP_LISTS_FORCE"));
        waitUntil(() -> count(AllAppsFragment.class) == 3);
        assertEquals(2, count(RunnableAppsFragment.class));
    }

    @Test
    public void sortOrderFromMenuIsAppliedStoredAndKept() throws Exception {
        // Install times and file modification times are set in opposite orders for the three apps,
        // so each sort gives a different order.
        installApp("com.example.beta", "beta", true, 3000);
        installApp("com.example.alpha", "Alpha", true, 1000);
        installApp("com.example.gamma", "Gamma", true, 2000);
        new File(app.getCacheDir(), "com.example.alpha.apk").setLastModified(9_000_000);
        new File(app.getCacheDir(), "com.example.gamma.apk").setLastModified(8_000_000);
        new File(app.getCacheDir(), "com.example.beta.apk").setLastModified(7_000_000);
        startApp();
        // The default order is by name without regard to case: lower-case beta sorts between App
        // Manager and Gamma.
        assertEquals(List.of("Alpha", "App Manager", "beta", "Gamma"), names(RunnableAppsFragment.class));

        mainMenu("Sort by install time");
        // Waits until the All tab shows Gamma, installed later, before Alpha; the newest install
        // comes first.
        waitUntil(() -> names(AllAppsFragment.class).indexOf("Gamma") < names(AllAppsFragment.class).indexOf("Alpha"));
        List<String> byInstall = names(RunnableAppsFragment.class);
        assertTrue(byInstall.indexOf("beta") < byInstall.indexOf("Gamma") && byInstall.indexOf("Gamma") < byInstall.indexOf("Alpha"));

        mainMenu("Sort by last modified");
        waitUntil(() -> names(RunnableAppsFragment.class).indexOf("Gamma") < names(RunnableAppsFragment.class).indexOf("beta"));
        List<String> byModified = names(AllAppsFragment.class);
        // By last modified, Alpha's file is newest, then Gamma's, then beta's, and the newest
        // comes first.
        assertTrue(byModified.indexOf("Alpha") < byModified.indexOf("Gamma") && byModified.indexOf("Gamma") < byModified.indexOf("beta"));

        controller.pause().stop().destroy();
        // A full restart: the activity is destroyed and the singletons cleared, so the order seen
        // afterwards must come from what the app stored.
        resetSingletons();
        startApp();
        byModified = names(RunnableAppsFragment.class);
        assertTrue(byModified.indexOf("Alpha") < byModified.indexOf("Gamma") && byModified.indexOf("Gamma") < byModified.indexOf("beta"));
    }

    @Test
    public void gridViewFromMenuSwitchesBothTabsAndIsKept() throws Exception {
        startApp();
        // The view kind applies to both tabs at once.
        mainMenu("Grid view");
        settle();
        for (Class<? extends app.fragments.AppListFragment> type : List.of(RunnableAppsFragment.class, AllAppsFragment.class)) {
            View view = tab(type).requireView();
            assertEquals(View.GONE, view.findViewById(R.id.appsListViewWrapper).getVisibility());
            assertEquals(View.VISIBLE, view.findViewById(R.id.appsGridViewWrapper).getVisibility());
            assertEquals("App Manager", name(type, 0));
        }

        controller.pause().stop().destroy();
        resetSingletons();
        startApp();
        // The grid choice survives the restart in the same way as the sort order.
        assertEquals(View.VISIBLE, tab(AllAppsFragment.class).requireView().findViewById(R.id.appsGridViewWrapper).getVisibility());

        mainMenu("List view");
        settle();
        assertEquals(View.VISIBLE, tab(AllAppsFragment.class).requireView().findViewById(R.id.appsListViewWrapper).getVisibility());
    }

    @Test
    public void searchFiltersBothTabsClearsAndCloses() throws Exception {
        installApp("com.example.camera", "Camera", true, 1000);
        installApp("com.example.calendar", "Calendar Sync", false, 1000);
        startApp();

        // Opening search swaps the title header for the search header.
        click(R.id.imgSearchIcon);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.headerSearch).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.headerTitle).getVisibility());

        ASAutoCompleteTextView search = activity.findViewById(R.id.autocompleteSearchTxt);
        search.setText("CA");
        // CA matches Camera and Calendar Sync regardless of case, so All shows 2, while Runnable
        // shows only Camera, because Calendar Sync is not runnable.
        waitUntil(() -> count(AllAppsFragment.class) == 2);
        assertEquals(List.of("Camera"), names(RunnableAppsFragment.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clear_txt).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.microphone).getVisibility());

        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Only the state bits of the soft input mode are compared, so the adjust bits do not
        // matter.
        assertEquals(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
                activity.getWindow().getAttributes().softInputMode & android.view.WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);

        // Clearing the text also swaps the clear button back for the microphone and brings back
        // all 3 rows.
        click(R.id.clear_txt);
        assertEquals("", search.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.microphone).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.clear_txt).getVisibility());
        waitUntil(() -> count(AllAppsFragment.class) == 3);

        search.setText("cam");
        waitUntil(() -> count(AllAppsFragment.class) == 1);
        // Back while searching closes the search header and removes the filter from both tabs.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, activity.findViewById(R.id.headerSearch).getVisibility());
        waitUntil(() -> count(AllAppsFragment.class) == 3 && count(RunnableAppsFragment.class) == 2);
    }

    @Test
    public void backTwiceWithinTheWindowExits() throws Exception {
        startApp();
        // One key event is reused for all three presses.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // After 1600 ms the second press again only shows the toast, so the exit window is shorter
        // than that.
        Thread.sleep(1600);
        ShadowToast.reset();
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A press 500 ms after the last one finishes the activity, so the window is longer than
        // 500 ms.
        Thread.sleep(500);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }
}
