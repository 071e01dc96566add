/*
 * Carries a rewarded load's context, placement and ad experience, fixed at construction, plus bid
 * payload, cache-failure choice and reward data set afterwards.
 */
package com;

import android.content.Context;

import com.facebook.ads.RewardData;

/** What a rewarded video load asks for. */
public class RewardedVideoRequest {
    public final Context context;
    public final String placementId;
    public final String adExperience;
    public String extraHints;
    public String bidPayload;
    /**
     * Boxed, so an unset value stays null rather than false.
     */
    public Boolean failOnCacheFailure;
    public RewardData rewardData;

    public RewardedVideoRequest(Context context, String placementId, String adExperience) {
        this.context = context;
        this.placementId = placementId;
        this.adExperience = adExperience;
    }
}
