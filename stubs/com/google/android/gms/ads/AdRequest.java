package com.google.android.gms.ads;

/**
 * STAND-IN for the ad SDK's request: carries nothing.
 */
public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
