/*
 * Robolectric tests that drive the main screen through its popup and dialog menus. They check what
 * each choice produces: intents, toasts, dialogs, permission requests, saved files and the stored
 * options flag. Item menus are opened from a row's menu button, and a choice runs by calling the
 * popup's click listener directly with the item picked by its title. Apps are installed and the
 * activity is started through helpers of the test base.
 */
package arcana.appspot;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.widget.PopupMenu;

import com.ma.appspot.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.fragments.AllAppsFragment;
import app.fragments.RunnableAppsFragment;
import app.storage.MediaBackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActionsTest extends AppTestBase {

    /**
     * Clicks the menu button of the row at the label's position in the All tab and returns the
     * latest popup's titles in menu order.
     */
    private List<String> itemMenu(String label) {
        row(AllAppsFragment.class, position(label)).findViewById(R.id.rowMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            titles.add(popup.getMenu().getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void choose(String label, String item) {
        List<String> titles = itemMenu(label);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Picking the item by its title's index works because showPopup gives each item an id
        // equal to its position, and that id is what the listener looks up.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(titles.indexOf(item)));
    }

    @Test
    public void itemMenuOpensLaunchesAndShowsInfo() throws Exception {
        installApp("com.example.notes", "Notes", true, 1000);
        startOnAllTab();
        // The five labels must appear in the order showItemMenu puts them.
        assertEquals(Arrays.asList("Open", "Details", "App info", "Share", "Uninstall"), itemMenu("Notes"));

        choose("Notes", "Open");
        Intent launch = shadowOf(app).getNextStartedActivity();
        // Open on an installed app starts an activity in that app's package.
        assertEquals("com.example.notes", launch.getComponent().getPackageName());

        // Opening this app's own row only shows a toast, and no activity is started.
        choose("App Manager", "Open");
        assertEquals("You are already in this app", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        choose("Notes", "App info");
        Intent info = shadowOf(app).getNextStartedActivity();
        // App info opens the system details screen with a package: URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals(Uri.parse("package:com.example.notes"), info.getData());

        choose("Notes", "Details");
        // Details opens an in-app view, which the test waits for until the name text exists and
        // the container is shown.
        waitUntil(() -> activity.findViewById(R.id.txtAppNameDeatails) != null
                && activity.findViewById(R.id.details_fragment_container).isShown());

        // Back is sent first so that the next menu is opened from the list.
        activity.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        choose("Notes", "Uninstall");
        // Uninstall asks first and leaves a dialog showing.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void shareOneAppAsApkLinkAndIconBehindStoragePermission() throws Exception {
        installApp("com.example.notes", "Notes", true, 1000);
        installApp("com.example.daemon", "Daemon", false, 1000);
        startOnAllTab();

        choose("Daemon", "Share");
        // Daemon's list has no store link entry, while Notes gets one before Share icon, which
        // matches showList's insertion order.
        assertEquals(Arrays.asList("Share APK", "Save APK to Downloads", "Share icon"), dialogItems());
        choose("Notes", "Share");
        assertEquals(Arrays.asList("Share APK", "Save APK to Downloads", "Share store link", "Share icon"), dialogItems());

        // The first share needs storage permission: the request is made, and the share intent
        // appears only after the permission is granted.
        dialogChoose("Share APK");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grantStorage();
        Intent apk = nextShare();
        // The APK goes out as a one-element SEND_MULTIPLE through the file provider, and a copy
        // stays in the backup folder.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, apk.getAction());
        assertEquals("application/vnd.android.package-archive", apk.getType());
        Uri uri = apk.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertEquals("arcana.appspot.fileprovider", uri.getAuthority());
        assertTrue(backup("com.example.notes.apk").isFile());

        choose("Notes", "Share");
        dialogChoose("Share store link");
        Intent link = nextShare();
        assertEquals("text/plain", link.getType());
        // The store link is the details URL with the package id, ended by CRLF.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.notes\r\n", link.getStringExtra(Intent.EXTRA_TEXT));

        choose("Notes", "Share");
        dialogChoose("Share icon");
        Intent icon = nextShare();
        assertEquals("image/png", icon.getType());
        assertEquals("arcana.appspot.fileprovider", icon.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).getAuthority());
        assertTrue(backup("com.example.notes.png").length() > 0);

        choose("Notes", "Share");
        dialogChoose("Save APK to Downloads");
        // Saving finishes later, so the test waits for the toast.
        waitUntil(() -> "Notes APK saved to Downloads".equals(ShadowToast.getTextOfLatestToast()));
        // The backup folder, removed since, is made again.
        MediaBackup.getInstance().deleteRecursive(backup(""));
        choose("Notes", "Share");
        dialogChoose("Save APK to Downloads");
        waitUntil(() -> backup("com.example.notes.apk").isFile());

        // With the daemon's cached APK deleted, saving it fails and shows a could-not-be-saved
        // toast.
        new File(app.getCacheDir(), "com.example.daemon.apk").delete();
        choose("Daemon", "Share");
        dialogChoose("Save APK to Downloads");
        waitUntil(() -> "Daemon APK could not be saved".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void deniedStoragePermissionSavesNothing() throws Exception {
        installApp("com.example.notes", "Notes", true, 1000);
        startOnAllTab();
        choose("Notes", "Share");
        dialogChoose("Save APK to Downloads");
        // Request code 1 matches PermissionChecker's REQUEST_CODE, and a denial shows the failure
        // toast at once.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Notes APK could not be saved", ShadowToast.getTextOfLatestToast());
        // Pending work is let finish before the test checks that no file was written.
        settle();
        assertFalse(backup("com.example.notes.apk").exists());
    }

    @Test
    public void settingsIconAndMenuOpenManageApplications() throws Exception {
        startApp();
        click(R.id.imgMainSettingsIcon);
        // The settings icon and the main menu's Settings entry both open the system's
        // manage-applications screen.
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        click(R.id.imgIconMainMenu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Index 5 is Settings in showMainMenu's put order: three sorts, list, grid, then settings.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(5));
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void optionsDialogTogglesUninstallBridgedApps() throws Exception {
        startApp();
        // The flag starts true, so the options row starts checked.
        assertTrue(activity.getNotifier().isUninstallBridgedApps());
        click(R.id.imgIconMainMenu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Options sits at index 6, right after Settings.
        assertEquals("Options", popup.getMenu().getItem(6).getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(6));

        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Laid out, the list shows the stored choice checked.
        options.getListView().measure(0, 0);
        options.getListView().layout(0, 0, 400, 400);
        assertTrue(options.getListView().isItemChecked(0));
        // Each click flips the flag through the multi-choice listener, which writes the setting at
        // once.
        shadowOf(options).clickOnItem(0);
        assertFalse(activity.getNotifier().isUninstallBridgedApps());
        shadowOf(options).clickOnItem(0);
        assertTrue(activity.getNotifier().isUninstallBridgedApps());
    }
}
