/*
 * Keeps one app-wide instance that connects to Google Play Billing, tracks whether the in-app
 * upgrade SKU named by R.string.IAPUpgrade is owned, and sets up AdMob rewarded video ads. init
 * sets up ads, builds the BillingClient with this object as its purchase listener and connects. A
 * successful connection fetches the SKU's details and price, checks owned purchases, sets
 * upgradeStatus and reports it through a BillingOnInitFinishedListener. PurchaseSKUWithDisclaimer
 * shows a dialog and then launches the purchase flow from the cached SKU details; the result comes
 * back through onPurchasesUpdated and handlePurchase. init must run before purchases, CleanUp or
 * ad loading, because billingClient and mRewardedVideoAd stay null until it does.
 */
package com.lorlevex.crackwatch_watcher.models;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.lorlevex.crackwatch_watcher.R;

import java.util.ArrayList;
import java.util.List;

public class Billing implements PurchasesUpdatedListener {

    /**
     * Lint suppression is for the static instance; the constructor keeps only the application
     * context, never the caller's Context.
     */
    @SuppressLint("StaticFieldLeak")
    private static Billing instance = null;

    /**
     * NOT_CHECKED means no Play result is held yet, and checkIfUpgraded takes it as the cue to
     * look elsewhere.
     */
    public enum UPGRADE_STATUS {
        VALID,
        INVALID,
        NOT_CHECKED
    }

    /**
     * Written by the connection callbacks; it stays NOT_INITIALIZED until the first connection
     * attempt reports back.
     */
    public enum BILLING_SERVICE_STATUS {
        AVAILABLE,
        DISCONNECTED,
        FAILED,
        NOT_INITIALIZED,
    }

    private Context appContext;

    /**
     * Reset to NOT_CHECKED by init and by a failed setup, set to VALID or INVALID by the SKU
     * query, VALID by handlePurchase and INVALID by debugConsumeSKU.
     */
    private UPGRADE_STATUS upgradeStatus = UPGRADE_STATUS.NOT_CHECKED;

    private BillingClient billingClient;
    /**
     * Null until the SKU details query succeeds, so PurchaseSKU returns false before then.
     */
    private List<SkuDetails> mSkuDetailsList;

    /**
     * Becomes true only after a successful SKU details query, so a failed or dropped connection
     * lets a later init call build a new client and retry.
     */
    private boolean initialized = false;
    /**
     * Set only in the MobileAds completion callback, so it can still be false for a while after
     * _initAds has run.
     */
    private boolean adsInitialized = false;

    /**
     * Formatted price from Play, null until the details query returns the upgrade SKU.
     */
    private String removeAdPrice_str = null;
    /**
     * One-shot action, run and cleared by handlePurchase when the upgrade purchase completes.
     */
    private Runnable onPurchaseNoAdsCallback = null;

    // variables used to control reward loading
    public volatile boolean isRewAdLoaded = false;
    public volatile boolean rewVideoError = false;
    public volatile boolean rewVideoWatched = false;

    /**
     * Volatile so values written in billing callbacks are visible to readers on other threads.
     */
    public volatile BILLING_SERVICE_STATUS billingServiceStatus = BILLING_SERVICE_STATUS.NOT_INITIALIZED;
    /**
     * Null until _initAds; loadRewardAd and updateAdStatus dereference it without a check.
     */
    public RewardedVideoAd mRewardedVideoAd ;

    private Billing( Context context ) {
        appContext = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls create a single instance; the context passed to later
     * calls is ignored.
     */
    public static synchronized Billing billing(Context context) {
        if (instance == null) {
            instance = new Billing( context );
        }

        return instance;
    }

    public String getRemoveAdPrice() {
        return removeAdPrice_str;
    }

    /**
     * Acts only on PURCHASED state, so a pending purchase is skipped here until Play sends a later
     * update. For the upgrade SKU it runs the stored callback once, marks the status VALID and
     * calls fetchDataWorker.makeFilesAsPurchased.
     */
    private void handlePurchase(@NonNull Purchase purchase) {
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED ) {
            if ( purchase.getSku().equals(appContext.getString(R.string.IAPUpgrade)) ) {
                if (onPurchaseNoAdsCallback != null) {
                    onPurchaseNoAdsCallback.run();
                    onPurchaseNoAdsCallback = null;
                }

                upgradeStatus = UPGRADE_STATUS.VALID;

                fetchDataWorker.makeFilesAsPurchased(appContext);

                updateAdStatus();
            }

            // Play Billing refunds purchases that are not acknowledged in time; the
            // acknowledgement result is ignored.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                    }
                });
            }
        }
    }

    /**
     * BillingClient calls this with purchase-flow results. A non-OK code, such as a user cancel,
     * or a null list does nothing, so onPurchaseNoAdsCallback stays stored.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The rewarded ad instance is taken before initialization finishes; adsInitialized flips later
     * on the SDK callback.
     */
    private void _initAds() {
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(appContext);

        MobileAds.initialize(appContext, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {
                adsInitialized = true;
            }
        });
    }

    public void loadRewardAd() {
        mRewardedVideoAd.loadAd(appContext.getString(R.string.AdMobID_reward),
                new AdRequest.Builder().build());
    }

    /**
     * Does nothing when the status is VALID. For INVALID or NOT_CHECKED it loads a rewarded ad if
     * none is loaded and calls fetchDataWorker.MakeFilesAsNotPurchased.
     */
    private void updateAdStatus() {
        if ( upgradeStatus != UPGRADE_STATUS.VALID ) {
            if ( !mRewardedVideoAd.isLoaded() ) {
                loadRewardAd();
            }

            // activate ads to fetched files
            fetchDataWorker.MakeFilesAsNotPurchased( appContext );
        }
    }

    /**
     * Verify that the Google Play service is available and ready to process purchases
     * @return true when available otherwise false
     */
    public boolean isBillingAvailable() {
        // False before init (no client), while connecting and after a disconnect.
        if (billingClient == null || !billingClient.isReady()) {
            return false;
        }

        return true;
    }

    /**
     * No-op once initialized. Otherwise each call replaces billingClient with a new one and starts
     * a fresh connection.
     */
    public void init( BillingOnInitFinishedListener listener ) {
        if ( initialized ) {
            return;
        }

        // initialize Ad Service
        if ( !adsInitialized ) {
            this._initAds();
        }

        // initialize BillingClient
        upgradeStatus = UPGRADE_STATUS.NOT_CHECKED;

        // The billing library requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(appContext).setListener( this )
                                                            .enablePendingPurchases().build();

        tryToConnectBillingService( listener );
    }

    /**
     * Reuses the current billingClient, so init must have run. The callback gets the queried
     * status on success, NOT_CHECKED on setup failure, or the last known status on disconnect.
     */
    public void tryToConnectBillingService( BillingOnInitFinishedListener callbackOnFinish ) {
        billingClient.startConnection( new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            billingServiceStatus = BILLING_SERVICE_STATUS.AVAILABLE;

                            // The BillingClient is ready. You can query purchases here.
                            queryPurchasedItemsAsync( callbackOnFinish );
                        }
                        else {
                            billingServiceStatus = BILLING_SERVICE_STATUS.FAILED;
                            // Reset so checkIfUpgraded falls back to the stored preference instead
                            // of trusting an old value.
                            Billing.this.upgradeStatus = UPGRADE_STATUS.NOT_CHECKED;
                            if ( callbackOnFinish != null ) {
                                callbackOnFinish.execute( upgradeStatus );
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        billingServiceStatus = BILLING_SERVICE_STATUS.DISCONNECTED;
                        if ( callbackOnFinish != null ) {
                            // Passes whatever was last known, which can still be VALID from an
                            // earlier query.
                            callbackOnFinish.execute( upgradeStatus );
                        }
                    }
                });
    }

    public void CleanUp() {
        billingClient.endConnection();
    }

    /**
     * Queries details for the upgrade SKU only. If the response is not OK, the callback is never
     * called and initialized stays false.
     */
    private void queryPurchasedItemsAsync(final BillingOnInitFinishedListener callback) {
        List<String> skuList = new ArrayList<> ();
        skuList.add(appContext.getString(R.string.IAPUpgrade));
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // For example, a returned upgrade SKU priced "$1.99" stores that
                            // string for getRemoveAdPrice.
                            for (SkuDetails skuDetails : skuDetailsList) {
                                if (skuDetails.getSku().equals(appContext.getString(R.string.IAPUpgrade))) {
                                    removeAdPrice_str = skuDetails.getPrice();
                                    break;
                                }
                            }

                            mSkuDetailsList = skuDetailsList;

                            // Ownership comes from the synchronous queryPurchases call, not from
                            // the details just fetched.
                            if ( CheckIfSKUIsPurchased( appContext.getString(R.string.IAPUpgrade) )) {
                                upgradeStatus = UPGRADE_STATUS.VALID;
                            } else {
                                upgradeStatus = UPGRADE_STATUS.INVALID;
                            }

                            updateAdStatus();

                            if ( callback != null ) {
                                callback.execute( upgradeStatus );
                            }

                            // Set after the callback runs, so isInitialized still returns false
                            // inside the callback.
                            initialized = true;
                        }
                    }
                });
    }

    /**
     * Stores the callback before the dialog is shown, so if the user cancels, it stays stored and
     * runs on a later successful upgrade purchase.
     */
    public void PurchaseSKUWithDisclaimer( final Activity activity, final String SKUString, Runnable onPurchaseNoAdsCallback ) {
        this.onPurchaseNoAdsCallback = onPurchaseNoAdsCallback;

        String appTitle = appContext.getString( R.string.appTitle );

        myUtils.get().AlertMessage_customEventsAndButtons( activity,
                "NO PROBLEM",
                "CANCEL",
                activity.getString(R.string.dialog_beforePurchaseDisclaimer, appTitle, appTitle, appTitle),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The failure dialog appears only when the flow cannot start; a cancel or
                        // error inside the flow arrives through onPurchasesUpdated instead.
                        if ( !PurchaseSKU( activity, SKUString ) ) {
                            // show messagebox for onclick event
                            myUtils.get().AlertMessage_simpleInfo( activity,
                                    activity.getString(R.string.dialog_purchase_failed) );
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Returns false when details are not loaded or the SKU is not among them. Only the upgrade SKU
     * is ever queried, so any other SKU string gives false; otherwise the result is whether
     * launchBillingFlow returned OK.
     */
    private boolean PurchaseSKU(Activity activity, String SKUString) {
        if ( mSkuDetailsList == null ) return false;

        SkuDetails skuDetails = null;
        boolean SKUFound = false;

        for (SkuDetails subSkuDetail : mSkuDetailsList) {
            if (subSkuDetail.getSku().equals(SKUString)) {
                skuDetails = subSkuDetail;
                SKUFound = true;
                break;
            }
        }

        if ( !SKUFound ) {
            return false;
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                    .setSkuDetails( skuDetails )
                                                    .build();

        BillingResult br = billingClient.launchBillingFlow( activity, billingFlowParams );
        if ( br.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Consumes the owned upgrade purchase so it can be bought again, showing the outcome as a
     * toast on contingentContext.
     */
    public void debugConsumeSKU( Context contingentContext ) {
        String token = null;

        // query for purchased items
        Purchase.PurchasesResult qvr = billingClient.queryPurchases( BillingClient.SkuType.INAPP );

        // extract token for the SKU we want to consume after retrieving the data
        for (Purchase purchase : qvr.getPurchasesList() ) {
            if ( purchase.getSku().equals(appContext.getString(R.string.IAPUpgrade)) )
            {
                token = purchase.getPurchaseToken();
                break;
            }
        }

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(token).build();

        // consume purchase
        billingClient.consumeAsync( consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull  String purchaseToken) {
                if ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Toast.makeText( contingentContext, "Item consumed. PurchaseToken=" + purchaseToken, Toast.LENGTH_LONG).show();

                    // force ad update
                    upgradeStatus = UPGRADE_STATUS.INVALID;
                    updateAdStatus();
                } else {
                    Toast.makeText(contingentContext, "Error while consuming=" + billingResult.getResponseCode(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Uses the client's synchronous queryPurchases and matches on SKU alone, without checking
     * purchase state.
     */
    private boolean CheckIfSKUIsPurchased( String SKUString )
    {
        Purchase.PurchasesResult qvr = billingClient.queryPurchases( BillingClient.SkuType.INAPP );
        List<Purchase> purchases = qvr.getPurchasesList();

        if (purchases == null) {
            return false;
        }

        for (Purchase purchase: purchases) {
            if (purchase.getSku().equals( SKUString ))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the held status unless it is NOT_CHECKED. Before initialization it reads the stored
     * preference; afterwards it queries Play and writes the preference.
     */
    public UPGRADE_STATUS checkIfUpgraded() {
        if ( upgradeStatus != UPGRADE_STATUS.NOT_CHECKED ) {
            return upgradeStatus;
        }

        if ( !initialized ) {
            // billing not initialized yet: fall back to the stored preference value
            String prefValue = ((String) CWRPrefs.getInstance( appContext ).getPrefValue(appContext.getString(R.string.prefKey_origin)));
            // A missing preference counts as INVALID.
            if ( prefValue != null &&  prefValue.equals(appContext.getString(R.string.CWR_key_true)) ) {
                return UPGRADE_STATUS.VALID;
            } else {
                return UPGRADE_STATUS.INVALID;
            }
        }

        // upgrade variables are initialized
        if ( CheckIfSKUIsPurchased( appContext.getString(R.string.IAPUpgrade) )) {
            // Writing the preference lets the pre-initialization branch answer the same way on a
            // later run.
            CWRPrefs.getInstance( appContext ).setPrefValue(appContext.getString(R.string.prefKey_origin), appContext.getString(R.string.CWR_key_true));
            return UPGRADE_STATUS.VALID;
        } else {
            CWRPrefs.getInstance( appContext ).setPrefValue(appContext.getString(R.string.prefKey_origin), appContext.getString(R.string.CWR_key_false));
            return UPGRADE_STATUS.INVALID;
        }
    }
}
