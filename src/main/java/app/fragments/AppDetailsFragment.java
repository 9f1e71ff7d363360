/*
 * Shows one app's details screen: the caller hands it an AppInfo and an AppListManager through
 * setAppInfo and setRepository, and the first onResume after that fills the views through
 * showDetails. showDetails refreshes the app through the repository, writes names, versions,
 * dates, optional text rows and a collapsible permission list, and starts loadExtraInfo.
 * loadExtraInfo reads the APK size and SDK levels on a worker thread and posts them back to the
 * main thread. The back button defers to the main activity's back handling.
 */
package app.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ma.appspot.R;

import app.share.AppActions;
import app.appinfo.ApkManifestReader;
import app.appinfo.AppListManager;
import apps.AppInfo;
import arcana.appspot.ui.activities.MainActivity;
import images.ImageLoader;
import util.Logger;
import util.StringUtils;

/**
 * Optional rows are hidden as a label-and-value pair when their value is empty, so those rows show
 * no bare labels.
 */
public class AppDetailsFragment extends BaseFragment {
    private static final String TAG = AppDetailsFragment.class.getSimpleName();
    /**
     * Set by setAppInfo before the fragment resumes; showDetails, its click listeners and
     * loadExtraInfo's thread all read it with no null check.
     */
    private AppInfo appInfo;
    /**
     * Supplied through setRepository; showDetails calls refreshApp on it first, so it must be set
     * before the first resume.
     */
    private AppListManager repository;
    /**
     * Turned true by onViewCreated once a view arrived and the back button is wired; read through
     * isViewCreated.
     */
    private boolean viewCreated = false;
    /**
     * Starts true so the first onResume draws the details, then is cleared so later resumes leave
     * the views as they are. If showDetails throws, the flag stays true and the next resume tries
     * again.
     */
    private boolean detailsPending = true;

    public AppDetailsFragment(MainActivity activity) {
        super(activity);
    }

    // Reads the APK size and SDK levels off the main thread, then fills in the views
    private void loadExtraInfo() {
        // Each call starts a new thread; only the manifest read runs off the main thread, and the
        // view updates are posted back through a main-looper Handler.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Only this read and the post are covered by the catch below; an exception
                    // inside the posted runnable happens later on the main thread and is not
                    // caught here.
                    final ApkManifestReader.SdkInfo sdkInfo = ApkManifestReader.getSdkInfo(appInfo);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The view is gone when the screen was left before the read finished.
                            if (sdkInfo != null && getView() != null) {
                                TextView txtApkSizePre = requireView().findViewById(R.id.txtApkSizePre);
                                TextView txtApkSize = requireView().findViewById(R.id.txtApkSize);
                                if (txtApkSize != null && txtApkSizePre != null) {
                                    // An empty or null size string hides both label and value;
                                    // otherwise an MB suffix is added, so "12.4" is shown as "12.4
                                    // MB".
                                    if (TextUtils.isEmpty(sdkInfo.apkSizeMb)) {
                                        txtApkSizePre.setVisibility(View.GONE);
                                        txtApkSize.setVisibility(View.GONE);
                                    } else {
                                        txtApkSizePre.setVisibility(View.VISIBLE);
                                        txtApkSize.setVisibility(View.VISIBLE);
                                        txtApkSize.setText(sdkInfo.apkSizeMb + " MB");
                                    }
                                }
                                TextView txtMinSdkPre = requireView().findViewById(R.id.txtMinSdkPre);
                                TextView txtMinSdk = requireView().findViewById(R.id.txtMinSdk);
                                if (txtMinSdk != null && txtMinSdkPre != null) {
                                    // ApkManifestReader.unsetValue marks a level the reader did
                                    // not find; it hides the row instead of printing the marker.
                                    if (sdkInfo.minSdk == ApkManifestReader.unsetValue) {
                                        txtMinSdkPre.setVisibility(View.GONE);
                                        txtMinSdk.setVisibility(View.GONE);
                                    } else {
                                        txtMinSdkPre.setVisibility(View.VISIBLE);
                                        txtMinSdk.setVisibility(View.VISIBLE);
                                        // Concatenating with an empty string gives setText text;
                                        // setText with a bare int would look the value up as a
                                        // string resource id.
                                        txtMinSdk.setText("" + sdkInfo.minSdk);
                                    }
                                }
                                TextView txtTargetSdkPre = requireView().findViewById(R.id.txtTargetSdkPre);
                                TextView txtTargetSdk = requireView().findViewById(R.id.txtTargetSdk);
                                if (txtTargetSdk != null && txtTargetSdkPre != null) {
                                    // Same rule as the minimum level: the unset marker hides the
                                    // target level row.
                                    if (sdkInfo.targetSdk == ApkManifestReader.unsetValue) {
                                        txtTargetSdkPre.setVisibility(View.GONE);
                                        txtTargetSdk.setVisibility(View.GONE);
                                    } else {
                                        txtTargetSdkPre.setVisibility(View.VISIBLE);
                                        txtTargetSdk.setVisibility(View.VISIBLE);
                                        txtTargetSdk.setText("" + sdkInfo.targetSdk);
                                    }
                                }
                            }
                        }
                    });
                } catch (Throwable throwable) {
                    // Failures are only logged; the size and SDK rows are then left untouched.
                    Logger.error(TAG, "", throwable);
                }
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_details, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (detailsPending) {
                showDetails();
            }
            detailsPending = false;
        } catch (Throwable t) {
            Logger.error(TAG, "initDetailsToShow()", t);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMainActivity().handleBackPress();
                }
            });
            // viewCreated is set only when a non-null view arrived and the back listener has been
            // attached.
            setViewCreated(true);
        }
    }

    /**
     * Requires setAppInfo and setRepository to have run and the view to exist, since requireView
     * throws otherwise; each lookup below is null-checked, so a layout lacking a view just skips
     * that row.
     */
    public void showDetails() {

        getMainActivity().closeSearch();

        String releaseMode = requireContext().getString(R.string.release_mode_txt);
        String debugMode = requireContext().getString(R.string.debug_mode_txt);
        // appInfo is refreshed through the repository before any field is read, so the views show
        // what refreshApp leaves in it.
        repository.refreshApp(appInfo);

        // The icon is loaded from the app's ApplicationInfo through the package manager on the
        // calling thread and then handed to ImageLoader.
        Drawable icon = appInfo.getApplicationInfo().loadIcon(getMainActivity().getPackageManager());
        ImageView imgIcon = requireView().findViewById(R.id.imgIconAppDetails);
        if (imgIcon != null) {
            ImageLoader.getInstance().setImage(imgIcon, icon);
            // Tapping the icon opens the app's info page through AppActions.openAppInfo with its
            // package name.
            imgIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppActions.getInstance(getMainActivity().getApplicationContext()).openAppInfo(appInfo.getPackageName());
                }
            });

        }
        TextView txtAppName = requireView().findViewById(R.id.txtAppNameDeatails);
        if (txtAppName != null) {
            txtAppName.setText(appInfo.getName());
        }
        TextView txtAppPackageName = requireView().findViewById(R.id.txtAppPackageDetails);
        if (txtAppPackageName != null) {
            txtAppPackageName.setText(appInfo.getPackageName());
        }
        TextView txtAppVersionName = requireView().findViewById(R.id.txtAppVersionNameDetails);
        if (txtAppVersionName != null) {
            txtAppVersionName.setText(appInfo.getVersionName());
        }
        TextView txtAppVersionCode = requireView().findViewById(R.id.txtAppVersionCodeDetails);
        if (txtAppVersionCode != null) {
            txtAppVersionCode.setText("" + appInfo.getVersionCode());
        }
        TextView txtAppInstallTime = requireView().findViewById(R.id.txtAppInstallationDateDetails);
        if (txtAppInstallTime != null) {
            // Install and update times are both formatted by StringUtils.formatDate with the
            // day/month/year pattern dd/MM/yyyy.
            txtAppInstallTime.setText(StringUtils.formatDate(appInfo.getFirstInstallTime(), "dd/MM/yyyy"));
        }
        TextView txtAppUpdateTime = requireView().findViewById(R.id.txtAppUpdateDateDetails);
        if (txtAppUpdateTime != null) {
            txtAppUpdateTime.setText(StringUtils.formatDate(appInfo.getLastModified(), "dd/MM/yyyy"));
        }
        View firstLastNameLayout = requireView().findViewById(R.id.txtFirstLastNameLayout);
        TextView txtFirstlastName = requireView().findViewById(R.id.txtFirstLastName);
        if (txtFirstlastName != null && firstLastNameLayout != null) {
            // Each of the six optional text rows below follows one rule: an empty or null value
            // hides the whole layout, otherwise the layout is shown and the text set, so a redraw
            // never leaves an old value visible.
            String firstLastName = appInfo.getCommonName();
            if (TextUtils.isEmpty(firstLastName)) {
                firstLastNameLayout.setVisibility(View.GONE);
            } else {
                firstLastNameLayout.setVisibility(View.VISIBLE);
                txtFirstlastName.setText(firstLastName);
            }
        }
        View orgUnitLayout = requireView().findViewById(R.id.txtOrgUnitLayout);
        TextView txtOrgUnit = requireView().findViewById(R.id.txtOrgUnit);
        if (txtOrgUnit != null && orgUnitLayout != null) {
            String orgUnit = appInfo.getOrganizationalUnit();
            if (TextUtils.isEmpty(orgUnit)) {
                orgUnitLayout.setVisibility(View.GONE);
            } else {
                orgUnitLayout.setVisibility(View.VISIBLE);
                txtOrgUnit.setText(orgUnit);
            }
        }
        View organizationLayout = requireView().findViewById(R.id.txtOrganizationLayout);
        TextView txtOranization = requireView().findViewById(R.id.txtOranization);
        if (txtOranization != null && organizationLayout != null) {
            String organization = appInfo.getOrganization();
            if (TextUtils.isEmpty(organization)) {
                organizationLayout.setVisibility(View.GONE);
            } else {
                organizationLayout.setVisibility(View.VISIBLE);
                txtOranization.setText(organization);
            }
        }
        View cityLayout = requireView().findViewById(R.id.txtCityLayout);
        TextView txtCity = requireView().findViewById(R.id.txtCity);
        if (txtCity != null && cityLayout != null) {
            String city = appInfo.getLocality();
            if (TextUtils.isEmpty(city)) {
                cityLayout.setVisibility(View.GONE);
            } else {
                cityLayout.setVisibility(View.VISIBLE);
                txtCity.setText(city);
            }
        }
        View stateLayout = requireView().findViewById(R.id.txtStateLayout);
        TextView txtState = requireView().findViewById(R.id.txtState);
        if (txtState != null && stateLayout != null) {
            String state = appInfo.getState();
            if (TextUtils.isEmpty(state)) {
                stateLayout.setVisibility(View.GONE);
            } else {
                stateLayout.setVisibility(View.VISIBLE);
                txtState.setText(state);
            }
        }
        View countryLayout = requireView().findViewById(R.id.txtCountryLayout);
        TextView txtCountry = requireView().findViewById(R.id.txtCountry);
        if (txtCountry != null && countryLayout != null) {
            String country = appInfo.getCountry();
            if (TextUtils.isEmpty(country)) {
                countryLayout.setVisibility(View.GONE);
            } else {
                countryLayout.setVisibility(View.VISIBLE);
                txtCountry.setText(country);
            }
        }

        // Started after the synchronous fields are written; the size and SDK rows fill in later
        // when the worker posts back, possibly after the screen was left, which the posted
        // runnable checks.
        loadExtraInfo();

        TextView txtAppModeDetails = requireView().findViewById(R.id.txtAppMode);
        if (txtAppModeDetails != null) {
            // Release is written first and replaced by the debug label only when isDebuggable is
            // true.
            txtAppModeDetails.setText(releaseMode);
            if (appInfo.isDebuggable()) {
                txtAppModeDetails.setText(debugMode);
            }
        }

        TextView txtAppPermissionsPre = requireView().findViewById(R.id.txtAppPermissionsPre);
        final TextView permissionsView = requireView().findViewById(R.id.txtAppPermissions);
        final TextView txtShowAllPermissions = requireView().findViewById(R.id.txtShowAllPermissions);

        if (txtAppPermissionsPre != null && permissionsView != null) {

            StringBuilder permissions = new StringBuilder();
            // The collapsed text holds at most five permissions, each passed through
            // StringUtils.getLastPart with the dot regex and ended by a newline.
            if (appInfo.getPermissions() != null) {

                int size = appInfo.getPermissions().length;
                int maxSize = 5;

                // min keeps the loop inside the array: with 3 permissions endIndex is 3, with 12
                // it is 5.
                int endIndex = Math.min(maxSize, size);

                for (int i = 0; i < endIndex; i++) {
                    permissions.append(StringUtils.getLastPart(appInfo.getPermissions()[i], "\\."));
                    permissions.append("\n");
                }
            }
            // The toggle is reset to hidden, show-all text and unselected on each draw, so the
            // list starts collapsed.
            txtShowAllPermissions.setVisibility(View.GONE);
            txtShowAllPermissions.setText(getString(R.string.show_all_txt));
            txtShowAllPermissions.setSelected(false);


            // A blank result covers a null or empty permission array and hides label and list; a
            // non-blank result means the array is non-null, which the length check below relies
            // on.
            if (StringUtils.isBlank(permissions.toString())) {
                txtAppPermissionsPre.setVisibility(View.GONE);
                permissionsView.setVisibility(View.GONE);
            } else {

                // More than five entries adds a trailing "..." and shows the toggle; exactly five
                // lists them all with no toggle.
                if (appInfo.getPermissions().length > 5) {
                    permissions.append("...");
                    txtShowAllPermissions.setVisibility(View.VISIBLE);
                }

                txtAppPermissionsPre.setVisibility(View.VISIBLE);
                permissionsView.setVisibility(View.VISIBLE);

                // Underscores become spaces and everything is lowercased, so READ_CONTACTS is
                // shown as read contacts.
                permissionsView.setText(permissions.toString().replace("_", " ").toLowerCase());

                txtShowAllPermissions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int endIndex;
                        // The toggle's selected state is the expanded flag: a tap while selected
                        // collapses back to five, any other tap shows the whole array.
                        if (txtShowAllPermissions.isSelected()) {
                            endIndex = Math.min(5, appInfo.getPermissions().length);
                            txtShowAllPermissions.setText(getString(R.string.show_all_txt));
                            txtShowAllPermissions.setSelected(false);
                        } else {
                            endIndex = appInfo.getPermissions().length;
                            txtShowAllPermissions.setText(getString(R.string.hide_txt));
                            txtShowAllPermissions.setSelected(true);
                        }

                        // The text is rebuilt from the array on each tap rather than edited in
                        // place.
                        StringBuilder permissions = new StringBuilder();
                        for (int i = 0; i < endIndex; i++) {
                            permissions.append(StringUtils.getLastPart(appInfo.getPermissions()[i], "\\."));
                            permissions.append("\n");
                        }
                        // isSelected is read after the flip above; with 8 permissions a collapse
                        // gives five lines plus "...", an expansion gives all eight lines and no
                        // "...".
                        if (appInfo.getPermissions().length > 5 && !txtShowAllPermissions.isSelected()) {
                            permissions.append("...");
                        }
                        permissionsView.setText(permissions.toString().replace("_", " ").toLowerCase());
                    }
                });
            }
        }
    }

    public boolean isViewCreated() {
        return viewCreated;
    }

    /**
     * Must run before the first onResume, which reads appInfo in showDetails; a later call does
     * not redraw the views by itself.
     */
    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    /**
     * Must also run before the first onResume, since showDetails calls refreshApp on it unguarded.
     */
    public void setRepository(AppListManager repository) {
        this.repository = repository;
    }

    public void setViewCreated(boolean viewCreated) {
        this.viewCreated = viewCreated;
    }
}
