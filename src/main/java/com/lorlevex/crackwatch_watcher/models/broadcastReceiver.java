/*
 * Re-creates the app's periodic background check after the device boots, and offers static methods
 * to start or cancel it from elsewhere. onReceive ignores every action except boot-completed and
 * then calls SetUpWorker with no initial delay. SetUpWorker returns early when the stored alert
 * activation value is missing or equals the suspended marker, or when
 * fetchDataWorker.isAnyAlertActive reports no active alert; otherwise it enqueues fetchDataWorker
 * as unique periodic work that needs a network connection. CancelWorker stops that work by the
 * same unique name.
 */
package com.lorlevex.crackwatch_watcher.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.lorlevex.crackwatch_watcher.R;

import java.util.concurrent.TimeUnit;

//clase que se inicia tras el arranque del equipo
public class broadcastReceiver extends BroadcastReceiver {

    public static void CancelWorker(Context context){
        WorkManager workManager = WorkManager.getInstance(context);
        String uniqueWorkTag = context.getString(R.string.uniqueWork_tag);
        workManager.cancelUniqueWork(uniqueWorkTag);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String recvdAction = intent.getAction();
        if ( !Intent.ACTION_BOOT_COMPLETED.equals(recvdAction) ) return;

        try {
            // Exceptions are caught and printed so a failure while scheduling does not crash the
            // receiver.
            SetUpWorker(context,0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //---------------------------------------------------------------------
    //--------------------------------triggers-----------------------------
    //---------------------------------------------------------------------
    public static void SetUpWorker(Context context, long firstLaunchInTheseSecs) {
        String alertEnd = (String) CWRPrefs.getInstance(context).getPrefValue(context.getString(R.string.prefKey_alertActivationDateTime));
        if(alertEnd==null||alertEnd.equals(context.getString(R.string.prefKey_alerts_suspended))) return;
        boolean hasActiveGAmes = fetchDataWorker.isAnyAlertActive(context);
        if(!hasActiveGAmes) return;

        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // WorkManager raises any period below its 15-minute minimum to that minimum, so runs are
        // spaced at least that far apart.
        long perSecs = 10;
        PeriodicWorkRequest pWReq = new PeriodicWorkRequest.Builder(fetchDataWorker.class, perSecs, TimeUnit.SECONDS)
                        .setConstraints(constraints)
                        .setInitialDelay(firstLaunchInTheseSecs, TimeUnit.SECONDS)
                        .build();
        WorkManager workManager = WorkManager.getInstance(context);
        String uniqueWorkTag = context.getString(R.string.uniqueWork_tag);
        // REPLACE cancels any work already enqueued under this name before adding the new request,
        // so calling this again does not create a second worker.
        workManager.enqueueUniquePeriodicWork(uniqueWorkTag, ExistingPeriodicWorkPolicy.REPLACE, pWReq);
    }
    //-------------------------------------------------------------------------

}
