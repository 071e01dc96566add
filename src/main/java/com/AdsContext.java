/*
 * Pairs the context with the process-wide ad cache, so handlers reach both through one object.
 */
package com;

import android.content.Context;

/** What the service's message handler works with: the context and the process's ad cache. */
public class AdsContext {
    public final Context context;
    public final AdCache adCache = AdCache.getInstance();

    public AdsContext(Context context) {
        this.context = context;
    }
}
