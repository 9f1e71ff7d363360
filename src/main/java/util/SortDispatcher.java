package util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.appinfo.AppSortOrder;
import apps.AppInfo;

/**
 * Sorts app lists in place. AppInfo keeps the first install time in lastUpdateTime and the APK
 * file's last-modified time in dataSize; both times sort newest first.
 */
public class SortDispatcher {
    private static final SortDispatcher instance = new SortDispatcher();

    public static SortDispatcher getInstance() {
        return instance;
    }

    public void sort(ArrayList<AppInfo> apps, AppSortOrder order) {
        Comparator<AppInfo> comparator;
        switch (order) {
            case ByFirstInstallTime:
                comparator = (a, b) -> Long.compare(b.getLastUpdateTime(), a.getLastUpdateTime());
                break;
            case ByLastModified:
                comparator = (a, b) -> Long.compare(b.getDataSize(), a.getDataSize());
                break;
            default:
                comparator = AppInfo::compareTo;
                break;
        }
        Collections.sort(apps, comparator);
    }
}
