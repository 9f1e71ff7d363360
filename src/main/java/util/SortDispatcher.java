package util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.appinfo.AppSortOrder;
import apps.AppInfo;

/**
 * Sorts app lists in place: by name, or by first install time or the APK file's last-modified
 * time, both newest first.
 */
public class SortDispatcher {
    private static final SortDispatcher instance = new SortDispatcher();

    public static SortDispatcher getInstance() {
        return instance;
    }

    public void sort(ArrayList<AppInfo> apps, AppSortOrder order) {
        Comparator<AppInfo> comparator;
        // A null order throws NullPointerException here.
        switch (order) {
            case ByFirstInstallTime:
                // Comparing b before a gives newest first; Long.compare avoids the overflow that
                // subtracting could hit.
                comparator = (a, b) -> Long.compare(b.getFirstInstallTime(), a.getFirstInstallTime());
                break;
            case ByLastModified:
                comparator = (a, b) -> Long.compare(b.getLastModified(), a.getLastModified());
                break;
            default:
                // ByName and any other order use AppInfo's natural order.
                comparator = AppInfo::compareTo;
                break;
        }
        // Sorts the caller's list itself. The sort is stable, so equal times keep their previous
        // order.
        Collections.sort(apps, comparator);
    }
}
