package actions;

/**
 * The main screen's answers to its menus and keys.
 */
public interface AppActionsListener {
    void onBack();

    void onSelectionRequested();

    /**
     * The main menu's Settings, Options and Rate entries call these names on MainActivity.
     */
    void openSettingsRequested();

    void openOptions();

    void showRatePrompt();
}
