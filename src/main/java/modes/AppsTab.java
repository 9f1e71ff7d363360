package modes;

/**
 * The pager's tabs, in the order they are added.
 */
public enum AppsTab {
    /**
     * index is the pager page, so it must match the order in which tabs are added.
     */
    Runnable(0),
    All(1);

    private final int index;

    AppsTab(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
