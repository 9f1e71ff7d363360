/*
 * Three sort requests, one for each sort entry of the main menu.
 */
package actions;

public interface SortCallbacks {
    void sortByName();

    void sortByFirstInstallTime();

    void sortByLastModified();
}
