/*
 * Drives the app's ongoing notification end to end under Robolectric: a test starts the main
 * screen, turns the notification on through the main menu, runs ASNotificationIntentService for
 * the update request that was queued, and inflates the posted content view so its buttons can be
 * clicked like real ones. Robolectric only records service and activity starts. The helpers
 * therefore pull the recorded intents back out and either run them through the service or build
 * the activity they name. Service requests come from one shared queue, so a helper that skips past
 * an intent consumes it for all later calls.
 */
package arcana.appspot;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.ma.appspot.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import apps.PackageChangeReceiver;
import arcana.appspot.notfication.ASNotificationIntentService;
import arcana.appspot.notfication.NotificationAction;
import arcana.appspot.ui.activities.ASActivityWithPermissionRequest;
import arcana.appspot.ui.activities.fakeactivities.ASFakeActivityOfMicrophoneTap;
import arcana.appspot.ui.activities.fakeactivities.ASFakeActivityOfRecent;
import arcana.appspot.ui.activities.fakeactivities.ASFakeActivityOfTextTap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTestBase {

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Runs the service for an intent it was asked to handle, as Android would. */
    private void runService(Intent intent) throws Exception {
        // Robolectric records startService without running it, so the test builds the service
        // itself with the intent and calls startCommand with flags 0 and start id 1; settle,
        // inherited from AppTestBase, follows the service work.
        Robolectric.buildService(ASNotificationIntentService.class, intent).create().startCommand(0, 1);
        settle();
    }

    /** The next request to the notification service for the action; earlier ones are passed over. */
    private Intent nextStartedService(NotificationAction action) {
        for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
            if (service.getComponent().getClassName().equals(ASNotificationIntentService.class.getName())
                    && action.toString().equals(service.getAction())) {
                return service;
            }
        }
        // Running out of queued starts fails the test with the action's name.
        throw new AssertionError("no " + action);
    }

    private View shownNotification() throws Exception {
        // Both the wait and the read use id 123, so a notification posted under any other id is
        // never seen by these tests.
        waitUntil(() -> shadowOf(notifications()).getNotification(123) != null);
        Notification notification = shadowOf(notifications()).getNotification(123);
        // Only an ongoing notification passes, so one posted without FLAG_ONGOING_EVENT fails
        // every test that reads its buttons.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The RemoteViews is inflated into a fresh FrameLayout parent, which gives a real view
        // tree whose buttons' click handlers can be invoked.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    /** Taps a button of the notification and returns the activity it starts. */
    private Intent tap(View notification, int button) {
        // Earlier activity starts are cleared so the returned intent is the one this click
        // produced, or null if it started none.
        shadowOf(app).clearNextStartedActivities();
        // performClick returns true only when a click listener ran, so a button wired to nothing
        // fails here.
        assertTrue(notification.findViewById(button).performClick());
        return shadowOf(app).getNextStartedActivity();
    }

    private void turnOnFromMenu() throws Exception {
        click(R.id.imgIconMainMenu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the item at index 7, then confirms the dialog
        // that item opens with its positive button.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(7));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void promptTurnsTheNotificationOnAndHideTurnsItOff() throws Exception {
        startApp();
        // startApp queues an update request; running it before the notification is turned on must
        // post nothing.
        nextStartedService(NotificationAction.ACTION_NOTIFICATION_UPDATE);
        runService(new Intent(app, ASNotificationIntentService.class).setAction("ACTION_NOTIFICATION_UPDATE"));
        assertNull(shadowOf(notifications()).getNotification(123));

        turnOnFromMenu();
        // This update intent is kept and run again after hiding, to check that hiding lasts
        // instead of the service posting again.
        Intent update = nextStartedService(NotificationAction.ACTION_NOTIFICATION_UPDATE);
        runService(update);
        View notification = shownNotification();

        // The hide button's click only queues a PRESSED_HIDE request, so the test runs that
        // request through the service itself.
        assertTrue(notification.findViewById(R.id.btnNotificationHideIcon).performClick());
        runService(nextStartedService(NotificationAction.ACTION_NOTIFICATION_PRESSED_HIDE));
        waitUntil(() -> shadowOf(notifications()).getNotification(123) == null);
        runService(update);
        assertNull(shadowOf(notifications()).getNotification(123));
    }

    @Test
    public void searchTextButtonOpensTheMainScreenWithSearchOpen() throws Exception {
        startApp();
        turnOnFromMenu();
        runService(nextStartedService(NotificationAction.ACTION_NOTIFICATION_UPDATE));
        View notification = shownNotification();
        // The main activity is paused and stopped so the taps below reach it from the background.
        controller.pause().stop();

        Intent search = tap(notification, R.id.btnNotificationSearchIcon);
        assertEquals(ASActivityWithPermissionRequest.class.getName(), search.getComponent().getClassName());

        Intent textTap = tap(notification, R.id.btnNotificationSearchTxt);
        assertEquals(ASFakeActivityOfTextTap.class.getName(), textTap.getComponent().getClassName());
        // Building the text-tap activity runs its setup, which starts the main activity; that
        // intent is then delivered to the existing main activity through newIntent.
        Robolectric.buildActivity(ASFakeActivityOfTextTap.class, textTap).setup();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(ASActivityWithPermissionRequest.class.getName(), main.getComponent().getClassName());
        controller.newIntent(main).restart().resume();
        assertTrue(activity.findViewById(R.id.headerSearch).isShown());
        // The search header shows, but the notifier reports its text search as not open.
        assertTrue(!activity.getNotifier().isSearchTextOpen());

        // The settings button leads out of the app to the system's manage-applications screen.
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, tap(notification, R.id.btnNotificationSettingsIcon).getAction());
    }

    @Test
    public void microphoneButtonStartsVoiceSearchOnTheMainScreen() throws Exception {
        // RECORD_AUDIO is granted before start so the voice path does not stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        startApp();
        turnOnFromMenu();
        runService(nextStartedService(NotificationAction.ACTION_NOTIFICATION_UPDATE));
        Intent micTap = tap(shownNotification(), R.id.btnNotificationMicrofon);
        assertEquals(ASFakeActivityOfMicrophoneTap.class.getName(), micTap.getComponent().getClassName());
        controller.pause().stop();

        Robolectric.buildActivity(ASFakeActivityOfMicrophoneTap.class, micTap).setup();
        Intent main = shadowOf(app).getNextStartedActivity();
        controller.newIntent(main).restart().resume();
        assertTrue(activity.findViewById(R.id.headerSearch).isShown());
        // The recognizer is started for a result by the main activity, not by the tap activity.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void recentButtonOpensRecentAppsOrSaysItCannot() throws Exception {
        startApp();
        turnOnFromMenu();
        runService(nextStartedService(NotificationAction.ACTION_NOTIFICATION_UPDATE));
        Intent recentTap = tap(shownNotification(), R.id.btnNotificationRecentTask);
        assertEquals(ASFakeActivityOfRecent.class.getName(), recentTap.getComponent().getClassName());

        Robolectric.buildActivity(ASFakeActivityOfRecent.class, recentTap).setup();
        // While the package manager knows no recents activity, the tap activity shows only this
        // toast.
        assertEquals("The recent apps screen cannot be opened", ShadowToast.getTextOfLatestToast());

        // Registering this component makes it resolvable; the toast is reset so a toast left from
        // the first run cannot satisfy the null check below.
        ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recents.RecentsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(recents);
        ShadowToast.reset();
        Robolectric.buildActivity(ASFakeActivityOfRecent.class, recentTap).setup();
        assertEquals(recents, shadowOf(app).getNextStartedActivity().getComponent());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootAsksForTheNotificationAgain() throws Exception {
        // The receiver is called directly with a boot broadcast; the test passes as soon as an
        // update request is queued, and nextStartedService fails if none is.
        new PackageChangeReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        nextStartedService(NotificationAction.ACTION_NOTIFICATION_UPDATE);
    }
}
