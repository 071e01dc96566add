/*
 * Keeps one process-wide map from ad id to the client's messenger and the ad cached for it, and
 * sends replies back through that messenger. Lookups return null for unknown ids. Destroying an ad
 * clears only the ad, and every reply carries its ad id so the client can tell its ads apart.
 */
package com;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** The process's one cache: per ad id, the client's messenger and the ad it has. */
public class AdCache {
    private static final AdCache instance = new AdCache();
    /**
     * Public and mutable: callers add, remove and clear entries directly.
     */
    public final Map<String, CacheEntry> entries = new HashMap<>();

    public static AdCache getInstance() {
        return instance;
    }

    public CacheEntry getEntry(String adId) {
        return this.entries.get(adId);
    }

    public AdInstance getAd(String adId) {
        CacheEntry entry = getEntry(adId);
        return entry == null ? null : entry.ad;
    }

    // The entry stays, so that the client still gets the reply.
    public void destroyAd(String adId) {
        CacheEntry entry = getEntry(adId);
        if (entry != null && entry.ad != null) {
            entry.ad.destroy();
            entry.ad = null;
        }
    }

    public void sendMessage(int what, String adId, Bundle data) {
        CacheEntry entry = getEntry(adId);
        // With no registered entry there is no messenger to reply through, so the message is
        // dropped.
        if (entry == null) {
            return;
        }
        Message message = Message.obtain(null, what);
        // Copies the caller's bundle so adding the ad id leaves it untouched; null data becomes an
        // empty bundle.
        Bundle bundle = data == null ? new Bundle() : new Bundle(data);
        bundle.putString("STR_AD_ID_KEY", adId);
        message.setData(bundle);
        try {
            entry.messenger.send(message);
        } catch (RemoteException e) {
            // A gone client is only logged; its entry and ad stay in the cache.
            Log.e("adnw", "Client of " + adId + " is gone", e);
        }
    }

    public static class CacheEntry {
        public final Messenger messenger;
        public AdInstance ad;

        public CacheEntry(String adId, Messenger messenger) {
            this.messenger = messenger;
        }
    }
}
