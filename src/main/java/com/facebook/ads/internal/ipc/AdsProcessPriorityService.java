/*
 * Each bind gets a fresh empty Binder that offers no calls; only the bound connection is needed.
 */
package com.facebook.ads.internal.ipc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** Runs in the app's process; the ads process binds to it so that the two share their priority. */
public class AdsProcessPriorityService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
