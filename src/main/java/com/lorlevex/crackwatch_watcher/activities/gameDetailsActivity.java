/*
 * Shows one game's web page in an embedded WebView and lets the user follow, unfollow or share the
 * game, or look it up on rawg. onCreate builds the game's key/value map from the launching
 * intent's "DATA" extra or, failing that, from a push bundle. It keeps that map and other screen
 * state in a ViewModel whose firstRun flag limits extraction, the follow check and the tutorial to
 * the first creation. The floating button goes through menu_action_follow_this_game, which calls
 * followThisGame or dontFollowThisGame and then swaps the icon through the Runnables it is given.
 */
package com.lorlevex.crackwatch_watcher.activities;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorlevex.crackwatch_watcher.R;
import com.lorlevex.crackwatch_watcher.models.Billing;
import com.lorlevex.crackwatch_watcher.models.CWRPrefs;
import com.lorlevex.crackwatch_watcher.models.PushNotification;
import com.lorlevex.crackwatch_watcher.models.fetchDataWorker;
import com.lorlevex.crackwatch_watcher.models.myRewardedVideo;
import com.lorlevex.crackwatch_watcher.models.myUtils;
import com.lorlevex.crackwatch_watcher.viewModels.ViewModelFor_gameDetails;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows the webpage of a single game entry through a {@link WebView "WebView"},
 * and lets the user follow/unfollow the game, share it or look it up on rawg.
 */
public class gameDetailsActivity extends AppCompatActivity
{
    /**
     * Null when the fallback layout without a WebView was inflated; every use of it in onCreate is
     * guarded by a null check.
     */
    private WebView wv;
    /**
     * Shown while a page loads and hidden by the WebView client once the page finishes.
     */
    private ProgressBar pro;
    /**
     * Written by refreshWebView just before the delayed Runnable reads it to load the page.
     */
    private String url;
    /**
     * Outlives configuration changes, so the game map, the cached follow lists and the firstRun
     * flag carry over when the activity is recreated, for example on rotation.
     */
    private ViewModelFor_gameDetails viewModel;
    /**
     * Only made visible when there is no network, so the user can retry loading the page.
     */
    private Button btnTapToReload;

    /**
     * Runs when an intent reaches an instance that is already running. If the intent carries a
     * push bundle, the activity finishes and relaunches itself with that bundle stored under the
     * refresh key, which onCreate reads when there is no "DATA" extra.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        Bundle bundle = intent.getBundleExtra(getString(R.string.intent_data_key_data_from_push));
        if (bundle != null)
        {
            // Restart the activity with the new push data
            Intent refreshIntent = new Intent(this, gameDetailsActivity.class);
            refreshIntent.putExtra(getString(R.string.intent_data_key_refresh_intent), bundle);
            // Returns the ViewModel state to its first-run form before the relaunch.
            viewModel.firstRun = true;
            viewModel.hash = null;
            finish();
            startActivity(refreshIntent);
        }
        super.onNewIntent(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The WebView may fail to inflate; fall back to a layout without it
        try
        {
            setContentView(R.layout.activity_game_details);
        }
        catch (InflateException e)
        {
            setContentView(R.layout.activity_game_details_no_web_view);

            // The positive button opens the game's address in an external app; the negative button
            // only closes the dialog.
            myUtils.get().AlertMessage_customEventsAndButtons(
                    gameDetailsActivity.this,
                    "TO THE WEBPAGE",
                    "STAY HERE",
                    getString(R.string.dialog_gamedetailsactivity_webViewException),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // This runs only on click, after onCreate has assigned viewModel, so
                            // it can read the map even though the dialog is built before the
                            // assignment.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewModel.hash.get(getString(R.string.rest_url))));
                            startActivity(intent);
                        }
                    },
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                        }
                    }
            );
        }

        viewModel = ViewModelProviders.of(this).get(ViewModelFor_gameDetails.class);

        pro = (ProgressBar) findViewById(R.id.progressBar);

        Intent intent = getIntent();

        if (viewModel.firstRun)
        {
            try
            {
                // A missing extra gives null, and casting null succeeds, so hash stays null and
                // the push-bundle path below takes over.
                viewModel.hash = (ConcurrentHashMap<String, String>) intent.getSerializableExtra("DATA");
            }
            catch (ClassCastException e)
            {
                // If the map arrives as a plain HashMap, the cast fails, so its entries are copied
                // into a new ConcurrentHashMap.
                HashMap<String, String> tempHash = (HashMap<String, String>) intent.getSerializableExtra(
                        "DATA"
                );
                viewModel.hash = new ConcurrentHashMap<String, String>();
                viewModel.hash.putAll(tempHash);
            }
        }



        if (viewModel.firstRun)
        {
            // The followed-game lists are loaded from the cache only on first run; later
            // recreations reuse the copy held by the ViewModel.
            viewModel.cachedSingleGames = fetchDataWorker.LoadSingleGamesCachedHashList(gameDetailsActivity.this);
        }
        // When nothing was cached, empty AAA and INDIE lists are created, so the follow check can
        // look up either game type.
        if (viewModel.cachedSingleGames == null)
        {
            viewModel.cachedSingleGames = new ConcurrentHashMap<>(2);
            viewModel.cachedSingleGames.put(fetchDataWorker.ALERT_GAME_TYPE.AAA, new ArrayList<>(1));
            viewModel.cachedSingleGames.put(fetchDataWorker.ALERT_GAME_TYPE.INDIE, new ArrayList<>(1));
        }

        if (viewModel.hash == null)
        {
            // A direct push bundle is tried first, then the one that onNewIntent stores under the
            // refresh key; in both cases the map sits under the push key.
            Bundle bundle = intent.getBundleExtra(getString(R.string.intent_data_key_data_from_push));
            if (bundle == null)
            {
                bundle = intent.getBundleExtra(getString(R.string.intent_data_key_refresh_intent));
            }
            if (bundle != null)
            {
                try
                {
                    viewModel.hash = (ConcurrentHashMap<String, String>) bundle.getSerializable(
                            getString(R.string.intent_data_key_data_from_push)
                    );
                }
                catch (ClassCastException e)
                {
                    HashMap<String, String> tempHash = (HashMap<String, String>) bundle.getSerializable(
                            getString(R.string.intent_data_key_data_from_push)
                    );
                    viewModel.hash = new ConcurrentHashMap<String, String>();
                    viewModel.hash.putAll(tempHash);
                }
            }
            // Opening the screen from a push unfollows that game: its notification is shut down by
            // title and a toast tells the user.
            if (viewModel.hash != null)
            {
                fetchDataWorker.shutDownSpecificGameNotification(
                        this,
                        viewModel.hash.get(getString(R.string.rest_title))
                );
                Toast.makeText(gameDetailsActivity.this,
                        viewModel.hash.get(getString(R.string.rest_title)) + " is not being followed anymore",
                        Toast.LENGTH_LONG
                ).show();
            }
        }

        if (viewModel.firstRun)
        {
            // Captured once and then used as the toolbar title, in the share text, and as the
            // title that follow and unfollow work on.
            viewModel.currGameInScreen = viewModel.hash.get(getString(R.string.rest_title));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.gamedetToolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(viewModel.currGameInScreen);
            actionBar.show();
        }

        BottomAppBar bab = (BottomAppBar) findViewById(R.id.gamet_det_bottomAppBar);
        bab.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                switch (menuItem.getItemId())
                {
                    case R.id.game_details_bottom_menu_item_tell_a_friend:
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        String crackedInfo;
                        // A crack date equal to the NA string means the game is not cracked, so a
                        // game with crack date NA is shared as "has not been cracked yet."
                        if (viewModel.hash.get(getString(R.string.rest_crackDate)).equals(getString(R.string.NA)))
                        {
                            crackedInfo = " has not been cracked yet.";
                        }
                        else
                        {
                            crackedInfo = " has been cracked!";
                        }
                        intent.putExtra(Intent.EXTRA_TEXT,
                                "Hey,\n"+
                                        viewModel.currGameInScreen+crackedInfo+"\n\n" +
                                        "sent by "+getString(R.string.cwrPlayStoreUrl));
                        intent.setType("text/plain");
                        startActivity(intent);
                        break;
                    case R.id.game_details_bottom_menu_item_go_for_details:
                        menu_action_navigate_to_rawg();
                        break;
                }
                // Returns false for both items after handling them.
                return false;
            }
        });

        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.game_det_fab);

        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The first Runnable runs only after a successful follow and fills the heart; the
                // second runs only after a successful unfollow and empties it.
                menu_action_follow_this_game(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Follow successful
                                fab.setImageDrawable(myUtils.myGetDrawable(gameDetailsActivity.this, R.drawable.baseline_favorite_white_48));
                            }
                        },
                        // Runnable if it's unfollowed
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                fab.setImageDrawable(myUtils.myGetDrawable(gameDetailsActivity.this, R.drawable.baseline_favorite_border_white_48));
                            }
                        }
                );
            }
        });

        if (viewModel.firstRun)
        {
            // An isAAA value equal to the true key selects AAA, and anything else selects INDIE.
            // This must be set before isCurrentGameBeingFollowed, which reads currGameType.
            viewModel.currGameType = (viewModel.hash.get(getString(R.string.rest_isAAA)).equals(getString(R.string.CWR_key_true)))
                    ? fetchDataWorker.ALERT_GAME_TYPE.AAA
                    : fetchDataWorker.ALERT_GAME_TYPE.INDIE;
            viewModel.gameIsBeingFollowed = isCurrentGameBeingFollowed();
            showTutorialDialog();
        }

        // A cracked game gets the flare icon and a disabled button, so follow is not offered for
        // it; otherwise the heart shows the stored follow state.
        if (!(viewModel.hash.get(getString(R.string.rest_crackDate)).equals(getString(R.string.NA))))
        {
            // Cracked game
            fab.setImageDrawable(myUtils.myGetDrawable(this, R.drawable.outline_flare_white_48));
            fab.setEnabled(false);
        }
        else
        {
            if (viewModel.gameIsBeingFollowed)
            {
                fab.setImageDrawable(myUtils.myGetDrawable(this, R.drawable.baseline_favorite_white_48));
            }
            else
            {
                fab.setImageDrawable(myUtils.myGetDrawable(this, R.drawable.baseline_favorite_border_white_48));
            }
        }

        btnTapToReload = (Button) findViewById(R.id.btnTapToReload);
        wv = (WebView) findViewById(R.id.webView);

        // Skipped entirely on the fallback layout, where findViewById returns null.
        if (wv != null)
        {
            if (myUtils.get().checkIfNetworkAvailable(gameDetailsActivity.this))
            {
                btnTapToReload.setVisibility(View.INVISIBLE);
                wv.setVisibility(View.VISIBLE);
                refreshWebView();
            }
            else
            {
                // Offline: the page and the spinner are hidden, and the reload button takes their
                // place.
                wv.setVisibility(View.INVISIBLE);
                if (pro != null)
                {
                    pro.setVisibility(View.INVISIBLE);
                }
                btnTapToReload.setVisibility(View.VISIBLE);
                btnTapToReload.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The network is checked again on every tap; the page loads only once the
                        // network is available.
                        if (myUtils.get().checkIfNetworkAvailable(gameDetailsActivity.this))
                        {
                            btnTapToReload.setVisibility(View.INVISIBLE);
                            wv.setVisibility(View.VISIBLE);
                            refreshWebView();
                        }
                        else
                        {
                            myUtils.get().AlertMessage_simpleInfo(
                                    gameDetailsActivity.this,
                                    getString(R.string.dialog_internet_required)
                            );
                        }
                    }
                });
            }
        }

        // Cleared last, so a recreation with the same ViewModel skips reading the extras,
        // reloading the cache, recomputing the follow state and showing the tutorial.
        viewModel.firstRun = false;
    }

    /**
     * Shows the spinner, attaches a client that hides it when the page finishes, enables
     * JavaScript and DOM storage, then posts the load of the game's address to run 500 ms later on
     * the WebView's queue.
     */
    private void refreshWebView()
    {
        pro.setVisibility(View.VISIBLE);
        // A new client is set on each call, replacing the one from an earlier load.
        wv.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                pro.setVisibility(View.INVISIBLE);
            }
        });
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.setOverScrollMode(View.OVER_SCROLL_NEVER); //No over scroll mode, still lets you scroll

        url = viewModel.hash.get(getString(R.string.rest_url));
        //This delays the web loading by half a second.
        wv.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                wv.loadUrl(url);
            }
        }, 500);
    }

    /**
     * Ticking the box and then confirming clears the preference; because the dialog appears only
     * while that preference holds a value, it is not shown again.
     */
    private void showTutorialDialog()
    {
        // The dialog is shown as long as the pref holds a value
        if (CWRPrefs.getInstance(this).getPrefValue(
                getString(R.string.tutorial_CWRkey_dialog_gamedetails_activity_01)
        ) != null)
        {
            // A one-element array, because the anonymous listeners can capture only effectively
            // final locals yet must share a flag that changes.
            final boolean[] neverShowAgain = {false};
            String msg = getString(R.string.tutorial_dialog_gamedetails_activity_01);

            myUtils.get().AlertMessage_singleCheckBox(
                    this,
                    msg,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            // Ticking the box without confirming leaves the preference set, so the
                            // dialog appears again next time.
                            if (neverShowAgain[0])
                            {
                                CWRPrefs.getInstance(gameDetailsActivity.this).setPrefValue(
                                        getString(R.string.tutorial_CWRkey_dialog_gamedetails_activity_01),
                                        null
                                );
                            }
                        }
                    },
                    new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                        {
                            neverShowAgain[0] = b;
                        }
                    }
            );
        }
    }

    // <editor-fold desc="Menu Creation, Action Bar and Menu Item Click Handling and Shit">
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu holds the open-in-browser item that onOptionsItemSelected handles.
        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.game_details_menu, menu);
        return true;
    }


    /**
     * Requires <code>Activity.viewModel.currGameType</code> so it must be properly initialize.<br>
     *
     * @return true if the current game is in the cached list of followed games
     * (<code>Activity.viewModel.currGameType</code> decides which list)
     */
    private boolean isCurrentGameBeingFollowed()
    {
        boolean foundGameAlreadyBeingFollowed = false;
        // Scans the list for the current game type in order and stops at the first title equal to
        // currGameInScreen. For example, with three followed games and a match at index 1, the
        // loop ends after its second pass and returns true; an empty list returns false.
        for (int i = 0; i < viewModel.cachedSingleGames.get(viewModel.currGameType).size() && !foundGameAlreadyBeingFollowed; i++)
        {
            foundGameAlreadyBeingFollowed = viewModel.cachedSingleGames.get(viewModel.currGameType).get(i)
                    .get(getString(R.string.rest_title)).equals(viewModel.currGameInScreen);
        }
        return foundGameAlreadyBeingFollowed;
    }


    /**
     * Requires the activity member <code>viewModel.currGameInScreen</code> to be properly
     * <code>initialized</code>  <code>(non-null)</code>
     *
     * @return the result of shutting down the game's notification
     */
    private boolean dontFollowThisGame()
    {
        // The dialog is shown and the flag is cleared whatever the shutdown returns; only the
        // returned value decides whether the caller empties the heart icon.
        boolean resultMsg = fetchDataWorker.shutDownSpecificGameNotification(
                this,
                viewModel.currGameInScreen);

        myUtils.get().AlertMessage_simpleInfo(
                gameDetailsActivity.this,
                getString(R.string.dialog_gamedetailsactivity__game_not_being_followed, viewModel.currGameInScreen));


        viewModel.gameIsBeingFollowed = false;
        return resultMsg;
    }

    private boolean followThisGame()
    {
        // The success Runnable picks its message by whether notifications are enabled, so a game
        // can be followed and still report that no alerts will arrive; the failure Runnable asks
        // the user to retry.
        boolean resultMsg = fetchDataWorker.addSpecificGameToFollow(
                gameDetailsActivity.this,
                viewModel.currGameType,
                viewModel.hash,
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (PushNotification.areNotificationsEnabled(gameDetailsActivity.this))
                        {
                            myUtils.get().AlertMessage_simpleInfo(
                                    gameDetailsActivity.this,
                                    getString(R.string.dialog_gamedetailsactivity_game_being_followed, viewModel.currGameInScreen));
                        }
                        else
                        {
                            myUtils.get().AlertMessage_simpleInfo(
                                    gameDetailsActivity.this,
                                    getString(R.string.dialog_gamedetailsactivity_game_followed_but_no_notifications, viewModel.currGameInScreen));
                        }
                    }
                },
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        myUtils.get().AlertMessage_simpleInfo(
                                gameDetailsActivity.this,
                                getString(R.string.dialog_error_occurred_retry));
                    }
                });
        // The follow flag mirrors the return value, so a failed follow leaves the game marked as
        // not followed.
        viewModel.gameIsBeingFollowed = resultMsg;
        return resultMsg;
    }

    /**
     * A followed game goes through an unfollow confirmation. Otherwise an upgraded user follows
     * directly, an offline user is told that internet is required, and an online user is checked
     * by isRewardedVideoNeeded. Each Runnable runs only when its follow or unfollow call returns
     * true.
     */
    private void menu_action_follow_this_game(Runnable runIfFollow, Runnable runIfUnFollow)
    {
        if (viewModel.gameIsBeingFollowed)
        {
            myUtils.get().AlertMessage_customEvents(
                    this,
                    getString(R.string.dialog_gamedetailsactivity_ask_to_unfollow_game, viewModel.currGameInScreen),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            if (dontFollowThisGame())
                            {
                                if (runIfUnFollow != null)
                                {
                                    runIfUnFollow.run();
                                }
                            }


                        }
                    },
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            dialogInterface.dismiss();
                        }
                    }
            );
        }
        else // !viewModel.gameIsBeingFollowed
        {
            // Codes: 1 means offline and not upgraded, 2 means online and not upgraded, 3 means
            // upgraded, whatever the network state.
            int whatToDo;

            if (Billing.billing(this).checkIfUpgraded() == Billing.UPGRADE_STATUS.VALID)
            {
                whatToDo = 3;
            }
            else
            {
                if (!myUtils.get().checkIfNetworkAvailable(gameDetailsActivity.this))
                {
                    whatToDo = 1;
                }
                else
                {
                    whatToDo = 2;
                }
            }

            switch (whatToDo)
            {
                case 1:
                    myUtils.get().AlertMessage_simpleInfo(
                            gameDetailsActivity.this,
                            getString(R.string.dialog_internet_required));
                    break;
                case 2:
                    String msg = getString(R.string.dialog_alertactivity_before_reward_video);
                    // InvalidAlert and NoKarmaPoints lead to a rewarded-video offer; YouCanEnter
                    // follows at once.
                    switch (fetchDataWorker.isRewardedVideoNeeded(gameDetailsActivity.this))
                    {
                        // There is no break here: InvalidAlert swaps in the expired-alert message
                        // and falls through to the same video dialog as NoKarmaPoints.
                        case InvalidAlert:
                            msg = getString(R.string.dialog_alertactivity_alert_expired);
                        case NoKarmaPoints:
                            myUtils.get().AlertMessage_customEvents(
                                    gameDetailsActivity.this,
                                    msg,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i)
                                        {
                                            // The outcome arrives in the callback; the game is
                                            // followed only after a reward is granted.
                                            myRewardedVideo.getInstance(gameDetailsActivity.this).showVideo(new myRewardedVideo.myRewardCallBack()
                                            {
                                                @Override
                                                public void adCallBack(myRewardedVideo.myREWARDEDVIDEO_MESSAGE msg, String msgText)
                                                {
                                                    switch (msg)
                                                    {
                                                        case RewardIsWorth:
                                                            if (followThisGame())
                                                            {
                                                                if (runIfFollow != null)
                                                                {
                                                                    runIfFollow.run();
                                                                }
                                                            }
                                                            break;
                                                        // No reward means no follow, and the user is told
                                                        // the follow was not set.
                                                        case YouAintGetAything:
                                                            myUtils.get().AlertMessage_simpleInfo(
                                                                    gameDetailsActivity.this,
                                                                    getString(R.string.dialog_gamedetails_followup_not_set)
                                                            );
                                                            break;
                                                        // The error case shows the text supplied by the
                                                        // video callback.
                                                        case Error:
                                                            myUtils.get().AlertMessage_simpleInfo(
                                                                    gameDetailsActivity.this,
                                                                    msgText
                                                            );
                                                            break;
                                                    }
                                                }
                                            });
                                        }
                                    },
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i)
                                        {
                                            dialogInterface.dismiss();
                                        }
                                    }
                            );
                            break;
                        case YouCanEnter:
                            if (followThisGame())
                            {
                                if (runIfFollow != null)
                                {
                                    runIfFollow.run();
                                }
                            }
                            break;
                    }
                    break;
                case 3:
                    if (followThisGame())
                    {
                        if (runIfFollow != null)
                        {
                            runIfFollow.run();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Home finishes the screen and returns true; open-in-browser returns false after launching the
     * browser; other items go to the superclass. Any exception, such as having no app to handle
     * the view intent, is printed and false is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            switch (item.getItemId())
            {
                case android.R.id.home:
                    finish();
                    break;
                case R.id.game_det_open_in_browser:
                    menu_action_open_in_browser();
                    return false;
                default:
                    return super.onOptionsItemSelected(item);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reads the address straight from the game's map, so it works even when the WebView never
     * loaded.
     */
    private void menu_action_open_in_browser()
    {
        // the url field is set only when the WebView loads the page (online, with a WebView)
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewModel.hash.get(getString(R.string.rest_url))));
        startActivity(intent);
    }

    /**
     * The check runs on a new thread because Android throws NetworkOnMainThreadException for
     * network calls on the main thread.
     */
    private void menu_action_navigate_to_rawg()
    {
        // Opens the game's rawg page if it exists, otherwise a rawg search for its title
        class Tester implements Runnable
        {
            private boolean detailsPageExists = false;
            private HttpURLConnection huc = null;

            @Override
            public void run()
            {
                String navigateTo = null;

                try
                {
                    String urlStr = viewModel.hash.get(getString(R.string.rest_slug));
                    // The slug from the game's map is appended to rawg's games path.
                    huc = (HttpURLConnection) (new URL("https://rawg.io/games/" + urlStr).openConnection());
                    // Only a 200 response counts as an existing page; any other code, or any
                    // exception, leads to the search fallback.
                    if (huc.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        detailsPageExists = true;
                        navigateTo = "https://rawg.io/games/" + urlStr;
                    }
                }
                catch (Exception e)
                {
                    // Falls back to the search page below
                }
                finally
                {
                    // Runs whether or not the request succeeded, releasing the connection before
                    // navigation.
                    if (huc!=null)
                    {
                        huc.disconnect();
                    }
                }

                if (!detailsPageExists)
                {
                    String keyword = viewModel.currGameInScreen;
                    String encodedKeyWord = null;

                    try
                    {
                        // The title is form-encoded, so "Half Life" becomes "Half+Life" in the
                        // search query.
                        encodedKeyWord =
                                URLEncoder.encode(keyword, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                        // On this failure nothing is opened.
                        return;
                    }

                    navigateTo = "https://rawg.io/search?query=" + encodedKeyWord;
                }

                // Launched from the worker thread once either the details address or the search
                // address is known.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(navigateTo));
                startActivity(intent);
            }
        }
        Tester tester = new Tester();
        Thread t = new Thread(tester);
        t.start();
    }

    // </editor-fold>

}
