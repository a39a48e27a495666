/*
 * Drives the real MainActivity under Robolectric against the test server. It covers search across
 * all pages, row taps that open gameDetailsActivity or ask about the website, the toolbar menu,
 * push-notification intents and the first run. Each test starts from Device.start, and BrowseTest
 * supplies the launched activity, its rows and the server's expected pages. Package-private static
 * helpers find a shown dialog by its text, press its buttons and read the state of WorkManager's
 * unique alert work. Push intents nest a Bundle under the push data key that holds the message and
 * a unique id.
 */
package com.lorlevex.crackwatch_watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.sun.net.httpserver.HttpServer;
import com.lorlevex.crackwatch_watcher.activities.MainActivity;
import com.lorlevex.crackwatch_watcher.activities.gameDetailsActivity;
import com.lorlevex.crackwatch_watcher.models.Billing;
import com.lorlevex.crackwatch_watcher.models.fetchDataWorker;
import com.lorlevex.crackwatch_watcher.models.myAdapter;
import com.lorlevex.crackwatch_watcher.models.myUtils;
import com.lorlevex.crackwatch_watcher.viewModels.ViewModelFor_mainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** Search, opening a game, the main menu, notification taps (main screen side) and the first run, through the real MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The alert URL that the first run stores under prefKey_finalUrl_push.
     */
    static final String DEFAULT_ALERT = "https://api.crackwatch.com/api/games?sort_by=crack_date&is_cracked=true";
    private Application app;

    @Before
    public void setUp() {
        app = Device.start();
    }

    /** The newest dialog that shows the text, or null. */
    static Dialog dialog(String text) {
        // Scans from the newest shown dialog backwards and returns the latest one whose
        // dialogTextView text equals the given text. Dialogs without that view are skipped.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            TextView view = dialogs.get(i).findViewById(R.id.dialogTextView);
            if (view != null && view.getText().toString().equals(text)) return dialogs.get(i);
        }
        return null;
    }

    /**
     * Handles both the framework AlertDialog and the AppCompat one. Any other dialog class throws
     * ClassCastException on the cast.
     */
    static android.widget.Button button(Dialog dialog, int which) {
        return dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which) : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
    }

    /**
     * Throws NullPointerException if no dialog shows the text. Idling the main looper runs
     * whatever the click posts.
     */
    static void clickDialog(String text, int which) {
        button(dialog(text), which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static boolean workEnqueued(Application app) throws Exception {
        // Only the first WorkInfo of the unique work is read. It counts only when its state is
        // ENQUEUED, so running or cancelled work gives false.
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(app.getString(R.string.uniqueWork_tag)).get();
        return !infos.isEmpty() && infos.get(0).getState() == WorkInfo.State.ENQUEUED;
    }


    private MainActivity launchWithPush(String message) {
        // The push message and a unique id of 500 go into a Bundle, which is then put on the
        // intent under the same push data key.
        Bundle bundle = new Bundle();
        bundle.putString(app.getString(R.string.intent_data_key_data_from_push), message);
        bundle.putInt(app.getString(R.string.intent_data_key_data_unique_id), 500);
        Intent intent = new Intent(app, MainActivity.class).putExtra(app.getString(R.string.intent_data_key_data_from_push), bundle);
        // setup takes the activity through create, start and resume before the test sees it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Device.online(activity);
        return activity;
    }

    private static MainActivity openSearch() {
        // Both filters are set to any, so the first page holds 30 game rows before search opens.
        Device.setPref(R.string.prefKey_isAAA_filter, "any");
        Device.setPref(R.string.prefKey_isReleased_filter, "any");
        MainActivity activity = BrowseTest.launch();
        Device.waitUntil("page 0", () -> BrowseTest.gameRows(activity) == 30, 20000);
        // Clicking the fab with the bar closed opens the search layout.
        activity.findViewById(R.id.main_act_fab).performClick();
        return activity;
    }

    private static void search(MainActivity activity, String text) {
        EditText field = activity.findViewById(R.id.main_edit_text);
        field.setText(text);
        // Sending IME_ACTION_GO starts the search as the keyboard's Go key would.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
    }

    /** The served titles that hold the upper-case text, on the three pages of all games. */
    private static Set<String> titlesHolding(String upper) throws Exception {
        Set<String> expected = new HashSet<>();
        // Pages 0 to 2, sorted by release date, give the expected matches. Matching upper-cases
        // each title and looks for the upper-case text, so the search "forge" expects every title
        // holding FORGE in any case.
        for (int page = 0; page < 3; page++) {
            JSONArray games = BrowseTest.serverPage("page=" + page + "&sort_by=release_date");
            for (int i = 0; i < games.length(); i++)
                if (games.getJSONObject(i).getString("title").toUpperCase().contains(upper)) expected.add(games.getJSONObject(i).getString("title"));
        }
        return expected;
    }

    @Test
    public void searchFillsTheListWithMatchesFromAllPagesAndClearGoesBack() throws Exception {
        MainActivity activity = openSearch();
        ViewModelFor_mainActivity viewModel = ViewModelProviders.of(activity).get(ViewModelFor_mainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_page_search_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottomBar).getVisibility());
        // With an empty field a second fab click starts nothing, and searchThreadID stays -1.
        activity.findViewById(R.id.main_act_fab).performClick(); // an empty field is ignored
        assertEquals(-1, viewModel.searchThreadID);

        Set<String> expected = titlesHolding("FORGE");
        search(activity, "forge");
        Device.waitUntil("matches of all pages", () -> titles(activity).equals(expected), 30000);

        View clear = activity.findViewById(R.id.btnClearSearch);
        // Three clicks on clear do three different things: the first stops the running search, the
        // second empties the field, and the third closes the bar.
        clear.performClick(); // interrupts the search
        Device.waitUntil("the search to end", () -> viewModel.searchThreadID == -1, 5000);
        clear.performClick();
        assertEquals("", ((EditText) activity.findViewById(R.id.main_edit_text)).getText().toString());
        clear.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_page_search_layout).getVisibility());
        // The browsing list must come back with 30 game rows that are no longer the search
        // matches.
        Device.waitUntil("the browsing list", () -> BrowseTest.gameRows(activity) == 30 && !titles(activity).equals(expected), 20000);
    }

    @Test
    public void scrollingThroughTheResultsLoadsNoBrowsePage() throws Exception {
        MainActivity activity = openSearch();
        Set<String> expected = titlesHolding("RE");
        // At least 15 matches make the result list long enough for a full-height layout to bind
        // many rows.
        assertTrue(expected.size() >= 15);
        search(activity, "re");
        Device.waitUntil("matches of all pages", () -> titles(activity).equals(expected), 30000);

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Laying the list out 20000 pixels tall binds every row, which is where a browse page load
        // could be triggered.
        Device.layout(list, 1080, 20000); // every row bound
        myAdapter adapter = (myAdapter) list.getAdapter();
        Device.waitUntil("any page load to end", () -> adapter.status == myAdapter.STATUS.Ready, 20000);
        // Every row, including any without a title, must hold a title containing RE. The row's map
        // is the failure message.
        for (ConcurrentHashMap row : new ArrayList<>(BrowseTest.rows(activity)))
            assertTrue(row.toString(), row.get("title") != null && ((String) row.get("title")).toUpperCase().contains("RE"));
    }

    @Test
    public void aSearchStartedWhileAnotherRunsCanBeInterrupted() {
        MainActivity activity = openSearch();
        ViewModelFor_mainActivity viewModel = ViewModelProviders.of(activity).get(ViewModelFor_mainActivity.class);
        search(activity, "Drowned");
        // The second search starts while the first runs, and its thread id is read right away.
        search(activity, "IRON");
        long second = viewModel.searchThreadID;
        ShadowLooper.idleMainLooper(); // the stopped search's last post and the new one's first
        assertNotNull("the second search runs", myUtils.getThreadFromId(second));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        activity.findViewById(R.id.btnClearSearch).performClick();
        // Clearing stops the second search's thread and resets the id, but leaves the text "IRON"
        // in the field.
        assertNull(myUtils.getThreadFromId(second));
        assertEquals(-1, viewModel.searchThreadID);
        assertEquals("IRON", ((EditText) activity.findViewById(R.id.main_edit_text)).getText().toString());
    }

    private static Set<String> titles(MainActivity activity) {
        Set<String> titles = new HashSet<>();
        // Iterates a copy of the rows and skips rows without a title.
        for (ConcurrentHashMap row : new ArrayList<>(BrowseTest.rows(activity))) if (row.get("title") != null) titles.add((String) row.get("title"));
        return titles;
    }

    @Test
    public void tappingARowOpensTheGamePageOrAsksForTheWebSite() {
        MainActivity activity = BrowseTest.launch();
        BrowseTest.waitForPage(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        myAdapter adapter = (myAdapter) list.getAdapter();
        List<ConcurrentHashMap> rows = BrowseTest.rows(activity);
        int withUrl = -1, withoutUrl = -1;
        // Keeps the last titled row with an empty url and the last with any other url. Untitled
        // rows are skipped.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).get("title") == null) continue;
            if ("".equals(rows.get(i).get("url"))) withoutUrl = i;
            else withUrl = i;
        }
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, withUrl);
        holder.itemView.performClick();
        // A row with a url must start gameDetailsActivity with the game's title as the action bar
        // title.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(gameDetailsActivity.class.getName(), started.getComponent().getClassName());
        gameDetailsActivity details = Robolectric.buildActivity(gameDetailsActivity.class, started).setup().get();
        assertEquals(rows.get(withUrl).get("title"), details.getSupportActionBar().getTitle());
        // Idling a second lets the details screen's posted page load reach the WebView.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        WebView page = details.findViewById(R.id.webView);
        assertEquals(rows.get(withUrl).get("url"), shadowOf(page).getLastLoadedUrl());

        adapter.bindViewHolder(holder, withoutUrl);
        holder.itemView.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        // A row with an empty url starts nothing. It shows a prompt formatted with its title, and
        // the positive button opens the details screen on the site.
        clickDialog(app.getString(R.string.dialog_mainactivity_gabe_webpage_not_found_and_question, rows.get(withoutUrl).get("title")), DialogInterface.BUTTON_POSITIVE);
        started = shadowOf(app).getNextStartedActivity();
        // The started intent's DATA extra is a map whose url is the CWWebSite string.
        assertEquals(app.getString(R.string.CWWebSite), ((ConcurrentHashMap) started.getSerializableExtra("DATA")).get("url"));
    }

    @Test
    public void mainMenuExitsOpensTheSiteRenewsAlertsAndShowsAbout() throws Exception {
        MainActivity activity = BrowseTest.launch();
        // Waits for the first run to finish, so its alert setup does not overlap. Karma points are
        // then zeroed and all work cancelled, so only the renewal below can set them.
        Device.waitUntil("the default alert", () -> "false".equals(Device.pref(R.string.prefKey_firstAppRun)), 20000);
        Device.setPref(R.string.CWR_key_karma_points, "0");
        WorkManager.getInstance(app).cancelAllWork().getResult().get();
        Toolbar toolbar = activity.findViewById(R.id.mainToolbar);

        toolbar.getMenu().performIdentifierAction(R.id.menu_goto_website, 0);
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(app.getString(R.string.CWWebSite), site.getDataString());

        // One second is taken off now, and the check allows one more, leaving room for a stored
        // time that keeps no milliseconds.
        long before = System.currentTimeMillis() - 1000;
        assertTrue(toolbar.getMenu().findItem(R.id.menu_renew_alerts).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.menu_renew_alerts, 0);
        // Renewal from zero karma shows the renewed dialog with 3 and stores 3.
        assertNotNull(dialog(app.getString(R.string.dialog_subscription_renewed, "3")));
        assertEquals("3", Device.pref(R.string.CWR_key_karma_points));
        SimpleDateFormat format = new SimpleDateFormat(app.getString(R.string.dateFormatPattern_base), Locale.US);
        assertTrue(format.parse(Device.pref(R.string.prefKey_alertActivationDateTime)).getTime() >= before - 1000);
        assertTrue(workEnqueued(app));

        toolbar.getMenu().performIdentifierAction(R.id.menu_about, 0);
        assertNotNull(dialog(app.getString(R.string.dialog_disclaimer_for_purchase, app.getString(R.string.appTitle))));
        toolbar.getMenu().performIdentifierAction(R.id.menu_exit, 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewContentNotificationOpensTheAlertsList() throws Exception {
        // The pushed alert URL asks for page 0 of uncracked-filter results, and the expected page
        // is fetched from the server with the same query.
        String alertUrl = "https://api.crackwatch.com/api/games?page=0&sort_by=crack_date&is_aaa=false";
        Device.setPref(R.string.prefKey_url_from_push_notification, alertUrl);
        MainActivity activity = launchWithPush(app.getString(R.string.intent_data_value_new_filter_url));
        JSONArray expected = BrowseTest.serverPage("page=0&sort_by=crack_date&is_aaa=false");
        Device.waitUntil("the alert's list", () -> BrowseTest.gameRows(activity) == expected.length(), 20000);
        assertEquals(expected.getJSONObject(0).getString("title"), titlesInOrder(activity).get(0));
        // The pushed URL preference is cleared once it has been used.
        assertNull(Device.pref(R.string.prefKey_url_from_push_notification));
        File cache = new File(app.getFilesDir(), app.getString(R.string.hashListFile));
        Device.waitUntil("the alert cache", cache::exists, 20000);

        // a fling at the bottom appends the alert's next page
        JSONArray next = BrowseTest.serverPage("page=1&sort_by=crack_date&is_aaa=false");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        myAdapter adapter = (myAdapter) list.getAdapter();
        // Scrolling to the last row and flinging down makes the adapter append page 1 of the same
        // alert query.
        list.scrollToPosition(adapter.getItemCount() - 1);
        Device.layout(list, 1080, 600);
        list.fling(0, 8000);
        Device.waitUntil("page 1", () -> adapter.lastPageLoaded() == 1 && adapter.status == myAdapter.STATUS.Ready, 20000);
        // Distinct titles equal the row count of both pages, so page 1 was appended without
        // repeating page 0.
        assertEquals(expected.length() + next.length(), new HashSet<>(titlesInOrder(activity)).size());
        assertEquals(expected.length() + next.length(), titlesInOrder(activity).size());
    }

    @Test
    public void aMalformedPageOffersTapToReload() throws Exception {
        // Port 0 lets the system pick a free port. Every request gets a one-game page whose game
        // has no title.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "[{\"slug\": \"no-title\"}]".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            Device.setPref(R.string.prefKey_url_from_push_notification, "http://127.0.0.1:" + server.getAddress().getPort() + "/api/games?page=0");
            MainActivity activity = launchWithPush(app.getString(R.string.intent_data_value_new_filter_url));
            View reload = activity.findViewById(R.id.btnTapToReload);
            Device.waitUntil("tap to reload", () -> reload.getVisibility() == View.VISIBLE, 20000);
            // After the bad page the adapter is back in Ready, while the reload button is shown.
            assertEquals(myAdapter.STATUS.Ready, ((myAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter()).status);
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aWaitEndsAsSoonAsItsConditionIsMet() {
        AtomicBoolean ready = new AtomicBoolean();
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            ready.set(true);
        }).start();
        // The flag turns true after about 200 ms, far inside the 60000 limit, and waitFor is
        // expected to return false then.
        assertFalse(myUtils.waitFor(ready::get, 60000));
    }

    @Test
    public void theSearchBarKeepsItsHeightWhenTheScreenIsRecreated() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.main_act_fab).performClick();
        controller.recreate(); // onCreate restores the bar before any layout
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.main_page_search_layout).getVisibility());
        // The bottom coordinator must get a positive height on the recreated screen.
        assertTrue(controller.get().findViewById(R.id.main_act_bottom_coordinator).getLayoutParams().height > 0);
    }

    @Test
    public void renewingOfflineSaysTheVideoCouldNotLoadAndADestroyedScreenHearsNoBroadcast() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so no ad video can be fetched.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A fresh RewardedVideoAd with nothing loaded replaces the billing object's ad.
        Billing.billing(app).mRewardedVideoAd = new RewardedVideoAd(); // no video loaded yet
        ((Toolbar) controller.get().findViewById(R.id.mainToolbar)).getMenu().performIdentifierAction(R.id.menu_renew_alerts, 0);
        // Renewing then shows this literal message, and the progress bar ends invisible after the
        // looper runs.
        assertNotNull(dialog("Could not get the ad video. Try again later"));
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.progressBar).getVisibility());

        controller.pause().stop().destroy();
        // After destroy, no registered receiver may still listen for the power-save-mode action.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream().noneMatch(receiver -> receiver.intentFilter.hasAction("android.os.action.POWER_SAVE_MODE_CHANGED")));
    }

    private static List<String> titlesInOrder(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (ConcurrentHashMap row : new ArrayList<>(BrowseTest.rows(activity))) if (row.get("title") != null) titles.add((String) row.get("title"));
        return titles;
    }

    @Test
    public void renewAndDisableNotificationTaps() throws Exception {
        // An alert_expired push renews straight away: the renewed dialog shows 3 and karma is
        // stored as 3.
        launchWithPush(app.getString(R.string.intent_data_value_alert_expired));
        assertNotNull(dialog(app.getString(R.string.dialog_subscription_renewed, "3")));
        assertEquals("3", Device.pref(R.string.CWR_key_karma_points));

        // The expiration time is updated before the disable push, which must then suspend alerts
        // and leave no enqueued work.
        fetchDataWorker.updateAlertExpirationTime(app);
        launchWithPush(app.getString(R.string.intent_data_value_disable_notification));
        // Suspension is stored as the prefKey_alerts_suspended string in place of a date.
        assertEquals(app.getString(R.string.prefKey_alerts_suspended), Device.pref(R.string.prefKey_alertActivationDateTime));
        assertNotNull(dialog(app.getString(R.string.dialog_alert_suspended)));
        assertFalse(workEnqueued(app));
    }

    @Test
    public void anExpiredAlertOffersRenewOrSuspend() {
        // A past activation date makes the alert expired when the dont_force push arrives.
        Device.setPref(R.string.prefKey_alertActivationDateTime, "2020-01-01 10:00:00");
        launchWithPush(app.getString(R.string.intent_data_value_alert_expired_dont_force));
        Dialog dialog = dialog(app.getString(R.string.dialog_alertactivity_alert_expired));
        assertEquals("RENEW", button(dialog, DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("SUSPEND", button(dialog, DialogInterface.BUTTON_NEGATIVE).getText().toString());
        clickDialog(app.getString(R.string.dialog_alertactivity_alert_expired), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.prefKey_alerts_suspended), Device.pref(R.string.prefKey_alertActivationDateTime));
    }

    @Test
    public void aPushReachingTheRunningActivityRelaunchesIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Bundle bundle = new Bundle();
        bundle.putString(app.getString(R.string.intent_data_key_data_from_push), app.getString(R.string.intent_data_value_new_filter_url));
        // A push delivered to the running activity finishes it and starts a relaunch carrying the
        // refresh bundle.
        controller.newIntent(new Intent().putExtra(app.getString(R.string.intent_data_key_data_from_push), bundle));
        assertTrue(controller.get().isFinishing());
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertNotNull(relaunch.getBundleExtra(app.getString(R.string.intent_data_key_refresh_intent)));
    }

    @Test
    public void theFirstRunSetsUpTheDefaultAlert() throws Exception {
        // The first launch must store DEFAULT_ALERT, write the hash list file and enqueue the
        // alert work.
        BrowseTest.launch();
        Device.waitUntil("the default alert", () -> "false".equals(Device.pref(R.string.prefKey_firstAppRun)), 20000);
        assertEquals(DEFAULT_ALERT, Device.pref(R.string.prefKey_finalUrl_push));
        assertTrue(new File(app.getFilesDir(), app.getString(R.string.hashListFile)).exists());
        assertTrue(workEnqueued(app));
    }
}
