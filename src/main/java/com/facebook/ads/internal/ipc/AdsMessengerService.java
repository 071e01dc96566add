/*
 * Runs ad controllers inside a bound service and drives them through messages from client
 * Messengers, each keyed by an ad id string. onCreate sets process-wide flags and builds the
 * Messenger around IncomingHandler, then may bind to AdsProcessPriorityService; onBind hands every
 * client that Messenger's binder. A client first sends code 1 to register its reply Messenger in
 * the shared AdCache singleton, and only then do load, show, orientation, reward and destroy codes
 * find an entry. Most successful commands answer through adsContext.adCache.sendMessage with a
 * result code; failures are logged instead. onDestroy destroys every cached ad and empties the
 * cache.
 */
package com.facebook.ads.internal.ipc;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import androidx.annotation.UiThread;
import androidx.annotation.VisibleForTesting;

import com.AdRequest;
import com.AdType;
import com.RewardedVideoRequest;
import com.RewardAdapter;
import com.facebook.ads.RewardData;
import com.AdCache;
import com.AdAdapter;
import com.ConfigManager;
import com.AdContainer;
import com.ProcessSettings;
import com.Initializer;
import com.AdsContext;
import com.AdInstance;
import com.ErrorLogger;
import com.InterstitialAdController;
import com.RewardedVideoAdController;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Every message is handled on the thread that created the handler in onCreate, so the cache and
 * static settings are touched from one thread.
 */
@UiThread
public class AdsMessengerService extends Service {
    /**
     * Stays null until onCreate builds it, and onBind depends on that having happened.
     */
    public Messenger messenger;
    /**
     * Becomes true only once the priority service connects, which happens after bindService
     * returns; onDestroy reads it to decide whether to unbind.
     */
    public boolean connected;
    /**
     * When the priority service disconnects, this connection unbinds itself and clears the flag,
     * so onDestroy does not unbind a second time.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AdsMessengerService.this.connected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AdsMessengerService.this.connected = false;
            unbindService(AdsMessengerService.this.serviceConnection);
        }
    };

    @Override
    public void onCreate() {
        // The static flag is set before the initializer calls run, so anything they read during
        // setup already sees the true value.
        ProcessSettings.isAdsProcess = true;
        Initializer.initialize(this);
        Initializer.initializeProcess(this);
        // IncomingHandler calls the no-argument Handler constructor, which attaches it to the
        // looper of the thread running onCreate.
        this.messenger = new Messenger(new IncomingHandler(getApplicationContext()));
        // Binding is on unless the config turns it off; a missing key
        // counts as enabled.
        if (ConfigManager.getInstance(getApplicationContext()).getBoolean("adnw_enable_circular_process_binding", true)) {
            // BIND_AUTO_CREATE starts the priority service if it is not running; the connected
            // flag flips later in the callback.
            bindService(new Intent(getApplicationContext(), AdsProcessPriorityService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onDestroy() {
        // The iterator's remove is used so entries can be dropped during the loop without a
        // ConcurrentModificationException; entries with no ad, such as clients that registered but
        // never loaded, are removed as well.
        Iterator<Map.Entry<String, AdCache.CacheEntry>> iterator = AdCache.getInstance().entries.entrySet().iterator();
        while (iterator.hasNext()) {
            AdInstance ad = iterator.next().getValue().ad;
            if (ad != null) {
                ad.destroy();
            }
            iterator.remove();
        }
        // unbindService throws IllegalArgumentException for a connection that is not bound, so
        // unbinding happens only while the flag is set.
        if (this.connected) {
            unbindService(this.serviceConnection);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // All clients get the same binder and therefore share one handler and one cache.
        return this.messenger.getBinder();
    }

    @VisibleForTesting
    public static class IncomingHandler extends Handler {
        /**
         * Wraps the context given at construction; its adCache sends every reply back to the
         * clients.
         */
        public final AdsContext adsContext;

        public IncomingHandler(Context context) {
            this.adsContext = new AdsContext(context);
        }

        @Override
        public void handleMessage(Message msg) {
            String key = msg.getData().getString("STR_AD_ID_KEY");
            // Code 1 puts a new entry under the id, replacing any earlier one, and replies for
            // that id go to msg.replyTo.
            if (msg.what == 1) {
                // Register the client messenger for this ad id
                AdCache.getInstance().entries.put(key, new AdCache.CacheEntry(key, msg.replyTo));
            } else if (msg.what == 2) {
                // Unregister the client for this ad id
                AdCache.getInstance().entries.remove(key);
            } else {
                // Stays true for every known code; only unrecognised codes clear it.
                boolean handled = true;
                String key2 = msg.getData().getString("STR_AD_ID_KEY");
                if (msg.what == 1010) {
                    String placementId = msg.getData().getString("STR_PLACEMENT_KEY");
                    String bidPayload = msg.getData().getString("STR_BID_PAYLOAD_KEY");
                    // Unchecked cast of whatever Serializable the client sent; it is null when the
                    // key is absent.
                    EnumSet cacheFlags = (EnumSet) msg.getData().getSerializable("SRL_INT_CACHE_FLAGS_KEY");
                    String extraHint = msg.getData().getString("STR_EXTRA_HINTS_KEY");
                    // Each load request replaces the process-wide settings bundle, affecting every
                    // ad that reads it afterwards.
                    ProcessSettings.settingsBundle = msg.getData().getBundle("BUNDLE_SETTINGS_KEY");
                    AdRequest adRequest = new AdRequest(adsContext.context, null, placementId);
                    adRequest.extraHints = extraHint;
                    adRequest.bidPayload = bidPayload;
                    adRequest.cacheFlags = cacheFlags;
                    // The entry exists only if code 1 arrived earlier for this id; otherwise error
                    // 1012 is logged and no reply is sent.
                    AdCache.CacheEntry entry = AdCache.getInstance().getEntry(key2);
                    if (entry != null) {
                        AdInstance existing = entry.ad;
                        // The first load creates the interstitial controller and stores it on the
                        // entry; later loads reuse it. If the entry holds some other kind of ad,
                        // nothing is loaded but the 1015 reply below still goes out.
                        if (existing == null) {
                            InterstitialAdController interstitialAd = new InterstitialAdController(adRequest, adsContext.adCache, key2);
                            interstitialAd.load(adRequest.cacheFlags, adRequest.bidPayload);
                            entry.ad = interstitialAd;
                        } else if (existing instanceof InterstitialAdController) {
                            ((InterstitialAdController) existing).load(adRequest.cacheFlags, adRequest.bidPayload);
                        }
                        // Sent right after load is called, whatever load's outcome turns out to
                        // be.
                        adsContext.adCache.sendMessage(1015, key2, null);
                    } else {
                        ErrorLogger.logError(adsContext.context, "api", 1012, new Exception("Missing ad: " + key2));
                    }
                } else if (msg.what == 1011) {
                    AdInstance ad = AdCache.getInstance().getAd(key2);
                    if (ad == null || !(ad instanceof InterstitialAdController)) {
                        ErrorLogger.logError(adsContext.context, "api", 1012, new Exception("Missing bundle for message: " + msg));
                    } else {
                        ((InterstitialAdController) ad).show();
                        adsContext.adCache.sendMessage(1016, key2, null);
                    }
                } else if (msg.what == 1012) {
                    // The 1017 reply is sent whether or not an ad existed for the id.
                    AdCache.getInstance().destroyAd(key2);
                    adsContext.adCache.sendMessage(1017, key2, null);
                } else {
                    if (msg.what == 2000) {
                        String placementId2 = msg.getData().getString("STR_PLACEMENT_KEY");
                        String bidPayload2 = msg.getData().getString("STR_BID_PAYLOAD_KEY");
                        // getBoolean yields false when the key is missing, so a client that omits
                        // it gets false here.
                        Boolean failOnCacheFailure = msg.getData().getBoolean("BOOL_RV_FAIL_ON_CACHE_FAILURE_KEY");
                        String extraHint2 = msg.getData().getString("STR_EXTRA_HINTS_KEY");
                        ProcessSettings.settingsBundle = msg.getData().getBundle("BUNDLE_SETTINGS_KEY");
                        RewardedVideoRequest rewardedVideoRequest = new RewardedVideoRequest(adsContext.context, placementId2, null);
                        rewardedVideoRequest.extraHints = extraHint2;
                        rewardedVideoRequest.bidPayload = bidPayload2;
                        rewardedVideoRequest.failOnCacheFailure = failOnCacheFailure;
                        // Reward data is applied only when the payload is a RewardData; anything
                        // else, or nothing, leaves the request's field as it was.
                        Serializable readSerializable = msg.getData().getSerializable("SRL_RV_REWARD_DATA_KEY");
                        if (readSerializable instanceof RewardData) {
                            rewardedVideoRequest.rewardData = (RewardData) readSerializable;
                        }
                        AdCache.CacheEntry entry2 = AdCache.getInstance().getEntry(key2);
                        if (entry2 != null) {
                            AdInstance existing2 = entry2.ad;
                            if (existing2 == null) {
                                // Same create-or-reuse pattern as the interstitial load, answered
                                // with 2010.
                                RewardedVideoAdController rewardedVideoAd = new RewardedVideoAdController(rewardedVideoRequest, adsContext.adCache, key2);
                                rewardedVideoAd.load(rewardedVideoRequest.bidPayload, rewardedVideoRequest.failOnCacheFailure);
                                entry2.ad = rewardedVideoAd;
                            } else if (existing2 instanceof RewardedVideoAdController) {
                                ((RewardedVideoAdController) existing2).load(rewardedVideoRequest.bidPayload, rewardedVideoRequest.failOnCacheFailure);
                            }
                            adsContext.adCache.sendMessage(2010, key2, null);
                        } else {
                            ErrorLogger.logError(adsContext.context, "api", 1012, new Exception("Missing ad: " + key2));
                        }
                    } else if (msg.what == 2001) {
                        AdInstance ad2 = AdCache.getInstance().getAd(key2);
                        if (ad2 != null && (ad2 instanceof RewardedVideoAdController)) {
                            ((RewardedVideoAdController) ad2).setAppOrientation(msg.getData().getInt("INT_RV_APP_ORIENTATION_KEY", 0));
                            adsContext.adCache.sendMessage(2011, key2, null);
                        } else {
                            ErrorLogger.logError(adsContext.context, "api", 1012, new Exception("Missing ad: " + key2));
                        }
                    } else {
                        if (msg.what == 2002) {
                            // Rewarded counterpart of code 1012, answered with 2012.
                            AdCache.getInstance().destroyAd(key2);
                            adsContext.adCache.sendMessage(2012, key2, null);
                        } else if (msg.what == 2003) {
                            AdInstance ad3 = AdCache.getInstance().getAd(key2);
                            if (ad3 != null && (ad3 instanceof RewardedVideoAdController)) {
                                RewardedVideoAdController rewardedVideoAd4 = (RewardedVideoAdController) ad3;
                                Serializable readSerializable2 = msg.getData().getSerializable("SRL_RV_REWARD_DATA_KEY");
                                if (readSerializable2 instanceof RewardData) {
                                    RewardData rewardData = (RewardData) readSerializable2;
                                    // The reward always goes onto the request; when the ad has
                                    // already loaded it is also pushed into the live adapter
                                    // below, and this branch sends no reply.
                                    rewardedVideoAd4.request.rewardData = rewardData;
                                    if (rewardedVideoAd4.loaded) {
                                        // Pass the reward to the already loaded adapter
                                        AdContainer adContainer = rewardedVideoAd4.adContainer;
                                        AdAdapter adapter = adContainer.adapter;
                                        // Unlike the other error paths, which log and return,
                                        // these exceptions are thrown out of handleMessage on the
                                        // handler's thread.
                                        if (adapter == null) {
                                            throw new IllegalStateException("no adapter ready to set reward on");
                                        }
                                        if (adapter.getAdType() != AdType.REWARDED_VIDEO) {
                                            throw new IllegalStateException("can only set on rewarded video ads");
                                        }
                                        ((RewardAdapter) adContainer.adapter).rewardData = rewardData;
                                    }
                                }
                            } else {
                                ErrorLogger.logError(adsContext.context, "api", 1012, new Exception("Missing ad: " + key2));
                            }
                        } else {
                            handled = false;
                        }
                    }
                }
                if (!handled) {
                    // Unknown codes go to Handler's default handleMessage, which does nothing with
                    // them.
                    super.handleMessage(msg);
                }
            }
        }
    }
}
