/* Stand-in for Google Play Billing (not rebuilt here): only the members the app calls. It answers unpaid. */
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return "1.99";
    }
}
