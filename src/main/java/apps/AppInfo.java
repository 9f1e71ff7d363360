package apps;

import android.content.pm.ApplicationInfo;

import modes.AppFilter;

/**
 * Plain holder for one app's metadata; the strings default to empty rather than null, while
 * permissions, signature and applicationInfo may be null.
 */
public class AppInfo {
    private String          name            = "";
    private String          label           = "";
    private boolean         enabled         = true;
    private String          summary         = "";
    private long            installTime     = 0;
    private String          url             = "";
    private String          iconUrl         = "";
    private String          bannerUrl       = "";
    private String          description     = "";
    private String          developer       = "";
    private String          category        = "";
    private String[]        permissions     = null;
    private AppFilter       signature       = null;
    private long            lastUpdateTime  = 0;
    private long            dataSize        = 0;
    private boolean         selected        = false;
    private ApplicationInfo applicationInfo = null;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDataSize(long dataSize) {
        this.dataSize = dataSize;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Setters with empty bodies: the value is discarded and no getter exists.
     */
    public void setAutoUpdate(boolean autoUpdate) {

    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public void setVersionCode(int versionCode) {

    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * False when no ApplicationInfo is set; otherwise only a sourceDir under /data counts as
     * internal.
     */
    public boolean isInstalledInternal() {
        return (applicationInfo != null && applicationInfo.sourceDir.startsWith(
                "/data"));
    }

    /**
     * Case-insensitive by name only, so "Maps" and "maps" compare equal; AppInfo does not declare
     * Comparable, so this is not used by natural sorting.
     */
    public int compareTo(AppInfo that) {
        return this.name.compareToIgnoreCase(that.name);
    }

    public AppFilter getSignature() {
        return signature;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getDataSize() {
        return dataSize;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Returns the stored array itself, so a caller's changes are visible here.
     */
    public String[] getPermissions() {
        return permissions;
    }

    public String getDeveloper() {
        return developer;
    }

    public long getInstallTime() {
        return installTime;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * False when applicationInfo is unset, even for a real system app.
     */
    public boolean isSystemApp() {
        return (applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSignature(AppFilter signature) {
        this.signature = signature;
    }

    public void setApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setReserved(String reserved) {

    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setUrl(String url) {
        this.url = url;
    }


}
