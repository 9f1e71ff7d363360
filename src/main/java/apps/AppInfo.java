/*
 * Holds one app's metadata: names, package and version, a set of common-name, organization, unit,
 * locality, state and country strings, permissions, install times, a selection flag and the
 * platform ApplicationInfo. Most members only read or write a field. isInstalledInternal and
 * isSystemApp derive their answers from the stored ApplicationInfo and return false while it is
 * unset. compareTo orders instances by name, ignoring case.
 */
package apps;

import android.content.pm.ApplicationInfo;

import modes.AppFilter;

/**
 * Plain holder for one app's metadata; the strings default to empty rather than null, while
 * permissions, filter and applicationInfo may be null.
 */
public class AppInfo {
    private String          name               = "";
    private String          packageName        = "";
    /**
     * Starts true, so an instance reports debuggable until setDebuggable(false) is called.
     */
    private boolean         debuggable         = true;
    private String          versionName        = "";
    private long            versionCode        = 0;
    private String          commonName         = "";
    private String          organization       = "";
    private String          organizationalUnit = "";
    private String          locality           = "";
    private String          state              = "";
    private String          country            = "";
    /**
     * Stays null until setPermissions is called, so callers of getPermissions must handle null.
     */
    private String[]        permissions        = null;
    private AppFilter       filter             = null;
    private long            firstInstallTime   = 0;
    private long            lastModified       = 0;
    private boolean         selected           = false;
    /**
     * Read by isInstalledInternal and isSystemApp; while it is null both return false.
     */
    private ApplicationInfo applicationInfo    = null;

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setOrganizationalUnit(String organizationalUnit) {
        this.organizationalUnit = organizationalUnit;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPermissions(String[] permissions) {
        // Keeps the caller's array reference, so later changes the caller makes to that array show
        // here.
        this.permissions = permissions;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setDebugCertificate(boolean debugCertificate) {

    }

    public void setState(String state) {
        this.state = state;
    }

    public void setUid(int uid) {

    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public boolean isInstalledInternal() {
        // Internal means the APK path in sourceDir begins with /data: a path such as
        // /data/app/x/base.apk gives true, and /system/app/x.apk gives false.
        return (applicationInfo != null && applicationInfo.sourceDir.startsWith(
                "/data"));
    }

    public int compareTo(AppInfo that) {
        // Compares labels case-insensitively, so "alpha" sorts before "Beta" although 'B' precedes
        // 'a' in raw char order. Both names must be non-null, which holds unless setName(null) was
        // called.
        return this.name.compareToIgnoreCase(that.name);
    }

    public AppFilter getFilter() {
        return filter;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public String getLocality() {
        return locality;
    }

    public String getCountry() {
        return country;
    }

    public long getFirstInstallTime() {
        return firstInstallTime;
    }

    public String getCommonName() {
        return commonName;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }

    public String getOrganization() {
        return organization;
    }

    public String getOrganizationalUnit() {
        return organizationalUnit;
    }

    public String getPackageName() {
        return packageName;
    }

    public String[] getPermissions() {
        // Returns the stored array itself, so a caller's edits change this object's permissions.
        return permissions;
    }

    public String getState() {
        return state;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public boolean isSystemApp() {
        // Checks only the FLAG_SYSTEM bit of the flags word; other bits set alongside it do not
        // affect the result.
        return (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setFilter(AppFilter filter) {
        this.filter = filter;
    }

    public void setApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {

    }

    public void setFirstInstallTime(long firstInstallTime) {
        this.firstInstallTime = firstInstallTime;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }


}
