package util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isBlank(String str) {
        // trim removes only characters up to U+0020.
        return str == null || str.trim().isEmpty();
    }

    /**
     * Returns the text after open and before the next close, or to the end when no close follows.
     * open is matched ignoring case, at the start of str or right after a comma, so "o=" finds the
     * O of "OU=x,O=y" only. Returns "" when str or open is missing.
     */
    public static String substringBetween(String str, String open, String close) {
        if (isEmpty(str) || isEmpty(open)) {
            return "";
        }
        String lower = str.toLowerCase(Locale.US);
        String marker = open.toLowerCase(Locale.US);
        // Only a match at the start or after a comma counts, and a match at the start wins over
        // later ones.
        int start = lower.startsWith(marker) ? 0 : lower.indexOf("," + marker);
        if (start < 0) {
            return "";
        }
        // Skips past the comma too: "ou=x,o=y" with "o=" has ",o=" at 4, so the value starts at 4
        // + 1 + 2 = 7 and gives "y".
        start = lower.startsWith(marker) ? marker.length() : start + 1 + marker.length();
        // close is matched case-sensitively against the original text; an empty or null close
        // takes the rest.
        int end = isEmpty(close) ? -1 : str.indexOf(close, start);
        return end < 0 ? str.substring(start) : str.substring(start, end);
    }

    public static String formatDate(long millis, String pattern) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US
        // keeps digits and names fixed.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /**
     * The part after the last match of regex, e.g. "CAMERA" for "android.permission.CAMERA" and "\\.".
     */
    public static String getLastPart(String str, String regex) {
        if (str == null) {
            return "";
        }
        // split drops trailing empty parts, so "a.b." gives "b", while "..." gives no parts and
        // returns "".
        String[] parts = str.split(regex);
        return parts.length == 0 ? "" : parts[parts.length - 1];
    }

    /**
     * The package name of a package broadcast, from its package:<name> data URI.
     */
    public static String extractPackageName(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        // For package:com.example.notes this is com.example.notes; null when there is no intent or
        // no data.
        return data != null ? data.getSchemeSpecificPart() : null;
    }

    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // One key=value line per entry, in the bundle's key order.
        for (String key : bundle.keySet()) {
            builder.append(key).append('=').append(bundle.get(key)).append('\n');
        }
        return builder.toString();
    }
}
