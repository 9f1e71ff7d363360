/*
 * A single callback that the adapter invokes after every selection toggle.
 */
package app.ui.adapters;

public interface Refreshable {
	void refresh();
}
