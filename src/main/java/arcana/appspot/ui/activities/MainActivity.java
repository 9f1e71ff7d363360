/*
 * Hosts the main screen of an app-listing tool: a two-tab pager of installed-app lists (runnable
 * and all), with a search header, a selection panel and a details pane that swaps in over the
 * tabs. User actions arrive through the implemented callback interfaces or view click listeners.
 * Most of them fan out to both list fragments so the tabs stay in step, while uninstall,
 * shortcuts, save and multi-app sharing read only the All fragment's list. Screen state lives in
 * currentScreen and in which header, search and selection views are visible, and back handling
 * walks through these in a fixed priority. onCreate must run before any handler, because it builds
 * the fragments, views and ActionHelper that nearly every method dereferences. onResume then
 * creates the rating controller and replays notification requests stored in PreferenceStore.
 */
package arcana.appspot.ui.activities;

import app.fragments.AllAppsFragment;
import app.fragments.AppDetailsFragment;
import app.fragments.AppListFragment;
import app.fragments.RunnableAppsFragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import arcana.appspot.ui.autocomplete.ASAutoCompleteTextView;

import actions.ActionHelper;
import actions.AppActionsListener;
import actions.ListCallbacks;
import actions.ShareCallbacks;
import actions.SortCallbacks;

import rating.RateController;

import app.fragments.FragmentHelper;
import toast.ToastHelper;

import util.AppInitializer;
import h2.Billing;
import util.Logger;
import util.StringUtils;

import uninstall.Uninstaller;

import apps.AppInfo;
import apps.PackageChangeReceiver;

import app.appinfo.AppListManager;
import app.appinfo.AppSortOrder;

import app.share.AppActions;
import app.share.ApkShareHelper;
import app.share.ShortcutHelper;
import app.share.ShareType;

import app.storage.PreferenceStore;

import com.google.android.material.tabs.TabLayout;
import com.ma.appspot.R;

import java.util.ArrayList;
import java.util.List;

import modes.AppsTab;
import modes.ScreenMode;
import modes.SelectionMode;
import modes.ViewMode;

import app.ui.base.BaseActivity;
import app.ui.adapters.Refreshable;
import input.TextInputCallback;

/**
 * Serves as the single callback target for text input, list, sort, share, refresh and app-action
 * events, so fragments and ActionHelper call back into this activity rather than into each other.
 */
public class MainActivity extends BaseActivity implements
        TextInputCallback,
        ListCallbacks,
        SortCallbacks,
        ShareCallbacks,
        Refreshable,
        AppActionsListener {

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * May be null if the layout lacks the view; getSearchText, setSearchText and hideKeyboard
     * check for that before using it.
     */
    protected ASAutoCompleteTextView searchText;
    private Button microphoneButton;
    private View clearTextButton;
    private Button mainMenuButton;

    /**
     * Time in milliseconds of the last back press that reached the double-press exit check.
     * Starting at 0 means the first such press only shows the hint toast, because the gap from 0
     * to the current clock is far above 1500 ms.
     */
    private long lastBackPressTime = 0;

    private View appsMainHeadersPanel;
    private View headerTitle;
    private View headerSearch;
    private View appsSelectionPanel;

    private RateController rateController;
    private ActionHelper actionHelper;
    /**
     * Monitor held by startVoiceSearch, so concurrent calls build and launch recognizer intents
     * one at a time.
     */
    private Object speechLock;

    private AllAppsFragment appsAllFragment;
    private RunnableAppsFragment runnableAppsFragment;
    private AppDetailsFragment appDetailsFragment;

    /**
     * Records which of the two screens is shown; back handling and the main menu branch on it, and
     * only showAppsList and showAppDetails set it.
     */
    private ScreenMode currentScreen;

    // ================================================================================
    // Initializations
    // ================================================================================

    public MainActivity() {
        // The fragments built here are replaced in onCreate by initFragments. The pager, listeners
        // and all later calls therefore use those newer instances; currentScreen starts on the
        // list.
        this.appsMainHeadersPanel = null;
        this.headerTitle = null;
        this.headerSearch = null;
        this.appsSelectionPanel = null;
        this.microphoneButton = null;
        this.clearTextButton = null;
        this.mainMenuButton = null;
        this.rateController = null;
        this.actionHelper = null;
        this.speechLock = new Object();
        this.appsAllFragment = new AllAppsFragment(this);
        this.runnableAppsFragment = new RunnableAppsFragment(this);
        this.appDetailsFragment = new AppDetailsFragment(this);
        this.currentScreen = ScreenMode.ApplicationsList;
    }

    /**
     * Stays null until the first getNotifier call, so other code reads it through getNotifier
     * rather than directly.
     */
    private PreferenceStore notificationState = null;

    /**
     * Registered in onCreate with a filter for the force-refresh action and unregistered in
     * onDestroy; on that action it reloads both lists through refresh().
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.debug(LOG_TAG, "Received Action: " + action);
            // Null or empty actions are dropped before the case-insensitive comparison below.
            if (StringUtils.isEmpty(action)) return;

            if (action != null && action.equalsIgnoreCase("ASACTION_REFRESH_APP_LISTS_FORCE")) {
                refresh();
            }

        }
    };

    /**
     * Registered with its own intent filter in onCreate and unregistered in onDestroy; those two
     * calls must stay paired across the lifecycle.
     */
    private PackageChangeReceiver packageReceiver = new PackageChangeReceiver();

    /**
     * Builds the PreferenceStore on first use from the application context and returns that same
     * instance on every later call.
     */
    public PreferenceStore getNotifier() {
        if (this.notificationState == null) {
            this.notificationState = new PreferenceStore(getApplicationContext());
        }
        return this.notificationState;
    }

    /** Call this method to exit the app */
    private void exitApp() {
        // Cancels any toast still on screen, such as the double-back hint, before the activity
        // finishes.
        ToastHelper.getInstance(getApplicationContext()).cancel();
        finish();
    }

    /**
     * Sends the same query to both list fragments so both tabs show the same filtering; typing
     * passes dismissPending false and a voice result passes true.
     */
    private void applySearchQuery(String query, boolean dismissPending) {
        this.appsAllFragment.search(query, dismissPending);
        this.runnableAppsFragment.search(query, dismissPending);
    }

    /**
     * Adds the runnable list first and the all list second, so adapter positions follow that
     * order. onPageSelected compares positions against AppsTab.Runnable.getIndex(), so that index
     * must agree with this order.
     */
    private void setupPager(ViewPager viewPager) {
        FragmentsPagerAdapter adapter = new FragmentsPagerAdapter(getSupportFragmentManager());
        if (this.runnableAppsFragment != null) {
            adapter.addFragment(this.runnableAppsFragment, getString(R.string.header_tab_runnable_txt));
            // Flags the first page as shown at setup, since getActiveFragment and isFragmentShown
            // rely on these flags before any page change.
            this.runnableAppsFragment.setFragmentShown(true);
        }
        if (this.appsAllFragment != null) {
            adapter.addFragment(this.appsAllFragment, getString(R.string.header_tab_all_txt));
            this.appsAllFragment.setFragmentShown(false);
        }
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // After each selection exactly one fragment is flagged as shown: the runnable
                    // one when the position matches its tab index, and the all one for any other
                    // position. For example, with the runnable tab at 0, selecting position 1
                    // flags the all fragment.
                    if(position == AppsTab.Runnable.getIndex()) {
                        appsAllFragment.setFragmentShown(false);
                        runnableAppsFragment.setFragmentShown(true);
                    }
                    else {
                        appsAllFragment.setFragmentShown(true);
                        runnableAppsFragment.setFragmentShown(false);
                    }

                    if (appsAllFragment.isFragmentShown()) {
                        Logger.info(LOG_TAG, "fragmentAppsAll currently shown");
                    }

                    if (runnableAppsFragment.isFragmentShown()) {
                        Logger.info(LOG_TAG, "fragmentAppsRunnable currently shown");
                    }
                }
                catch (Exception e) {
                    Logger.error(LOG_TAG, "viewPager:: onPageSelected:", e);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    // ================================================================================
    // Screens
    // ================================================================================

    private void showAppsList() {
        // Hides the details container and shows the tab screen. If either list still has an active
        // selection, the selection panel is shown again.
        findViewById(R.id.details_fragment_container).setVisibility(View.GONE);
        findViewById(R.id.tabs_screen).setVisibility(View.VISIBLE);
        this.currentScreen = ScreenMode.ApplicationsList;

        if (isSelectionMode()) {
            showSelectionPanel();
        }
    }

    /**
     * Closes dialogs and the keyboard, gives the repository and app to the reused details
     * fragment, then swaps it into the details container and hides the tabs. If the fragment's
     * view already exists, showDetails refreshes it at once with the new app. Any exception is
     * logged and falls back to the list screen, so currentScreen matches what is visible.
     */
    public void showAppDetails(AppListManager appsRepository, AppInfo appInfo) {
        try {
            dismissDialogs();
            hideKeyboard();
            this.appDetailsFragment.setRepository(appsRepository);
            this.appDetailsFragment.setAppInfo(appInfo);
            if(this.appDetailsFragment.isViewCreated()) {
                this.appDetailsFragment.showDetails();
            }
            FragmentHelper.getInstance(this).replace(R.id.details_fragment_container, this.appDetailsFragment);
            findViewById(R.id.details_fragment_container).setVisibility(View.VISIBLE);
            findViewById(R.id.tabs_screen).setVisibility(View.GONE);
            this.currentScreen = ScreenMode.ApplicationDetails;
        }
        catch (Exception e) {
            Logger.error(LOG_TAG, "", e);
            showAppsList();
        }
    }

    private void showMainMenu() {
        finishRating();
        // The main menu opens only on the list screen; on the details screen this call just
        // dismisses any rating prompt.
        if (this.currentScreen == ScreenMode.ApplicationsList) {
            this.actionHelper.showMainMenu(this, this.mainMenuButton);
        }
    }

    // ================================================================================
    // Fragments
    // ================================================================================

    public AppListFragment getActiveFragment() {
        // Returns the all fragment when it is flagged as shown and the runnable one otherwise, so
        // with neither flagged the runnable list counts as active. It returns null only when a
        // fragment field is null.
        if (this.appsAllFragment != null && this.runnableAppsFragment != null) {
            return this.appsAllFragment.isFragmentShown() ? this.appsAllFragment : this.runnableAppsFragment;
        }
        return null;
    }

    @Override
    public void refresh() {
        // Reloads both lists, not only the visible one, so the hidden tab is already current when
        // the user switches to it.
        this.appsAllFragment.onRefresh();
        this.runnableAppsFragment.onRefresh();
    }

    /**
     * Keeps fragments and titles in two parallel lists that addFragment fills together, so index i
     * of each describes the same page. getItem and getPageTitle throw for an index past the end.
     */
    class FragmentsPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public FragmentsPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return this.fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return this.titles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return this.fragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            this.fragments.add(fragment);
            this.titles.add(title);
        }

    }

    /**
     * Called from onCreate before setupPager. The pager listener and click handlers read these
     * fields when they run, so they all see the instances created here.
     */
    private void initFragments() {
        appsAllFragment = new AllAppsFragment(this);
        runnableAppsFragment = new RunnableAppsFragment(this);
        appDetailsFragment = new AppDetailsFragment(this);
    }

    // ================================================================================
    // Handlers
    // ================================================================================

    @Override
    public void onBack() {
        // Callback form of back that only closes dialogs, unlike handleBackPress, which also walks
        // the screen states.
        dismissDialogs();
    }

    /**
     * Each press undoes one layer, in this order: a showing rating prompt, then the details
     * screen, then an active selection, then an open search. Only when none of these apply does
     * the double-press exit check run.
     */
    public void handleBackPress() {
        dismissDialogs();

        if (this.rateController != null && this.rateController.isShowing()) {
            finishRating();
            return;
        }

        if (this.currentScreen == ScreenMode.ApplicationDetails) {
            showAppsList();
        }
        else {
            if (isSelectionMode()) {
                clearSelection();
            } else {
                if(isSearchOpen()) {
                    closeSearch();
                }
                else {
                    // A second back press within 1.5 seconds exits the app
                    long currentTime = System.currentTimeMillis();
                    // Example: a press at 10,000 ms after one at 9,000 ms gives a gap of 1,000,
                    // which is within 1,500, so the app exits; a gap of 2,000 shows the hint toast
                    // instead. The time is recorded either way, so a third press is compared with
                    // the second.
                    if (currentTime - lastBackPressTime <= 1500) {
                        exitApp();
                    } else {
                        ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.double_back_txt),
                                Toast.LENGTH_SHORT);
                    }
                    lastBackPressTime = currentTime;
                }
            }
        }
    }

    // ================================================================================
    // Searching
    // ================================================================================

    protected boolean isSearchOpen() {
        // Search counts as open only while the search header is visible; before initViews assigns
        // that view, this returns false.
        return this.headerSearch != null && this.headerSearch.getVisibility() == View.VISIBLE;
    }

    public String getSearchText() {
        // Returns an empty string when the search field is absent.
        return this.searchText != null ? "" + this.searchText.getText() : "";
    }

    /**
     * Shows exactly one of the two buttons: the clear button when the query has text, and the
     * microphone when the query is empty.
     */
    protected void updateClearButtons(String query) {
        if(StringUtils.isEmpty(query)) {
            this.clearTextButton.setVisibility(View.GONE);
        }
        else {
            this.clearTextButton.setVisibility(View.VISIBLE);
        }

        if(StringUtils.isEmpty(query)) {
            this.microphoneButton.setVisibility(View.VISIBLE);
        }
        else {
            this.microphoneButton.setVisibility(View.GONE);
        }
    }

    /**
     * Launches the system speech recognizer for free-form input and asks for up to 11 results.
     * Request code 22 is what onActivityResult matches to route the answer to handleVoiceResults.
     * On a device with no recognizer, the ActivityNotFoundException becomes a toast.
     */
    protected void startVoiceSearch() {
        synchronized (this.speechLock) {
            Logger.info(LOG_TAG, "startListening");
            hideKeyboard();
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 11);
            try {
                startActivityForResult(intent, 22);
            } catch (ActivityNotFoundException e) {
                Logger.error(LOG_TAG, "", e);
                ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.speech_not_support_txt),
                        Toast.LENGTH_LONG);
            } catch (Exception e) {
                Logger.error(LOG_TAG, "", e);
            }
        }
    }

    public void setSearchText(String text) {
        if(this.searchText != null) {
            this.searchText.setText(text);
        }
    }

    /**
     * Depends on headerTitle and headerSearch, which initViews sets; it drops any selection and
     * empties the query before swapping back to the title header.
     */
    public void closeSearch() {
        clearSelection();
        setSearchText("");
        this.headerTitle.setVisibility(View.VISIBLE);
        this.headerSearch.setVisibility(View.GONE);
        hideKeyboard();
    }

    /**
     * Dismisses a rating prompt and ends any selection before swapping the title header for the
     * search header and raising the keyboard.
     */
    protected void openSearch() {
        finishRating();

        clearSelection();
        this.headerTitle.setVisibility(View.GONE);
        this.headerSearch.setVisibility(View.VISIBLE);
        showKeyboard();
    }

    /**
     * Clears the selection in both lists without refreshing their adapters, unlike clearSelection;
     * failures are logged rather than thrown.
     */
    public void resetFragments() {
        try {
            this.appsAllFragment.clearSelection();
            this.runnableAppsFragment.clearSelection();
        }
        catch (Exception e) {
            Logger.error(LOG_TAG, "", e);
        }
    }

    // ================================================================================
    // Selection
    // ================================================================================

    public void showSelectionPanel() {
        // Swaps the header row for the selection panel; both views are null-checked, so calls
        // before initViews do nothing.
        if (this.appsMainHeadersPanel != null) {
            this.appsMainHeadersPanel.setVisibility(View.GONE);
        }
        if (this.appsSelectionPanel != null) {
            this.appsSelectionPanel.setVisibility(View.VISIBLE);
        }
    }

    public void showHeadersPanel() {
        if (this.appsMainHeadersPanel != null) {
            this.appsMainHeadersPanel.setVisibility(View.VISIBLE);
        }
        if (this.appsSelectionPanel != null) {
            this.appsSelectionPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Each fragment refreshes its adapter right after clearing, so checkmarks disappear from both
     * tabs.
     */
    private void clearSelection() {
        this.appsAllFragment.clearSelection();
        this.appsAllFragment.refreshAdapter();

        this.runnableAppsFragment.clearSelection();
        this.runnableAppsFragment.refreshAdapter();
    }

    /**
     * Puts both lists into selection mode together and redraws them, so a selection started on one
     * tab also applies to the other.
     */
    private void startSelectionMode() {
        this.appsAllFragment.enterSelectionMode();
        this.appsAllFragment.refreshAdapter();

        this.runnableAppsFragment.enterSelectionMode();
        this.runnableAppsFragment.refreshAdapter();
    }

    protected boolean isSelectionMode() {
        // True when either list is in AppsSelection mode, so back handling and the list screen
        // treat selection as shared between the tabs.
        if (this.appsAllFragment != null && this.runnableAppsFragment != null) {
            return this.appsAllFragment.getMode() == SelectionMode.AppsSelection
                    || this.runnableAppsFragment.getMode() == SelectionMode.AppsSelection;
        }
        return false;
    }

    public void showSelectedCount(int count) {
        // Expects txtSelectedItems in the current layout; a count of 3 shows the localized label
        // followed by " 3".
        TextView selectedCountLabel = findViewById(R.id.txtSelectedItems);
        selectedCountLabel.setText(getString(R.string.selected_items_txt) + " " + count);
    }

    public void setAppChecked(AppInfo app, boolean checked) {
        getActionHelper().onAppChecked(this, app, checked);
    }

    /**
     * Share choices for an app without a launcher intent, which has no store link to offer.
     */
    public void handleAppToggle(AppInfo app) {
        // Passes false as the checked state for any app given, the same call setAppChecked makes
        // for an unchecked app.
        getActionHelper().onAppChecked(this, app, false);
    }

    /**
     * Shows or hides the refresh indicator of both lists.
     */
    public void setLoading(boolean loading) {
        // Only broadcasts one of two action strings; whatever listens for them updates the
        // indicator, and no view is touched here.
        sendBroadcast(new Intent(loading ? "ASACTION_REFRESH_PANEL_SHOW" : "ASACTION_REFRESH_PANEL_HIDE"));
    }

    @Override
    public void onSelectionRequested() {
        startSelectionMode();
    }

    // ================================================================================
    // Actions
    // ================================================================================

    public void uninstallApps(final ArrayList<AppInfo> apps) {
        // When Billing reports the app as free, ActionHelper shows a prompt tied to the active
        // fragment; otherwise the list goes straight to the Uninstaller. An empty list is passed
        // on unchanged in both paths.
        dismissDialogs();
        if (Billing.getInstance().isAppFree()) {
            getActionHelper().showUninstallPrompt(getActiveFragment(), apps);
        } else {
            Uninstaller.getInstance(getApplicationContext()).uninstall(apps);
        }
    }

    // ================================================================================
    // Notification
    // ================================================================================

    public void showNotificationPrompt() {
        getActionHelper().showNotificationPrompt(this, getNotifier());
    }

    /**
     * Schedules the rating prompt 2,000 ms later; any exception is logged so that onResume
     * continues.
     */
    private void startRatingDelayed() {
        try {
            if (this.rateController != null) {
                this.rateController.startDelayed(2000);
            }
        }
        catch (Exception e) {
            Logger.error(LOG_TAG, "rateSFinish()", e);
        }
    }

    /**
     * Closes the rating prompt if a controller exists; menus, search and back handling call this
     * first so the prompt does not stay above them.
     */
    private void finishRating() {
        try {
            if (this.rateController != null) {
                this.rateController.dismiss();
            }
        }
        catch (Exception e) {
            Logger.error(LOG_TAG, "rateSFinish()", e);
        }
    }

    // ================================================================================
    // Setup methods
    // ================================================================================

    private void initViews() {
        // Must run after setContentView, because every lookup targets the activity layout.
        // mainMenuButton, clearTextButton and microphoneButton are used without null checks, so
        // those views must exist.
        this.appsMainHeadersPanel = findViewById(R.id.appsMainHeadersPanel);

        this.headerTitle = findViewById(R.id.headerTitle);
        this.headerSearch = findViewById(R.id.headerSearch);

        this.appsSelectionPanel = findViewById(R.id.appsSelectionPanel);

        this.findViewById(R.id.imgSearchIcon).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.this.openSearch();
                    }
                });

        this.findViewById(R.id.imgMainSettingsIcon).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MainActivity.this.openSettings();
                    }
                });

        this.mainMenuButton = findViewById(R.id.imgIconMainMenu);
        this.mainMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.showMainMenu();
            }
        });

        searchText = this.findViewById(R.id.autocompleteSearchTxt);
        if (searchText != null) {
            searchText.setCallback(this);
        }

        this.clearTextButton = findViewById(R.id.clear_txt);
        this.clearTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchText != null) searchText.setText("");
            }
        });

        this.findViewById(R.id.btnUninstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects selected apps from the All list only, walking from the end, so the
                // result holds them in reverse list order. With nothing selected, uninstallApps
                // still receives an empty list.
                ArrayList<AppInfo> appsAll = MainActivity.this.appsAllFragment.getApps();
                AppInfo app;
                ArrayList<AppInfo> apps = new ArrayList<>();
                for (int i = appsAll.size() - 1; i >= 0; i--) {
                    app = appsAll.get(i);
                    if (app.isSelected()) {
                        apps.add(app);
                    }
                }
                uninstallApps(apps);
            }
        });

        this.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSelection();
            }
        });

        this.findViewById(R.id.btnShortcut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the whole All list; ShortcutHelper decides which entries become
                // shortcuts.
                ArrayList<AppInfo> appsAll = MainActivity.this.appsAllFragment.getApps();
                ShortcutHelper shortcutSettings = ShortcutHelper.getInstance(getApplicationContext());
                shortcutSettings.createShortcuts(appsAll);
            }
        });

        this.findViewById(R.id.btnSelectionFinish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });

        microphoneButton = findViewById(R.id.microphone);
        microphoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVoiceSearch();
            }
        });
    }

    /**
     * Focus is requested before the input manager is asked to show the keyboard, since
     * showSoftInput acts on the focused view.
     */
    public void showKeyboard() {
        this.searchText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && this.searchText != null) {
            imm.showSoftInput(this.searchText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Also sets the window's soft input mode to always hidden, which keeps the keyboard from
     * reappearing on its own; showKeyboard later raises it explicitly.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && this.searchText != null) {
            imm.hideSoftInputFromWindow(this.searchText.getWindowToken(), 0);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Only the recognizer's first match is used: it is written into the search field and applied
     * to both lists with dismissPending true.
     */
    private void handleVoiceResults(ArrayList<String> matches) {
        if(matches == null || matches.isEmpty()) {
            Logger.warn(LOG_TAG, "No voice results");
        }
        else {
            String searchString = matches.get(0);
            Logger.info(LOG_TAG, "*** First match to search: " + searchString + " ***");
            setSearchText(searchString);
            applySearchQuery(searchString, true);
        }
    }

    // ================================================================================
    // State management methods
    // ================================================================================

    public void dismissDialogs() {
        // Requires actionHelper, which is created near the end of onCreate; a call before that
        // point throws a NullPointerException.
        actionHelper.dismissDialogs();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke filters both lists again with dismissPending false and updates the clear
        // and microphone buttons.
        applySearchQuery("" + s, false);
        updateClearButtons("" + s);
    }

    // ================================================================================
    // Settings
    // ================================================================================

    @Override
    public void openSettingsRequested() {
        openSettings();
    }

    /**
     * Opens the settings intent that AppActions supplies; startActivity throws if no activity
     * matches it.
     */
    public void openSettings() {
        AppActions appActions = AppActions.getInstance(getApplicationContext());
        Intent intent = appActions.getSettingsIntent();
        startActivity(intent);
    }

    // ================================================================================
    // Sharing
    // ================================================================================

    @Override
    public void shareApkOnDisk(AppInfo app) {
        // Each single-app share catches any exception, logs it and shows a generic error toast.
        dismissDialogs();
        try {
            ApkShareHelper appSharer = ApkShareHelper.getInstance(getApplicationContext());
            appSharer.shareApp(app, ShareType.ShareSingleApkOnDisk);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "", e);
            ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.general_error),
                    Toast.LENGTH_LONG);
        }
    }

    @Override
    public void shareApkVia(AppInfo app) {
        dismissDialogs();
        try {
            ApkShareHelper appSharer = ApkShareHelper.getInstance(getApplicationContext());
            appSharer.shareApp(app, ShareType.ShareSingleApkVia);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "", e);
            ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.general_error),
                    Toast.LENGTH_LONG);
        }
    }

    @Override
    public void shareApksDisk() {
        dismissDialogs();
        ArrayList<AppInfo> appsAll = appsAllFragment.getApps();
        ApkShareHelper appSharer = ApkShareHelper.getInstance(getApplicationContext());
        // Multi-app sharing passes the All fragment's whole list. Which apps are actually shared
        // is left to ApkShareHelper.
        appSharer.shareApks(appsAll, ShareType.ShareArrayOfApksDisk);
    }

    @Override
    public void shareApksVia() {
        dismissDialogs();
        ArrayList<AppInfo> appsAll = this.appsAllFragment.getApps();
        ApkShareHelper appSharer = ApkShareHelper.getInstance(getApplicationContext());
        appSharer.shareApks(appsAll, ShareType.ShareArrayOfApksVia);
    }

    @Override
    public void shareGooglePlayLink(AppInfo app) {
        dismissDialogs();
        try {
            ApkShareHelper appSharer = ApkShareHelper.getInstance(getApplicationContext());
            appSharer.shareApp(app, ShareType.ShareSingleAppGooglePlayLink);
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.general_error),
                    Toast.LENGTH_LONG);
        }
    }

    @Override
    public void shareAppsGooglePlayLink() {
        dismissDialogs();
        ArrayList<AppInfo> appsAll = appsAllFragment.getApps();
        ApkShareHelper appSharer = ApkShareHelper.getInstance(getApplicationContext());
        appSharer.shareApks(appsAll, ShareType.ShareArrayOfAppsAppGooglePlayLink);
    }

    @Override
    public void shareAppIcon(AppInfo app) {
        dismissDialogs();
        try {
            ApkShareHelper appSharer = ApkShareHelper.getInstance(getApplicationContext());
            appSharer.shareApp(app, ShareType.ShareSingleAppIcon);
        } catch (Exception e) {
            Logger.error(LOG_TAG, "", e);
            ToastHelper.getInstance(getApplicationContext()).show(getString(R.string.general_error),
                    Toast.LENGTH_LONG);
        }
    }

    @Override
    public void shareAppIcons() {
        dismissDialogs();
        ArrayList<AppInfo> appsAll = appsAllFragment.getApps();
        ApkShareHelper appSharer = ApkShareHelper.getInstance(getApplicationContext());
        appSharer.shareApks(appsAll, ShareType.ShareArrayOfAppIcons);
    }

    // ================================================================================
    // App actions
    // ================================================================================

    public void saveSelection() {
        // Checks the whole All list for a runnable app through AppListManager and lets
        // ActionHelper report the outcome.
        ArrayList<AppInfo> appsAll = this.appsAllFragment.getApps();
        AppListManager appsRepository = AppListManager.getInstance(getApplicationContext());
        boolean hasRunnable = appsRepository.hasRunnableApp(appsAll, false);
        getActionHelper().showSaveResult(this, hasRunnable);
    }

    @Override
    public void onHideKeyboard() {
        hideKeyboard();
    }

    @Override
    public void showRatePrompt() {
        dismissDialogs();
        // Expects rateController to exist, which first happens in onResume; the zero delay starts
        // the prompt at once.
        this.rateController.startDelayed(0);
    }

    @Override
    public void openOptions() {
        dismissDialogs();
        getActionHelper().showOptions(this,
                getNotifier());
    }

    // ================================================================================
    // Sorting
    // ================================================================================

    @Override
    public void sortByName() {
        dismissDialogs();
        sortApps(AppSortOrder.ByName);
    }

    @Override
    public void sortByLastModified() {
        sortApps(AppSortOrder.ByLastModified);
    }

    @Override
    public void sortByFirstInstallTime() {
        sortApps(AppSortOrder.ByFirstInstallTime);
    }

    @Override
    public void setListView() {
        dismissDialogs();
        // Both lists switch layout together so the two tabs look the same.
        this.appsAllFragment.setupView(ViewMode.List);
        this.runnableAppsFragment.setupView(ViewMode.List);
    }

    @Override
    public void setGridView() {
        dismissDialogs();
        this.appsAllFragment.setupView(ViewMode.Grid);
        this.runnableAppsFragment.setupView(ViewMode.Grid);
    }

    /**
     * Sorts and reloads both lists with the same order.
     */
    public void sortApps(AppSortOrder sortOrder) {
        this.appsAllFragment.sortAndReload(sortOrder);
        this.runnableAppsFragment.sortAndReload(sortOrder);
    }

    // ================================================================================
    // Life cycle methods
    // ================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppInitializer runs before super.onCreate, so whatever it prepares is ready while the
        // base activity initializes.
        AppInitializer.init(getApplicationContext());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // The fragments are rebuilt before setupPager adds them to the adapter.
        initFragments();

        this.toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
        try {
            // If no support action bar is available, the resulting exception is logged and
            // onCreate continues.
            this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        catch(Exception e) {
            Logger.error(LOG_TAG, "", e);
        }

        this.viewPager = this.findViewById(R.id.viewpager);
        setupPager(this.viewPager);

        // Give the TabLayout the ViewPager
        this.tabLayout = this.findViewById(R.id.tabs);
        this.tabLayout.setupWithViewPager(this.viewPager);

        this.initViews();

        // ActionHelper is created after the views; dismissDialogs, the menus and later the rating
        // controller depend on it.
        this.actionHelper = new ActionHelper(this);

        this.registerReceiver(this.packageReceiver, this.packageReceiver.getIntentFilter());
        this.registerReceiver(this.refreshReceiver, new IntentFilter("ASACTION_REFRESH_APP_LISTS_FORCE"));

        Billing billing = Billing.getInstance();
        // Billing is initialized here; uninstallApps later reads its free state.
        billing.initialize();
    }

    @Override
    protected void onDestroy() {
        // Unregisters both receivers registered in onCreate before the base class tears down.
        this.unregisterReceiver(this.packageReceiver);
        this.unregisterReceiver(this.refreshReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Handles only the first key-up of a press and ignores auto-repeats; the menu and back
        // keys are consumed here and never reach the base class.
        if (event.getRepeatCount() == 0) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                this.showMainMenu();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                this.handleBackPress();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Notification requests are replayed before the rating prompt is scheduled.
        this.handleNotificationActions();

        // The controller is built once, on the first resume, after onCreate has created
        // actionHelper.
        if (this.rateController == null) {
            this.rateController = new RateController(this,
                    this.actionHelper);
        }
        this.startRatingDelayed();
    }

    /**
     * Reads two one-shot flags from PreferenceStore and clears each after use, so a later resume
     * does not repeat it. The microphone flag also starts voice search. If both flags are set,
     * search is opened twice.
     */
    public void handleNotificationActions() {

        if (this.getNotifier().isSearchTextOpen()) {
            Logger.debug(LOG_TAG, "****************** ACTION_NOTIFICATION_PRESSED_SEARCH_TEXT ******************");

            this.showAppsList();

            this.openSearch();
            this.getNotifier().setSearchTextOpen(false);
        }

        if (this.getNotifier().isMicrophoneOpen()) {
            Logger.debug(LOG_TAG, "****************** ACTION_NOTIFICATION_PRESSED_MICROPHONE ******************");

            this.showAppsList();

            this.openSearch();
            this.getNotifier().setMicrophoneOpen(false);

            this.startVoiceSearch();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only request code 22 from startVoiceSearch, and only on RESULT_OK with data; a
        // cancelled recognition leaves the query unchanged.
        if (requestCode == 22) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                handleVoiceResults(matches);
            }
        }
    }

    /**
     * Null until onCreate has built the helper.
     */
    public ActionHelper getActionHelper() {
        return this.actionHelper;
    }

}
