package removal;

/**
 * FinalRemovalTask.start calls exactly one of these per run.
 */
public interface RemovalCallback {
    /** Nothing (more) to do for the removed app. */
    void onRemovalFinished();

    /** Delete the leftover folders, first backing up their media when backupMedia is set. */
    void onRemovalRequested(boolean backupMedia);
}
