/*
 * Reports the kind of a loaded ad, such as rewarded video.
 */
package com;

public interface AdAdapter {
    AdType getAdType();
}
