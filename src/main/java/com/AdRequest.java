/*
 * Carries a load's context, size and placement, fixed at construction, plus hints, bid payload and
 * cache flags set afterwards.
 */
package com;

import android.content.Context;

import java.util.EnumSet;

/** What an interstitial load asks for. */
public class AdRequest {
    public final Context context;
    public final String adSize;
    public final String placementId;
    public String extraHints;
    public String bidPayload;
    public EnumSet cacheFlags;

    public AdRequest(Context context, String adSize, String placementId) {
        this.context = context;
        this.adSize = adSize;
        this.placementId = placementId;
    }
}
