/*
 * Sort keys passed through AppListManager to SortDispatcher when ordering the app lists.
 */
package app.appinfo;

public enum AppSortOrder {
    ByName,
    ByFirstInstallTime,
    ByLastModified
}
