/*
 * Checks what follows when packages are added, replaced or removed: PackageChangeReceiver caches
 * an app's label in PreferenceStore and its icon in a private directory, broadcasts a forced list
 * refresh, and on a real uninstall drops both caches and starts ASDeleteAllRelatedDataService with
 * the package and label. That service is then run directly to check that leftover folders on
 * external storage are backed up and deleted, and that nothing is touched while the related option
 * is off. The receiver is invoked by hand with package: URIs, and the service through
 * Robolectric's ServiceController.
 */
package arcana.appspot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;

import app.storage.MediaBackup;
import app.storage.PreferenceStore;
import apps.PackageChangeReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PackageChangeTest extends AppTestBase {

    /** Robolectric does not route package broadcasts to the manifest receiver: deliver them as Android does. */
    private void deliver(String action, String packageName, boolean replacing) {
        // The package travels as the intent's data URI, and EXTRA_REPLACING separates the removal
        // half of an update from a real uninstall.
        Intent intent = new Intent(action, Uri.parse("package:" + packageName)).putExtra(Intent.EXTRA_REPLACING, replacing);
        new PackageChangeReceiver().onReceive(app, intent);
    }

    private File cachedIcon(String packageName) {
        // Where the test expects the cached icon: a file named after the package inside the
        // app-private directory "ASAI".
        return new File(app.getDir("ASAI", Context.MODE_PRIVATE), packageName);
    }

    private boolean refreshSent() {
        // Scans every broadcast sent so far, so a refresh sent by any earlier step also counts.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if ("ASACTION_REFRESH_APP_LISTS_FORCE".equals(broadcast.getAction())) {
                return true;
            }
        }
        return false;
    }

    private File writeFile(File dir, String name, int size) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes size zero bytes; only the length matters, e.g. the 20000 written below is
            // later compared with the backup copy's length.
            out.write(new byte[size]);
        }
        return file;
    }

    private ServiceController<ASDeleteAllRelatedDataService> cleanup(String packageName, String appName) {
        Intent start = new Intent(app, ASDeleteAllRelatedDataService.class)
                .putExtra("ASREMOVED_PCKAGE_NAME", packageName).putExtra("ASREMOVED_APP_NAME", appName);
        // The extra keys are spelled exactly as the service reads them; the service gets start id
        // 1 with no flags.
        return Robolectric.buildService(ASDeleteAllRelatedDataService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void installCachesLabelAndIconAndRemovalDropsThemAndStartsCleanup() throws Exception {
        installApp("com.example.notes", "Notes", true, 1000);
        PreferenceStore settings = new PreferenceStore(app);

        deliver(Intent.ACTION_PACKAGE_ADDED, "com.example.notes", false);
        waitUntil(() -> "Notes".equals(settings.getString("com.example.notes")));
        assertTrue(cachedIcon("com.example.notes").length() > 0);
        assertTrue(refreshSent());

        shadowOf(app.getPackageManager()).deletePackage("com.example.notes");
        // A removal with replacing true is the first half of an update, so it must start no
        // service.
        deliver(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes", true);
        settle();
        assertNull(shadowOf(app).getNextStartedService());

        deliver(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes", false);
        // Both the cached label and the icon file must be gone, and only then is the queued
        // cleanup request checked.
        waitUntil(() -> settings.getString("com.example.notes") == null && !cachedIcon("com.example.notes").exists());
        Intent cleanup = shadowOf(app).getNextStartedService();
        assertEquals(ASDeleteAllRelatedDataService.class.getName(), cleanup.getComponent().getClassName());
        assertEquals("com.example.notes", cleanup.getStringExtra("ASREMOVED_PCKAGE_NAME"));
        assertEquals("Notes", cleanup.getStringExtra("ASREMOVED_APP_NAME"));

        // Removing this app's own package starts no cleanup.
        deliver(Intent.ACTION_PACKAGE_REMOVED, "arcana.appspot", false);
        settle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void thisAppsOwnInstallCachesEveryApp() throws Exception {
        installApp("com.example.notes", "Notes", true, 1000);
        // A replace of this app's own package caches every installed app, this app included under
        // the label "App Manager".
        deliver(Intent.ACTION_PACKAGE_REPLACED, "arcana.appspot", false);
        PreferenceStore settings = new PreferenceStore(app);
        waitUntil(() -> "Notes".equals(settings.getString("com.example.notes")));
        assertEquals("App Manager", settings.getString("arcana.appspot"));
    }

    @Test
    public void leftoverFoldersAreBackedUpAndDeleted() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File named = new File(storage, "Notes");
        // Two leftovers are planted, a folder named after the label and one under Android/data
        // whose name begins with the package name; the Music file is unrelated and must survive.
        writeFile(new File(named, "photos"), "holiday.png", 20000);
        File byPackage = new File(storage, "Android/data/com.example.notes.cache");
        writeFile(byPackage, "readme.txt", 100);
        File other = writeFile(new File(storage, "Music"), "song.txt", 100);

        ServiceController<ASDeleteAllRelatedDataService> service = cleanup("com.example.notes", "Notes");
        waitUntil(() -> !named.exists() && !byPackage.exists());
        // The 20000-byte image is copied into a backup folder named after the package before
        // deletion, while the 100-byte text file is deleted with no copy.
        assertTrue(backup("com.example.notes/holiday.png").length() == 20000);
        assertFalse(backup("com.example.notes/readme.txt").exists());
        assertTrue(other.exists());
        // The service must stop itself once its work is done.
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        // A plain file is deleted too.
        assertTrue(MediaBackup.getInstance().deleteRecursive(other));
        assertFalse(other.exists());
    }

    @Test
    public void removalWithTheMainScreenOpenStillCleansUp() throws Exception {
        File named = new File(Environment.getExternalStorageDirectory(), "Probe Gone");
        // The folder named after the label exists before the app is installed.
        writeFile(named, "photo.png", 20000);
        installApp("com.example.probe", "Probe Gone", true, 1000);
        PreferenceStore settings = new PreferenceStore(app);
        deliver(Intent.ACTION_PACKAGE_ADDED, "com.example.probe", false);
        waitUntil(() -> "Probe Gone".equals(settings.getString("com.example.probe")));
        startApp();

        shadowOf(app.getPackageManager()).deletePackage("com.example.probe");
        deliver(Intent.ACTION_PACKAGE_REMOVED, "com.example.probe", false);
        // A real broadcast is also sent, so any receiver the open main screen registered hears the
        // removal too.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.probe")));
        waitUntil(() -> settings.getString("com.example.probe") == null);
        settle();
        // The service starts recorded by both deliveries are replayed on one service instance with
        // rising start ids, as Android reuses a running service.
        ServiceController<ASDeleteAllRelatedDataService> service = Robolectric.buildService(ASDeleteAllRelatedDataService.class).create();
        int startId = 0;
        for (Intent start = shadowOf(app).getNextStartedService(); start != null; start = shadowOf(app).getNextStartedService()) {
            service.withIntent(start).startCommand(0, ++startId);
        }
        waitUntil(() -> !named.exists());
        assertTrue(backup("com.example.probe/photo.png").length() == 20000);
    }

    @Test
    public void withTheOptionOffNothingIsDeleted() throws Exception {
        // With this option off, the file still existing and the backup folder never being created
        // show that nothing was touched.
        new PreferenceStore(app).setUninstallBridgedApps(false);
        File named = new File(Environment.getExternalStorageDirectory(), "Notes");
        writeFile(named, "holiday.png", 20000);

        ServiceController<ASDeleteAllRelatedDataService> service = cleanup("com.example.notes", "Notes");
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        settle();
        assertTrue(new File(named, "holiday.png").exists());
        assertFalse(backup("com.example.notes").exists());
    }
}
