package input;

import android.text.TextWatcher;

/**
 * Receives the text changes of the search field and its IME submit action.
 */
public interface TextInputCallback extends TextWatcher {
    /**
     * Called for the IME submit action, on top of TextWatcher's change calls.
     */
    void onHideKeyboard();
}
