/*
 * Callback that receives Billing's upgrade status when a connection attempt settles.
 */
package com.lorlevex.crackwatch_watcher.models;

public interface BillingOnInitFinishedListener {
    void execute(Billing.UPGRADE_STATUS status);
}
