/*
 * Opens gameDetailsActivity with games taken from the games server and converted by
 * fetchDataWorker.populateHashList as the app converts them, then checks following, unfollowing,
 * sharing, look-ups and notification taps. Followed games are read back from fetchDataWorker's
 * cached lists grouped by ALERT_GAME_TYPE, and the follow state shows in the floating button's
 * icon resource. Karma and rewarded-video dialogs are driven through preferences and
 * MainScreenTest's dialog helpers.
 */
package com.lorlevex.crackwatch_watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorlevex.crackwatch_watcher.activities.gameDetailsActivity;
import com.lorlevex.crackwatch_watcher.models.fetchDataWorker;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/** Following, sharing and looking up a game, and the details side of notification taps, through the real gameDetailsActivity. */
@RunWith(RobolectricTestRunner.class)
public class GameDetailsTest {
    private Application app;

    @Before
    public void setUp() {
        app = Device.start();
    }

    /** A game of the server's list, as the app reads it. */
    static ConcurrentHashMap<String, String> game(Application app, String query, boolean cracked) throws Exception {
        JSONArray page = BrowseTest.serverPage(query);
        ArrayList<ConcurrentHashMap> games = new ArrayList<>();
        // Converts the server's JSON into the app's row maps, so the intent carries what the list
        // would hold.
        fetchDataWorker.populateHashList(app, page, games);
        for (ConcurrentHashMap game : games)
            if (cracked != game.get("crackDate").equals("N/A") && !"".equals(game.get("url"))) return game;
        throw new AssertionError("no such game");
    }

    private gameDetailsActivity open(ConcurrentHashMap<String, String> game) {
        // The game map goes in the DATA extra as a Serializable.
        gameDetailsActivity activity = Robolectric.buildActivity(gameDetailsActivity.class,
                new Intent(app, gameDetailsActivity.class).putExtra("DATA", game)).setup().get();
        Device.online(activity);
        return activity;
    }

    private int icon(gameDetailsActivity activity) {
        // The drawable resource the icon was created from tells followed, unfollowed and cracked
        // apart.
        return shadowOf(((FloatingActionButton) activity.findViewById(R.id.game_det_fab)).getDrawable()).getCreatedFromResId();
    }

    private ArrayList<ConcurrentHashMap> followed(fetchDataWorker.ALERT_GAME_TYPE type) {
        ConcurrentHashMap<fetchDataWorker.ALERT_GAME_TYPE, ArrayList<ConcurrentHashMap>> all = fetchDataWorker.LoadSingleGamesCachedHashList(app);
        // Null means nothing has been saved yet, and is treated as an empty list.
        return all == null ? new ArrayList<>() : all.get(type);
    }

    @Test
    public void followingSpendsKarmaThenNeedsAVideoAndUnfollowingRemovesTheGame() throws Exception {
        // A released, uncracked AAA game, so it can be followed.
        ConcurrentHashMap<String, String> aaa = game(app, "page=0&sort_by=release_date&is_aaa=true&is_cracked=false&is_released=true", false);
        gameDetailsActivity activity = open(aaa);
        String title = aaa.get("title");
        assertEquals(R.drawable.baseline_favorite_border_white_48, icon(activity));
        // With the starting karma a click follows at once: karma reads 2, the game heads the AAA
        // list, work is queued, the dialog shows and the heart fills.
        activity.findViewById(R.id.game_det_fab).performClick();
        assertEquals("2", Device.pref(R.string.CWR_key_karma_points));
        assertEquals(title, followed(fetchDataWorker.ALERT_GAME_TYPE.AAA).get(0).get("title"));
        assertTrue(MainScreenTest.workEnqueued(app));
        assertNotNull(MainScreenTest.dialog(app.getString(R.string.dialog_gamedetailsactivity_game_being_followed, title)));
        assertEquals(R.drawable.baseline_favorite_white_48, icon(activity));

        // with no karma left, the rewarded video comes first
        Device.setPref(R.string.CWR_key_karma_points, "0");
        ConcurrentHashMap<String, String> indie = game(app, "page=0&sort_by=release_date&is_aaa=false&is_cracked=false&is_released=true", false);
        gameDetailsActivity second = open(indie);
        second.findViewById(R.id.game_det_fab).performClick();
        // With karma at 0 the follow waits for the video dialog's positive button.
        MainScreenTest.clickDialog(app.getString(R.string.dialog_alertactivity_before_reward_video), DialogInterface.BUTTON_POSITIVE);
        assertEquals(indie.get("title"), followed(fetchDataWorker.ALERT_GAME_TYPE.INDIE).get(0).get("title"));

        // opened again, the game shows as followed; unfollowing it removes it, the last one the file
        gameDetailsActivity again = open(aaa);
        // Reopening reads the saved list, so the heart is filled from the start.
        assertEquals(R.drawable.baseline_favorite_white_48, icon(again));
        again.findViewById(R.id.game_det_fab).performClick();
        MainScreenTest.clickDialog(app.getString(R.string.dialog_gamedetailsactivity_ask_to_unfollow_game, title), DialogInterface.BUTTON_POSITIVE);
        assertTrue(followed(fetchDataWorker.ALERT_GAME_TYPE.AAA).isEmpty());
        assertEquals(R.drawable.baseline_favorite_border_white_48, icon(again));
        // Dropping the indie title removes the last followed game, after which no single-game
        // alert is set.
        fetchDataWorker.shutDownSpecificGameNotification(app, indie.get("title"));
        assertFalse(fetchDataWorker.isSingleGamesAlertSet(app));
    }

    @Test
    public void aCrackedGameCannotBeFollowed() throws Exception {
        gameDetailsActivity activity = open(game(app, "page=0&sort_by=crack_date", true));
        // A cracked game shows the flare icon and its button is disabled.
        assertEquals(R.drawable.outline_flare_white_48, icon(activity));
        assertFalse(activity.findViewById(R.id.game_det_fab).isEnabled());
    }

    @Test
    public void shareLookUpAndOpenInTheBrowser() throws Exception {
        ConcurrentHashMap<String, String> cracked = game(app, "page=0&sort_by=crack_date", true);
        gameDetailsActivity activity = open(cracked);
        BottomAppBar bar = activity.findViewById(R.id.gamet_det_bottomAppBar);

        bar.getMenu().performIdentifierAction(R.id.game_details_bottom_menu_item_tell_a_friend, 0);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Sharing sends plain text that announces the game as cracked.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(cracked.get("title") + " has been cracked!"));

        bar.getMenu().performIdentifierAction(R.id.game_details_bottom_menu_item_go_for_details, 0);
        // The look-up finishes asynchronously, so the test polls until a started activity is
        // recorded; peek leaves it for get to take.
        Device.waitUntil("the game database page", () -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        assertEquals("https://rawg.io/games/" + cracked.get("slug"), shadowOf(app).getNextStartedActivity().getDataString());

        // An unknown slug makes the look-up fall back to a search by title, with spaces as plus
        // signs.
        cracked.put("slug", "no-such-game");
        bar.getMenu().performIdentifierAction(R.id.game_details_bottom_menu_item_go_for_details, 0);
        Device.waitUntil("the game database search", () -> shadowOf(app).peekNextStartedActivity() != null, 10000);
        assertEquals("https://rawg.io/search?query=" + cracked.get("title").replace(' ', '+'), shadowOf(app).getNextStartedActivity().getDataString());

        ((Toolbar) activity.findViewById(R.id.gamedetToolbar)).getMenu().performIdentifierAction(R.id.game_det_open_in_browser, 0);
        Intent browser = shadowOf(app).getNextStartedActivity();
        // The toolbar action opens the game's own url in a browser.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(cracked.get("url"), browser.getDataString());
    }

    @Test
    public void aFollowedGamesNotificationShowsTheGameAndStopsFollowingIt() throws Exception {
        ConcurrentHashMap<String, String> game = game(app, "page=0&sort_by=release_date&is_aaa=false&is_cracked=false&is_released=true", false);
        // The game is followed first, so opening it from the notification has something to stop.
        fetchDataWorker.addSpecificGameToFollow(app, fetchDataWorker.ALERT_GAME_TYPE.INDIE, game, null, null);
        Bundle bundle = new Bundle();
        // The push extra holds a Bundle that itself holds the game under the same key.
        bundle.putSerializable(app.getString(R.string.intent_data_key_data_from_push), game);
        Intent intent = new Intent(app, gameDetailsActivity.class).putExtra(app.getString(R.string.intent_data_key_data_from_push), bundle);
        gameDetailsActivity activity = Robolectric.buildActivity(gameDetailsActivity.class, intent).setup().get();
        // The tapped game's title is shown, its follow is dropped and a toast says so.
        assertEquals(game.get("title"), activity.getSupportActionBar().getTitle());
        assertFalse(fetchDataWorker.isSingleGamesAlertSet(app));
        assertEquals(game.get("title") + " is not being followed anymore", ShadowToast.getTextOfLatestToast());
    }
}
