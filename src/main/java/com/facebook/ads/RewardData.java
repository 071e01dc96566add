package com.facebook.ads;

import java.io.Serializable;

/** The reward that a client attaches to a rewarded video ad. */
public class RewardData implements Serializable {
}
