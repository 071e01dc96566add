/*
 * Both steps only force singletons into being; the cache step does nothing unless ProcessSettings
 * already marks this as the ads process.
 */
package com;

import android.content.Context;

/** Set-up that runs before the ads process serves its clients. */
public class Initializer {
    // Readies the config once for the application; later calls find it ready.
    public static void initialize(Context context) {
        ConfigManager.getInstance(context);
    }

    // The ads process holds the ad cache that its clients' messages act on.
    public static void initializeProcess(Context context) {
        if (ProcessSettings.isAdsProcess) {
            AdCache.getInstance();
        }
    }
}
