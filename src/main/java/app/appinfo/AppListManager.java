/*
 * Builds a description of each installed app using the current context's PackageManager: label,
 * version, install and modification times, debug flag and signing-certificate subject fields.
 * initialize calls loadApps, which fills two pending lists (all apps, and those whose launch
 * intent qualifies) and sorts both through SortDispatcher. refreshLists then copies them into the
 * visible lists that getAllApps and getRunnableApps return. getInstance hands out one shared
 * instance, and permissions are read only when refreshApp is called for a single app.
 */
package app.appinfo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import apps.AppInfo;

import modes.AppFilter;

import util.Logger;
import util.SortDispatcher;
import util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

public class AppListManager {
    /**
     * X500Principal.equals compares canonical forms, so a subject differing only in case or
     * spacing still matches.
     */
    private static final X500Principal DEBUG_CERT_PRINCIPAL;
    private static final String TAG = AppListManager.class.getSimpleName();
    /**
     * Created and updated only while holding lock inside getInstance.
     */
    private static AppListManager instance = null;
    private static final Object lock = new Object();
    private Context context;
    private ArrayList<AppInfo> allApps = new ArrayList<>();
    private ArrayList<AppInfo> runnableApps = new ArrayList<>();
    /**
     * loadApps fills these and refreshLists moves them into allApps and runnableApps, so a running
     * load never alters the lists callers hold.
     */
    private ArrayList<AppInfo> pendingAllApps = new ArrayList<>();
    private ArrayList<AppInfo> pendingRunnableApps = new ArrayList<>();
    /**
     * initialize uses this to skip reloading unless a reload is forced.
     */
    private boolean initialized = false;

    static {
        DEBUG_CERT_PRINCIPAL = new X500Principal("CN=Android Debug,O=Android,C=US");
    }

    private AppListManager(Context context) {
        setContext(context);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Always returns a non-null AppInfo. An exception at any step is logged and leaves the later
     * fields unset, so a partly filled object can reach the lists.
     */
    private AppInfo buildAppInfo(ApplicationInfo applicationInfo) {
        long versionCode;
        AppInfo appInfo = new AppInfo();
        try {
            int uid = applicationInfo.uid;
            // getApplicationLabel returns a CharSequence; if it is not a String, the cast throws,
            // the catch below logs it, and no field is set.
            String label = (String) this.context.getPackageManager().getApplicationLabel(applicationInfo);
            boolean debuggable = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            PackageInfo packageInfo = getAppPackageInfo(applicationInfo);
            String versionName = "";
            String packageName = "";
            // Without package info, the package name and version name stay "" and the version code
            // is 0, so the install-time lookup below fails and records 0.
            if (packageInfo != null) {
                versionName = packageInfo.versionName;
                // From Android P the long code combines versionCodeMajor with the lower 32 bits;
                // earlier releases only have the int field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = packageInfo.getLongVersionCode();
                } else {
                    versionCode = packageInfo.versionCode;
                }
                packageName = packageInfo.packageName;
            } else {
                versionCode = 0;
            }
            appInfo.setPackageName(packageName);
            appInfo.setApplicationInfo(applicationInfo);
            appInfo.setUid(uid);
            appInfo.setName(label);
            appInfo.setVersionName(versionName);
            appInfo.setVersionCode(versionCode);
            appInfo.setDebuggable(debuggable);
            // Depends on setPackageName above, which supplies the package name for this lookup.
            appInfo.setFirstInstallTime(getInstallTime(appInfo.getPackageName()));
            appInfo.setLastModified(getLastModified(appInfo.getApplicationInfo()));
            // Runs last because it reads the ApplicationInfo and package name set above.
            initAppSignatures(appInfo);
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        }
        return appInfo;
    }

    /**
     * Returns 0 when the package cannot be found, which callers cannot tell apart from a real
     * timestamp of 0.
     */
    private long getInstallTime(String packageName) {
        long installTime;
        try {
            installTime = this.context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (Exception e) {
            Logger.error(TAG, "getAppInstallTime()", e);
            installTime = 0;
        }
        return installTime;
    }

    private String getCountryName(String countryCode) {
        // Turns a region code into its name in the default locale, for example "US" into "United
        // States" in an English locale.
        return new Locale("", countryCode).getDisplayCountry();
    }

    /**
     * Each call replaces the stored context, so later PackageManager queries and broadcasts use
     * the most recent caller's context.
     */
    public static AppListManager getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new AppListManager(context);
            } else {
                instance.setContext(context);
            }
            return instance;
        }
    }

    private long getLastModified(ApplicationInfo applicationInfo) {
        long lastModified;
        try {
            // File.lastModified also returns 0 for a missing or unreadable file, so 0 can come
            // from either that or the catch.
            lastModified = new File(applicationInfo.sourceDir).lastModified();
        } catch (Exception e) {
            Logger.error(TAG, "getLastModified()", e);
            lastModified = 0;
        }
        return lastModified;
    }

    private PackageInfo getAppPackageInfo(ApplicationInfo applicationInfo) {
        if (applicationInfo != null) {
            return getPackageInfo(applicationInfo.packageName);
        }
        return null;
    }

    private PackageInfo getAppPackageInfoWithFlags(ApplicationInfo applicationInfo, int flags) {
        if (applicationInfo != null) {
            return getPackageInfoWithFlags(applicationInfo.packageName, flags);
        }
        return null;
    }

    @SuppressLint({"PackageManagerGetSignatures"})
    private Signature[] getSignatures(ApplicationInfo applicationInfo) {
        Signature[] apkContentsSigners;
        try {
            // From Android P the signing-info API gives the current signers. Any failure,
            // including missing signing info, yields null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                apkContentsSigners = this.context.getPackageManager().getPackageInfo(applicationInfo.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            } else {
                apkContentsSigners = this.context.getPackageManager().getPackageInfo(applicationInfo.packageName, PackageManager.GET_SIGNATURES).signatures;
            }
        } catch (Exception e) {
            Logger.error(TAG, "getSignatures::", e);
            apkContentsSigners = null;
        }
        return apkContentsSigners;
    }

    private void initAppPermissions(AppInfo appInfo) {
        try {
            // GET_PERMISSIONS fills requestedPermissions, which is null for an app requesting
            // none; that null is stored as is.
            PackageInfo packageInfoWithFlags = getAppPackageInfoWithFlags(appInfo.getApplicationInfo(), PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
            if (packageInfoWithFlags != null) {
                appInfo.setPermissions(packageInfoWithFlags.requestedPermissions);
            } else {
                Logger.warn(TAG, "PERMISSIONS NOT FOUND!");
            }
        } catch (Exception e) {
            Logger.error(TAG, "initAppPermissions()", e);
        }
    }

    /**
     * Each signature overwrites the same fields, so for a multi-signer APK the last signature's
     * values remain.
     */
    private void initAppSignatures(AppInfo appInfo) {
        X509Certificate x509Certificate;
        String name;
        boolean isDebugCert;
        X500Principal subjectX500Principal;
        Signature[] signatures = getSignatures(appInfo.getApplicationInfo());
        // With no signatures, only the debug flag is reset; the subject fields keep any earlier
        // values, which matters when refreshApp runs again.
        if (signatures == null) {
            appInfo.setDebugCertificate(false);
            return;
        }
        for (Signature signature : signatures) {
            try {
                x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
            } catch (Exception e) {
                Logger.error(TAG, "", e);
                x509Certificate = null;
            }
            if (x509Certificate != null) {
                // True only when the whole subject equals the debug principal, not just its common
                // name.
                isDebugCert = x509Certificate.getSubjectX500Principal().equals(DEBUG_CERT_PRINCIPAL);
            } else {
                isDebugCert = false;
            }
            if (x509Certificate != null) {
                subjectX500Principal = x509Certificate.getSubjectX500Principal();
            } else {
                subjectX500Principal = null;
            }
            if (subjectX500Principal != null) {
                // RFC 2253 keys are upper case; substringBetween matches the lowercase markers
                // below ignoring case, and takes the last RDN's value up to the end.
                name = subjectX500Principal.getName("RFC2253");
            } else {
                name = "";
            }
            appInfo.setDebugCertificate(isDebugCert);
            if ("com.example.myapplication".equalsIgnoreCase(appInfo.getPackageName())) {
                Log.e("QQQ", appInfo.getPackageName());
            }
            String commonName = name != null ? StringUtils.substringBetween(name, "cn=", ",") : "";
            String organizationalUnit = name != null ? StringUtils.substringBetween(name, "ou=", ",") : "";
            String organization = name != null ? StringUtils.substringBetween(name, "o=", ",") : "";
            String locality = name != null ? StringUtils.substringBetween(name, "l=", ",") : "";
            String state = name != null ? StringUtils.substringBetween(name, "st=", ",") : "";
            String country = name != null ? StringUtils.substringBetween(name, "c=", ",") : "";
            appInfo.setCommonName(commonName);
            appInfo.setOrganizationalUnit(organizationalUnit);
            appInfo.setOrganization(organization);
            appInfo.setLocality(locality);
            appInfo.setState(state);
            // Keeps both the localized country name and the raw code.
            appInfo.setCountry(getCountryName(country));
            appInfo.setCountryCode(country);
        }
    }

    /**
     * Rebuilds only the pending lists. The visible lists change when refreshLists is called; both
     * hold this manager's monitor, so refreshLists waits until a running load has filled them.
     */
    private synchronized void loadApps(AppSortOrder appSortOrder, boolean sendProgress) {
        AppFilter appFilter;
        // Fresh lists replace any pending results that an earlier load left unpublished.
        this.pendingAllApps = new ArrayList<>();
        this.pendingRunnableApps = new ArrayList<>();
        List<ApplicationInfo> installedApplications = getInstalledApplications();
        AppInfo appInfo = null;
        for (int i = 0; i < installedApplications.size(); i++) {
            // Broadcasts go out at indices 0, 20, 40 and so on, so 45 apps send three.
            if (i % 20 == 0 && sendProgress) {
                this.context.sendBroadcast(new Intent("ASSHOW_APPS"));
            }
            ApplicationInfo applicationInfo = installedApplications.get(i);
            try {
                appInfo = buildAppInfo(applicationInfo);
            } catch (Exception e) {
                Logger.error(TAG, "initApplicationsDataArrForList()", e);
            }
            if (appInfo != null) {
                // Runnable apps go into both pending lists; all others go only into
                // pendingAllApps.
                if (isRunnable(appInfo)) {
                    appFilter = AppFilter.Runnable;
                } else {
                    appFilter = AppFilter.All;
                }
                appInfo.setFilter(appFilter);
                // Hook for this app's own entry. onAppLoaded is empty here and can be overridden
                // by a subclass.
                if (appInfo.getPackageName().equalsIgnoreCase(this.context.getPackageName())) {
                    onAppLoaded(appInfo);
                }
                addApp(appInfo);
            }
        }
        Logger.debug(TAG, "---> All Apps loaded:  " + this.pendingAllApps.size());
        Logger.debug(TAG, "---> Runnable Apps loaded:  " + this.pendingRunnableApps.size());
        // Both lists are sorted in place before refreshLists publishes them.
        dispatchApps(this.pendingAllApps, appSortOrder);
        dispatchApps(this.pendingRunnableApps, appSortOrder);
    }

    private void addApp(AppInfo appInfo) {
        if (this.pendingRunnableApps == null) {
            this.pendingRunnableApps = new ArrayList<>();
        }
        if (this.pendingAllApps == null) {
            this.pendingAllApps = new ArrayList<>();
        }
        this.pendingAllApps.add(appInfo);
        // Membership in the runnable list depends on getFilter returning the filter set by
        // setFilter in loadApps.
        if (appInfo.getFilter() == AppFilter.Runnable) {
            this.pendingRunnableApps.add(appInfo);
        }
    }

    public boolean isRunnable(AppInfo appInfo) {
        return hasLaunchIntent(appInfo.getPackageName());
    }

    public void onAppLoaded(AppInfo appInfo) {
    }

    public void dispatchApps(ArrayList<AppInfo> apps, AppSortOrder appSortOrder) {
        SortDispatcher.getInstance().sort(apps, appSortOrder);
    }

    public synchronized void refreshLists() {
        // An empty pending list leaves the visible list as it was, so a load that found nothing
        // keeps the previous results. After a swap the pending list is replaced, so a second call
        // without a new load changes nothing.
        if (this.pendingAllApps != null && this.pendingAllApps.size() > 0) {
            // The list is refilled in place, so a reference obtained earlier from getAllApps sees
            // the new contents.
            this.allApps.clear();
            this.allApps.addAll(this.pendingAllApps);
            this.pendingAllApps = new ArrayList<>();
        }
        if (this.pendingRunnableApps != null && this.pendingRunnableApps.size() > 0) {
            this.runnableApps.clear();
            this.runnableApps.addAll(this.pendingRunnableApps);
            this.pendingRunnableApps = new ArrayList<>();
        }
    }

    public ArrayList<AppInfo> getAllApps() {
        synchronized (lock) {
            // Returns the live list, not a copy, and refreshLists later refills it in place.
            return this.allApps;
        }
    }

    public ApplicationInfo getApplicationInfo(String packageName) {
        ApplicationInfo applicationInfo;
        PackageManager packageManager = this.context.getPackageManager();
        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
        } catch (Exception e) {
            Logger.error(TAG, "", e);
            applicationInfo = null;
        }
        return applicationInfo;
    }

    public List<ApplicationInfo> getInstalledApplications() {
        List<ApplicationInfo> list;
        try {
            list = this.context.getPackageManager().getInstalledApplications(0);
        } catch (Exception e) {
            Logger.error(TAG, "", e);
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * Keeps only runnable apps whose package name equals one fixed literal (case-sensitive),
     * returned in a new list.
     */
    public ArrayList<AppInfo> getFilteredRunnableApps() {
        ArrayList<AppInfo> arrayList = new ArrayList<>();
        Iterator<AppInfo> it = this.runnableApps.iterator();
        while (it.hasNext()) {
            AppInfo next = it.next();
            if (next.getPackageName().equals("arcana.appspot")) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    public PackageInfo getPackageInfo(String packageName) {
        return getPackageInfoWithFlags(packageName, 0);
    }

    public PackageInfo getPackageInfoWithFlags(String packageName, int flags) {
        PackageInfo packageInfo;
        try {
            packageInfo = this.context.getPackageManager().getPackageInfo(packageName, flags);
        } catch (Exception e) {
            Logger.error(TAG, "", e);
            packageInfo = null;
        }
        return packageInfo;
    }

    public ArrayList<AppInfo> getRunnableApps() {
        synchronized (lock) {
            return this.runnableApps;
        }
    }

    public int getSelectedCount() {
        // Counts only published apps; entries still pending after loadApps are not counted.
        Iterator<AppInfo> it = this.allApps.iterator();
        int i = 0;
        while (it.hasNext()) {
            if (it.next().isSelected()) {
                i++;
            }
        }
        return i;
    }

    /**
     * This is the only place permissions are read; loadApps never loads them.
     */
    public void refreshApp(AppInfo appInfo) {
        initAppSignatures(appInfo);
        initAppPermissions(appInfo);
    }

    public void initialize(AppSortOrder appSortOrder, boolean forceReload, boolean sendProgress) {
        try {
            // initialized is set only after loadApps returns normally. If it throws, the flag
            // keeps its old value and the next unforced call may load again.
            if (this.initialized && !forceReload) {
                Logger.info(TAG, "===== ASAppManager ALREADY INITIALIZED =====");
            } else {
                Logger.info(TAG, "***** ASAppManager STARTS INITIALIZATION *****");
                loadApps(appSortOrder, sendProgress);
            }
            this.initialized = true;
        } catch (Exception e) {
            Logger.error(TAG, "Application loading ERROR:", e);
        }
    }

    /**
     * Returns on the first match, and an empty list gives false. Each candidate triggers a fresh
     * launch-intent query through isRunnable.
     */
    public boolean hasRunnableApp(ArrayList<AppInfo> apps, boolean includeUnselected) {
        Iterator<AppInfo> it = apps.iterator();
        while (it.hasNext()) {
            AppInfo next = it.next();
            if (isRunnable(next) && (next.isSelected() || includeUnselected)) {
                return true;
            }
        }
        return false;
    }

    public boolean isLaunchableIntent(Intent intent) {
        if (intent != null) {
            try {
                // A null or empty action ends in false either way. MAIN matches regardless of
                // case. Any other action needs the LAUNCHER category, and missing categories
                // throw, are logged, and give false.
                if (!StringUtils.isEmpty(intent.getAction())) {
                    if (!intent.getAction().equalsIgnoreCase("android.intent.action.MAIN")) {
                        if (!intent.getCategories().contains("android.intent.category.LAUNCHER")) {
                            return false;
                        }
                    }
                    return true;
                }
            } catch (Exception e) {
                Logger.verbose(TAG, "No action or categories in intenet");
            }
        }
        return false;
    }

    public boolean hasLaunchIntent(String packageName) {
        // getLaunchIntentForPackage returns null for a package with no launch entry, which
        // isLaunchableIntent treats as not launchable.
        return isLaunchableIntent(this.context.getPackageManager().getLaunchIntentForPackage(packageName));
    }
}
