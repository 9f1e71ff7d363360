/*
 * Each call of onGetViewFactory builds a new factory from the application context and the intent
 * that bound the service.
 */
package arcana.appspot.ui.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the widget's grid its adapter.
 */
public class ASWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new AppsRemoteViewsFactory(getApplicationContext(), intent);
    }
}
