/*
 * Builds real APKs with aapt, installs them with a signing certificate, flags and requested
 * permissions, then opens each app's details screen by tapping its row on the All tab and checks
 * the fields it shows. Subject fields come from the certificate, dates from the install time and
 * the APK file's modification time, and SDK levels and size from reading the APK in the
 * background, which is why those checks wait. The same details screen is reused when another app
 * is opened, so the tests also check that its collapsed, expanded and hidden states reset between
 * apps.
 */
package arcana.appspot;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ma.appspot.R;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import app.fragments.AllAppsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailsTest extends AppTestBase {
    // Made with keytool: CN=Jane Doe, OU=Mobile, O=Example Org, L=Springfield, ST=Oregon, C=DE
    private static final String FULL_CERT =
            "MIICfDCCAeWgAwIBAgIINdB7yf1XsU0wDQYJKoZIhvcNAQELBQAwbjELMAkGA1UEBhMCREUxDzA"
            + "NBgNVBAgTBk9yZWdvbjEUMBIGA1UEBxMLU3ByaW5nZmllbGQxFDASBgNVBAoTC0V4YW1wbGUgT3"
            + "JnMQ8wDQYDVQQLEwZNb2JpbGUxETAPBgNVBAMTCEphbmUgRG9lMCAXDTI2MTIxMjIxMzUyOFoYD"
            + "zIwNTEwODAzMjEzNTI4WjBuMQswCQYDVQQGEwJERTEPMA0GA1UECBMGT3JlZ29uMRQwEgYDVQQH"
            + "EwtTcHJpbmdmaWVsZDEUMBIGA1UEChMLRXhhbXBsZSBPcmcxDzANBgNVBAsTBk1vYmlsZTERMA8"
            + "GA1UEAxMISmFuZSBEb2UwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBALYyJg6/aQpN/7Zdf"
            + "W+X/eGDV7MOp1Z2PHqcdKomAowmkfevDYfQQMlOnchzNfkU5X1L7qXGUGTZL7GkNv3/QMc0lscQ"
            + "bKEe83UPbm9U9o9O9t7Y/Zh1Vad2rbSjdq+CMJPAkhwP8UMWH02X5TU0dJWhuRHm7S53p9xMkv1"
            + "1lGrfAgMBAAGjITAfMB0GA1UdDgQWBBSe26iBgrIyxQfNrn8+LgBIveqfrzANBgkqhkiG9w0BAQ"
            + "sFAAOBgQBugmKuIgweQtdlXPNZAqJielidJtSoOnHnQsDv0ZNmIhbxkYGT0stF6vyz5vKNlBkkh"
            + "oBku5vp8qZtV8+kj4uplOjZfN3/b1pEATGBmBQ3GJqQazXgio1cf1MtWkFUVgsZejlHksQLWxbM"
            + "NQWovFZQ4p8U63UUoMQyh8r7W/7C7A==";
    // CN=Solo Dev, C=FR
    private static final String SHORT_CERT =
            "MIIB4DCCAUmgAwIBAgIIXkcIUDTjzXAwDQYJKoZIhvcNAQELBQAwIDELMAkGA1UEBhMCRlIxETA"
            + "PBgNVBAMTCFNvbG8gRGV2MCAXDTI2MTIxMjIxMzUyOVoYDzIwNTEwODAzMjEzNTI5WjAgMQswCQ"
            + "YDVQQGEwJGUjERMA8GA1UEAxMIU29sbyBEZXYwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBA"
            + "IqqQfxuL2bUR0tupRFnGHUERoGRLWKNx9gNfPePnH50x14TFfqLmGbHrxu2gBcXmcAv1qQEM3r9"
            + "ytL7w7euRLbYA6j5+En5LXCYm8hJM8/AaMwmyikr6Uj50Iit0ca4Q7F6EcIlQJhlpSZ8dco83sA"
            + "yeNeZxKYFTYTxCjBEj9w/AgMBAAGjITAfMB0GA1UdDgQWBBRCL08j8ix0NTtRjuv6ScM0uJTPt"
            + "jANBgkqhkiG9w0BAQsFAAOBgQBoBvMvmlPERARl4e0kGQ65AbiOrAHL94IL/nswyC0lInC6c7h6"
            + "x61/4ErOHDzfdhX48gSMIVJWNcMzYgPUM/+ZKmnpPOJYckpifaHSuyQBNe+AnZZaGxC0FVDlskO"
            + "TlVDmmPQNMqEA+ghpOAH5jnMv5kIkqQU6EstIVvmbbPBu6g==";

    /** An APK with min SDK 21 and the given target SDK, packaged by Debian's aapt. */
    private File buildApk(String targetSdk) throws Exception {
        // Each call writes into the same folder and the same signed.apk, so a later call
        // overwrites the APK an earlier call returned unless it was moved first.
        File dir = new File(app.getCacheDir(), "apk");
        new File(dir, "assets").mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml");
        try (FileOutputStream out = new FileOutputStream(manifest)) {
            // The target SDK is passed as text so a codename can be written in place of a number.
            out.write(("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.example.signed\">"
                    + "<uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"" + targetSdk + "\"/></manifest>").getBytes("UTF-8"));
        }
        // A fixed seed gives the same 60000 bytes on every run; random bytes barely compress, so
        // the APK comes to about 0.06 MB, which rowTapShowsDetailsAndBackReturns checks.
        byte[] noise = new byte[60000];
        new Random(1).nextBytes(noise);
        try (FileOutputStream out = new FileOutputStream(new File(dir, "assets/noise.bin"))) {
            out.write(noise);
        }
        File apk = new File(dir, "signed.apk");
        // Needs an aapt binary on the PATH and the framework resources APK at this system path;
        // inheritIO sends aapt's output to the test's console.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-A", new File(dir, "assets").getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // A nonzero exit code from aapt fails the test here instead of producing a missing or
        // broken APK.
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    private void install(String packageName, String label, String cert, File apk, int flags, String... permissions) throws Exception {
        // installApp supplies the base package info and a placeholder APK; the fields set below
        // replace parts of it.
        PackageInfo info = installApp(packageName, label, false, 1614859200000L); // 2021-03-04 12:00 UTC
        // Points the package at the built APK so the size and SDK levels are read from it.
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.flags = flags;
        info.requestedPermissions = permissions;
        // SigningInfo is created and filled through Robolectric's shadow, which holds the
        // certificate decoded from Base64.
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[]{new Signature(Base64.decode(cert, Base64.DEFAULT))});
        info.signingInfo = signing;
        // Installs again under the same name, so this info with signing and permissions replaces
        // the one installApp installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void openDetails(String label) throws Exception {
        for (int i = 0; i < count(AllAppsFragment.class); i++) {
            if (name(AllAppsFragment.class, i).equals(label)) {
                assertTrue(row(AllAppsFragment.class, i).performClick());
                // Waiting for this app's name, not just for the view, keeps the test from reading
                // a reused details screen that still shows a previous app.
                waitUntil(() -> activity.findViewById(R.id.txtAppNameDeatails) != null
                        && label.equals(text(R.id.txtAppNameDeatails)));
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void rowTapShowsDetailsAndBackReturns() throws Exception {
        File apk = buildApk("30");
        // The file's modification time is what the screen shows as the update date, separate from
        // the install time set in install.
        apk.setLastModified(1651838400000L); // 2022-05-06 12:00 UTC
        // Seven permissions, two more than the collapsed list shows, so the show-all toggle
        // appears.
        install("com.example.signed", "Signed App", FULL_CERT, apk, 0, "android.permission.CAMERA",
                "android.permission.READ_CONTACTS", "android.permission.INTERNET", "android.permission.RECORD_AUDIO",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.SEND_SMS", "android.permission.CALL_PHONE");
        startApp();
        openDetails("Signed App");

        // The tab screen is hidden while details are shown.
        assertEquals(View.GONE, visibility(R.id.tabs_screen));
        assertEquals("com.example.signed", text(R.id.txtAppPackageDetails));
        assertEquals("2.5", text(R.id.txtAppVersionNameDetails));
        assertEquals("25", text(R.id.txtAppVersionCodeDetails));
        // Install and update dates are shown as day/month/year.
        assertEquals("04/03/2021", text(R.id.txtAppInstallationDateDetails));
        assertEquals("06/05/2022", text(R.id.txtAppUpdateDateDetails));
        assertEquals("Jane Doe", text(R.id.txtFirstLastName));
        assertEquals("Mobile", text(R.id.txtOrgUnit));
        assertEquals("Example Org", text(R.id.txtOranization));
        assertEquals("Springfield", text(R.id.txtCity));
        assertEquals("Oregon", text(R.id.txtState));
        // The certificate's country code is shown as the country's name.
        assertEquals("Germany", text(R.id.txtCountry));
        // Flags of 0 leave out FLAG_DEBUGGABLE, so the mode shows Release.
        assertEquals("Release", text(R.id.txtAppMode));
        // The SDK levels are read from the APK in the background and appear after the rest of the
        // screen.
        waitUntil(() -> text(R.id.txtMinSdk).length() > 0);
        assertEquals("21", text(R.id.txtMinSdk));
        assertEquals("30", text(R.id.txtTargetSdk));
        // The decimal separator depends on the locale, so both a dot and a comma are accepted; the
        // message shows the actual text on failure.
        assertTrue(text(R.id.txtApkSize), text(R.id.txtApkSize).matches("0[.,]0[6-9] MB"));

        // Collapsed, only the first five permissions show, each lower-cased with underscores
        // turned to spaces, followed by an ellipsis line.
        assertEquals("camera\nread contacts\ninternet\nrecord audio\naccess fine location\n...", text(R.id.txtAppPermissions));
        activity.findViewById(R.id.txtShowAllPermissions).performClick();
        assertEquals("hide", text(R.id.txtShowAllPermissions).toLowerCase());
        assertTrue(text(R.id.txtAppPermissions).endsWith("send sms\ncall phone\n"));

        // Tapping the icon opens the system's settings page for that package.
        activity.findViewById(R.id.imgIconAppDetails).performClick();
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.signed", info.getDataString());

        // The back button hides the details container and shows the tabs again.
        activity.findViewById(R.id.backBtn).performClick();
        assertEquals(View.VISIBLE, visibility(R.id.tabs_screen));
        assertEquals(View.GONE, visibility(R.id.details_fragment_container));

        // The reused details screen starts collapsed again: one tap shows all, the next hides.
        openDetails("Signed App");
        // Toggle text is compared lower-cased so the check does not depend on how the label is
        // capitalised.
        assertEquals("show all", text(R.id.txtShowAllPermissions).toLowerCase());
        activity.findViewById(R.id.txtShowAllPermissions).performClick();
        assertTrue(text(R.id.txtAppPermissions).endsWith("send sms\ncall phone\n"));
        activity.findViewById(R.id.txtShowAllPermissions).performClick();
        assertTrue(text(R.id.txtAppPermissions).endsWith("location\n..."));
        // The back key, like the back button, leaves the details screen.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, visibility(R.id.tabs_screen));

        // The app is left while the APK is still being read.
        assertTrue(row(AllAppsFragment.class, position("Signed App")).performClick());
        controller.pause().stop().destroy();
        // Runs whatever the background read posts back after the activity is gone, so an error
        // thrown there fails the test.
        settle();
    }

    @Test
    public void missingSubjectFieldsAndCodenameTargetAreHiddenAndDebugShown() throws Exception {
        File target34 = new File(app.getCacheDir(), "target34.apk");
        // Moved out before the next buildApk call, which would otherwise overwrite it.
        assertTrue(buildApk("34").renameTo(target34));
        install("com.example.signed", "Signed App", FULL_CERT, target34, 0);
        // A codename target and FLAG_DEBUGGABLE give an APK with no numeric target SDK, shown in
        // debug mode.
        install("com.example.solo", "Solo", SHORT_CERT, buildApk("Baklava"), ApplicationInfo.FLAG_DEBUGGABLE, "android.permission.INTERNET");
        startApp();
        openDetails("Solo");

        assertEquals("Solo Dev", text(R.id.txtFirstLastName));
        assertEquals("France", text(R.id.txtCountry));
        // Subject fields missing from the short certificate have their whole rows hidden, not left
        // empty.
        assertEquals(View.GONE, visibility(R.id.txtOrgUnitLayout));
        assertEquals(View.GONE, visibility(R.id.txtOrganizationLayout));
        assertEquals(View.GONE, visibility(R.id.txtCityLayout));
        assertEquals(View.GONE, visibility(R.id.txtStateLayout));
        assertEquals("Debug", text(R.id.txtAppMode));
        waitUntil(() -> text(R.id.txtMinSdk).length() > 0);
        assertEquals("21", text(R.id.txtMinSdk));
        // With no numeric target SDK both the value and its label are hidden.
        assertEquals(View.GONE, visibility(R.id.txtTargetSdk));
        assertEquals(View.GONE, visibility(R.id.txtTargetSdkPre));
        assertEquals("internet\n", text(R.id.txtAppPermissions));
        // A single permission fits the collapsed list, so the show-all toggle is hidden and no
        // ellipsis line is added.
        assertEquals(View.GONE, visibility(R.id.txtShowAllPermissions));

        // The reused details screen shows the target SDK row again for an app that has one.
        activity.findViewById(R.id.backBtn).performClick();
        openDetails("Signed App");
        // Waiting for this app's target SDK ensures the background read for it ended before
        // visibility is checked.
        waitUntil(() -> text(R.id.txtTargetSdk).equals("34"));
        assertEquals(View.VISIBLE, visibility(R.id.txtTargetSdk));
        assertEquals(View.VISIBLE, visibility(R.id.txtTargetSdkPre));
    }
}
