/*
 * Schedules a rating dialog on the main looper and shows it only while the don't-show-again flag
 * in settings is clear. startDelayed and dismiss both remove the pending post first, so at most
 * one show is queued at a time. show closes ActionHelper's menu or dialog before opening its own.
 * Rating or the negative button sets the flag; the neutral button leaves it clear, so the next
 * startDelayed asks again.
 */
package rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ma.appspot.R;

import app.storage.PreferenceStore;
import actions.ActionHelper;
import util.Logger;

/**
 * Asks the user to rate the app, some time after the screen resumes, until the user rates it or
 * chooses not to be asked again.
 */
public class RateController {
    private static final String TAG = "RateController";

    private final Activity activity;
    private final ActionHelper actionHelper;
    private final PreferenceStore settings;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable showPrompt = this::show;
    private AlertDialog dialog = null;

    public RateController(Activity activity, ActionHelper actionHelper) {
        this.activity = activity;
        this.actionHelper = actionHelper;
        this.settings = new PreferenceStore(activity.getApplicationContext());
    }

    public void startDelayed(long delayMillis) {
        handler.removeCallbacks(showPrompt);
        if (!settings.isRateAppDontShowAgain()) {
            handler.postDelayed(showPrompt, delayMillis);
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /** Closes the prompt, or cancels it while it is still to come. */
    public void dismiss() {
        handler.removeCallbacks(showPrompt);
        if (isShowing()) {
            dialog.dismiss();
        }
    }

    private void show() {
        // These are checked again when the post runs, because the activity may be finishing or the
        // flag may have been set during the delay.
        if (activity.isFinishing() || isShowing() || settings.isRateAppDontShowAgain()) {
            return;
        }
        actionHelper.dismissDialogs();
        dialog = new AlertDialog.Builder(activity).setTitle(R.string.rate_title_txt)
                .setMessage(R.string.rate_message_txt)
                .setPositiveButton(R.string.rate_txt, (d, w) -> rate())
                .setNeutralButton(R.string.later_txt, null)
                .setNegativeButton(R.string.dont_show_again_txt, (d, w) -> settings.setRateAppDontShowAgain(true))
                .show();
    }

    private void rate() {
        // The flag is set before the store page is started, so the prompt stops even when no
        // activity can open the link and the exception is only logged.
        settings.setRateAppDontShowAgain(true);
        // The page is the store URL string with this app's package name appended.
        Uri page = Uri.parse(activity.getString(R.string.goole_play_url_txt) + activity.getPackageName());
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "rate()", e);
        }
    }
}
