/*
 * Two screen states, declared in order ApplicationsList then ApplicationDetails.
 */
package modes;

public enum ScreenMode {
    ApplicationsList,
    ApplicationDetails
}
