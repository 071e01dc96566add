/*
 * Tracks one interstitial's state: load records the cache flags and bid payload and marks it
 * loaded, show launches the display activity only while loaded, and destroy clears the flag so
 * later shows do nothing.
 */
package com;

import android.content.Intent;

import java.util.EnumSet;

/**
 * One interstitial ad. No ad network server is contacted: load is answered at once by this
 * controller, which stands in for the network's answer.
 */
public class InterstitialAdController implements AdInstance {
    public final AdRequest request;
    public final String adId;
    public boolean loaded;
    public EnumSet cacheFlags;
    public String bidPayload;

    public InterstitialAdController(AdRequest request, AdCache adCache, String adId) {
        this.request = request;
        this.adId = adId;
    }

    public void load(EnumSet cacheFlags, String bidPayload) {
        this.cacheFlags = cacheFlags;
        this.bidPayload = bidPayload;
        this.loaded = true;
    }

    public void show() {
        if (this.loaded) {
            Intent intent = new Intent(this.request.context, InterstitialAdActivity.class);
            // The request's context may be a service or the application, and those can only start
            // an activity in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("STR_AD_ID_KEY", this.adId);
            this.request.context.startActivity(intent);
        }
    }

    @Override
    public void destroy() {
        this.loaded = false;
    }
}
