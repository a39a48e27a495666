/*
 * Manages two kinds of game alerts and the periodic background check that serves them. A content
 * alert stores a list URL in preferences and caches that URL's fetched list in an internal file.
 * Single-game alerts keep a serialized map of AAA and INDIE game lists in another file. The
 * activate/add/shut-down helpers keep both files, the activation-date preference and the unique
 * periodic work consistent. doWork reloads the caches, fetches fresh lists through
 * Rest_RequestSync (Volley plus populateHashList) and posts notifications. It refuses to run
 * unless isAlertDateValid returns VALID, which depends on the activation date plus SUB_PERIOD_DAYS
 * or on an upgrade.
 */
package com.lorlevex.crackwatch_watcher.models;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.RequestFuture;
import com.lorlevex.crackwatch_watcher.R;
import com.lorlevex.crackwatch_watcher.activities.MainActivity;
import com.lorlevex.crackwatch_watcher.activities.gameDetailsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a WorkManager job; doWork fills the instance fields below and then reads them, so the
 * check helpers depend on doWork having loaded the caches first.
 */
public class fetchDataWorker extends Worker {

    /**
     * Zeroes karma and writes the suspended marker in place of a date, so isAlertDateValid returns
     * SUSPENDED for non-upgraded users. It then cancels the periodic work.
     */
    static public void suspendAlerts(Context context) {

        CWRPrefs.getInstance(context).setPrefValue(context.getString(R.string.CWR_key_karma_points), "0");
        CWRPrefs.getInstance(context).setPrefValue(context.getString(R.string.prefKey_alertActivationDateTime), context.getString(R.string.prefKey_alerts_suspended));
        WorkManager.getInstance(context).cancelUniqueWork(context.getString(R.string.uniqueWork_tag));
    }

    private Context mContext;
    /**
     * Last list fetched by checkForGivenAlert or by a page of checkForGivenGames; each request
     * overwrites it, and it becomes null when a request fails.
     */
    private ArrayList<ConcurrentHashMap> hashList;
    /**
     * Baseline content list read from the cache file by LoadCachedHashList; checkForGivenAlert
     * compares fresh results against it.
     */
    private ArrayList<ConcurrentHashMap> cacheHashList;
    /**
     * Followed games by type, loaded in doWork before checkForGivenGames reads it; doWork sets it
     * to null when both lists are empty.
     */
    private ConcurrentHashMap<ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap> > cacheSingleGames;
    /**
     * Days after the stored activation time at which a non-upgraded alert expires; an activation
     * at 10:00 on the 5th is valid until 10:00 on the 8th.
     */
    final static public int SUB_PERIOD_DAYS = 3;

    /**
     * Result of isAlertDateValid; doWork carries on only for VALID, and only EXPIRED also posts a
     * notification.
     */
    public enum ALERT_STATUS {
        VALID,
        EXPIRED,
        NOT_SET,
        SUSPENDED,
        ERROR
    }

    // result of checking the user's karma points
    public enum KARMA_STATUS {
        NoKarmaPoints,
        InvalidAlert,
        YouCanEnter
    }

    /**
     * Upgraded users always get YouCanEnter and keep their karma. Otherwise a missing karma value
     * or an EXPIRED/SUSPENDED alert gives InvalidAlert and resets karma to "0". NOT_SET and ERROR
     * fall through to the karma check. There "2" becomes "1" and returns YouCanEnter, while "0",
     * negative or non-numeric values give NoKarmaPoints. Every call with positive karma spends one
     * point.
     */
    static public KARMA_STATUS isRewardedVideoNeeded(Context context) {

        Billing billing = Billing.billing(context);
        if (billing.checkIfUpgraded() == Billing.UPGRADE_STATUS.VALID) {
            return KARMA_STATUS.YouCanEnter; // purchased
        }
        String karmaStr = (String)CWRPrefs.getInstance(context).getPrefValue(context.getString(R.string.CWR_key_karma_points));
        KARMA_STATUS karma_status = KARMA_STATUS.YouCanEnter;
        ALERT_STATUS alert_status = isAlertDateValid(context);

        if (karmaStr == null || alert_status == ALERT_STATUS.EXPIRED || alert_status == ALERT_STATUS.SUSPENDED) {
            karma_status = KARMA_STATUS.InvalidAlert;
            // reset karma to zero
            CWRPrefs.getInstance(context).setPrefValue(context.getString(R.string.CWR_key_karma_points), "0");

        } else {
            try {
                int karma = Integer.valueOf(karmaStr);
                if (karma > 0) {
                    CWRPrefs.getInstance(context).setPrefValue(context.getString(R.string.CWR_key_karma_points),
                            String.valueOf(karma-1)); // one karma has been taken from user
                } else {
                    karma_status = KARMA_STATUS.NoKarmaPoints;
                }
            } catch (NumberFormatException ex) {
                CWRPrefs.getInstance(context).setPrefValue(context.getString(R.string.CWR_key_karma_points), "0");
                karma_status = KARMA_STATUS.NoKarmaPoints;
            }
        }
        return karma_status;
    }

    /**
     * The content alert counts as set while the final URL preference is non-null;
     * shutDownContentAlert clears it.
     */
    static public boolean isContentAlertSet(Context context) {
        return CWRPrefs.getInstance(context).getPrefValue(context.getString(R.string.prefKey_finalUrl_push)) != null;
    }

    /**
     * Both the single-games save/load helpers and the alert checks use this one path in the app's
     * internal files directory.
     */
    static private String _getSingleGamesFile(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/" + context.getString(R.string.hashListFileSingleGames);
    }
    /**
     * Single-game alerts count as set only while the cache file exists;
     * shutDownSingleGamesNotifications deletes it once every list is empty.
     */
    static public boolean isSingleGamesAlertSet(Context context) {
        File cacheFile = new File(_getSingleGamesFile(context));
        return cacheFile.exists();
    }

    static public boolean isAnyAlertActive(Context context) {
        return isContentAlertSet(context) || isSingleGamesAlertSet(context);
    }

    /**
     * Checks run in order: a missing date gives NOT_SET even for upgraded users, then an upgrade
     * gives VALID, then the suspended marker gives SUSPENDED, then an unparsable date gives ERROR.
     * Only after those is expiry computed from the stored date.
     */
    static public ALERT_STATUS isAlertDateValid(Context context) {
        String dateStringNow;
        dateStringNow = (String)CWRPrefs.getInstance(context).getPrefValue(context.getString(R.string.prefKey_alertActivationDateTime));
        if (dateStringNow == null) {
            return ALERT_STATUS.NOT_SET;
        }

        Billing billing = Billing.billing(context);
        if (billing.checkIfUpgraded() == Billing.UPGRADE_STATUS.VALID) {
            return ALERT_STATUS.VALID; // purchased
        }

        ALERT_STATUS alert_status = ALERT_STATUS.VALID;
        if (dateStringNow.equals(context.getString(R.string.prefKey_alerts_suspended))) {
            alert_status = ALERT_STATUS.SUSPENDED;
        } else {
            Date dateOnFile;
            try {
                // Uses the same base pattern and US locale that updateAlertExpirationTime formats
                // with, so a stored value parses back.
                SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.dateFormatPattern_base), Locale.US);
                dateOnFile = formatter.parse(dateStringNow);
            } catch (ParseException e) {
                e.printStackTrace();
                Log.d("CUSTOM", "Error while parsing the date in setAlertDate");
                return ALERT_STATUS.ERROR;
            }
            Calendar calExpire = Calendar.getInstance();
            calExpire.setTime(dateOnFile);
            // Adding to the day field rolls over month ends: an activation on Jan 30 plus 3 days
            // expires on Feb 2 at the same time of day.
            calExpire.add(Calendar.DAY_OF_MONTH, fetchDataWorker.SUB_PERIOD_DAYS);
            // EXPIRED only once the expiry instant is strictly in the past.
            if (calExpire.getTime().before(Calendar.getInstance().getTime())) {
                alert_status = ALERT_STATUS.EXPIRED;
            }
        }

        return alert_status;
    }

    public fetchDataWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
        mContext = context;
    }

    /**
     * Returns true at once; the real outcome arrives later through the callbacks. On a successful
     * fetch it saves the list as the comparison baseline first and only then stores the URL. A
     * failed save therefore leaves isContentAlertSet unchanged and runs the fail callback. Fetch
     * and JSON errors go straight to uiCallBackOnFail.
     */
    public static boolean activateAlertAsync(Context context, final String newUrl, final Runnable uiCallBackOnSuccess, final Runnable uiCallBackOnFail) {

        // Filled by populateHashList before the success runnable is posted, so the runnable sees
        // the complete list.
        final ArrayList<ConcurrentHashMap> hashList = new ArrayList<>(30);
        fetchDataWorker.Rest_RequestAsync(newUrl, context, hashList, new Runnable() {
            @Override
            public void run() {
                if (!SaveAlertHashMapListInCache(context, hashList)) {
                    if (uiCallBackOnFail != null)
                        uiCallBackOnFail.run();
                    return;
                }
                CWRPrefs.getInstance(context).setPrefValue(context.getString(R.string.prefKey_finalUrl_push), newUrl);

                String activationDate;
                activationDate = (String)CWRPrefs.getInstance(context).getPrefValue(context.getString(R.string.prefKey_alertActivationDateTime));
                // Only an absent date is stamped; an existing date or the suspended marker is
                // kept, so changing the URL does not restart the subscription period.
                if (activationDate == null)
                    updateAlertExpirationTime(context);

                // strat the timer
                broadcastReceiver.SetUpWorker(context, context.getResources().getInteger(R.integer.workerInitialDelay));
                if (uiCallBackOnSuccess != null)
                    uiCallBackOnSuccess.run();
            }
        }, uiCallBackOnFail);

        return true;
    }

    // activation updates also the expiration date.
    // every time a filter or a game alert is set up/modified
    // ONLY IF there was no alert set for that device
    public static void updateAlertExpirationTime(Context context) {
        SimpleDateFormat formatter= new SimpleDateFormat(context.getString(R.string.dateFormatPattern_base), Locale.US);
        Date now = Calendar.getInstance().getTime();
        String dateStringNow = formatter.format(now);
        CWRPrefs.getInstance(context).setPrefValue(context.getString(R.string.prefKey_alertActivationDateTime), dateStringNow);
    }

    /**
     * Blocking twin of activateAlertAsync with a 1000 ms fetch timeout. It returns false when the
     * fetch or the cache save fails, and in that case stores no URL and schedules nothing.
     */
    public static boolean activateAlertSync(Context context, final String newUrl) {

        ArrayList<ConcurrentHashMap> hashList;
        try {
            // Rest_RequestSync reports failure by returning null rather than throwing, which the
            // check below relies on.
            hashList = Rest_RequestSync(newUrl, context, 1000);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (hashList == null || !SaveAlertHashMapListInCache(context, hashList)) // null: the request failed
            return false;

        CWRPrefs.getInstance(context).setPrefValue(context.getString(R.string.prefKey_finalUrl_push), newUrl);
        String activationDate;
        activationDate = (String)CWRPrefs.getInstance(context).getPrefValue(context.getString(R.string.prefKey_alertActivationDateTime));
        if (activationDate == null)
            updateAlertExpirationTime(context);

        // strat the timer
        broadcastReceiver.SetUpWorker(context, context.getResources().getInteger(R.integer.workerInitialDelay));

        return true;
    }
    /**
     * Adds a game to the chosen type's follow list unless a game with the same title is already
     * there. A duplicate returns true without running either callback or rescheduling. A missing
     * or unreadable cache file is replaced by a fresh map with empty AAA and INDIE lists, which
     * doWork later expects to find. Callbacks run synchronously on the calling thread.
     */
    static public boolean addSpecificGameToFollow(Context context, final ALERT_GAME_TYPE alert_game_type, ConcurrentHashMap<String, String> gameHash, Runnable uiCallBackOnSuccess, Runnable uiCallBackOnFail) {

        boolean alreadyAdded = false;
        ConcurrentHashMap<ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap> > cacheSingleGames = LoadSingleGamesCachedHashList(context);
        if (cacheSingleGames == null) {
            cacheSingleGames = new ConcurrentHashMap<ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap> >();
            cacheSingleGames.put(ALERT_GAME_TYPE.AAA, new ArrayList<ConcurrentHashMap>());
            cacheSingleGames.put(ALERT_GAME_TYPE.INDIE, new ArrayList<ConcurrentHashMap>());
        }
        String newTitle = gameHash.get(context.getString(R.string.rest_title));
        for (ConcurrentHashMap<String, String> item :
             cacheSingleGames.get(alert_game_type)) {
            String title = item.get(context.getString(R.string.rest_title));
            // Exact, case-sensitive title match, and only within the chosen type's list.
            if (title.equals(newTitle)) {
                alreadyAdded = true;
                break;
            }
        }
        if (alreadyAdded)
            return true;
        // The whole map, both types included, is rewritten to the file below.
        cacheSingleGames.get(alert_game_type).add(gameHash);

        if (!SaveSingleGamesCachedHashList(context, cacheSingleGames)) {
            if (uiCallBackOnFail != null)
                uiCallBackOnFail.run();
            return false;
        }
        // Same activation-date rule as activateAlertAsync: the period starts with the first alert
        // and is not extended by later additions.
        String activationDate;
        activationDate = (String)CWRPrefs.getInstance(context).getPrefValue(context.getString(R.string.prefKey_alertActivationDateTime));
        if (activationDate == null)
            updateAlertExpirationTime(context);

        // strat the timer
        broadcastReceiver.SetUpWorker(context, context.getResources().getInteger(R.integer.workerInitialDelay));

        if (uiCallBackOnSuccess != null)
            uiCallBackOnSuccess.run();

        return true;
    }

    /**
     * Removes every entry with this exact title from both type lists. It returns false when no
     * cache can be loaded. Removing the last followed game deletes the file instead of saving
     * empty lists: AAA [A, B] minus A saves [B], and then removing B deletes the file.
     */
    static public boolean shutDownSpecificGameNotification(Context context, String gameTitle) {
        ConcurrentHashMap<ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap> > cacheSingleGames = LoadSingleGamesCachedHashList(context);
        if (cacheSingleGames == null) { // nothing to do
            return false;
        }

        // Builds a filtered copy rather than removing entries while iterating the loaded lists.
        ConcurrentHashMap<ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap> > newCache = new ConcurrentHashMap<ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap>>();
        final Set<ALERT_GAME_TYPE> cacheKeys = cacheSingleGames.keySet();
        // create a copy of cache except the title passed in
        for(final ALERT_GAME_TYPE key : cacheKeys) {
            newCache.put(key, new ArrayList<ConcurrentHashMap>());
            for (ConcurrentHashMap<String, String> item : cacheSingleGames.get(key)) {
                String title = item.get(context.getString(R.string.rest_title));
                if (!title.equals(gameTitle)) {
                    newCache.get(key).add(item);
                }
            }
        }
        // if everything is empty, just shutdown single games notification, deleting file from internal storage
        boolean emptyList = true;
        for(final ALERT_GAME_TYPE key : cacheKeys) {
            if (newCache.get(key).size() > 0) {
                emptyList = false;
            }
        }
        // Deleting the file makes isSingleGamesAlertSet false, and doWork treats that as nothing
        // to check for single games.
        if (emptyList) {
            return shutDownSingleGamesNotifications(context);
        } else // there is something in cache after having removed the game in question
            return SaveSingleGamesCachedHashList(context, newCache);
    }
    /**
     * Deletes the single-games file and, when the content alert is also unset, clears the
     * activation date so the next activation starts a full period. Returns false only if an
     * exception escapes.
     */
    static public boolean shutDownSingleGamesNotifications(Context context) {

        try {
            File file = new File(context.getFilesDir().getAbsolutePath() + "/" + context.getString(R.string.hashListFileSingleGames));
            if (file.exists()) {
                try {
                    file.delete();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    return false;
                }
            }
            // Runs after the delete so isAnyAlertActive already sees the file as gone.
            if (!isAnyAlertActive(context))
                CWRPrefs.getInstance(context).setPrefValue(context.getString(R.string.prefKey_alertActivationDateTime), null);

            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }


    static public void shutDownContentAlert(Context context) {
        if (!isAnyAlertActive(context))
            CWRPrefs.getInstance(context).setPrefValue(context.getString(R.string.prefKey_alertActivationDateTime), null);

        // With the URL null, isContentAlertSet turns false and checkForGivenAlert returns failure.
        CWRPrefs.getInstance(context).setPrefValue(context.getString(R.string.prefKey_finalUrl_push), null); // de-activate alert

    }

    /**
     * Disabled notifications stop the run with failure before anything else. EXPIRED posts a
     * renew/disable notification and then falls through to failure; NOT_SET, SUSPENDED and ERROR
     * fail silently. When neither the content cache nor any followed game remains, the unique
     * periodic work is cancelled and the run reports success. Otherwise each active check runs,
     * and any single failure makes the whole run fail.
     */
    @NonNull
    @Override
    public Result doWork() {
        if (!PushNotification.areNotificationsEnabled(mContext))
            return Result.failure();
        ALERT_STATUS alert_status = isAlertDateValid(mContext);
        Log.d("myWORKER", "alert_status was " + alert_status);
        boolean isFromPushalertExpired = false;
        boolean isAlertActive = alert_status == ALERT_STATUS.VALID;
        switch (alert_status)
        {
            case VALID:
                isAlertActive = true;
                break;
            case EXPIRED:
                // notify user that alert has expired
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                bundle.putString(mContext.getString(R.string.intent_data_key_data_from_push), mContext.getString(R.string.intent_data_value_alert_expired_dont_force));
                bundle.putInt(mContext.getString(R.string.intent_data_key_data_unique_id), PushNotification.EXPIRED_PUSH_ID);
                intent.putExtra(mContext.getString(R.string.intent_data_key_data_from_push), bundle);
                Intent actionIntent = new Intent(getApplicationContext(), MainActivity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putString(mContext.getString(R.string.intent_data_key_data_from_push), mContext.getString(R.string.intent_data_value_alert_expired));
                bundle2.putInt(mContext.getString(R.string.intent_data_key_data_unique_id), PushNotification.EXPIRED_PUSH_ID);
                actionIntent.putExtra(mContext.getString(R.string.intent_data_key_data_from_push), bundle2);
                // PendingIntent matching ignores extras, so identical MainActivity intents with
                // equal request codes would resolve to the same PendingIntent. A fresh uniqueInt
                // per action keeps RENEW and DISABLE distinct.
                PendingIntent pIdRenew = PendingIntent.getActivity(mContext, myUtils.get().uniqueInt(), actionIntent, PendingIntent.FLAG_ONE_SHOT);
                NotificationCompat.Action actionRenew = new NotificationCompat.Action(R.drawable.outline_refresh_white_36, "RENEW", pIdRenew);

                Intent intentDisable = new Intent(getApplicationContext(), MainActivity.class);
                Bundle bundle3 = new Bundle();
                bundle3.putString(mContext.getString(R.string.intent_data_key_data_from_push), mContext.getString(R.string.intent_data_value_disable_notification));
                bundle3.putInt(mContext.getString(R.string.intent_data_key_data_unique_id), PushNotification.EXPIRED_PUSH_ID);
                intentDisable.putExtra(mContext.getString(R.string.intent_data_key_data_from_push), bundle3);
                intentDisable.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pIdDisable = PendingIntent.getActivity(mContext, myUtils.get().uniqueInt(), intentDisable, PendingIntent.FLAG_ONE_SHOT);
                NotificationCompat.Action actionDisable = new NotificationCompat.Action(R.drawable.baseline_clear_white_36, "DISABLE", pIdDisable);

                new PushNotification(mContext, mContext.getString(R.string.pushnotification_content_alert_subscription_expired), "Don't miss new content!", intent, PushNotification.EXPIRED_PUSH_ID, actionRenew, actionDisable).Show();

                // fall through  intended here
            default:
                isAlertActive = false;
                break;
        }

        if (!isAlertActive)
            return Result.failure();
        // The content check needs both a successful read and a non-null deserialized list.
        boolean contentAlert = LoadCachedHashList();
        Log.d("myWORKER", "cacheHashList was null? " + String.valueOf(cacheHashList==null));
        if (contentAlert)
            contentAlert = cacheHashList != null;
        cacheSingleGames = LoadSingleGamesCachedHashList(mContext);
        // Assumes the loaded map has both AAA and INDIE keys, as addSpecificGameToFollow always
        // creates them.
        boolean aaa = cacheSingleGames!=null && cacheSingleGames.get(ALERT_GAME_TYPE.AAA).size()!=0;
        boolean indie = cacheSingleGames!=null && cacheSingleGames.get(ALERT_GAME_TYPE.INDIE).size()!=0;
        if (!aaa && !indie) {
            // A file left with only empty lists, or an unreadable one, is deleted here, and the
            // activation date is cleared if no content alert is set.
            shutDownSingleGamesNotifications(mContext);
            cacheSingleGames = null;
            aaa = indie = false;
        }

        if (!contentAlert && !indie && !aaa) {
            // cancel periodic check
            WorkManager.getInstance(mContext).cancelUniqueWork(mContext.getString(R.string.uniqueWork_tag));
            return Result.success();
        }

        // Only the notify-always value changes behaviour; the if-found value and any other value
        // both leave bNotifyAlways false.
        String notifyPreference = (String)CWRPrefs.getInstance(mContext).getPrefValue(mContext.getString(R.string.prefKey_settings_notify_when));
        boolean bNotifyAlways = false;
        if (notifyPreference.equals(mContext.getString(R.string.CWR_key_notify_always))) {
            bNotifyAlways = true;
        } else if (notifyPreference.equals(mContext.getString(R.string.CWR_key_notify_iffound))) {
        }

        Result result = contentAlert ? checkForGivenAlert(bNotifyAlways) : Result.success();
        if (isAlertActive) {
            Log.d("myWORKER", "finally result is " + result);
        }
        Result resultAAA = aaa ? checkForGivenGames(ALERT_GAME_TYPE.AAA, bNotifyAlways) : Result.success();
        Result resultINDIE = indie ? checkForGivenGames(ALERT_GAME_TYPE.INDIE, bNotifyAlways) : Result.success();
        // Result.success() values compare equal, so the run succeeds only when the content check
        // and both game checks succeed; checks that were skipped count as success.
        return (result.equals(Result.success()) && resultAAA.equals(Result.success()) && resultINDIE.equals(Result.success()) )? Result.success() : Result.failure();
    }
    /**
     * Refetches the stored URL with a 1000 ms timeout and returns failure when the URL is missing
     * or the fetch fails. A missing cached title triggers a "new content" notification. In
     * notify-always mode the "no new content" notification is posted instead. Before either
     * notification it stores the URL under the from-push preference key. The cached baseline is
     * left as it was.
     */
    private Result checkForGivenAlert(boolean bNotifyAlways) {
       String finalUrl = (String)CWRPrefs.getInstance(mContext).getPrefValue(getApplicationContext().getString(R.string.prefKey_finalUrl_push));

       if (finalUrl == null)
           return Result.failure();

        try {
            hashList = Rest_RequestSync(finalUrl, mContext, 1000);
        } catch (InterruptedException | ExecutionException | TimeoutException | JSONException e) {
            e.printStackTrace();
        }
       if (hashList == null) {
           return Result.failure();
       }

        // new content means a cached title is missing from the fresh list
        boolean bAtLeastOneNewContent = false;
       int cacheIdx, hashIdx;
       // The outer loop stops at the first cached title absent from the fresh list. With cache [A,
       // B] and fresh [C, A], A is found and B is not, so the result is true. With cache [A] and
       // fresh [C, A] it is false, and an empty cache also gives false.
       for (cacheIdx = 0; cacheIdx < cacheHashList.size() && !bAtLeastOneNewContent; ++cacheIdx) {
           bAtLeastOneNewContent = true;
           // Every item built by populateHashList carries title and crack-date entries, so these
           // lookups find a value.
           String cacheTitle = cacheHashList.get(cacheIdx).get(mContext.getString(R.string.rest_title)).toString();
           String cacheCrackDate = cacheHashList.get(cacheIdx).get(mContext.getString(R.string.rest_crackDate)).toString();
           bAtLeastOneNewContent = true;
           for (hashIdx = 0; hashIdx < hashList.size() && bAtLeastOneNewContent; ++hashIdx) {
                String hashTitle = hashList.get(hashIdx).get(mContext.getString(R.string.rest_title)).toString();
                String hashCrackDate = hashList.get(hashIdx).get(mContext.getString(R.string.rest_crackDate)).toString();
                if (hashTitle.equals(cacheTitle)) {
                     hashCrackDate.equals(cacheCrackDate);
                     bAtLeastOneNewContent = false;
                }
           }
       }
       Intent intent = new Intent(mContext, MainActivity.class);
       // The bundle's unique id is fresh each run, while both notifications below use the fixed
       // ALERT_PUSH_ID.
       int id = myUtils.get().uniqueInt();
       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
       Bundle bundle = new Bundle();
       bundle.putString(mContext.getString(R.string.intent_data_key_data_from_push), mContext.getString(R.string.intent_data_value_new_filter_url));
       bundle.putInt(mContext.getString(R.string.intent_data_key_data_unique_id), id);
       intent.putExtra(mContext.getString(R.string.intent_data_key_data_from_push), bundle);
       if (bAtLeastOneNewContent) {
            CWRPrefs.getInstance(mContext).setPrefValue(mContext.getString(R.string.prefKey_url_from_push_notification), finalUrl);
            new PushNotification(mContext, "New content available! Tap here to see", "Content alert", intent, PushNotification.ALERT_PUSH_ID).Show();
       }
       else if (bNotifyAlways) {
           CWRPrefs.getInstance(mContext).setPrefValue(mContext.getString(R.string.prefKey_url_from_push_notification), finalUrl);
           new PushNotification(mContext, "No new content from your alert", "Content alert", intent, PushNotification.ALERT_PUSH_ID).Show();
       }
       return Result.success();
    }
    /**
     * Pages through released games of one type sorted by crack date, 3000 ms per page, until a
     * page is empty or fails, or until every followed game is classified. An exact title match
     * goes into matchFound. A followed game whose page scan meets a listed game with an earlier
     * release date, and no title match, goes into notFullyFound. Followed or listed games whose
     * release date does not parse are skipped in each comparison.
     */
    private Result checkForGivenGames(ALERT_GAME_TYPE alert_game_type, boolean bNotifyAlways) {
        // AAA notifications take even ids and INDIE ones odd ids, so neither replaces the other
        int msgBased = alert_game_type == ALERT_GAME_TYPE.AAA ? 0 : 1;

        final String subTitle = alert_game_type == ALERT_GAME_TYPE.AAA?"Favorite AAA games":"Favorite INDIE games";
        ConcurrentHashMap<String, ConcurrentHashMap> matchFound = new ConcurrentHashMap<String, ConcurrentHashMap>(); // key is game title
        ConcurrentHashMap<String, ConcurrentHashMap> notFullyFound = new ConcurrentHashMap<String, ConcurrentHashMap>(); // key is game title
        // Pages start at 0, and the counter goes up by one after every fetched page.
        int pageNumber = 0;

        do {
            String url = "https://api.crackwatch.com/api/games?page=" + pageNumber +
                "&sort_by=crack_date&is_released=true&is_aaa=" + (alert_game_type == ALERT_GAME_TYPE.AAA ?
                        "true":"false");
            try {
                hashList = Rest_RequestSync(url, mContext, 3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int i=0; cacheSingleGames != null && i<cacheSingleGames.get(alert_game_type).size(); ++i) {
                String cacheTitle = cacheSingleGames.get(alert_game_type).get(i).get(mContext.getString(R.string.rest_title)).toString();
                String cacheCrackDate = cacheSingleGames.get(alert_game_type).get(i).get(mContext.getString(R.string.rest_releaseDate)).toString();

                // A title classified on an earlier page is not examined again. A title marked
                // partial on one page can still move to matchFound later on the same page, because
                // the scan of that page continues after the mark.
                if (!matchFound.containsKey(cacheTitle) && !notFullyFound.containsKey(cacheTitle)) {
                    for (int j = 0; hashList != null && j < hashList.size(); ++j) {
                        String hashTitle = hashList.get(j).get(mContext.getString(R.string.rest_title)).toString();
                        String hashCrackDate = hashList.get(j).get(mContext.getString(R.string.rest_releaseDate)).toString();

                        SimpleDateFormat sdf = new SimpleDateFormat(mContext.getString(R.string.dateFormatPatternOutput), Locale.US);
                        try {
                            // Release dates are stored in the output pattern by populateHashList;
                            // an empty value, kept when the API gave no usable date, throws
                            // ParseException and that pair is skipped.
                            Date hashDate = sdf.parse(hashCrackDate);
                            Date cacheDate = sdf.parse(cacheCrackDate);
                            if (cacheTitle.equals(hashTitle)) {
                                notFullyFound.remove(cacheTitle);
                                matchFound.put(cacheTitle, hashList.get(j));
                                break;
                            } else {
                                if (hashDate.before(cacheDate)) {
                                    notFullyFound.put(cacheTitle, hashList.get(j));
                                }
                            }
                        } catch (ParseException e) {
                        }
                    }
                }
            }
            ++pageNumber;
        } while (hashList != null && !hashList.isEmpty() && matchFound.size() + notFullyFound.size() < cacheSingleGames.get(alert_game_type).size()); // past the last page nothing more is found
        String matchingGames = Arrays.toString(matchFound.keySet().toArray());
        matchingGames.substring(1, matchingGames.length()-1);
        String partialGames = Arrays.toString(notFullyFound.keySet().toArray());
        // Strips the brackets Arrays.toString adds: "[X, Y]" becomes "X, Y".
        partialGames = partialGames.substring(1, partialGames.length()-1);
        int msgNo = 1; // 1 based
        // Summary id is msgBased + 2: 2 for AAA and 3 for INDIE.
        if (notFullyFound.size() > 0 && bNotifyAlways) {
            Intent intent = new Intent(mContext, MainActivity.class);
            new PushNotification(mContext, "Still no news for " + partialGames, subTitle, intent, msgBased + 2 * msgNo).Show();
        }
        // Match ids start at msgBased + 4 and step by 2 (AAA 4, 6, 8; INDIE 5, 7, 9), so the
        // summary and each match get separate ids. The tap opens gameDetailsActivity with the game
        // map serialized into the bundle.
        for (ConcurrentHashMap<String, String> game :
                matchFound.values()) {
            int id = myUtils.get().uniqueInt();
            Intent intent = new Intent(mContext, gameDetailsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable(mContext.getString(R.string.intent_data_key_data_from_push), game);
            bundle.putInt(mContext.getString(R.string.intent_data_key_data_unique_id), id);
            intent.putExtra(mContext.getString(R.string.intent_data_key_data_from_push), bundle);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            new PushNotification(mContext, "New content for " + game.get(mContext.getString(R.string.rest_title)) + "!", subTitle, intent, msgBased + 2 * ++msgNo).Show();
        }
        return Result.success();
    }
   /**
    * Overwrites the content-alert baseline file with the Java-serialized list and returns false on
    * any exception. LoadCachedHashList reads it back with the same path and format.
    */
   public static  boolean SaveAlertHashMapListInCache(Context context, ArrayList<ConcurrentHashMap> hashList) {
       boolean bRetVal = true;

       FileOutputStream fos = null;

       try {
           File cacheFile = new File(context.getFilesDir().getAbsolutePath(), "/" + context.getString(R.string.hashListFile));
           fos = new FileOutputStream(cacheFile);
           ObjectOutputStream os = new ObjectOutputStream(fos);
           os.writeObject(hashList);
           os.close();
       } catch (Exception e) {
           e.printStackTrace();
           bRetVal = false;
       }
       finally {
           // Closing fos here covers the cases where the ObjectOutputStream constructor or
           // writeObject threw before os.close ran.
           try {
               if (fos != null)
                   fos.close();
           }
           catch (Exception exx) {
               exx.printStackTrace();
           }
       }
       return bRetVal;
   }

    /**
     * Returns true when there is no file. Unlike shutDownSingleGamesNotifications, it leaves the
     * activation date alone.
     */
    public static  boolean ClearSingleGamesCachedHashList(Context context) {
        File fCache = new File(context.getFilesDir().getAbsolutePath() + "/" + context.getString(R.string.hashListFileSingleGames));
        if (!fCache.exists())
            return true;
        try {
            fCache.delete();
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
   /**
    * Serializes the whole type-to-list map, replacing the file's previous contents, and returns
    * false on any exception; LoadSingleGamesCachedHashList reads this format.
    */
   public static boolean SaveSingleGamesCachedHashList(Context context, ConcurrentHashMap<ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap> > hashList) {
       boolean bRetVal = true;
       FileOutputStream fos = null;
       try {
           File cacheFile = new File(context.getFilesDir().getAbsolutePath(), "/" + context.getString(R.string.hashListFileSingleGames));
           fos = new FileOutputStream(cacheFile);
           ObjectOutputStream os = new ObjectOutputStream(fos);
           os.writeObject(hashList);
           os.close();
       } catch (Exception e) {
           e.printStackTrace();
           bRetVal = false;
       }
       finally {
           try {
               if (fos != null)
                   fos.close();
           }
           catch (Exception exx) {
               exx.printStackTrace();
           }
       }
       return bRetVal;
    }
    /**
     * Reads the same single-games file by name through openFileInput, which resolves in the same
     * files directory; returns null on any failure.
     */
    public static ConcurrentHashMap<ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap> > LoadSingleGamesCachedHashList_old(Context context) {
        ConcurrentHashMap<ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap> > cacheHashList = new ConcurrentHashMap<ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap> >();
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(context.getString(R.string.hashListFileSingleGames));
            ObjectInputStream is = new ObjectInputStream(fis);
            cacheHashList = (ConcurrentHashMap<ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap> >) is.readObject();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            cacheHashList = null;
        }
        finally {
            try {
                if (fis != null)
                    fis.close();
            }
            catch (Exception exx) {
                exx.printStackTrace();
            }
        }
        return cacheHashList;
    }
    /**
     * Returns null when the file is missing, unreadable or not a map, and callers treat null as
     * "no single-game alerts".
     */
    public static ConcurrentHashMap<ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap> > LoadSingleGamesCachedHashList(Context context) {
        ConcurrentHashMap<ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap> > cacheHashList = new ConcurrentHashMap<ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap> >();
        FileInputStream fis = null;
        try {
            File cacheFile = new File(_getSingleGamesFile(context));
            fis = new FileInputStream(cacheFile);
            ObjectInputStream is = new ObjectInputStream(fis);
            cacheHashList = (ConcurrentHashMap<ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap> >) is.readObject();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            cacheHashList = null;
        }
        finally {
            try {
                if (fis != null)
                    fis.close();
            }
            catch (Exception exx) {
                exx.printStackTrace();
            }
        }
        return cacheHashList;
    }
    /**
     * Sets the cacheHashList field and reports success. The field is cleared first so a failed
     * read leaves it null rather than holding an earlier value. True means the object was read,
     * even if that object itself was null.
     */
    private boolean LoadCachedHashList () {
        FileInputStream fis = null;
        boolean bRetVal = true;
        cacheHashList = null;
        try {
            File cacheFile = new File(mContext.getFilesDir().getAbsolutePath(), "/" + mContext.getString(R.string.hashListFile));
            fis = new FileInputStream(cacheFile);
            ObjectInputStream is = new ObjectInputStream(fis);
            cacheHashList = (ArrayList<ConcurrentHashMap>) is.readObject();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            bRetVal = false;
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException exx) {
                exx.printStackTrace();
            }
        }
        return bRetVal;
    }
    // receives each matching game hash
    static public interface SearchGameCallback {
        void post(ConcurrentHashMap gameHash);
    }
    /**
     * Walks pages 0 to 300 of finalUrl with a 5000 ms timeout each and passes every match to
     * searchGameCallback synchronously on the calling thread. Returns false when the thread is
     * interrupted or a page fails, and true when pages run out or at least 30 matches are found.
     */
    static public boolean searchForGames(Context context, final String gameTitle, final String finalUrl, SearchGameCallback searchGameCallback) {
        ArrayList<ConcurrentHashMap> retHashList = new ArrayList<ConcurrentHashMap>();
        ArrayList<ConcurrentHashMap> hashList = new ArrayList<ConcurrentHashMap>();

        // Replaces the first "page=<digits>" so the walk starts at page 0 whatever page the URL
        // named.
        String tmpUrl = finalUrl.replaceFirst("\\bpage=\\b\\d+", "page=" + 0);

        int pageNrFrom = 0, pageNrTo = 300;
        for (int page = pageNrFrom; page <= pageNrTo; ++page) {
            // keep searching pages until 30 items are found
            if (Thread.currentThread().isInterrupted())
                return false;
            tmpUrl = tmpUrl.replaceFirst("\\bpage=\\b\\d+", "page=" + (page));
            try {
                // A failed page comes back as null rather than an exception; the size() call below
                // then throws NullPointerException, which turns into a false return.
                hashList = fetchDataWorker.Rest_RequestSync(tmpUrl, context, 5000);
            } catch (Exception e) {
                return false;
            }
            try {
                for (int i = 0; i < hashList.size(); ++i) {
                    String title = hashList.get(i).get(context.getString(R.string.rest_title)).toString();
                    // The whole upper-cased title must match gameTitle as a regular expression, so
                    // the caller supplies an uppercase pattern such as ".*NAME.*".
                    if (title.toUpperCase().matches(gameTitle)) {
                        retHashList.add(hashList.get(i));
                        searchGameCallback.post(hashList.get(i));
                    }
                }
            } catch (NullPointerException ex) {
                return false;
            }
            // Checked only after a full page, so the count can exceed 30: 28 earlier matches plus
            // 5 on this page gives 33.
            if (retHashList.size() >= 30)
                break;
        }
        return true;
    }

    // param retHashList will be populated by function
    public static void populateHashList(Context context, JSONArray hashesList, ArrayList<ConcurrentHashMap> retHashList) throws JSONException{
        for (int i=0; i<hashesList.length(); ++i) {
            JSONObject hash = hashesList.getJSONObject(i);
            ConcurrentHashMap item = new ConcurrentHashMap();
            item.put(context.getString(R.string.rest_title), (String)hash.get(context.getString(R.string.rest_title)));
            Date dt = null;
            String date = null;
            SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.dateFormatPatternInput), Locale.US);
            SimpleDateFormat fmt = new SimpleDateFormat(context.getString(R.string.dateFormatPatternOutput), Locale.US);
            // An absent crack date becomes the NA string. A short or unparsable one is replaced by
            // the current date, since substring or parse throwing lands in the catch.
            if (hash.has(context.getString(R.string.rest_crackDate))) {
                try {
                    dt = formatter.parse(hash.get(context.getString(R.string.rest_crackDate)).toString().trim().substring(0, 10));
                } catch (Exception ex) {
                    dt = new Date();
                }
                date = fmt.format(dt);
            } else {
                date = context.getString(R.string.NA);
            }
            item.put(context.getString(R.string.rest_crackDate), date);

            // Image, poster, URL and AAA flag default to "" when absent; the AAA flag goes through
            // toString, so a JSON boolean becomes "true" or "false".
            if (hash.has(context.getString(R.string.rest_image)))
                item.put(context.getString(R.string.rest_image), (String) hash.get(context.getString(R.string.rest_image)));
            else
                item.put(context.getString(R.string.rest_image), "");

            if (hash.has(context.getString(R.string.rest_imagePoster)))
                item.put(context.getString(R.string.rest_imagePoster), (String) hash.get(context.getString(R.string.rest_imagePoster)));
            else
                item.put(context.getString(R.string.rest_imagePoster), "");

            String rest_date = null;
            // A release date shorter than 10 characters is treated like a missing one.
            if (hash.has(context.getString(R.string.rest_releaseDate))) {
                rest_date = (String) hash.get(context.getString(R.string.rest_releaseDate));
                if (rest_date != null && rest_date.trim().length() >= 10)
                    rest_date = rest_date.trim().substring(0, 10);
                else
                    rest_date = null;
            }
            try {
                // A null rest_date makes parse throw, so a missing, short or unparsable release
                // date is stored as "".
                dt = formatter.parse(rest_date);
            } catch (Exception ex) {
                dt = null;
            }

            item.put(context.getString(R.string.rest_releaseDate), dt==null?"":fmt.format(dt));
            if (hash.has(context.getString(R.string.rest_url)))
                item.put(context.getString(R.string.rest_url), (String) hash.get(context.getString(R.string.rest_url)));
            else
                item.put(context.getString(R.string.rest_url), "");
            if (hash.has(context.getString(R.string.rest_isAAA)))
                item.put(context.getString(R.string.rest_isAAA), hash.get(context.getString(R.string.rest_isAAA)).toString());
            else
                item.put(context.getString(R.string.rest_isAAA), "");
            // Slug gets no default, so consumers can find the key absent.
            if (hash.has(context.getString(R.string.rest_slug)))
                item.put(context.getString(R.string.rest_slug), (String) hash.get(context.getString(R.string.rest_slug)));

            retHashList.add(item);
        }

    }

    /**
     * Queues a GET for a JSON array and fills retHashList before posting callbackOnSuccess. A JSON
     * error or a failed request posts callbackOnFail instead. Both are posted through a Handler
     * bound to the thread running the listener, so they run after the listener returns. The method
     * returns immediately.
     */
    static public void Rest_RequestAsync(String url, final Context context, final ArrayList<ConcurrentHashMap> retHashList, Runnable callbackOnSuccess, Runnable callbackOnFail) {
        JsonArrayRequest jsonArrayRequest =
                new JsonArrayRequest(
                        Request.Method.GET,
                        url,
                        null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray hashesList) {
                                Handler handler = new Handler();
                                try {
                                    populateHashList(context, hashesList, retHashList);
                                    if (callbackOnSuccess != null)
                                        handler.post(callbackOnSuccess);
                                } catch (JSONException e) {
                                    if (callbackOnFail != null)
                                        handler.post(callbackOnFail);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (callbackOnFail != null) {
                                    Handler handler = new Handler();
                                    handler.post(callbackOnFail);
                                }
                            }
                        }
                );
        VolleyQueue.getInstance(context).AddRequest(jsonArrayRequest, true, true);
        return;
    }
    // synchronous version of Rest_RequestAsync
    static public ArrayList<ConcurrentHashMap> Rest_RequestSync(String url, final Context context, long lTimeOutMs) throws InterruptedException, ExecutionException, TimeoutException, JSONException {
        final ArrayList<ConcurrentHashMap> retHashList = new ArrayList<ConcurrentHashMap>();
        try {
            RequestFuture<JSONArray> future = RequestFuture.newFuture();
            JsonArrayRequest jsonArrayRequest =
                    new JsonArrayRequest(
                            Request.Method.GET,
                            url,
                            null,
                            future,
                            future
                    );
            VolleyQueue.getInstance(context).AddRequest(jsonArrayRequest, true, true);
            // RequestFuture serves as both listener and error listener, so an error response
            // surfaces here as an ExecutionException.
            JSONArray hashesList = future.get(lTimeOutMs, TimeUnit.MILLISECONDS);
            populateHashList(context, hashesList, retHashList);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return retHashList;
    }

    /**
     * Writes the false marker under the origin preference key; makeFilesAsPurchased writes the
     * true marker under the same key.
     */
    public static void MakeFilesAsNotPurchased(Context context) {
        CWRPrefs.getInstance(context).setPrefValue(context.getString(R.string.prefKey_origin), context.getString(R.string.CWR_key_false));
    }
    public static void makeFilesAsPurchased(Context context) {
        CWRPrefs.getInstance(context).setPrefValue(context.getString(R.string.prefKey_origin), context.getString(R.string.CWR_key_true));
    }

    /**
     * Keys of the single-games map; AAA selects the is_aaa=true query and even notification ids,
     * INDIE selects is_aaa=false and odd ids.
     */
    public enum ALERT_GAME_TYPE {
        AAA,
        INDIE
    }
}
