/*
 * Common shape of cached ads, so the cache can destroy either kind.
 */
package com;

/** An ad cached for one ad id. */
public interface AdInstance {
    void destroy();
}
