/*
 * Supplies the list of AppInfo that a caller shows or processes.
 */
package callbacks;

import java.util.ArrayList;

import apps.AppInfo;

public interface AppsSource {
    ArrayList<AppInfo> getApps();
}
