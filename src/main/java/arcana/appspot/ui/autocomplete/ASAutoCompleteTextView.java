/*
 * Wraps the AppCompat auto-complete field so that one TextInputCallback receives every TextWatcher
 * event, plus a hide-keyboard signal after the search, next or done editor actions. The watcher is
 * attached in the constructor, but each forward checks the callback for null, so events that
 * arrive before setCallback are dropped.
 */
package arcana.appspot.ui.autocomplete;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import input.TextInputCallback;

/**
 * Auto-complete text view that forwards text changes and IME actions to a callback.
 */
public class ASAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    
	private TextInputCallback callback;

    @SuppressWarnings("unused")
	public ASAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTextWatcher();
    }
    
    /**
     * Called from the constructor, so a subclass override runs before that subclass's own fields
     * are initialized.
     */
    protected void setupTextWatcher(){
    	addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				
				if (callback != null) {
					callback.afterTextChanged(s);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (callback != null) {
					callback.beforeTextChanged(s, start, count, after);
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (callback != null) {
					callback.onTextChanged(s, start, before, count);
				}
			}
		});
    }

    @Override
    public void onEditorAction(int actionCode) {
    	// The default handling runs first, and only the three listed codes reach the callback;
    	// others, such as IME_ACTION_GO, get just the default handling.
    	super.onEditorAction(actionCode);

    	if (actionCode == EditorInfo.IME_ACTION_SEARCH ||
    			actionCode == EditorInfo.IME_ACTION_NEXT ||
    			actionCode == EditorInfo.IME_ACTION_DONE) {
    		if (callback != null) {
    			callback.onHideKeyboard();
    		}
    	}
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The normal handling runs, so Back closes the suggestion list and then the keyboard.
        return super.onKeyPreIme(keyCode, event);
    }

	public void setCallback(TextInputCallback callback) {
		this.callback = callback;
	}
}
