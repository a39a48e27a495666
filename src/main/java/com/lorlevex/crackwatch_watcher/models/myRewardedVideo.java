/*
 * Connects the rewarded video ad held by Billing to one caller callback at a time. showVideo shows
 * an ad that is already loaded, or starts a load and shows the ad once the load event arrives. The
 * ad events then report at most one outcome to the callback (reward, error or no reward) and clear
 * it. A reward also renews the alert expiry, stores karma points and schedules the worker when an
 * alert is active.
 */
package com.lorlevex.crackwatch_watcher.models;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.lorlevex.crackwatch_watcher.R;

public class myRewardedVideo implements RewardedVideoAdListener {

    private static final String MSG_VIDEO_NOT_LOADED = "Could not get the ad video. Try again later";

    private myRewardCallBack callback = null;
    private Context appContext = null;


    private boolean isRewardWorth = false;
    private static myRewardedVideo instance = null;
    /**
     * Synchronized, so only one instance is created. Every call, not only the first, initialises
     * Billing and registers this instance again as its ad listener; the context from later calls
     * goes only to Billing and is not stored.
     */
    public static synchronized myRewardedVideo getInstance(Context appContext)
    {
        if (instance == null)
            instance = new myRewardedVideo(appContext);
        Billing.billing(appContext).init(null);
        Billing.billing(appContext).mRewardedVideoAd.setRewardedVideoAdListener(myRewardedVideo.instance);
        return instance;
    }
    /**
     * Keeps the application context, so the singleton does not hold the Activity passed in; a null
     * context leaves appContext null.
     */
    private myRewardedVideo(Context appContext){
        if (appContext != null)
            this.appContext = appContext.getApplicationContext();
    }

    /**
     * Set only while a load started by showVideo is pending; onRewardedVideoAdLoaded runs it once
     * and clears it.
     */
    private Runnable callbackOnVideoLoaded = null;
    /**
     * The new callback replaces any earlier one, and isLoaded is copied into Billing's flag. If
     * the ad is not loaded and the network is up, a retry that calls showVideo again is registered
     * before the load starts; with no network, Error is reported at once. A loaded ad is shown,
     * and the listener methods below report the outcome.
     */
    public void showVideo(final myRewardCallBack callback)
    {
        this.callback = callback;
        Billing.billing(appContext).isRewAdLoaded  = Billing.billing(appContext).mRewardedVideoAd.isLoaded();
        if (!Billing.billing(appContext).mRewardedVideoAd.isLoaded())
        {
            Log.d("AD_TESTING", "rewAd was not loaded");
            if (myUtils.get().checkIfNetworkAvailable(appContext))
            {
                Log.d("AD_TESTING", "internet is available");
                Log.d("AD_TESTING", "loadingAd and setting the callback when loaded");
                callbackOnVideoLoaded = new Runnable() {
                    @Override
                    public void run()
                    {
                        myRewardedVideo.this.showVideo(callback);
                    }
                };
                Billing.billing(appContext).loadRewardAd();
            }
            else if (this.callback != null) // no network: no video can load
            {
                this.callback.adCallBack(myREWARDEDVIDEO_MESSAGE.Error, MSG_VIDEO_NOT_LOADED);
                this.callback = null;
            }
        } else
        {
            Billing.billing(appContext).mRewardedVideoAd.show();
        }
    }


    /**
     * Outcomes passed to myRewardCallBack: a reward, a load error, or the ad ending without a
     * reward.
     */
    public enum myREWARDEDVIDEO_MESSAGE  {RewardIsWorth, Error, YouAintGetAything};

    //if second is null the message is myREWARDEDVIDEO_MESSAGE
    //if its not we got an error and the second parameter is the error Message
    public interface myRewardCallBack
    {
        void adCallBack(final myREWARDEDVIDEO_MESSAGE message, final String errorText );
    }
    /**
     * Sets rewVideoWatched so that the close event that follows loads a new ad instead of
     * reporting a lost reward; the callback is cleared here, so the caller hears only
     * RewardIsWorth. It then renews the alert expiry, stores the string "3" under the karma points
     * key and, when an alert is active, schedules the worker with the configured initial delay.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        Log.d("AD_TESTING", "rew video REWORDED");
        Billing.billing(appContext).rewVideoWatched = true;

        if (this.callback != null)
            this.callback.adCallBack(myREWARDEDVIDEO_MESSAGE.RewardIsWorth, null);
        this.callback = null;

        fetchDataWorker.updateAlertExpirationTime(appContext);
        CWRPrefs.getInstance(appContext).setPrefValue( appContext.getString(R.string.CWR_key_karma_points), String.valueOf(3));

        if (fetchDataWorker.isAnyAlertActive(appContext)) {
            broadcastReceiver.SetUpWorker(appContext, appContext.getResources().getInteger(R.integer.workerInitialDelay) );
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Log.d("AD_TESTING", "rew video left applcation");

        if (this.callback != null)
            this.callback.adCallBack(myREWARDEDVIDEO_MESSAGE.YouAintGetAything, null);
        this.callback = null;
    }

    /**
     * Three cases, checked in order. After a reward it clears the flag and loads the next ad with
     * no callback. After a load error it clears that flag and reports Error. Otherwise the user
     * closed the ad early and the callback gets YouAintGetAything.
     */
    @Override
    public void onRewardedVideoAdClosed()
    {
        Log.d("AD_TESTING", "rew video ad closed");
        if (Billing.billing(appContext).rewVideoWatched ) {
            Billing.billing(appContext).rewVideoWatched = false;
            Billing.billing(appContext).loadRewardAd();
        }
        else if (Billing.billing(appContext).rewVideoError)
        {
            Billing.billing(appContext).rewVideoError = false;

            if (this.callback != null)
                this.callback.adCallBack(myREWARDEDVIDEO_MESSAGE.Error, MSG_VIDEO_NOT_LOADED);
            this.callback = null;
        }else  //User closed the ad
        {
            if (this.callback != null)
                this.callback.adCallBack(myREWARDEDVIDEO_MESSAGE.YouAintGetAything, null);
            this.callback = null;
        }

    }

    /**
     * Marks the ad as not loaded and sets rewVideoError, so a later close event takes the error
     * path.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        Log.d("AD_TESTING", "rew video failed to load");
        Billing.billing(appContext).isRewAdLoaded = false;
        Billing.billing(appContext).rewVideoError = true;

        if (this.callback != null)
            this.callback.adCallBack(myREWARDEDVIDEO_MESSAGE.Error, MSG_VIDEO_NOT_LOADED );
        this.callback = null;
    }

    /**
     * Running the stored retry calls showVideo again, which now finds the ad loaded and shows it.
     */
    @Override
    public void onRewardedVideoAdLoaded()
    {
        Log.d("AD_TESTING", "rew video ad video loaded");
        Billing.billing(appContext).isRewAdLoaded = true;

        if (callbackOnVideoLoaded != null)
            callbackOnVideoLoaded.run();
        callbackOnVideoLoaded = null;
    }

    @Override
    public void onRewardedVideoAdOpened() {
        Log.d("AD_TESTING", "rew video ad opened");
    }

    @Override
    public void onRewardedVideoStarted() {Log.d("AD_TESTING", "rew video ad started");
    }

    @Override
    public void onRewardedVideoCompleted() {
        Log.d("AD_TESTING", "rew video ad completed");
    }
}
