/*
 * Robolectric tests for the home-screen widget. Each test adds widgets through the shadow
 * AppWidgetManager and feeds broadcasts straight into a new ASWidgetProvider. It then checks the
 * header text, the button targets, the cells built by ASWidgetService's factory and what a cell
 * tap does. The field widgetId holds the widget most recently added by addWidget, and header and
 * tap read that widget's view.
 */
package arcana.appspot;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.ma.appspot.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import arcana.appspot.ui.activities.ASActivityWithPermissionRequest;
import arcana.appspot.ui.activities.fakeactivities.ASFakeActivityOfMicrophoneTap;
import arcana.appspot.ui.activities.fakeactivities.ASFakeActivityOfTextTap;
import arcana.appspot.ui.widget.ASWidgetProvider;
import arcana.appspot.ui.widget.ASWidgetService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTestBase {
    private int widgetId;

    /**
     * Every helper goes through this manager, so they all see the widgets that the shadow created.
     */
    private AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(app);
    }

    private String header() {
        // Reads the header that the widget's current view shows, so it changes after each
        // delivered update.
        TextView header = shadowOf(widgets()).getViewFor(widgetId).findViewById(R.id.txtAppsHeaderWidget);
        return header.getText().toString();
    }

    private void addWidget() {
        widgetId = shadowOf(widgets()).createWidget(ASWidgetProvider.class, R.layout.widget);
    }

    /** Robolectric does not route broadcasts to the widget's manifest receiver: deliver them as Android does. */
    private void deliver(Intent broadcast) {
        new ASWidgetProvider().onReceive(app, broadcast);
    }

    private Intent tap(int button) {
        // Clearing first means getNextStartedActivity returns the activity that this click
        // started, not one left over from an earlier step.
        shadowOf(app).clearNextStartedActivities();
        // performClick returns true only if the button has a click handler, so a button that was
        // never wired fails here.
        assertTrue(shadowOf(widgets()).getViewFor(widgetId).findViewById(button).performClick());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void updateShowsRunnableCountButtonsAndCells() throws Exception {
        installApp("com.example.notes", "Notes", true, 1000);
        installApp("com.example.daemon", "Daemon", false, 1000);
        // The first widget is kept in a local, so widgetId ends up holding the second and both ids
        // get checked below.
        int first = shadowOf(widgets()).createWidget(ASWidgetProvider.class, R.layout.widget);
        addWidget();
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        // Only Notes and the app itself ("App Manager") are counted, so the Daemon app, installed
        // with false, stays out of the total of 2.
        waitUntil(() -> header().equals("2 applications"));
        // Each widget's cell taps name its own widget.
        for (int id : new int[]{first, widgetId}) {
            PendingIntent template = (PendingIntent) shadowOf(widgets()).getViewFor(id).findViewById(R.id.appsGridViewWidget).getTag();
            // The -1 default makes a template that lacks the widget id fail, instead of matching
            // by chance.
            assertEquals(id, shadowOf(template).getSavedIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }

        assertEquals(ASActivityWithPermissionRequest.class.getName(), tap(R.id.btnWidgetSearchIcon).getComponent().getClassName());
        assertEquals(ASFakeActivityOfTextTap.class.getName(), tap(R.id.btnWidgetSearchTxt).getComponent().getClassName());
        assertEquals(ASFakeActivityOfMicrophoneTap.class.getName(), tap(R.id.btnWidgetMicrophone).getComponent().getClassName());
        assertEquals(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS, tap(R.id.btnWidgetSettingsIcon).getAction());

        Intent adapter = new Intent(app, ASWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The service is built directly and asked for the factory that the adapter intent selects,
        // as the host would do for this widget.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(ASWidgetService.class).create().get().onGetViewFactory(adapter);
        assertEquals(2, factory.getCount());
        for (int i = 0; i < 2; i++) {
            RemoteViews views = factory.getViewAt(i);
            // As the widget host marks them, so that their fill-in intents apply.
            ReflectionHelpers.callInstanceMethod(views, "addFlags", ReflectionHelpers.ClassParameter.from(int.class,
                    ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD")));
            // Inflates the cell into a throwaway parent so its views can be read.
            View cell = views.apply(app, new FrameLayout(app));
            String name = ((TextView) cell.findViewById(R.id.txtAppName)).getText().toString();
            assertTrue(name.equals("Notes") || name.equals("App Manager"));
            assertNotNull(((ImageView) cell.findViewById(R.id.imgIconAppList)).getDrawable());
            // The fill-in intent sits in a tag under a framework-internal id, so it is read by
            // reflection.
            Object response = cell.findViewById(R.id.widgetCell).getTag(
                    ReflectionHelpers.getStaticField(Class.forName("com.android.internal.R$id"), "fillInIntent"));
            Intent fillIn = ReflectionHelpers.getField(response, "mFillIntent");
            // A tap on Notes carries its own package, and a tap on the app's own cell carries
            // "arcana.appspot".
            assertEquals(name.equals("Notes") ? "com.example.notes" : "arcana.appspot", fillIn.getStringExtra("APPSPOT_EXTRA_PACKAGE_NAME"));
        }
    }

    @Test
    public void cellTapLaunchesItsAppOrSaysThisAppIsOpen() throws Exception {
        installApp("com.example.notes", "Notes", true, 1000);
        // The same intent is sent twice, and the second putExtra overwrites the package name.
        Intent click = new Intent(app, ASWidgetProvider.class).setAction("APPSPOT_APPS_LIST_CLICK_ACTION");
        deliver(click.putExtra("APPSPOT_EXTRA_PACKAGE_NAME", "com.example.notes"));
        assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        deliver(click.putExtra("APPSPOT_EXTRA_PACKAGE_NAME", "arcana.appspot"));
        assertEquals("You are already in this app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshBroadcastsAndTheAppsOwnLoadReloadIt() throws Exception {
        addWidget();
        startApp();
        Intent loaded = null;
        // The last ACTION_APPWIDGET_UPDATE that startApp broadcast is the one delivered, as the
        // app's own load would trigger it.
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(broadcast.getAction())) {
                loaded = broadcast;
            }
        }
        deliver(loaded);
        // Before Notes is installed, only the app itself is listed.
        waitUntil(() -> header().equals("1 applications"));

        installApp("com.example.notes", "Notes", true, 1000);
        deliver(new Intent("ASACTION_REFRESH_APP_LISTS_FORCE"));
        waitUntil(() -> header().equals("2 applications"));

        // Without force, the lists already loaded are shown again.
        installApp("com.example.maps", "Maps", true, 1000);
        deliver(new Intent("ASACTION_REFRESH_APP_LISTS"));
        // Lets pending work finish, so the unchanged count is not just read before a reload could
        // land.
        settle();
        assertEquals("2 applications", header());
    }
}
