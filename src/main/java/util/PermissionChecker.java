package util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks and requests for one activity; the result comes back to the
 * activity's onRequestPermissionsResult.
 */
public class PermissionChecker {
    /**
     * The same code for every request; onRequestPermissionsResult must check for 1 to know the
     * result is this one's.
     */
    private static final int REQUEST_CODE = 1;

    private final Activity activity;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void request(String[] permissions) {
        // Returns at once; the grant arrives later in the activity's callback.
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }
}
