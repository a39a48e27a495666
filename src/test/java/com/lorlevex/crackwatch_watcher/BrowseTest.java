/*
 * Drives MainActivity under Robolectric against the local games server that Device starts, and
 * checks the rows it renders against JSON fetched straight from that server. Rows are read from
 * the activity's view model list, where rows without a title, such as the ad row, are not games;
 * paging is observed through myAdapter.lastPageLoaded and its status. Each test begins with
 * Device.start, which drops the singletons of the previous test, and the waits go through
 * Device.waitUntil so that replies posted to the main looper get run.
 */
package com.lorlevex.crackwatch_watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.lorlevex.crackwatch_watcher.activities.MainActivity;
import com.lorlevex.crackwatch_watcher.models.VolleyQueue;
import com.lorlevex.crackwatch_watcher.models.myAdapter;
import com.lorlevex.crackwatch_watcher.models.myUtils;
import com.lorlevex.crackwatch_watcher.viewModels.ViewModelFor_mainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/** Browsing the games list against the games server. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private Application app;

    @Before
    public void setUp() {
        app = Device.start();
    }

    /**
     * The view model is scoped to the activity, so every call for the same activity returns the
     * list of that one view model.
     */
    static List<ConcurrentHashMap> rows(MainActivity activity) {
        return ViewModelProviders.of(activity).get(ViewModelFor_mainActivity.class).getHashList();
    }

    static int gameRows(MainActivity activity) {
        int n = 0;
        // Iterates a copy so that rows added while counting cannot disturb the loop; only rows
        // with a title count as games.
        for (ConcurrentHashMap row : new ArrayList<>(rows(activity))) if (row.get("title") != null) n++;
        return n;
    }

    /** Waits until a loaded page is in: its ad row is added once all its games are. */
    static void waitForPage(MainActivity activity) {
        // Holds once at least one row without a title sits beside the games: with 30 games and one
        // ad, 31 > 30.
        Device.waitUntil("a page", () -> rows(activity).size() > gameRows(activity), 20000);
    }

    static MainActivity launch() {
        // setup() runs create, start and resume; the network is delivered afterwards so the
        // callbacks registered during startup receive it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.online(activity);
        return activity;
    }

    static JSONArray serverPage(String query) throws Exception {
        // Expected data comes from the server directly, not through the app, so the assertions
        // compare the screen with its source; try-with-resources closes the stream.
        try (InputStream in = new URL("https://api.crackwatch.com/api/games?" + query).openStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The row count as the adapter's notifications report it to the list. */
    static class ReportedRows extends RecyclerView.AdapterDataObserver {
        /**
         * count starts at the adapter's item count and then moves only by notifications: inserts
         * add, removes subtract, onChanged resets it, and range changes or moves leave it alone.
         * If the adapter changes its data without a matching notification, count drifts away from
         * getItemCount, which the test checks.
         */
        final myAdapter adapter;
        int count;

        ReportedRows(myAdapter adapter) {
            this.adapter = adapter;
            count = adapter.getItemCount();
            adapter.registerAdapterDataObserver(this);
        }

        @Override
        public void onChanged() {
            count = adapter.getItemCount();
        }

        @Override
        public void onItemRangeInserted(int start, int n) {
            count += n;
        }

        @Override
        public void onItemRangeRemoved(int start, int n) {
            count -= n;
        }
    }

    @Test
    public void browsingShowsTheFilteredGamesPageByPage() throws Exception {
        Device.setPref(R.string.prefKey_isReleased_filter, "any");
        MainActivity activity = launch();
        // Page 0 is in when 30 games are counted and at least one more row, the ad, is present.
        Device.waitUntil("page 0", () -> gameRows(activity) == 30 && rows(activity).size() > 30, 20000);

        JSONArray expected = serverPage("page=0&sort_by=release_date&is_aaa=true");
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        myAdapter adapter = (myAdapter) list.getAdapter();
        ReportedRows reported = new ReportedRows(adapter);
        int ads = 0, game = 0, colours = 0;
        // Server dates begin with a year-month-day prefix; the first ten characters are parsed
        // with iso and shown in day-month-year order with shown.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd", Locale.US), shown = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        // Positions 0 to 30 cover 30 games and one ad; game advances only on game rows, so it
        // stays the index into expected.
        for (int position = 0; position < 31; position++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            // Any holder that is not a game holder must be the ad row, showing its banner text.
            if (!(holder instanceof myAdapter.myViewHolder)) {
                assertEquals("Ad", ((TextView) holder.itemView.findViewById(R.id.row_ad_banner)).getText().toString());
                ads++;
                continue;
            }
            myAdapter.myViewHolder row = (myAdapter.myViewHolder) holder;
            JSONObject json = expected.getJSONObject(game++);
            assertEquals(json.getString("title"), row.textViewTitle.getText().toString());
            String crack = json.has("crackDate") ? "Cracked on " + shown.format(iso.parse(json.getString("crackDate").substring(0, 10))) : "Not yet cracked";
            assertEquals(crack, row.textViewCrackDate.getText().toString());
            Date release = iso.parse(json.getString("releaseDate").substring(0, 10));
            // A release dated now or earlier counts as released, since only a date after now is
            // unreleased.
            boolean released = !release.after(new Date());
            assertEquals((released ? "released on " : "to be released on ") + shown.format(release), row.textViewReleaseDate.getText().toString());
            int colour = ((ColorDrawable) row.coloredLine.getBackground()).getColor();
            // Unreleased decides first; among released games a crackDate picks the cracked colour
            // and its absence the uncracked one.
            int want = !released ? R.color.colorUnreleased : json.has("crackDate") ? R.color.colorCracked : R.color.colorUncracked;
            assertEquals(app.getColor(want), colour);
            // Each colour sets the bit given by the low four bits of its resource id; want takes
            // only three values, so three set bits can only come from all three colours appearing
            // on the page.
            colours |= 1 << (want & 0xf);
        }
        assertEquals(1, ads);
        assertEquals(3, Integer.bitCount(colours));

        // binding the rows near the end of the list loaded page 1
        JSONArray page1 = serverPage("page=1&sort_by=release_date&is_aaa=true");
        // Page 1's games follow the first 30, and the adapter must also record page 1 as the last
        // one loaded.
        Device.waitUntil("page 1", () -> gameRows(activity) == 30 + page1.length() && adapter.lastPageLoaded() == 1, 20000);
        assertEquals(page1.getJSONObject(page1.length() - 1).getString("title"), rows(activity).get(rows(activity).size() - 1).get("title"));
        // Equal counts show every row the adapter added was announced to the list.
        assertEquals(adapter.getItemCount(), reported.count);

        // a fling at the top reloads page 0
        Device.layout(list, 1080, 600);
        // The layout above gives the list a size so it can scroll; a negative velocity flings
        // toward the top.
        list.fling(0, -8000);
        // The reload must keep notifications in step with the data as well.
        assertEquals(adapter.getItemCount(), reported.count);
        Device.waitUntil("page 0 again", () -> adapter.lastPageLoaded() == 0 && gameRows(activity) == 30, 20000);
    }

    @Test
    public void aListAtItsEndStopsAskingForPages() {
        MainActivity activity = launch(); // the first-run filter matches fewer games than a page
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        myAdapter adapter = (myAdapter) list.getAdapter();
        waitForPage(activity);
        // A tall layout binds enough rows to reach the end of the short list, which asks for page
        // 1.
        Device.layout(list, 1080, 1920);
        Device.waitUntil("the empty page 1", () -> adapter.lastPageLoaded() == 1, 20000);
        // Five seconds of wall time during which the list keeps being laid out and must not ask
        // for a page 2.
        long end = System.currentTimeMillis() + 5000;
        Device.waitUntil("five seconds on screen", () -> {
            Device.layout(list, 1080, 1920); // each layout pass binds what the last report changed
            return System.currentTimeMillis() > end;
        }, 10000);
        // After all those binds the last page is still 1 and the adapter is Ready rather than
        // loading.
        assertEquals(1, adapter.lastPageLoaded());
        assertEquals(myAdapter.STATUS.Ready, adapter.status);
    }

    @Test
    public void aFailedLoadOffersTapToReload() throws Exception {
        // With the server down the first load fails.
        Device.stopServer();
        MainActivity activity = launch();
        View reload = activity.findViewById(R.id.btnTapToReload);
        Device.waitUntil("tap to reload", () -> reload.getVisibility() == View.VISIBLE, 20000);
        // A failed load hides the list while the reload button shows.
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerView).getVisibility());

        Device.startServer();
        reload.performClick();
        Device.waitUntil("the list", () -> gameRows(activity) > 0, 20000);
        assertTrue(activity.findViewById(R.id.recyclerView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void requestsWithTheSafeDelayGoOutOneDelayApart() {
        // Synchronized because the timestamps are recorded from whatever thread adds the requests
        // to the Volley queue.
        List<Long> sent = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0; i < 3; i++)
            VolleyQueue.getInstance(app).AddRequest(new StringRequest(Request.Method.GET, "https://api.crackwatch.com/api/games?page=" + i, response -> { }, error -> { }) {
                // RequestQueue.add calls setRequestQueue, so this time marks when the app's queue
                // actually handed the request to Volley.
                @Override
                public Request<?> setRequestQueue(RequestQueue queue) {
                    sent.add(System.currentTimeMillis());
                    return super.setRequestQueue(queue);
                }
            }, true, false);
        Device.waitUntil("three requests", () -> sent.size() == 3, 10000);
        // Sorted so the gaps are measured in send order, whichever request was recorded first.
        Collections.sort(sent);
        // Each neighbouring pair must be at least 1400 ms apart; the list itself is the failure
        // message.
        assertTrue(sent.toString(), sent.get(1) - sent.get(0) >= 1400 && sent.get(2) - sent.get(1) >= 1400);
    }

    @Test
    public void losingANetworkWhileAnotherIsUpKeepsTheAppOnline() {
        // Before the loss the check reports a network.
        assertTrue(myUtils.get().checkIfNetworkAvailable(app));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every callback the app registered hears the loss of network 2, not of network 1, the one
        // Device.online reports.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onLost(ShadowNetwork.newInstance(2)); // the old network goes after the new one came
        assertTrue(myUtils.get().checkIfNetworkAvailable(app));
    }
}
