package com.google.android.gms.ads;

import android.content.Context;

/**
 * STAND-IN for the ad SDK's entry point: initialising does nothing.
 */
public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
