/*
 * Copies media files (those whose path extension maps to an image, audio or video MIME type) from
 * a source tree into a folder under a backup root in the public Downloads directory. Subfolders
 * are flattened: every copied file lands directly in the destination folder, and name clashes get
 * an "(n)" prefix. Other helpers find directories by name, sum directory sizes, delete trees, and
 * save, load or delete PNG bitmaps in app-private directories. One lazily created instance caches
 * the backup root on the first getBackupRoot call, and backupMediaFilesFrom and
 * collectMatchingDirs both use it.
 */
package app.storage;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.ma.appspot.R;

import util.Logger;
import util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class MediaBackup {
    private static final String LOG_TAG = MediaBackup.class.getSimpleName();
    /**
     * Single shared instance; lock guards its lazy creation in getInstance.
     */
    private static MediaBackup instance;
    private static Object lock = new Object();
    /**
     * Null until getBackupRoot fills it and never recomputed after that, so a value set from
     * outside replaces the default root.
     */
    public String backupRoot = null;

    private MediaBackup() {
    }

    public static MediaBackup getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new MediaBackup();
            }
        }
        return instance;
    }

    /**
     * The extension after the last dot is looked up in the platform MIME table; an unknown
     * extension yields null.
     */
    public static String getMimeType(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getMimeTypeFromExtension(extension);
        }
        return null;
    }

    /**
     * Matches on MIME family: "clip.mp4" gives "video/mp4" and passes, while "notes.txt" gives
     * "text/plain" and fails. A path with no MIME type fails too.
     */
    private boolean isMediaFile(File fl) {
        String mimeType = MediaBackup.getMimeType(fl.getAbsolutePath());
        if(StringUtils.isEmpty(mimeType)) {
            return false;
        }
        if(mimeType.contains("image/") ||
                mimeType.contains("audio/") ||
                mimeType.contains("video/")
        ) {
            return true;
        }
        return false;
    }

    /**
     * Copies src into directory dst under the first free name and returns that target, even if the
     * copy logged an error. Example: with "a.jpg" and "(1)a.jpg" already present, "(2)a.jpg" is
     * used.
     */
    private File copyWithUniqueName(File src, File dst) {
        String postfix;
        File dstFile  = new File(dst.getAbsoluteFile() + "/" + src.getName());
        // prefix the name with "(n)" until no file of that name exists
        for(int i = 1; dstFile.exists(); i ++) {
            postfix = "(" + i + ")";
            dstFile = new File(dst.getAbsoluteFile() + "/" + postfix + src.getName());
        }
        copyFileChannels(src, dstFile);
        return dstFile;
    }

    /**
     * dstFolder is taken relative to the backup root, so "Camera" becomes root + "/Camera". Empty
     * names or a missing source make this a no-op; failures are logged, not thrown.
     */
    public void backupMediaFilesFrom(Context context, String srcFolder, String dstFolder) {
        if (!StringUtils.isEmpty(srcFolder) &&
                !StringUtils.isEmpty(dstFolder)) {
            dstFolder = getBackupRoot(context) + "/" + dstFolder;
            File dstRoot = new File(dstFolder);
            File srcRoot = new File(srcFolder);
            if (!srcRoot.exists()) {
                return;
            }
            try {
                boolean success = true;
                if (!dstRoot.exists()) {
                    success = dstRoot.mkdirs();
                }
                if (!success) {
                    Logger.warn(LOG_TAG, "FAILED to create Destination: " + dstFolder);
                } else {
                    // Each top-level entry gets the same dstRoot, so nested media ends up flat in
                    // one folder.
                    File[] entries = srcRoot.listFiles();
                    if (null != entries) {
                        for (File tmp : entries) {
                            backupMediaRecursive(tmp, dstRoot);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception stops the remaining entries; files already copied stay in place.
                Logger.error(LOG_TAG, "backupMediaFilesFrom()", e);
            }
        }
    }

    /**
     * Copies every file under src, whatever its type, flat into dst. Only a plain-file src returns
     * the copied File; a directory or null src gives null.
     */
    public File copyToDirectory(File src, File dst) {
        if (null != src) {
            if (!src.isDirectory()) {
                return copyWithUniqueName(src, dst);
            } else if (null != src.listFiles()) {
                for (File child : src.listFiles()) {
                    copyToDirectory(child, dst);
                }
            }
        }
        return null;
    }

    /**
     * Same walk as copyToDirectory, but copies only files that pass isMediaFile; dst must already
     * exist.
     */
    public void backupMediaRecursive(File src, File dst) {
        if (null != src) {
            if (src.isDirectory()) {
                if (null != src.listFiles()) {
                    for (File fl : src.listFiles()) {
                        backupMediaRecursive(fl, dst);
                    }
                }
            } else if (isMediaFile(src)) {
                copyWithUniqueName(src, dst);
            }
        }
    }

    /**
     * Creates or overwrites copyTo in one channel transfer. Errors are logged and swallowed, so
     * callers cannot tell a failed copy from a good one.
     */
    private void copyFileChannels(File src, File copyTo) {
        FileChannel inStream = null, outStream = null;
        Logger.debug(LOG_TAG, "BACKUP " + src.getAbsolutePath() + " to " + copyTo.getAbsolutePath());
        try {
            inStream = new FileInputStream(src).getChannel();
            outStream = new FileOutputStream(copyTo).getChannel();
            outStream.transferFrom(inStream, 0, inStream.size());
        }catch (Exception ex) {
            Logger.error(LOG_TAG, "EXCEPTION: while backup " + src.getAbsolutePath() + " to " + copyTo.getAbsolutePath(), ex);
        }
        finally {

            try {
                if(null != inStream) {
                    inStream.close();
                }
                if(null != outStream) {
                    outStream.close();
                }
            }
            catch (Exception ex) {
                Logger.error(LOG_TAG, "copyFileUsingFileChannels()", ex);
            }

        }
    }

    /**
     * Returns whether fileOrDirectory itself was deleted. It is false if the path did not exist,
     * or if a child survived and kept the directory non-empty.
     */
    public boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            File[] chlds = fileOrDirectory.listFiles();
            // A null listing means a plain file or an unreadable directory; it is deleted as is.
            if (chlds == null) {
                return fileOrDirectory.delete();
            }
            for (File child : chlds) {
                if (child.isDirectory()) {
                    deleteRecursive(child);
                } else {
                    child.delete();
                }
            }
        }
        return fileOrDirectory.delete();
    }


    /** Deletes a bitmap from internal storage */
    public String deleteImageFromInternalStorage(Context ctx, String dirName, String imageName) {
        // getDir creates the private directory if it is missing; its path is returned whether or
        // not a file was deleted.
        ContextWrapper cw = new ContextWrapper(ctx.getApplicationContext());
        File directory = cw.getDir(dirName, Context.MODE_PRIVATE);
        File file = new File(directory,imageName);
        try {
            if(file.exists()) {
                file.delete();
            }
        } catch (Exception ex){
            Logger.error(LOG_TAG, "deleteImageFromInternalStorage()", ex);
        }
        return directory.getAbsolutePath();
    }

    /**
     * Sums the byte lengths of regular files under dir: a 100-byte a.txt plus a 50-byte sub/b.txt
     * gives 150. A null or unlistable dir counts as 0.
     */
    public long getDirectorySize(File dir) {
        long size = 0;
        if (dir != null && dir.listFiles()!=null) {
            for (File file : dir.listFiles()) {
                if (file != null && file.isFile()) {
                    size += file.length();
                }
                else {
                    size += getDirectorySize(file);
                }
            }
        }
        return size;
    }


    /**
     * The root is the public Downloads directory + "/" + the folder name from resources. It is
     * cached even when mkdirs fails, so creation is tried only once.
     */
    public String getBackupRoot(Context context) {
        if(null == this.backupRoot) {
            this.backupRoot = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS) + "/" + context.getString( R.string.backup_root_folder_name_txt);
            File rootDir = new File(this.backupRoot);
            if(!rootDir.exists()) {
                boolean success = rootDir.mkdirs();
                if(!success) {
                    Logger.warn(LOG_TAG, "###################\n" + this.backupRoot + " Creation FAILED!\n###################");
                }
                else {
                    Logger.info(LOG_TAG, this.backupRoot + " is CREATED!");
                }
            }
        }
        return this.backupRoot;
    }

    /**
     * Records each directory whose lowercased name equals key or contains value, mapping absolute
     * path to name; matched directories are not searched further. Example with key "dcim" and
     * value "camera": "DCIM" and "OldCameraShots" are added, while "Pictures" is descended into.
     * Files are ignored.
     */
    public void collectMatchingDirs(Context context, File dir, String key, String value, HashMap<String, String> list) {
        if (!StringUtils.isEmpty(key) &&
                !StringUtils.isEmpty(value)) {
            key = key.toLowerCase();
            value = value.toLowerCase();
            try {
                File listFile[] = dir.listFiles();
                if (listFile == null) {
                    return;
                }
                for (File fl : listFile) {
                    String flPath = fl.getAbsolutePath();
                    flPath = flPath.toLowerCase();
                    // Skips paths under the backup root, compared case-insensitively, so earlier
                    // backups are not collected; this call may also create the root.
                    if (flPath.contains(this.getBackupRoot(context).toLowerCase())) {
                        continue;
                    }
                    if (fl.isDirectory()) {
                        String flName = fl.getName().toLowerCase();
                        if (!flName.equals(key) && !flName.contains(value)) {
                            collectMatchingDirs(context, fl, key, value, list);
                        } else {
                            Logger.warn(LOG_TAG, "ADDED key-path: " + fl.getAbsolutePath() + " value-name: " + fl.getName());
                            list.put(fl.getAbsolutePath(), fl.getName());
                        }
                    }
                }
            } catch (Exception e) {
                // Each recursion level has its own catch, so an error ends only that level's walk.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the file is absent, cannot be opened, or does not decode as an image.
     */
    public Bitmap loadBitmap(Context ctx, String dirName, String imageName) {
        Bitmap b = null;
        ContextWrapper cw = new ContextWrapper(ctx.getApplicationContext());
        File directory = cw.getDir(dirName, Context.MODE_PRIVATE);
        try {
            File file = new File(directory,imageName);
            if(file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                b = BitmapFactory.decodeStream(fis);
                fis.close();
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return b;
    }

    /**
     * Replaces any existing file with a PNG and returns the directory path even if writing failed;
     * errors are printed, not thrown.
     */
    public String saveBitmap(Context ctx, Bitmap bmp, String dirName, String imageName) {
        FileOutputStream fos;
        ContextWrapper cw = new ContextWrapper(ctx.getApplicationContext());
        File directory = cw.getDir(dirName, Context.MODE_PRIVATE);
        File f = new File(directory, imageName);
        try {
            fos = new FileOutputStream(f);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return directory.getAbsolutePath();
    }

}
