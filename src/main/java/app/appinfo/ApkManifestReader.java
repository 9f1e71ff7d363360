/*
 * Reads an installed app's minimum and target SDK levels from the binary AndroidManifest.xml
 * inside its APK, and reports the APK size in megabytes. getSdkInfo takes the path from
 * ApplicationInfo. parseSdkInfo then opens a resource parser through a reflectively created
 * AssetManager that has the APK added, and scans every event for uses-sdk tags. Failures are
 * logged and yield a partly filled SdkInfo instead of an exception.
 */
package app.appinfo;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;

import apps.AppInfo;

import util.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class ApkManifestReader {
    private static final String TAG = ApkManifestReader.class.getSimpleName();
    /**
     * Default that getAttributeIntValue returns when a uses-sdk attribute has no integer value.
     */
    public static int unsetValue = -1;

    /**
     * minSdk and targetSdk stay 0 when no uses-sdk tag is found; apkSizeMb stays null when the
     * file is empty or parsing fails first.
     */
    public static class SdkInfo {
        public String apkSizeMb;
        public int minSdk;
        public int targetSdk;
    }

    // AssetManager.addAssetPath is hidden, so it is called via reflection
    private static int addAssetPath(File file, Object obj) {
        try {
            // The returned int is the cookie that openXmlResourceParser needs; any failure,
            // including a null manager, gives -1.
            return ((Integer) obj.getClass().getMethod("addAssetPath", String.class).invoke(obj, file.getAbsolutePath())).intValue();
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            Logger.error(TAG, "", e);
            return -1;
        } catch (Exception e2) {
            Logger.error(TAG, "", e2);
            return -1;
        }
    }

    private static Object createAssetManager() {
        try {
            return Class.forName("android.content.res.AssetManager").newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            Logger.error(TAG, "", e);
            return null;
        } catch (Exception e2) {
            Logger.error(TAG, "", e2);
            return null;
        }
    }

    private static XmlResourceParser openManifestParser(File file) throws IOException {
        Object assetManager = createAssetManager();
        // A null from createAssetManager makes this call throw, and parseSdkInfo catches and logs
        // it.
        return ((AssetManager) assetManager).openXmlResourceParser(addAssetPath(file, assetManager), "AndroidManifest.xml");
    }

    @SuppressLint({"DefaultLocale"})
    private static SdkInfo parseSdkInfo(File file) {
        SdkInfo sdkInfo = new SdkInfo();
        XmlResourceParser parser = null;
        try {
            parser = openManifestParser(file);
            // Repeated uses-sdk tags overwrite earlier values.
            while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG && parser.getName().equals("uses-sdk")) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        String attributeName = parser.getAttributeName(i);
                        // Any attribute that is not one of the three names is ignored.
                        switch (attributeName) {
                            case "minSdkVersion":
                                sdkInfo.minSdk = parser.getAttributeIntValue(i, unsetValue);
                                break;
                            case "targetSdkVersion":
                                sdkInfo.targetSdk = parser.getAttributeIntValue(i, unsetValue);
                                break;
                            case "compileSdkVersion":
                                parser.getAttributeIntValue(i, unsetValue);
                                break;
                        }
                    }
                }
            }
            if (file.length() > 0) {
                // Decimal megabytes: 12,345,678 bytes / 1,000,000 formats as "12.35", with the
                // default locale choosing the decimal separator.
                sdkInfo.apkSizeMb = String.format("%.2f", Float.valueOf(((float) file.length()) / 1000000.0f));
            }
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        } finally {
            if (parser != null)
                parser.close();
        }
        return sdkInfo;
    }

    public static SdkInfo getSdkInfo(AppInfo appInfo) {
        // sourceDir is the base APK, so only that file's manifest and length are read.
        return parseSdkInfo(new File(appInfo.getApplicationInfo().sourceDir));
    }
}
