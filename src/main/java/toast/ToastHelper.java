package toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows one toast at a time: a new one replaces the one still showing.
 */
public class ToastHelper {
    /**
     * getInstance rebinds the context on each call; toasts use the latest caller's context.
     */
    private static ToastHelper instance = null;

    private Context context;
    private Toast toast = null;

    private ToastHelper(Context context) {
        this.context = context;
    }

    public static synchronized ToastHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ToastHelper(context);
        }
        instance.context = context;
        return instance;
    }

    /**
     * Toasts need the main thread; a call from a background task is handed to it.
     */
    public void show(final String text, final int duration) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-enters show on the main thread, where this check passes.
            new Handler(Looper.getMainLooper()).post(() -> show(text, duration));
            return;
        }
        // Cancelling first makes a new toast replace the one showing rather than queue behind it.
        cancel();
        toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    public void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
