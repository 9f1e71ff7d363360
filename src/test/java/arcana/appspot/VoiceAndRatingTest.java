/*
 * Tests voice search and the rating prompt on the main screen. The microphone asks for
 * RECORD_AUDIO, starts the speech recognizer for a result once granted, puts the first result into
 * the search box and, when a single app matches, opens that app's system details screen. The
 * rating prompt appears after a delay and opens the store page on its positive button. "Later"
 * only closes it, while rating or the negative button stops it for good, and the menu key, the
 * search icon and back each dismiss it.
 */
package arcana.appspot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;

import com.ma.appspot.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.fragments.AllAppsFragment;
import arcana.appspot.ui.autocomplete.ASAutoCompleteTextView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VoiceAndRatingTest extends AppTestBase {

    private Intent nextStarted(String action) {
        // Drains the recorded activity starts up to the first one with the action; skipped starts
        // are consumed, and null means none matched.
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (action.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    private AlertDialog ratePromptAfterDelay() {
        // Reset so only a dialog created during this wait counts; the main looper's clock advances
        // 2100 ms, and a dialog that is no longer showing is reported as null.
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private void resume() {
        // Pausing and resuming the activity is how the tests give the prompt another chance to
        // appear.
        controller.pause().resume();
    }

    @Test
    public void microphoneAsksForAudioThenFillsSearchAndOpensSingleMatch() throws Exception {
        installApp("com.example.camera", "Camera", true, 1000);
        startApp();
        click(R.id.imgSearchIcon);
        click(R.id.microphone);
        // Without the permission, the click only requests it and the recognizer does not start.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(nextStarted(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The permission result is delivered to the activity by hand with request code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());

        // Of the two results only the first is used, so the search text becomes "camera".
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("camera", "cam era")));
        shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, result);
        assertEquals("camera", ((ASAutoCompleteTextView) activity.findViewById(R.id.autocompleteSearchTxt)).getText().toString());
        // Exactly one app matches, and the details screen opens for that package.
        waitUntil(() -> count(AllAppsFragment.class) == 1);
        waitUntil(() -> {
            Intent info = nextStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            return info != null && "package:com.example.camera".equals(info.getDataString());
        });
    }

    @Test
    public void withoutRecognizerTheUserIsTold() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        startApp();
        // With checkActivities on, Robolectric throws ActivityNotFoundException for a start no
        // activity resolves, so the speech intent fails as on a device without a recognizer.
        shadowOf(app).checkActivities(true);
        click(R.id.microphone);
        assertEquals("Speech recognition is not supported on this device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ratePromptRatesOnceAndStops() throws Exception {
        startApp();
        AlertDialog prompt = ratePromptAfterDelay();
        assertEquals("Enjoying the app? Please rate it in the store.", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent store = nextStarted(Intent.ACTION_VIEW);
        assertEquals("https://play.google.com/store/apps/details?id=arcana.appspot", store.getDataString());

        resume();
        // After rating, a fresh resume shows no prompt.
        assertNull(ratePromptAfterDelay());
    }

    @Test
    public void laterOnlyClosesAndDontAskAgainStops() throws Exception {
        startApp();
        // The neutral button only closes the prompt; no store page opens.
        ratePromptAfterDelay().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertNull(nextStarted(Intent.ACTION_VIEW));
        // The main menu's Rate asks at once.
        mainMenu("Rate");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying the app? Please rate it in the store.", shadowOf(asked).getMessage().toString());
        asked.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        resume();
        // After "later", the prompt returns on the next resume; the negative button then stops it
        // for good.
        ratePromptAfterDelay().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        resume();
        assertNull(ratePromptAfterDelay());
    }

    @Test
    public void menuKeySearchAndBackDismissThePrompt() throws Exception {
        startApp();
        KeyEvent menu = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        AlertDialog prompt = ratePromptAfterDelay();
        // Each dismissal is followed by a resume, so a new prompt is shown for the next check.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, menu);
        assertFalse(prompt.isShowing());

        resume();
        prompt = ratePromptAfterDelay();
        click(R.id.imgSearchIcon);
        assertFalse(prompt.isShowing());

        resume();
        prompt = ratePromptAfterDelay();
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(prompt.isShowing());
        // Back closes the prompt but leaves open the search header that the earlier click showed.
        assertTrue(activity.findViewById(R.id.headerSearch).isShown());
    }
}
