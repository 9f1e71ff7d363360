package app.appinfo;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;

import apps.AppInfo;

import util.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Reads minSdkVersion and targetSdkVersion from an APK's binary manifest and formats its file
 * size.
 */
public class ApkManifestReader {
    private static final String TAG = ApkManifestReader.class.getSimpleName();
    /**
     * Default returned by getAttributeIntValue when an attribute cannot be read as an int.
     */
    public static int unsetValue = -1;

    public static class SdkInfo {
        public String apkSizeMb;
        public int minSdk;
        public int targetSdk;
    }

    // AssetManager.addAssetPath is hidden, so it is called via reflection
    private static int addAssetPath(File file, Object obj) {
        try {
            // Returns the asset cookie, or -1 when reflection fails. A -1 cookie is then passed on
            // to openXmlResourceParser, which will likely fail there.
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
            // A fresh AssetManager is built so only the given APK's assets are loaded, not the
            // caller's own resources.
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
        Object createAssetManager = createAssetManager();
        // The AssetManager is never closed here, so each call leaves one open.
        return ((AssetManager) createAssetManager).openXmlResourceParser(addAssetPath(file, createAssetManager), "AndroidManifest.xml");
    }

    @SuppressLint({"DefaultLocale"})
    private static SdkInfo parseSdkInfo(File file) {
        SdkInfo sdkInfo = new SdkInfo();
        XmlResourceParser openManifestParser = null;
        try {
            openManifestParser = openManifestParser(file);
            while (openManifestParser.next() != XmlResourceParser.END_DOCUMENT) {
                // Only uses-sdk attributes are read. A manifest without that tag leaves minSdk and
                // targetSdk at 0, not unsetValue.
                if (openManifestParser.getEventType() == XmlResourceParser.START_TAG && openManifestParser.getName().equals("uses-sdk")) {
                    for (int i = 0; i < openManifestParser.getAttributeCount(); i++) {
                        String attributeName = openManifestParser.getAttributeName(i);
                        char c = 65535;
                        // Hash-then-equals dispatch: c stays 65535 for any attribute that is not
                        // one of the three names, and that attribute is ignored.
                        int hashCode = attributeName.hashCode();
                        if (hashCode != -1312692432) {
                            if (hashCode != -433785391) {
                                if (hashCode == 1346695087 && attributeName.equals("targetSdkVersion")) {
                                    c = 1;
                                }
                            } else if (attributeName.equals("compileSdkVersion")) {
                                c = 2;
                            }
                        } else if (attributeName.equals("minSdkVersion")) {
                            c = 0;
                        }
                        if (c == 0) {
                            sdkInfo.minSdk = openManifestParser.getAttributeIntValue(i, unsetValue);
                        } else if (c == 1) {
                            sdkInfo.targetSdk = openManifestParser.getAttributeIntValue(i, unsetValue);
                        } else if (c == 2) {
                            // The compileSdkVersion value is read but discarded.
                            openManifestParser.getAttributeIntValue(i, unsetValue);
                        }
                    }
                }
            }
            // Decimal megabytes, for example 2,500,000 bytes gives "2.50". The result is
            // locale-independent only while the default locale uses '.' as the decimal mark.
            if (file.length() > 0) {
                sdkInfo.apkSizeMb = String.format("%.2f", Float.valueOf(((float) file.length()) / 1000000.0f));
            }
        } catch (Exception e) {
            Logger.error(TAG, "", e);
        } finally {
            if (openManifestParser != null)
                openManifestParser.close();
        }
        return sdkInfo;
    }

    public static SdkInfo getSdkInfo(AppInfo appInfo) {
        return parseSdkInfo(new File(appInfo.getApplicationInfo().sourceDir));
    }
}
