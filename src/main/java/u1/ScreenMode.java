package u1;

public enum ScreenMode {
    ApplicationsList,
    ApplicationDetails
}
