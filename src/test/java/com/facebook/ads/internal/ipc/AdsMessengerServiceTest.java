/*
 * Drives the ads messenger service through Robolectric as a client would: each test creates it,
 * wraps its binder in a Messenger, sends coded messages carrying an ad id and a reply messenger,
 * and idles the main looper so handling and replies finish before assertions. Replies are recorded
 * as code and ad id, and error logs under adnw are counted, so tests can check which messages are
 * answered, which are logged, and what the shared cache and settings hold.
 */
package com.facebook.ads.internal.ipc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.AdCache;
import com.AdInstance;
import com.ConfigManager;
import com.InterstitialAdActivity;
import com.InterstitialAdController;
import com.ProcessSettings;
import com.RewardAdapter;
import com.RewardedVideoAdController;
import com.facebook.ads.RewardData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsMessengerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each reply as its code, a space and the ad id, in arrival order, for example "1015 i".
     */
    private final List<String> replies = new ArrayList<>();
    private Messenger client;
    private Messenger service;
    private ServiceController<AdsMessengerService> controller;

    @Before
    public void setUp() throws Exception {
        // The config and the cache are per process; each test starts a new one.
        Field config = ConfigManager.class.getDeclaredField("instance");
        config.setAccessible(true);
        config.set(null, null);
        AdCache.getInstance().entries.clear();
        // Android calls onServiceDisconnected only when the bound process dies, not on unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // The client handler sits on the main looper, so the idle in send also delivers the
        // service's replies.
        client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.what + " " + msg.getData().getString("STR_AD_ID_KEY"));
            }
        });
    }

    /**
     * Idling after create lets work queued during onCreate finish before a test checks the
     * connection.
     */
    private AdsMessengerService start() {
        controller = Robolectric.buildService(AdsMessengerService.class).create();
        service = new Messenger(controller.get().onBind(new Intent()));
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Writes the ad id into the caller's bundle, so a reused bundle keeps it; replyTo is the
     * messenger a register stores.
     */
    private void send(int what, String adId, Bundle data) throws RemoteException {
        Message message = Message.obtain(null, what);
        data.putString("STR_AD_ID_KEY", adId);
        message.setData(data);
        message.replyTo = client;
        service.send(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(int what, String adId) throws RemoteException {
        send(what, adId, new Bundle());
    }

    private static AdInstance ad(String adId) {
        return AdCache.getInstance().getAd(adId);
    }

    /**
     * Counts ERROR entries captured under adnw, where both ErrorLogger and AdCache write.
     */
    private static long errors() {
        return ShadowLog.getLogsForTag("adnw").stream().filter(log -> log.type == Log.ERROR).count();
    }

    @Test
    public void startBindsThePriorityServiceAndSharesOneBinder() {
        AdsMessengerService started = start();
        // Creating the service is expected to mark the ads process, connect, request the priority
        // service, and return one shared binder from every bind.
        assertTrue(ProcessSettings.isAdsProcess);
        assertTrue(started.connected);
        assertEquals(AdsProcessPriorityService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertSame(started.onBind(new Intent()), started.onBind(new Intent()));
    }

    @Test
    public void configTurnsBindingOffAndStopThenLeavesItAlone() {
        app.getSharedPreferences("adnw_config", 0).edit().putBoolean("adnw_enable_circular_process_binding", false).commit();
        // With the preference false nothing is bound, so destroy has nothing to unbind.
        assertFalse(start().connected);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void registerThenUnregister() throws Exception {
        start();
        // Code 1 registers the message's replyTo as the entry's messenger; code 2 removes the
        // whole entry.
        send(1, "a");
        assertEquals(client, AdCache.getInstance().getEntry("a").messenger);
        send(2, "a");
        assertNull(AdCache.getInstance().getEntry("a"));
    }

    @Test
    public void stopDestroysEveryAdEmptiesTheCacheAndUnbinds() throws Exception {
        AdsMessengerService started = start();
        // 1010 loads an interstitial and 2000 a rewarded video, each under its own registered id.
        send(1, "i");
        send(1010, "i");
        send(1, "v");
        send(2000, "v");
        InterstitialAdController interstitial = (InterstitialAdController) ad("i");
        RewardedVideoAdController rewarded = (RewardedVideoAdController) ad("v");
        // Destroying the service must destroy every cached ad, empty the cache, and unbind its own
        // connection exactly once.
        controller.destroy();
        assertFalse(interstitial.loaded);
        assertFalse(rewarded.loaded);
        assertTrue(AdCache.getInstance().entries.isEmpty());
        assertEquals(Collections.singletonList(started.serviceConnection), shadowOf(app).getUnboundServiceConnections());
    }

    @Test
    public void unknownCodeGetsNoReply() throws Exception {
        start();
        // Neither registering nor an unknown code such as 999 produces a reply.
        send(1, "a");
        send(999, "a");
        assertTrue(replies.isEmpty());
    }

    @Test
    public void interstitialLoadsShowsAndIsDestroyed() throws Exception {
        start();
        send(1, "i");
        // The settings bundle rides inside the load and becomes the process's shared settings as
        // the same object.
        Bundle settings = new Bundle();
        Bundle load = new Bundle();
        load.putString("STR_PLACEMENT_KEY", "placement");
        load.putString("STR_BID_PAYLOAD_KEY", "bid");
        load.putBundle("BUNDLE_SETTINGS_KEY", settings);
        send(1010, "i", load);
        InterstitialAdController ad = (InterstitialAdController) ad("i");
        assertTrue(ad.loaded);
        assertEquals("placement", ad.request.placementId);
        assertEquals("bid", ad.bidPayload);
        assertSame(settings, ProcessSettings.settingsBundle);
        // A second load with an empty bundle reuses the cached controller and still replies 1015.
        send(1010, "i");
        assertSame(ad, ad("i"));
        send(1011, "i");
        // Show (1011) starts the display activity in a new task; building that activity from the
        // intent proves it shows the ad id.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(InterstitialAdActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        InterstitialAdActivity activity = Robolectric.buildActivity(InterstitialAdActivity.class, shown).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("i", ((TextView) content.getChildAt(0)).getText().toString());
        // Destroy (1012) unloads the ad and clears it from the entry, yet the client still gets
        // 1017 because the entry remains.
        send(1012, "i");
        assertFalse(ad.loaded);
        assertNull(ad("i"));
        // One reply per message: 1015 for each load, then 1016 for show, then 1017 for destroy.
        assertEquals(asList("1015 i", "1015 i", "1016 i", "1017 i"), replies);
    }

    @Test
    public void interstitialForAMissingIdOrAdGetsNoReplyAndAnotherTypeStays() throws Exception {
        start();
        send(1010, "missing");
        send(1, "v");
        send(1011, "v");
        send(2000, "v");
        // An interstitial load on an id holding a rewarded video replies 1015 but leaves the
        // rewarded controller in place.
        send(1010, "v");
        assertTrue(ad("v") instanceof RewardedVideoAdController);
        // Two errors in all, drawn from the unknown id, the show with no ad, and the mismatched
        // load.
        assertEquals(2, errors());
        assertEquals(asList("2010 v", "1015 v"), replies);
    }

    @Test
    public void rewardedVideoLoadsTakesOrientationAndRewardAndIsDestroyed() throws Exception {
        start();
        send(1, "v");
        RewardData reward = new RewardData();
        Bundle load = new Bundle();
        // Reward data travels as a Serializable and reaches the adapter as the same object.
        load.putSerializable("SRL_RV_REWARD_DATA_KEY", reward);
        send(2000, "v", load);
        RewardedVideoAdController ad = (RewardedVideoAdController) ad("v");
        assertTrue(ad.loaded);
        assertSame(reward, ((RewardAdapter) ad.adContainer.adapter).rewardData);
        send(2000, "v");
        assertSame(ad, ad("v"));
        Bundle orientation = new Bundle();
        orientation.putInt("INT_RV_APP_ORIENTATION_KEY", 2);
        send(2001, "v", orientation);
        assertEquals(2, ad.appOrientation);
        RewardData next = new RewardData();
        Bundle rewardData = new Bundle();
        rewardData.putSerializable("SRL_RV_REWARD_DATA_KEY", next);
        send(2003, "v", rewardData);
        // Reusing the bundle keeps the ad id; a value under the key that is not RewardData is
        // ignored, leaving next in place.
        rewardData.putSerializable("SRL_RV_REWARD_DATA_KEY", "not reward data");
        send(2003, "v", rewardData);
        assertSame(next, ad.request.rewardData);
        assertSame(next, ((RewardAdapter) ad.adContainer.adapter).rewardData);
        send(2002, "v");
        assertFalse(ad.loaded);
        assertNull(ad("v"));
        // Six messages yield four replies, so not every orientation, reward or destroy message is
        // answered.
        assertEquals(asList("2010 v", "2010 v", "2011 v", "2012 v"), replies);
    }

    @Test
    public void rewardedVideoForAMissingIdOrAdGetsNoReply() throws Exception {
        start();
        // An unregistered load and the orientation and reward messages sent before any load are
        // each logged as an error and never answered.
        send(2000, "missing");
        send(1, "v");
        send(2001, "v");
        send(2003, "v");
        assertEquals(3, errors());
        assertTrue(replies.isEmpty());
    }
}
