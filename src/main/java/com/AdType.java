/*
 * Lists the ad kinds an adapter can report; rewarded video is the only one.
 */
package com;

public enum AdType {
    REWARDED_VIDEO
}
