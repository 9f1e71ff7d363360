/*
 * Runs share and save actions for installed apps on an AsyncTask, keeping at most one task as
 * current per singleton. A public call builds a single-app or list task for the ShareType, cancels
 * the previous task and starts the new one. Its doInBackground switches on the type to copy APKs
 * into the backup root, write icon PNGs or build link text, then posts a chooser intent to the
 * main thread; disk saves only copy. Copy results travel through publishProgress to
 * onProgressUpdate, which logs them and optionally toasts them on the main thread. Tasks read the
 * helper's context at each use, so the context from the latest getInstance call is the one in
 * effect.
 */
package app.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ma.appspot.R;

import app.appinfo.AppListManager;
import app.storage.MediaBackup;
import apps.AppInfo;
import icons.IconLoader;
import toast.ToastHelper;
import util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

 /**
 * Common Share helper to perform Share activity and copy on disk, and so on
 *
 */
public class ApkShareHelper {

    private static final String TAG = ApkShareHelper.class.getSimpleName();
    /**
     * Single shared helper, created by the first getInstance call while holding LOCK.
     */
    private static ApkShareHelper instance = null;
    private static Object LOCK = new Object();
    /**
     * Replaced on every getInstance call; tasks read it through the outer instance, so even a
     * running task picks up the newer context.
     */
    private Context context = null;

    /**
     * Latest task started by shareApks or shareApp; only this one is cancelled when the next
     * starts.
     */
    private ShareTask task = null;

    private ApkShareHelper(Context context) {
        this.setContext(context);
    }

    public static ApkShareHelper getInstance(Context context) {
        // Creation and the context swap happen under one lock, so two callers cannot both
        // construct an instance.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ApkShareHelper(context);
            }
            instance.setContext(context);
        }
        return instance;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Perform share of apps or save the APKs
     *
     * @param apkList apps to be shared or saved, null is NOT allowed
     * @param type    share type. null values for type is NOT allowed
     */
    public void shareApks(ArrayList<AppInfo> apkList, ShareType type) {
        // cancel(false) does not interrupt the old task: a doInBackground already running still
        // finishes its copy or share, but its later progress reports are no longer delivered.
        if (task != null) {
            task.cancel(false);
        }
        task = null;

        task = new ArrayShareTask(apkList, type);
        // execute() runs doInBackground on a worker thread; AsyncTask expects this call to come
        // from the main thread.
        task.execute();
    }

    /**
     * Perform share of a single app or save its APK
     *
     * @param apk  applicaion info
     * @param type share type. null values for type is NOT allowed
     */
    public void shareApp(AppInfo apk, ShareType type) {
        // Same cancel-and-replace sequence as shareApks, with a task that acts on one app.
        if (task != null) {
            task.cancel(false);
        }
        task = null;

        task = new SingleShareTask(apk, type);
        task.execute();
    }

    /**
     * Task will be performed in background thread. {@link AsyncTask}
     */
    abstract class ShareTask extends AsyncTask<Void, Object, Void> {

        @Override
        protected void onProgressUpdate(Object... values) {
            // The only publishProgress call is in copyApkTo, which packs (AppInfo, error flag,
            // toast flag); the casts rely on that order.
            onSaveResult((AppInfo) values[0], (Integer) values[1], (Integer) values[2]);
        }

        /**
         * Get {@link Uri} to the apk
         *
         * @param apk application
         * @return {@link Uri} for current app
         */
        protected Uri getShareUri(AppInfo apk) {
            // Copies the APK into the backup root with toast 0, so the copy result is only logged,
            // and wraps the copied file in a shareable Uri.
            return getFileUri(copyApkTo(apk, 0));
        }

        /**
         * Get a content {@link Uri} of a file under the backup root, through the FileProvider
         */
        private Uri getFileUri(File sharedFile) {
            Uri uri;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(ApkShareHelper.this.context, ApkShareHelper.this.context.getString(R.string.file_provider_authority), sharedFile);
            } else {
                uri = Uri.fromFile(sharedFile);
            }

            return uri;
        }

        /**
         * Runs on the main thread. An error of 1 logs a failure and anything else logs a success;
         * a toast appears only when toast is 1. Example: a list save of three selected apps shows
         * three toasts, one per copy.
         */
        private void onSaveResult(AppInfo apk, Integer error, Integer toast) {
            if (error == 1) {
                Logger.error(TAG, "Save on Disk " + apk.getName() + " APK FAIL!!!");
                if (toast == 1) {
                    ToastHelper.getInstance(ApkShareHelper.this.context).show(apk.getName() + " " + ApkShareHelper.this.context.getString(R.string.apk_copy_fail_txt), Toast.LENGTH_LONG);
                }
            } else {
                Logger.info(TAG, apk.getName() + " APK SAVED on Disk SUCCESS");
                if (toast == 1) {
                    ToastHelper.getInstance(ApkShareHelper.this.context).show(apk.getName() + " " + ApkShareHelper.this.context.getString(R.string.apk_copy_success_txt), Toast.LENGTH_LONG);
                }
            }
        }

        /**
         * copies apk file to a common location just before sending it out
         *
         * @param apk application
         * @param toast 1 to activate toast
         */
        protected File copyApkTo(AppInfo apk, int toast) {
            File outDir = new File(MediaBackup.getInstance().getBackupRoot(ApkShareHelper.this.context));
            int error = 0;
            try {
                // A directory that mkdirs cannot create only marks error 1 and does not stop the
                // method; the source check and copy below still run.
                if (!outDir.isDirectory() && !outDir.mkdirs()) {
                    throw new IOException(outDir + " could not be created");
                }
            } catch (IOException e) {
                Logger.error(TAG, "", e);
                error = 1;
            }
            // sourceDir is the installed APK's path; when that file does not exist nothing is
            // copied, outFile stays null and error is 1.
            File inFile = new File(apk.getApplicationInfo().sourceDir);
            File outFile = null;
            if (inFile.exists()) {
                outFile = MediaBackup.getInstance().copyToDirectory(inFile, outDir);
            } else {
                error = 1;
            }
            // Hands (apk, error, toast) to onProgressUpdate on the main thread, which is where the
            // result is logged and toasted.
            publishProgress(apk, error, toast);
            return outFile;
        }

        protected void startIntent(final Intent intent) {
            // doInBackground runs off the main thread, so the activity start is posted to the main
            // looper. An exception there, such as no activity handling the chooser, is only
            // logged.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ApkShareHelper.this.context.startActivity(intent);
                    } catch (Exception e) {
                        Logger.error(TAG, "", e);
                    }
                }
            });
        }

        /**
         * Shares a single APK using a SEND_MULTIPLE intent, e.g. gmail, inbox etc.
         *
         * @param apk application
         */
        protected void shareSingleApkVia(AppInfo apk) {
            try {
                Uri uri = getShareUri(apk);
                ArrayList<Uri> uris = new ArrayList<Uri>();
                uris.add(uri);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // The single Uri travels as a one-element list because SEND_MULTIPLE reads
                // EXTRA_STREAM as a list.
                shareIntent.setType("application/vnd.android.package-archive");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                        ApkShareHelper.this.context.getString(R.string.app_name) + ": " + apk.getName());
                // The text links this app's own package, read from the context, not the package
                // being shared.
                shareIntent.putExtra(Intent.EXTRA_TEXT, ApkShareHelper.this.context.getString(R.string.goole_play_url_txt) + ApkShareHelper.this.context.getPackageName());
                // grant read and write access to the receiver
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Intent chooserIntent = Intent.createChooser(shareIntent, ApkShareHelper.this.context.getString(R.string.share_txt));
                // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // grant read and write access to the receiver
                chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startIntent(chooserIntent);
            } catch (Exception e) {
                // Any failure, including a FileProvider rejection, shows a general error toast and
                // no chooser.
                Logger.error(TAG, "", e);
                ToastHelper.getInstance(ApkShareHelper.this.context).show(ApkShareHelper.this.context.getString(R.string.general_error),
                        Toast.LENGTH_LONG);
            }
        }

        protected void shareSingleIcon(AppInfo apk) {
            // Wraps the one app in a list so the single and list paths share shareIcons.
            shareIcons(Collections.singletonList(apk));
        }

        protected void shareArrayIcons(ArrayList<AppInfo> apkList) {
            ArrayList<AppInfo> selected = new ArrayList<AppInfo>();
            // Only apps flagged selected are kept; an empty selection still opens a chooser with
            // no images.
            for (AppInfo apk : apkList) {
                if (apk.isSelected()) {
                    selected.add(apk);
                }
            }
            shareIcons(selected);
        }

        /**
         * Saves each app's icon as a PNG under the backup root and shares them using a
         * SEND_MULTIPLE intent
         *
         * @param apkList applications
         */
        private void shareIcons(List<AppInfo> apkList) {
            try {
                StringBuilder extraSubject = new StringBuilder(ApkShareHelper.this.context.getString(R.string.app_name) + ": ");
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (AppInfo apk : apkList) {
                    // Each icon is written as <package>.png in the backup root, overwriting any
                    // earlier file of that name. If the directory is missing, FileOutputStream
                    // throws and the catch below shows a general error.
                    File iconFile = new File(MediaBackup.getInstance().getBackupRoot(ApkShareHelper.this.context), apk.getPackageName() + ".png");
                    FileOutputStream out = new FileOutputStream(iconFile);
                    try {
                        // PNG is lossless, so the quality of 100 is ignored. The stream is closed
                        // in finally even when loading or compressing throws.
                        IconLoader.loadIcon(ApkShareHelper.this.context, apk).compress(Bitmap.CompressFormat.PNG, 100, out);
                    } finally {
                        out.close();
                    }
                    uris.add(getFileUri(iconFile));
                    // For two apps Foo and Bar the subject becomes "<app_name>: Foo; Bar; ",
                    // keeping the trailing separator.
                    extraSubject.append(apk.getName());
                    extraSubject.append("; ");
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("image/png");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, extraSubject.toString());
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooserIntent = Intent.createChooser(shareIntent, ApkShareHelper.this.context.getString(R.string.share_txt));
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startIntent(chooserIntent);
            } catch (Exception e) {
                // A failure on any icon aborts the whole share; icon files already written stay in
                // the backup root.
                Logger.error(TAG, "", e);
                ToastHelper.getInstance(ApkShareHelper.this.context).show(ApkShareHelper.this.context.getString(R.string.general_error),
                        Toast.LENGTH_LONG);
            }
        }

        /**
         * Shares the Google Play link of a single app using a SEND intent
         *
         * @param apk application
         */
        protected void shareSingleAppLink(AppInfo apk) {
            try {
                String extraSubject = ApkShareHelper.this.context.getString(R.string.app_name) + ": " + apk.getName();
                // The package name follows the store URL here, and the line ends with CRLF.
                String extraText = ApkShareHelper.this.context.getString(R.string.goole_play_url_txt) + apk.getPackageName() + "\r\n";
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, extraSubject);
                shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                Intent chooserIntent = Intent.createChooser(shareIntent, ApkShareHelper.this.context.getString(R.string.share_txt));
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent(chooserIntent);
            } catch (Exception e) {
                Logger.error(TAG, "", e);
                ToastHelper.getInstance(ApkShareHelper.this.context).show(apk.getName() + " " + ApkShareHelper.this.context.getString(R.string.general_error),
                        Toast.LENGTH_LONG);
            }

        }

        /**
         * Shares the Google Play links of multiple apps using a SEND intent
         *
         * @param apkList array if apps
         */
        protected void shareAppsLink(ArrayList<AppInfo> apkList) {
            try {
                // Set when a selected app fails isRunnable. Such apps are left out of the text and
                // reported by a single toast after the chooser is posted.
                boolean showToast = false;
                StringBuilder extraSubject = new StringBuilder(ApkShareHelper.this.context.getString(R.string.share_app_url_subject) + ": \n");
                StringBuilder extraText = new StringBuilder();
                // Example: three selected apps with one not runnable give two URL lines, each
                // ending in CRLF, two names in the subject, and the toast.
                for (AppInfo apk : apkList) {
                    if (apk.isSelected()) {
                        if (AppListManager.getInstance(ApkShareHelper.this.context).isRunnable(apk)) {
                            extraText.append(ApkShareHelper.this.context.getString(R.string.goole_play_url_txt));
                            extraText.append(apk.getPackageName());
                            extraText.append("\r\n");
                            extraSubject.append(apk.getName());
                            extraSubject.append("; ");
                        } else {
                            showToast = true;
                        }
                    }
                }
                // The chooser opens even when no app qualified, with empty text.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, extraSubject.toString());
                shareIntent.putExtra(Intent.EXTRA_TEXT, extraText.toString());
                Intent chooserIntent = Intent.createChooser(shareIntent, ApkShareHelper.this.context.getString(R.string.share_txt));
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent(chooserIntent);
                if (showToast) {
                    ToastHelper.getInstance(ApkShareHelper.this.context).show(
                            ApkShareHelper.this.context.getString(R.string.some_apps_not_in_market_txt), Toast.LENGTH_LONG);
                }
            } catch (Exception e) {
                Logger.error(TAG, "", e);
                ToastHelper.getInstance(ApkShareHelper.this.context).show(
                        ApkShareHelper.this.context.getString(R.string.general_error), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Customize {@link ShareTask} to perform only single item operation
     */
    class SingleShareTask extends ShareTask {
        private AppInfo apk = null;
        private ShareType type = null;

        public SingleShareTask(AppInfo apk, ShareType type) {
            this.apk = apk;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Handles only the Single types; a list type matches no case and the task ends without
            // doing anything. A null type throws NullPointerException at the switch.
            switch (type) {
                case ShareSingleApkVia:
                    shareSingleApkVia(apk);
                    break;
                case ShareSingleApkOnDisk:
                    // Toast 1 lets the user see the copy result.
                    saveApkOnDisk(apk, 1);
                    break;
                case ShareSingleAppGooglePlayLink:
                    shareSingleAppLink(apk);
                    break;
                case ShareSingleAppIcon:
                    shareSingleIcon(apk);
                    break;
            }
            return null;
        }

        /**
         * Saves one APK to disk
         *
         * @param apk application
         */
        protected void saveApkOnDisk(AppInfo apk, int toast) {
            copyApkTo(apk, toast);
        }
    }

    /**
     * Customize {@link ShareTask} to perform operation on multiple apps
     */
    class ArrayShareTask extends ShareTask {
        private ArrayList<AppInfo> apks = null;
        private ShareType type = null;

        public ArrayShareTask(ArrayList<AppInfo> apks, ShareType type) {
            this.apks = apks;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Handles only the list types; a Single type matches no case and nothing happens. Each
            // handler filters the list to selected apps itself.
            switch (type) {
                case ShareArrayOfApksVia:
                    shareApksVia(apks);
                    break;
                case ShareArrayOfApksDisk:
                    // Toast 1 gives one toast for each selected app copied.
                    saveApksToDisk(apks, 1);
                    break;
                 case ShareArrayOfAppsAppGooglePlayLink:
                     shareAppsLink(apks);
                     break;
                case ShareArrayOfAppIcons:
                    shareArrayIcons(apks);
                    break;
            }
            return null;
        }

        /**
         * Saves multiple APK to disk
         *
         * @param apkList all applications
         */
        protected void saveApksToDisk(ArrayList<AppInfo> apkList, int toast) {
            // Unselected apps are skipped, and the copies run one after another on this worker
            // thread.
            for (AppInfo apk : apkList) {
                if (apk.isSelected()) {
                    copyApkTo(apk, toast);
                }
            }

        }


        /**
         * Shares the selected APKs using a SEND_MULTIPLE intent
         *
         * @param apkList applications
         */
        protected void shareApksVia(ArrayList<AppInfo> apkList) {
            try {
                StringBuilder extraSubject = new StringBuilder(ApkShareHelper.this.context.getString(R.string.app_name) + ": ");

                ArrayList<Uri> uris = new ArrayList<Uri>();

                for (AppInfo apk : apkList) {
                    if (apk.isSelected()) {

                        // Each selected APK is copied before its Uri is added, so this loop does
                        // the disk work for the whole share. An exception from any copy aborts the
                        // share through the catch below.
                        uris.add(getShareUri(apk));
                        extraSubject.append(apk.getName());
                        extraSubject.append("; ");
                    }
                }

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("application/vnd.android.package-archive");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, extraSubject.toString());
                // As in the single path, the text links this app's own package.
                shareIntent.putExtra(Intent.EXTRA_TEXT, ApkShareHelper.this.context.getString(R.string.goole_play_url_txt) + ApkShareHelper.this.context.getPackageName());

                Intent chooserIntent = Intent.createChooser(shareIntent, ApkShareHelper.this.context.getString(R.string.share_txt));
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startIntent(chooserIntent);
            } catch (Exception e) {
                Logger.error(TAG, "", e);
                ToastHelper.getInstance(ApkShareHelper.this.context).show(ApkShareHelper.this.context.getString(R.string.general_error),
                        Toast.LENGTH_LONG);
            }
        }
    }
}
