/*
 * Covers multi-select on the app lists: a long press on a row of the all-apps list toggles its
 * selection, shows the selection panel with a count, hides the main headers and shows check boxes
 * on the lists. The last deselect, the finish button or the back key leaves that mode. The panel's
 * uninstall, save and shortcut buttons are then checked through the intents and broadcasts they
 * produce. Notes is installed with true and Daemon with false as installApp's third argument, and
 * the store-link and shortcut tests rely on that difference.
 */
package arcana.appspot;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ma.appspot.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.fragments.AllAppsFragment;
import app.fragments.RunnableAppsFragment;
import h2.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SelectionTest extends AppTestBase {

    private void longPress(String label) {
        // Rows are found by label so the test does not depend on list order; performLongClick
        // returns true only when a long-click listener handled it.
        assertTrue(row(AllAppsFragment.class, position(label)).performLongClick());
    }

    private boolean selecting() {
        // Selection mode is read from the panel's visibility alone.
        return activity.findViewById(R.id.appsSelectionPanel).getVisibility() == View.VISIBLE;
    }

    private int checkVisibility(Class<? extends app.fragments.AppListFragment> type) {
        return row(type, 0).findViewById(R.id.menuItemCheck).getVisibility();
    }

    private void selectNotesAndDaemon() throws Exception {
        installApp("com.example.notes", "Notes", true, 1000);
        installApp("com.example.daemon", "Daemon", false, 1000);
        startOnAllTab();
        longPress("Notes");
        longPress("Daemon");
    }

    private List<String> startedDeletes() {
        List<String> packages = new ArrayList<>();
        // Drains every recorded activity start and keeps the package of each uninstall request,
        // e.g. data package:com.example.notes gives com.example.notes; all other starts are
        // consumed too.
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (Intent.ACTION_DELETE.equals(next.getAction())) {
                packages.add(next.getData().getSchemeSpecificPart());
            }
        }
        return packages;
    }

    @Test
    public void longPressSelectsCountsAndLastDeselectLeaves() throws Exception {
        installApp("com.example.notes", "Notes", true, 1000);
        startOnAllTab();
        assertEquals(View.INVISIBLE, checkVisibility(AllAppsFragment.class));

        longPress("Notes");
        assertTrue(selecting());
        assertEquals("Selected: 1", ((TextView) activity.findViewById(R.id.txtSelectedItems)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.appsMainHeadersPanel).getVisibility());
        assertEquals(View.VISIBLE, checkVisibility(AllAppsFragment.class));
        // Check boxes also appear on the runnable list, not only on the list that was pressed.
        assertEquals(View.VISIBLE, checkVisibility(RunnableAppsFragment.class));
        assertTrue(row(AllAppsFragment.class, position("Notes")).findViewById(R.id.menuItemCheck).isSelected());

        // The app's own row "App Manager" can be selected like any other; the count goes 1, 2, 1,
        // and the fourth press empties the selection, which ends the mode.
        longPress("App Manager");
        assertEquals("Selected: 2", ((TextView) activity.findViewById(R.id.txtSelectedItems)).getText().toString());
        longPress("Notes");
        assertEquals("Selected: 1", ((TextView) activity.findViewById(R.id.txtSelectedItems)).getText().toString());
        longPress("App Manager");
        assertTrue(!selecting());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appsMainHeadersPanel).getVisibility());
        assertEquals(View.INVISIBLE, checkVisibility(RunnableAppsFragment.class));
    }

    @Test
    public void finishButtonAndBackKeyLeaveSelection() throws Exception {
        selectNotesAndDaemon();
        click(R.id.btnSelectionFinish);
        assertTrue(!selecting());
        // Finishing also clears the selected state on the row, not only the panel.
        assertTrue(!row(AllAppsFragment.class, position("Notes")).findViewById(R.id.menuItemCheck).isSelected());

        longPress("Notes");
        assertTrue(selecting());
        // The back key goes straight to the activity's onKeyUp.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(!selecting());
        assertEquals(View.INVISIBLE, checkVisibility(AllAppsFragment.class));
    }

    @Test
    public void freeVersionAsksBeforeUninstallingTheSelection() throws Exception {
        selectNotesAndDaemon();
        click(R.id.btnUninstall);
        // The negative button cancels, so no uninstall request may start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(new ArrayList<String>(), startedDeletes());

        click(R.id.btnUninstall);
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        List<String> deleted = startedDeletes();
        // Sorted because the order of the two uninstall requests is not asserted.
        deleted.sort(null);
        assertEquals(Arrays.asList("com.example.daemon", "com.example.notes"), deleted);
    }

    @Test
    public void paidVersionUninstallsAtOnce() throws Exception {
        Billing.getInstance().setAppFree(false);
        selectNotesAndDaemon();
        // Reset so a dialog shown earlier cannot be read back as the latest; when the app is not
        // free, no confirmation appears and both uninstalls start at once.
        ShadowAlertDialog.reset();
        click(R.id.btnUninstall);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, startedDeletes().size());
    }

    @Test
    public void saveSelectionSharesApksLinksAndIcons() throws Exception {
        selectNotesAndDaemon();
        click(R.id.btnSave);
        // The option order is exact; the store link is offered because Notes is among the
        // selection.
        assertEquals(Arrays.asList("Share APK", "Save APK to Downloads", "Share store link", "Share icon"), dialogItems());

        dialogChoose("Share APK");
        // Storage permission is granted only after the choice, and the test still expects the
        // share with both APKs and a backup copy of the Daemon APK.
        grantStorage();
        Intent apks = nextShare();
        assertEquals(2, apks.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertTrue(backup("com.example.daemon.apk").isFile());

        click(R.id.btnSave);
        dialogChoose("Share store link");
        Intent links = nextShare();
        // Only Notes gets a link, one line ending in CRLF; the toast reports that another selected
        // app was left out.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.notes\r\n", links.getStringExtra(Intent.EXTRA_TEXT));
        waitUntil(() -> "Some of the selected apps have no store page".equals(ShadowToast.getTextOfLatestToast()));

        click(R.id.btnSave);
        dialogChoose("Share icon");
        assertEquals(2, nextShare().<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // One icon file is backed up and shared per selected app.
        assertTrue(backup("com.example.notes.png").isFile() && backup("com.example.daemon.png").isFile());

        click(R.id.btnSave);
        dialogChoose("Save APK to Downloads");
        // Waits until at least three toasts in all have been shown, then expects the saved copy
        // under the name with the (1) prefix.
        waitUntil(() -> ShadowToast.shownToastCount() >= 3);
        assertTrue(backup("(1)com.example.notes.apk").isFile());
    }

    @Test
    public void storeLinksAreOfferedOnlyWithARunnableSelected() throws Exception {
        installApp("com.example.daemon", "Daemon", false, 1000);
        startOnAllTab();
        longPress("Daemon");
        click(R.id.btnSave);
        // With only Daemon selected, the store-link option is left out of the list.
        assertEquals(Arrays.asList("Share APK", "Save APK to Downloads", "Share icon"), dialogItems());
    }

    @Test
    public void shortcutButtonBroadcastsOneInstallPerLaunchableApp() throws Exception {
        selectNotesAndDaemon();
        click(R.id.btnShortcut);
        List<Intent> shortcuts = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(broadcast.getAction())) {
                shortcuts.add(broadcast);
            }
        }
        // Of the two selected apps only Notes yields an INSTALL_SHORTCUT broadcast; its name, icon
        // resource package and launch component all point at that package.
        assertEquals(1, shortcuts.size());
        assertEquals("Notes", shortcuts.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("com.example.notes", icon.packageName);
        Intent launch = shortcuts.get(0).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.example.notes", launch.getComponent().getPackageName());
    }
}
