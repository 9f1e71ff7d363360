package h2;

/**
 * STAND-IN for the billing service, which is not rebuilt here. It answers "not paid": the app
 * runs as its free version. Only a test may call setAppFree to check the paid path.
 */
public class Billing {
    private static final Billing instance = new Billing();

    private boolean appFree = true;

    public static Billing getInstance() {
        return instance;
    }

    public void initialize() {
    }

    public boolean isAppFree() {
        return appFree;
    }

    /** For tests only. */
    public void setAppFree(boolean appFree) {
        this.appFree = appFree;
    }
}
