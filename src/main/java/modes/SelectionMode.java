package modes;

/**
 * Whether a list is in app selection mode.
 */
public enum SelectionMode {
    /**
     * AppsNone is the state outside selection mode.
     */
    AppsNone,
    AppsSelection
}
