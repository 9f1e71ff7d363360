package callbacks;

import android.view.View;

/**
 * Shows the item menu of a row or cell and hears the taps that change the selection.
 */
public interface AppMenuHost {
    /**
     * ActionHelper answers this by closing any open menu or dialog.
     */
    void onItemAction();

    void onSelectionToggle();

    void showItemMenu(AppActionsCallback callbacks, int position, View anchor);
}
