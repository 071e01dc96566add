/*
 * Reports rewarded video as its type and carries the reward the client supplied.
 */
package com;

import com.facebook.ads.RewardData;

/** The adapter of a loaded rewarded video ad. */
public class RewardAdapter implements AdAdapter {
    public RewardData rewardData;

    @Override
    public AdType getAdType() {
        return AdType.REWARDED_VIDEO;
    }
}
