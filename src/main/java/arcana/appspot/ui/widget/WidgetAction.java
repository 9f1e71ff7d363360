/*
 * Five constants, one for each widget button, in declaration order from search to settings.
 */
package arcana.appspot.ui.widget;

/**
 * The widget's buttons.
 */
public enum WidgetAction {
    ACTION_WIDGET_PRESSED_SEARCH,
    ACTION_WIDGET_PRESSED_SEARCH_TEXT,
    ACTION_WIDGET_PRESSED_MICROPHONE,
    ACTION_WIDGET_PRESSED_RECENT,
    ACTION_WIDGET_PRESSED_SETTINGS
}
