package c2;

public interface ListCallbacks {
    void setListView();

    void setGridView();
}
