/*
 * Builds the main screen's popup menus and dialogs from label-to-action maps and keeps a handle to
 * the one on screen. Every show method calls dismissDialogs first, so opening a menu or dialog
 * closes the previous one, and popup and dialog together hold at most one live handle. Several
 * show methods take an activity argument whose methods the entries call, while the activity given
 * at construction supplies strings and hides the keyboard. A tap on a label runs the action that
 * was stored with it.
 */
package actions;

import android.app.AlertDialog;
import android.view.View;
import android.widget.PopupMenu;

import com.ma.appspot.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.storage.PreferenceStore;
import apps.AppInfo;
import arcana.appspot.notfication.ASNotificationIntentService;
import arcana.appspot.ui.activities.MainActivity;
import callbacks.AppActionsCallback;
import callbacks.AppMenuHost;
import notifications.NotificationUtils;

/**
 * The main screen's menus and dialogs. One of them shows at a time; dismissDialogs closes it.
 */
public class ActionHelper implements AppMenuHost {
    private final MainActivity activity;
    private AlertDialog dialog = null;
    private PopupMenu popup = null;

    public ActionHelper(MainActivity activity) {
        this.activity = activity;
    }

    private String text(int id) {
        return activity.getString(id);
    }

    /** A menu at the anchor; each label runs its action. */
    private void showPopup(View anchor, LinkedHashMap<String, Runnable> choices) {
        dismissDialogs();
        // The actions are copied in the map's insertion order, which is also the order the labels
        // are added below, so a menu item's id is its action's index; e.g. the main menu's
        // Settings entry, the sixth put, gets id 5 and runs actions.get(5).
        final ArrayList<Runnable> actions = new ArrayList<>(choices.values());
        popup = new PopupMenu(activity, anchor);
        int i = 0;
        for (String label : choices.keySet()) {
            // Group 0 with item id i and order i lists the labels in insertion order and keeps the
            // id equal to the index into actions.
            popup.getMenu().add(0, i, i, label);
            i++;
        }
        popup.setOnMenuItemClickListener(item -> {
            actions.get(item.getItemId()).run();
            return true;
        });
        popup.show();
    }

    /** A dialog listing the labels; each runs its action. */
    private void showList(int titleId, LinkedHashMap<String, Runnable> choices) {
        dismissDialogs();
        final ArrayList<Runnable> actions = new ArrayList<>(choices.values());
        // setItems reports the tapped row as which, an index in the same insertion order as
        // actions.
        dialog = new AlertDialog.Builder(activity).setTitle(titleId)
                .setItems(choices.keySet().toArray(new String[0]), (d, which) -> actions.get(which).run())
                .show();
    }

    public void showMainMenu(MainActivity activity, View anchor) {
        // LinkedHashMap keeps the put order, which becomes the menu order; two entries whose
        // strings resolve to the same text share one key, and the later action replaces the
        // earlier one but keeps the first position.
        LinkedHashMap<String, Runnable> choices = new LinkedHashMap<>();
        choices.put(text(R.string.sort_by_name_txt), activity::sortByName);
        choices.put(text(R.string.sort_by_install_time_txt), activity::sortByFirstInstallTime);
        choices.put(text(R.string.sort_by_last_modified_txt), activity::sortByLastModified);
        choices.put(text(R.string.list_view_txt), activity::setListView);
        choices.put(text(R.string.grid_view_txt), activity::setGridView);
        choices.put(text(R.string.settings_txt), activity::openSettingsRequested);
        choices.put(text(R.string.options_txt), activity::openOptions);
        choices.put(text(R.string.notification_txt), activity::showNotificationPrompt);
        choices.put(text(R.string.rate_txt), activity::showRatePrompt);
        showPopup(anchor, choices);
    }

    @Override
    public void showItemMenu(AppActionsCallback callbacks, int position, View anchor) {
        LinkedHashMap<String, Runnable> choices = new LinkedHashMap<>();
        // Each action captures position, so a tap acts on the row index the menu was opened for.
        choices.put(text(R.string.open_txt), () -> callbacks.onAppLaunch(position));
        choices.put(text(R.string.details_txt), () -> callbacks.onAppSettingsRequested(position));
        choices.put(text(R.string.app_info_txt), () -> callbacks.onAppDetailsRequested(position));
        choices.put(text(R.string.share_txt), () -> callbacks.onAppToggle(position));
        choices.put(text(R.string.uninstall_txt), () -> callbacks.onAppUninstallRequested(position));
        showPopup(anchor, choices);
    }

    /** Share choices for one app; the store link only for an app with a launcher intent. */
    public void onAppChecked(MainActivity activity, AppInfo app, boolean withStoreLink) {
        LinkedHashMap<String, Runnable> choices = new LinkedHashMap<>();
        choices.put(text(R.string.share_apk_txt), () -> activity.shareApkVia(app));
        choices.put(text(R.string.save_apk_txt), () -> activity.shareApkOnDisk(app));
        // Leaving this entry out moves Share icon up one index, and showList's index lookup
        // follows that change.
        if (withStoreLink) {
            choices.put(text(R.string.share_link_txt), () -> activity.shareGooglePlayLink(app));
        }
        choices.put(text(R.string.share_icon_txt), () -> activity.shareAppIcon(app));
        showList(R.string.share_txt, choices);
    }

    /** Share choices for the selected apps; store links only when one of them is runnable. */
    public void showSaveResult(MainActivity activity, boolean hasRunnable) {
        LinkedHashMap<String, Runnable> choices = new LinkedHashMap<>();
        choices.put(text(R.string.share_apk_txt), activity::shareApksVia);
        choices.put(text(R.string.save_apk_txt), activity::shareApksDisk);
        if (hasRunnable) {
            choices.put(text(R.string.share_link_txt), activity::shareAppsGooglePlayLink);
        }
        choices.put(text(R.string.share_icon_txt), activity::shareAppIcons);
        showList(R.string.share_txt, choices);
    }

    public void showOptions(MainActivity activity, PreferenceStore settings) {
        dismissDialogs();
        // One checkable row starts from the stored setting, and each tap writes the new state at
        // once; OK has no listener and only closes the dialog, so the changes stay however the
        // dialog is closed.
        dialog = new AlertDialog.Builder(activity).setTitle(R.string.options_txt)
                .setMultiChoiceItems(new String[]{text(R.string.uninstall_bridged_apps_txt)},
                        new boolean[]{settings.isUninstallBridgedApps()},
                        (d, which, checked) -> settings.setUninstallBridgedApps(checked))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void showNotificationPrompt(MainActivity activity, PreferenceStore settings) {
        dismissDialogs();
        dialog = new AlertDialog.Builder(activity).setTitle(R.string.notification_txt)
                .setMessage(R.string.notification_prompt_txt)
                .setPositiveButton(R.string.show_txt, (d, w) -> {
                    // Show clears the hide-forever flag and requests a notification update; Hide
                    // sets the flag and cancels the notification posted under id 123.
                    settings.setHideNotificationForever(false);
                    ASNotificationIntentService.requestUpdate(activity);
                })
                .setNegativeButton(R.string.hide_txt, (d, w) -> {
                    settings.setHideNotificationForever(true);
                    NotificationUtils.cancel(activity, 123);
                })
                .show();
    }

    /** Asked before uninstalling in the free version: confirm or cancel. */
    public void showUninstallPrompt(AppActionsCallback callbacks, ArrayList<AppInfo> apps) {
        dismissDialogs();
        dialog = new AlertDialog.Builder(activity).setTitle(R.string.uninstall_txt)
                .setMessage(activity.getString(R.string.uninstall_prompt_txt, apps.size()))
                .setPositiveButton(R.string.uninstall_txt, (d, w) -> callbacks.onBatchUninstall(apps))
                .setNegativeButton(android.R.string.cancel, (d, w) -> callbacks.onSuUninstallCancelled(apps))
                .show();
    }

    public void dismissDialogs() {
        // The dialog is dismissed only while it shows, but the popup is dismissed regardless; both
        // fields are then cleared, so a second call does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (popup != null) {
            popup.dismiss();
        }
        dialog = null;
        popup = null;
    }

    /** Back to no menu or dialog, as after a finished prompt. */
    public void reset() {
        dismissDialogs();
    }

    @Override
    public void onItemAction() {
        dismissDialogs();
    }

    @Override
    public void onSelectionToggle() {
        // Uses the activity given at construction, not one passed to a show method.
        activity.hideKeyboard();
    }
}
