package c2;

public interface SortCallbacks {
    void sortByName();

    void sortByFirstInstallTime();

    void sortByLastModified();
}
