/*
 * Base class for these Robolectric tests: it resets static app state before each test, starts the
 * main activity and waits for both app-list tabs to bind, and reads rows, headers, dialogs, popup
 * menus and started intents as a user would see them. Tests first install fake packages with
 * installApp, then call startApp or startOnAllTab, then use the view helpers, which all read the
 * activity field. Background work posts back to the main looper, which Robolectric only runs when
 * asked, so waitUntil and settle repeatedly idle it between short sleeps.
 */
package arcana.appspot;

import android.app.Application;
import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowAlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.ma.appspot.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.appinfo.AppListManager;
import app.fragments.AllAppsFragment;
import app.fragments.AppListFragment;
import app.fragments.RunnableAppsFragment;
import app.storage.MediaBackup;
import arcana.appspot.ui.activities.ASActivityWithPermissionRequest;
import h2.Billing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does and reaches into its screens; resets the app's singletons, which
 * outlive a test in Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Taken from Robolectric in each reset; the package manager shadow and started-activity queue
     * used by helpers come from it.
     */
    protected Application app;
    /**
     * Both set by startApp; every helper that looks up views or fragments needs startApp to have
     * run first.
     */
    protected ActivityController<ASActivityWithPermissionRequest> controller;
    protected ASActivityWithPermissionRequest activity;

    /**
     * Runs before each test and is also called mid-test after destroying the activity, so a
     * restart only keeps what the app stored outside these singletons.
     */
    @Before
    public void resetSingletons() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // On a device the public folders lie under external storage; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // Clearing the static field by reflection makes the next access build a new manager, so no
        // app list loaded in an earlier test is reused.
        Field instance = AppListManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MediaBackup.getInstance().backupRoot = null;
        // FileProvider keeps the roots of the first test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Set on every reset so a change made by one test does not carry into the next.
        Billing.getInstance().setAppFree(true);
    }

    /**
     * Polls the condition, and between checks sleeps 10 ms and runs what is due on the main
     * looper; at most 1000 rounds, roughly 10 s of sleeping.
     */
    protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // A condition already true returns at once without idling the looper.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails the test with this message instead
        // of returning quietly.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Runs what is due on the main thread, giving background tasks time to post back. */
    protected void settle() throws InterruptedException {
        // A fixed 30 rounds of 10 ms, about 300 ms, with no condition to end early.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Launches the launcher activity and waits until both tabs show their lists. */
    protected ASActivityWithPermissionRequest startApp() throws InterruptedException {
        // setup() takes the activity through create, start, resume and becoming visible, as a real
        // launch does.
        controller = Robolectric.buildActivity(ASActivityWithPermissionRequest.class).setup();
        activity = controller.get();
        // Both tabs must have an adapter for the current view kind, list or grid, before rows can
        // be read from them.
        waitUntil(() -> tab(RunnableAppsFragment.class).getAdapterFor(activity.getNotifier().getViewKind()) != null
                && tab(AllAppsFragment.class).getAdapterFor(activity.getNotifier().getViewKind()) != null);
        // Lets rows posted after the adapters appear finish binding.
        settle();
        return activity;
    }

    /**
     * Returns the first attached fragment of the given type and throws an AssertionError when the
     * tab has not been created.
     */
    protected AppListFragment tab(Class<? extends AppListFragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (AppListFragment) fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The shown list or grid of a tab. */
    protected AbsListView listOf(Class<? extends AppListFragment> type) {
        AppListFragment fragment = tab(type);
        // The list wrapper being visible means list mode; any other visibility means the grid
        // holds the rows.
        return (AbsListView) fragment.requireView().findViewById(
                fragment.requireView().findViewById(R.id.appsListViewWrapper).getVisibility() == View.VISIBLE
                        ? R.id.appsListView : R.id.appsGridView);
    }

    /** A row or cell of a tab, bound as the list binds it. */
    protected View row(Class<? extends AppListFragment> type, int position) {
        AbsListView list = listOf(type);
        // Passing null as the recycled view makes the adapter build a new view for the position
        // each call, so the result is never a view shown on screen.
        return list.getAdapter().getView(position, null, list);
    }

    protected String name(Class<? extends AppListFragment> type, int position) {
        return ((TextView) row(type, position).findViewById(R.id.txtAppName)).getText().toString();
    }

    protected int count(Class<? extends AppListFragment> type) {
        return listOf(type).getAdapter().getCount();
    }

    protected String header(Class<? extends AppListFragment> type) {
        return ((TextView) tab(type).requireView().findViewById(R.id.txtAppsHeader)).getText().toString();
    }

    /** Rows are touched on the All tab, so it is the shown one, as for a user. */
    protected void startOnAllTab() throws Exception {
        // Tab index 1 is the All tab, as the tab titles asserted in MainScreenTest show.
        startApp();
        ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
    }

    protected List<String> dialogItems() {
        List<String> items = new ArrayList<>();
        // Reads the latest alert dialog Robolectric recorded, so it must be called after the
        // dialog was shown.
        for (CharSequence item : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    protected void dialogChoose(String item) {
        // Clicks by label, looked up in the same latest dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(dialogItems().indexOf(item));
    }

    protected void grantStorage() {
        // The permission is granted in the shadow first so later permission checks pass, then the
        // result callback is called directly with request code 1, because Robolectric shows no
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** The share intent inside the next started chooser. */
    protected Intent nextShare() throws InterruptedException {
        List<Intent> started = new ArrayList<>();
        // Each poll takes one started intent off the queue; intents that are not choosers are
        // dropped, so they cannot be read after this call.
        waitUntil(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) {
                started.add(next);
            }
            return !started.isEmpty();
        });
        // The share itself is the intent wrapped in the first chooser's EXTRA_INTENT.
        return started.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
    }

    protected File backup(String name) {
        // Backups are looked for in an AppBackup folder inside the public downloads folder.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AppBackup/" + name);
    }

    protected int position(String label) {
        // Searches only the All tab and returns the first row whose shown name equals the label.
        for (int i = 0; i < count(AllAppsFragment.class); i++) {
            if (name(AllAppsFragment.class, i).equals(label)) {
                return i;
            }
        }
        throw new AssertionError("no row " + label);
    }

    protected void mainMenu(String item) {
        // Clicking the menu icon makes the app show a popup; its click listener is then called
        // with the item whose title matches, as a tap on that item would.
        click(R.id.imgIconMainMenu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(item)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    protected void click(int id) {
        // performClick returns true only when a click listener was set, so this also checks that
        // the view reacts to clicks.
        assertTrue(activity.findViewById(id).performClick());
    }

    /** Installs a package whose APK is a real file; a runnable one gets a launcher activity. */
    protected PackageInfo installApp(String packageName, String label, boolean runnable, long installTime) throws Exception {
        File apk = new File(app.getCacheDir(), packageName + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // 2048 zero bytes give the APK a real file with a size, which is enough for code that
            // only reads the file's size or dates.
            out.write(new byte[2048]);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Every installed package gets the same version name and code; DetailsTest asserts these
        // values.
        info.versionName = "2.5";
        info.versionCode = 25;
        info.firstInstallTime = installTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        info.applicationInfo.icon = android.R.drawable.sym_def_app_icon;
        // Installing again under the same package name replaces the info, which DetailsTest relies
        // on when it changes the returned info.
        shadowOf(app.getPackageManager()).installPackage(info);
        // Only packages with a MAIN and LAUNCHER filter are found by launcher queries, which is
        // what puts a package on the Runnable tab.
        if (runnable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        // Returned so callers can change fields and install the changed info again.
        return info;
    }
}
