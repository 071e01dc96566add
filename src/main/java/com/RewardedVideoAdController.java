/*
 * Tracks one rewarded video: load wraps the request's reward data in a fresh adapter held by the
 * container and marks it loaded; destroy drops both the adapter and the flag.
 */
package com;

/**
 * One rewarded video ad. No ad network server is contacted: load is answered at once by this
 * controller, which stands in for the network's answer.
 */
public class RewardedVideoAdController implements AdInstance {
    public final RewardedVideoRequest request;
    public final AdContainer adContainer = new AdContainer();
    public boolean loaded;
    public int appOrientation;

    public RewardedVideoAdController(RewardedVideoRequest request, AdCache adCache, String adId) {
        this.request = request;
    }

    public void load(String bidPayload, Boolean failOnCacheFailure) {
        RewardAdapter adapter = new RewardAdapter();
        // The adapter takes the reward at load time, so a later change to the request alone never
        // reaches the adapter.
        adapter.rewardData = this.request.rewardData;
        this.adContainer.adapter = adapter;
        this.loaded = true;
    }

    public void setAppOrientation(int appOrientation) {
        this.appOrientation = appOrientation;
    }

    @Override
    public void destroy() {
        this.adContainer.adapter = null;
        this.loaded = false;
    }
}
