package modes;

/**
 * Which apps a list holds: every installed package, or only those with a launcher intent.
 */
public enum AppFilter {
    All,
    /**
     * RunnableAppsFragment.getFilter returns this one.
     */
    Runnable
}
