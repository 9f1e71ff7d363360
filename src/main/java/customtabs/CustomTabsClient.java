/*
 * Binds to a Custom Tabs service found by its action name and wraps the connected service for
 * creating sessions and warming up. bindCustomTabsService starts the bind.
 * CustomTabsServiceConnection builds this client once the bind completes. newSession and warmup
 * then forward to the held a.b_2 object and turn a RemoteException into null or false.
 */
package customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

public class CustomTabsClient {
    private final a.b_2 service;
    private final ComponentName componentName;

    CustomTabsClient(a.b_2 service,
                     ComponentName componentName) {
        this.service = service;
        this.componentName = componentName;
    }

    public static boolean bindCustomTabsService(Context context,
                                                String packageName, CustomTabsServiceConnection connection) {
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
        // With an empty package name no package is set on the intent, and the intent is resolved
        // by its action alone.
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        // 33 = BIND_AUTO_CREATE | BIND_WAIVE_PRIORITY
        return context.bindService(intent,
                connection, 33);
    }

    /**
     * Returns null when the service call throws RemoteException or returns false; otherwise it
     * returns a session built around the same service and wrapper.
     */
    public CustomTabsSession newSession(CustomTabsCallback callback) {
        // The same wrapper instance is handed to the service and stored in the session, so both
        // refer to one object.
        a.a_2.a_3 wrapper =
                new a.a_2.a_3() {
                    private Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void w4(int value, Uri uri, boolean flag, Bundle extras) {
                    }

                    @Override
                    public void K1(String name, Bundle extras) {
                    }

                    @Override
                    public void e4(String name, Bundle extras) {
                    }

                    @Override
                    public void p4(Bundle extras) {
                    }

                    @Override
                    public void w2(int i, Bundle bundle) {

                    }
                };

        boolean registered =
                false;

        try {
            registered = this.service.p3(wrapper);
        } catch (RemoteException e) {
            return null;
        }
        if (!registered) {
            return null;
        }
        CustomTabsSession session = new CustomTabsSession(this.service, wrapper, this.componentName);
        return session;
    }

    /**
     * Returns false both when the service call returns false and when it throws RemoteException.
     */
    public boolean warmup(long flags) {
        try {
            boolean success = this.service.r4(flags);
            return success;
        } catch (RemoteException e) {
            return false;
        }
    }
}
