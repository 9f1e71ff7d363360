/*
 * Adapts the platform ServiceConnection callback. When the bind completes, the raw IBinder is
 * passed through a.b_2.a_2.B1, wrapped in a CustomTabsClient, and handed to the subclass's
 * onCustomTabsServiceConnected.
 */
package customtabs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class CustomTabsServiceConnection
        implements ServiceConnection {
    public abstract void onCustomTabsServiceConnected(ComponentName name,
                                                      CustomTabsClient client);

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        onCustomTabsServiceConnected(name,
                new CustomTabsClient(a.b_2.a_2.B1(service), name) {
                });
    }
}
