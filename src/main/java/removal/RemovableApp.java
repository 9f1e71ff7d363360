package removal;

/**
 * A removed app whose leftover folders are looked for, and their size in MB.
 */
public class RemovableApp {
    private final String appName;
    private final String packageName;
    /**
     * Stays 0 until setTotalSize. It is in MB, kept as a float so fractions of a megabyte survive.
     */
    private float totalSize = 0;

    public RemovableApp(String appName, String packageName) {
        this.appName = appName;
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public float getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(float totalSize) {
        this.totalSize = totalSize;
    }
}
