/*
 * Two requests that switch the app lists between the list layout and the grid layout.
 */
package actions;

public interface ListCallbacks {
    void setListView();

    void setGridView();
}
