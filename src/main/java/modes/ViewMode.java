package modes;

/**
 * How the app lists are shown.
 */
public enum ViewMode {
    List,
    Grid
}
