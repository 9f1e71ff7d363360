/*
 * Supplies the selection mode that adapters check on each tap and bind.
 */
package app.ui.adapters;

import modes.SelectionMode;

public interface ModeProvider {
	SelectionMode getMode();
}
