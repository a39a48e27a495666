/* Stand-in for Google Play Billing (not rebuilt here): only the members the app calls. It answers unpaid. */
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
