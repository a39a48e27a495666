/*
 * Runs fetchDataWorker the way WorkManager would and checks the notifications it posts for news on
 * a content alert, news for followed games, an expired alert and the case with nothing to check.
 * Each test first stores a scenario in preferences or in the worker's cached lists, built from
 * pages that BrowseTest.serverPage fetches and fetchDataWorker.populateHashList parses. It then
 * calls runWorker and reads the posted notifications from Robolectric's notification manager
 * shadow. The last test sends broadcasts to the app to see which action and alert state lead the
 * boot receiver to enqueue the unique work.
 */
package com.lorlevex.crackwatch_watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.google.common.util.concurrent.ListenableFuture;
import com.lorlevex.crackwatch_watcher.activities.MainActivity;
import com.lorlevex.crackwatch_watcher.activities.gameDetailsActivity;
import com.lorlevex.crackwatch_watcher.models.broadcastReceiver;
import com.lorlevex.crackwatch_watcher.models.fetchDataWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** The background alert check and the boot receiver. */
@RunWith(RobolectricTestRunner.class)
public class WorkerTest {
    /**
     * The content alert URL that tests save as the alert preference. alertList reuses its query
     * string after the question mark, with the page number swapped, to fetch the same list.
     */
    static final String ALERT = "https://api.crackwatch.com/api/games?page=0&sort_by=crack_date&is_cracked=true";
    private Application app;

    @Before
    public void setUp() {
        app = Device.start();
        // Refreshes the alert activation preference before each test; the boot test shows that
        // this call makes alerts active again after suspendAlerts. The expired-alert test
        // overwrites the preference afterwards with an old time.
        fetchDataWorker.updateAlertExpirationTime(app);
    }

    /** Runs the worker as WorkManager does: startWork on a background executor, the main looper idled. */
    private ListenableWorker.Result runWorker() throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        // The arguments are a random id, empty input data, no tags, default runtime extras, run
        // attempt 0, a single-thread background executor, and WorkManager's own task executor and
        // worker factory. The two nulls fill the progress and foreground updater places.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.<String>emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Executors.newSingleThreadExecutor(), workManager.getWorkTaskExecutor(),
                workManager.getConfiguration().getWorkerFactory(), null, null);
        // Calling startWork directly returns a future instead of enqueueing the work; the test
        // waits up to 60000 ms for it to finish before get reads the outcome.
        ListenableFuture<ListenableWorker.Result> result = new fetchDataWorker(app, parameters).startWork();
        Device.waitUntil("the worker", result::isDone, 60000);
        return result.get();
    }

    private List<Notification> notifications() {
        // Lists the notifications currently posted, taken from Robolectric's shadow of the
        // notification manager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * Parses a page of the alert query with the worker's own parser, so the list saved as a cache
     * has the worker's format. For example, page 1 turns page=0 into page=1 in the query.
     */
    private ArrayList<ConcurrentHashMap> alertList(int page) throws Exception {
        ArrayList<ConcurrentHashMap> games = new ArrayList<>();
        fetchDataWorker.populateHashList(app, BrowseTest.serverPage(ALERT.substring(ALERT.indexOf('?') + 1).replace("page=0", "page=" + page)), games);
        return games;
    }

    @Test
    public void newContentOnTheAlertIsNotifiedAndItsTapOpensTheList() throws Exception {
        Device.setPref(R.string.prefKey_finalUrl_push, ALERT);
        // the newest game was not there when the list was cached: it has pushed the oldest off the page
        ArrayList<ConcurrentHashMap> cached = alertList(0);
        cached.remove(0);
        cached.add(alertList(1).get(0));
        // Saved as the alert cache, the edited list lacks a game that the worker will find on page
        // 0, which counts as new content.
        fetchDataWorker.SaveAlertHashMapListInCache(app, cached);
        assertEquals(ListenableWorker.Result.success(), runWorker());

        Notification notification = notifications().get(0);
        assertEquals("New content available! Tap here to see", text(notification));
        // The alert URL is copied to the URL-from-push preference. The tap opens MainActivity with
        // the new-filter-url marker, stored as a string under the from-push key inside a bundle
        // extra of that same key.
        assertEquals(ALERT, Device.pref(R.string.prefKey_url_from_push_notification));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(app.getString(R.string.intent_data_value_new_filter_url),
                tap.getBundleExtra(app.getString(R.string.intent_data_key_data_from_push)).getString(app.getString(R.string.intent_data_key_data_from_push)));
    }

    @Test
    public void nothingNewIsNotifiedOnlyWhenAskedToNotifyAlways() throws Exception {
        Device.setPref(R.string.prefKey_finalUrl_push, ALERT);
        // Caching page 0 unchanged leaves nothing new, and with the default notify-when setting no
        // notification is posted.
        fetchDataWorker.SaveAlertHashMapListInCache(app, alertList(0));
        runWorker();
        assertTrue(notifications().isEmpty());

        // Switching to notify always makes the same unchanged data produce a no-news notification.
        Device.setPref(R.string.prefKey_settings_notify_when, app.getString(R.string.CWR_key_notify_always));
        runWorker();
        assertEquals("No new content from your alert", text(notifications().get(0)));
    }

    @Test
    public void aFollowedGameInTheCrackListIsNotifiedAndItsTapOpensTheGame() throws Exception {
        ConcurrentHashMap<String, String> game = GameDetailsTest.game(app, "page=0&sort_by=crack_date&is_aaa=true&is_released=true", true);
        fetchDataWorker.addSpecificGameToFollow(app, fetchDataWorker.ALERT_GAME_TYPE.AAA, game, null, null);
        runWorker();
        Notification notification = notifications().get(0);
        // A followed game gets its own text naming its title. Its tap opens gameDetailsActivity
        // with the game map stored as a Serializable under the from-push key.
        assertEquals("New content for " + game.get("title") + "!", text(notification));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(gameDetailsActivity.class.getName(), tap.getComponent().getClassName());
        String key = app.getString(R.string.intent_data_key_data_from_push);
        assertEquals(game.get("title"), ((ConcurrentHashMap) tap.getBundleExtra(key).getSerializable(key)).get("title"));
    }

    @Test
    public void aFollowedGameWithNoReleaseDateEndsTheCheckAtTheLastPage() throws Exception {
        ConcurrentHashMap<String, String> game = GameDetailsTest.game(app, "page=0&sort_by=release_date&is_aaa=false&is_released=false", false);
        // The followed unreleased indie game has an empty release date; the check must still end
        // in success and post nothing.
        game.put("releaseDate", "");
        fetchDataWorker.addSpecificGameToFollow(app, fetchDataWorker.ALERT_GAME_TYPE.INDIE, game, null, null);
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void anExpiredAlertIsNotifiedAndItsDisableActionSuspendsTheAlerts() throws Exception {
        Device.setPref(R.string.prefKey_finalUrl_push, ALERT);
        // An old activation time makes the alert expired. The worker then returns failure and
        // posts exactly one notification with RENEW and DISABLE actions, whose tap carries the
        // expired-don't-force marker.
        Device.setPref(R.string.prefKey_alertActivationDateTime, "2020-01-01 10:00:00");
        assertEquals(ListenableWorker.Result.failure(), runWorker());
        Notification notification = notifications().get(0);
        assertEquals(app.getString(R.string.pushnotification_content_alert_subscription_expired), text(notification));
        assertEquals("RENEW", notification.actions[0].title.toString());
        assertEquals("DISABLE", notification.actions[1].title.toString());
        assertEquals(1, notifications().size());
        String key = app.getString(R.string.intent_data_key_data_from_push);
        assertEquals(app.getString(R.string.intent_data_value_alert_expired_dont_force),
                shadowOf(notification.contentIntent).getSavedIntent().getBundleExtra(key).getString(key));

        // Sending the DISABLE pending intent queues an activity start, and building MainActivity
        // from that intent is what handles the action. Afterwards the activation preference holds
        // the alerts-suspended marker instead of a time.
        notification.actions[1].actionIntent.send();
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(app.getString(R.string.prefKey_alerts_suspended), Device.pref(R.string.prefKey_alertActivationDateTime));
    }

    /**
     * Parses page 0 of released games sorted by crack date, either AAA or not.
     */
    private ArrayList<ConcurrentHashMap> crackList(boolean aaa) throws Exception {
        ArrayList<ConcurrentHashMap> games = new ArrayList<>();
        fetchDataWorker.populateHashList(app, BrowseTest.serverPage("page=0&sort_by=crack_date&is_released=true&is_aaa=" + aaa), games);
        return games;
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : notifications()) texts.add(text(notification));
        return texts;
    }

    @Test
    public void everyFollowedGameWithNewsHasItsOwnNotification() throws Exception {
        // Two AAA games and one indie game are followed. Three distinct New content for texts mean
        // each game got its own notification; the failure message lists all the texts.
        fetchDataWorker.addSpecificGameToFollow(app, fetchDataWorker.ALERT_GAME_TYPE.AAA, crackList(true).get(0), null, null);
        fetchDataWorker.addSpecificGameToFollow(app, fetchDataWorker.ALERT_GAME_TYPE.AAA, crackList(true).get(1), null, null);
        fetchDataWorker.addSpecificGameToFollow(app, fetchDataWorker.ALERT_GAME_TYPE.INDIE, crackList(false).get(0), null, null);
        runWorker();
        Set<String> news = new HashSet<>();
        for (String text : texts()) if (text.startsWith("New content for ")) news.add(text);
        assertEquals(texts().toString(), 3, news.size());
    }

    @Test
    public void aGameWithNewsIsNotAlsoStillWithoutNews() throws Exception {
        // a followed game listed after an older release on the same page
        SimpleDateFormat date = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        ArrayList<ConcurrentHashMap> games = crackList(true);
        ConcurrentHashMap game = null;
        // Picks the first game j that has some earlier-listed game k released before it. For
        // example, if positions 0, 1 and 2 were released on days 5, 1 and 9, j=1 finds nothing
        // because 5 is not before 1, and j=2 with k=0 picks position 2.
        for (int j = 1; j < games.size() && game == null; j++)
            for (int k = 0; k < j && game == null; k++)
                if (date.parse((String) games.get(k).get("releaseDate")).before(date.parse((String) games.get(j).get("releaseDate")))) game = games.get(j);
        fetchDataWorker.addSpecificGameToFollow(app, fetchDataWorker.ALERT_GAME_TYPE.AAA, game, null, null);
        // Notify always makes the worker also post Still no news texts, and the game that got news
        // must not appear in any of them.
        Device.setPref(R.string.prefKey_settings_notify_when, app.getString(R.string.CWR_key_notify_always));
        runWorker();
        assertTrue(texts().contains("New content for " + game.get("title") + "!"));
        for (String text : texts()) assertFalse(text, text.startsWith("Still no news") && text.contains((String) game.get("title")));
    }

    @Test
    public void withNothingToCheckTheWorkIsCancelled() throws Exception {
        Device.setPref(R.string.prefKey_finalUrl_push, ALERT);
        // Enqueues the unique work, with 10 passed as SetUpWorker's second argument. Running the
        // worker with no cached alert list and no followed game must leave that unique work
        // cancelled.
        broadcastReceiver.SetUpWorker(app, 10);
        assertTrue(MainScreenTest.workEnqueued(app));
        runWorker(); // no alert list was cached, and no game is followed
        // The work is looked up by its unique work name to read its final state.
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(app.getString(R.string.uniqueWork_tag)).get().get(0);
        assertEquals(WorkInfo.State.CANCELLED, work.getState());
    }

    @Test
    public void bootSchedulesTheCheckWhileAnAlertIsActive() throws Exception {
        Device.setPref(R.string.prefKey_finalUrl_push, ALERT);
        // An unrelated broadcast action must not schedule work, even with an alert set. The main
        // looper is idled after each broadcast so that the receiver has run before the check.
        app.sendBroadcast(new Intent("some.other.ACTION"));
        ShadowLooper.idleMainLooper();
        assertFalse(MainScreenTest.workEnqueued(app));

        // A boot while alerts are suspended schedules nothing. After updateAlertExpirationTime
        // makes them active again, the same boot broadcast enqueues the work.
        fetchDataWorker.suspendAlerts(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertFalse(MainScreenTest.workEnqueued(app));

        fetchDataWorker.updateAlertExpirationTime(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertTrue(MainScreenTest.workEnqueued(app));
    }
}
