/*
 * Names the eight share and save actions; Single values drive SingleShareTask and Array values
 * drive ArrayShareTask.
 */
package app.share;

/**
 * Possible share actions
 *
 * */
public enum ShareType {
    ShareSingleApkVia,
    ShareArrayOfApksVia,
    ShareSingleApkOnDisk,
    ShareArrayOfApksDisk,
    ShareSingleAppGooglePlayLink,
    ShareArrayOfAppsAppGooglePlayLink,
    ShareSingleAppIcon,
    ShareArrayOfAppIcons

}
