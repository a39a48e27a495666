/*
 * Shows a paged list of game entries fetched as JSON with Volley, stores the rows in the view
 * model's shared hash list, and displays them through myAdapter in a RecyclerView. refreshRecycler
 * builds the page URL, sends the request, parses the reply on a worker thread and posts the
 * adapter updates back to the main thread. rAdapter.status (Busy, TakingResponse, Ready) keeps
 * loads from overlapping and gates scroll-triggered paging. A search mode replaces the bottom bar
 * with a search bar and runs fetchDataWorker.searchForGames on its own thread, whose id the view
 * model keeps so the search can be shut down. onCreate also acts on push-notification extras and
 * alert expiry, and the billing status decides whether ad rows are mixed into the list.
 */
package com.lorlevex.crackwatch_watcher.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorlevex.crackwatch_watcher.R;
import com.lorlevex.crackwatch_watcher.models.Billing;
import com.lorlevex.crackwatch_watcher.models.BillingOnInitFinishedListener;
import com.lorlevex.crackwatch_watcher.models.CWRPrefs;
import com.lorlevex.crackwatch_watcher.models.PushNotification;
import com.lorlevex.crackwatch_watcher.models.VolleyQueue;
import com.lorlevex.crackwatch_watcher.models.broadcastReceiver;
import com.lorlevex.crackwatch_watcher.models.cacheImagesProvider;
import com.lorlevex.crackwatch_watcher.models.fetchDataWorker;
import com.lorlevex.crackwatch_watcher.models.myAdapter;
import com.lorlevex.crackwatch_watcher.models.myLinearLayoutManager;
import com.lorlevex.crackwatch_watcher.models.myRewardedVideo;
import com.lorlevex.crackwatch_watcher.models.myUtils;
import com.lorlevex.crackwatch_watcher.viewModels.ViewModelFor_mainActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity implements ComponentCallbacks2 {

    /**
     * Static, so it can be read without an activity reference. onResume sets it each time from the
     * images-download preference and leaves it unchanged when the stored value matches none of the
     * three keys.
     */
    public static imagesDownload_type imagesDownloadType;
    /**
     * Checked and reset in onResume. When true, the list is reloaded from the first page with the
     * push URL dropped.
     */
    public static boolean comingFromFilter = false;

    private RecyclerView recyclerView;
    private myAdapter rAdapter;
    private ProgressBar progress;
    /**
     * True unless billing reports VALID. refreshRecycler adds a random ad entry after each loaded
     * page only while this is true.
     */
    private boolean recyclerBanner = true;
    private BottomAppBar bottomBar;
    private FloatingActionButton fab;
    private Button btnClearSearch, btnTapToReload;
    /**
     * Besides holding the search bar, its visibility is what the scroll listener checks to stop
     * page loading in search mode.
     */
    private View searchView = null;
    private Button searchButton;
    private EditText searchEditText;
    private ViewModelFor_mainActivity viewModel;
    private String[] arrStr;
    private ArrayList<ConcurrentHashMap> search_foundGames;
    /**
     * Kept as fields because they are swapped at run time. The fab alternates between
     * fabStandardListener (open the search bar) and searchListener (run the query). btnClearSearch
     * alternates between clearSearchGoBack and clearSearchInterrupt while a search thread is
     * alive.
     */
    private View.OnClickListener fabStandardListener, searchListener, clearSearchGoBack, clearSearchInterrupt;
    private CoordinatorLayout coordinatorLayout;
    private BroadcastReceiver powerSaveModeReceiver;

    /**
     * Only MODERATE and RUNNING_CRITICAL free anything: both drop bitmaps from attached rows and
     * clear the image heap cache, and the critical level also warns the user. Every other level
     * only falls through to the gc request.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        switch(level) {
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
                cleanRecyclerViewImagesResources();
                cacheImagesProvider.getInstance(this).clearHeapCache();
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                Toast.makeText(this, getString(R.string.dialog_system_is_running_very_low_on_memory), Toast.LENGTH_LONG).show();
                cleanRecyclerViewImagesResources();
                cacheImagesProvider.getInstance(this).clearHeapCache();
                break;
        }
        // Requested for every level, including the ones the switch ignores.
        System.gc();
    }

    /**
     * Walks every adapter position, but findViewByPosition returns null for rows that are not
     * currently laid out, so only attached rows are touched. Their images stay blank until the
     * rows are bound again.
     */
    private void cleanRecyclerViewImagesResources() {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        for(int index = 0; index < rAdapter.getItemCount(); index++) {
            View view = layoutManager.findViewByPosition(index);

            if (view != null) {
                ImageView iv = (ImageView) view.findViewById(R.id.imageView);

                if (iv != null)
                    iv.setImageBitmap(null);

                // Only visible WebViews are pointed at about:blank, which releases the page they
                // were showing.
                WebView wv = view.findViewById(R.id.recyclerWebView);

                if ( (wv != null) && (wv.getVisibility() == View.VISIBLE) )
                    wv.loadUrl("about:blank");
            }
        }
    }

    /**
     * Stops any running search thread when the activity leaves the foreground. Unlike
     * clearSearchInterrupt, this path does not itself clear searchThreadWasRunning, and onResume
     * checks that flag to run the search again.
     */
    @Override
    protected void onPause() {
        this.viewModel.shutDownSearchThreadIfAny(new Runnable() {
            @Override
            public void run() {
                //the shutdown is not immediate, restore the listener once the search thread has ended
                btnClearSearch.setOnClickListener(clearSearchGoBack);
            }
        });

        super.onPause();
    }

    /**
     * Handles push data that reaches an instance which is already running. The instance is
     * finished and relaunched, so onCreate's push handling runs on a fresh activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // An intent without the push bundle is ignored, and the running instance stays as it is.
        Bundle bundleReceived = intent.getBundleExtra(getString(R.string.intent_data_key_data_from_push));

        if ( bundleReceived != null ) {
            // The bundle moves under the refresh-intent key. onCreate looks for the push key
            // first, falls back to this one, and then reads the message type from inside the
            // bundle either way.
            Intent newIntent = new Intent(this, MainActivity.class);
            newIntent.putExtra(getString(R.string.intent_data_key_refresh_intent), bundleReceived);

            //finish previous Activity instance, then start a new fresh one
            finish();
            startActivity(newIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return true;
    }

    /**
     * Runs each time the menu is prepared, so the renew-alerts item follows the current upgrade
     * status: it is hidden only when the status is VALID.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.menu_renew_alerts);

        if (Billing.billing(this).checkIfUpgraded() == Billing.UPGRADE_STATUS.VALID )
            item.setVisible(false);
        else
            item.setVisible(true);

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handles the overflow menu: exit, open the web site in a browser, renew alerts, or show the
     * scrollable about text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case R.id.menu_exit:
                this.finish();
                return true;
            case R.id.menu_goto_website:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.CWWebSite)));
                startActivity(browserIntent);
                return true;
            case R.id.menu_renew_alerts:

                // Checked again because the status can change between preparing the menu and the
                // tap. The spinner stays up until renewAllAlerts posts the callback that hides it.
                if (Billing.billing(this).checkIfUpgraded() != Billing.UPGRADE_STATUS.VALID ) {
                    progress.setVisibility(View.VISIBLE);

                    renewAllAlerts(MainActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.INVISIBLE);
                        }
                    });
                }

                return true;
            case R.id.menu_about:
                myUtils.get().AlertMessage_scrollableInfo(MainActivity.this, MainActivity.this.getString(R.string.dialog_disclaimer_for_purchase, MainActivity.this.getString(R.string.appTitle)) );
                return true;
        }

        // Ids that match no case are passed to the superclass, yet the method still reports the
        // click as consumed.
        super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Releases the billing singleton's resources and the power-save receiver of this activity
     * before the framework teardown.
     */
    @Override
    protected void onDestroy() {
        Billing.billing(this).CleanUp();
        unregisterReceiver(powerSaveModeReceiver);

        super.onDestroy();
    }

    /**
     * Applies a billing result to the list. NOT_CHECKED and INVALID keep ads and add one random ad
     * entry unless search mode is on, and INVALID also marks the files as not purchased. VALID
     * turns the banner flag off, strips every ad row and marks the files as purchased.
     */
    private void updateAdBannerStatus(Billing.UPGRADE_STATUS result) {

        switch(result) {
            case NOT_CHECKED:
                if (!this.viewModel.InSearchView)
                    this.viewModel.InsertRandomAdEntryInHash(this);

                recyclerBanner = true;
                break;

            case VALID:
                recyclerBanner = false;
                //remove the ads banner
                if (this.viewModel.getHashList() != null) {

                    // If a page is still being processed, this waits up to 2000 ms. A true result
                    // from waitFor counts as a time-out, and the early return skips both the ad
                    // removal and makeFilesAsPurchased.
                    if (rAdapter.status != myAdapter.STATUS.Ready) {
                        if ( myUtils.waitFor(() -> rAdapter.status == myAdapter.STATUS.Ready, 2000) ) {
                            Log.d("myVOLLEY", "While waiting for the previous request to be processed, current thread timed-out in updateAdbannerStatus");
                            return;
                        }
                    }

                    // Iterator.remove lets rows be dropped during the walk. Only rows whose
                    // technical key holds the ad value are removed, so game rows (which have no
                    // technical key) and tap-to-reload rows stay.
                    Iterator iterator = this.viewModel.getHashList().iterator();

                    while (iterator.hasNext()) {
                        ConcurrentHashMap obj = (ConcurrentHashMap) iterator.next();

                        if (obj != null) {
                            if (obj.containsKey(getString(R.string.hashmap_technical_item_key))) {
                                if (((String) obj.get(getString(R.string.hashmap_technical_item_key))).equals(getString(R.string.hashmap_technical_item_value_ad))) {
                                    iterator.remove();
                                }
                            }
                        }
                    }

                    // A full data-set change is reported because the removed positions can be
                    // scattered anywhere in the list.
                    rAdapter.notifyDataSetChanged();
                }

                fetchDataWorker.makeFilesAsPurchased(MainActivity.this);

                break;
            case INVALID:
                fetchDataWorker.MakeFilesAsNotPurchased(MainActivity.this);
                if (!this.viewModel.InSearchView)
                    this.viewModel.InsertRandomAdEntryInHash(this);
                recyclerBanner = true;
                break;
        }
    }

    /**
     * Steps run in this order: refresh the image-download mode, reload if the filter changed,
     * apply the billing state, then restart an interrupted search.
     */
    @Override
    protected void onResume() {

        String res = (String) CWRPrefs.getInstance(this).getPrefValue( getString(R.string.prefKey_images_download) );

        if (res.equals(getString(R.string.CWR_key_images_never)))
            MainActivity.imagesDownloadType = imagesDownload_type.never;
        else if (res.equals(getString(R.string.CWR_key_images_wifi)))
            MainActivity.imagesDownloadType = imagesDownload_type.onlyWifi;
        else if (res.equals(getString(R.string.CWR_key_images_always)))
            MainActivity.imagesDownloadType = imagesDownload_type.Always;

        // Clearing urlFromPush makes refreshRecycler build the URL from the current filter
        // preferences. restore_to_first_page resets the page counter to -1, so page 0 is requested
        // and the old rows are cleared.
        if (comingFromFilter) {
            comingFromFilter = false;
            //the filter changed, reload from the first page with the filter URL
            this.viewModel.urlFromPush = null;
            refreshRecycler(false, this.viewModel.urlFromPush, true);
        }

        // On the first resume, billing is initialised asynchronously and the result reaches
        // updateAdBannerStatus through the listener. Later resumes apply the status returned by
        // checkIfUpgraded directly. The rewarded ad is loaded only when its object exists and is
        // not loaded yet.
        if ( !Billing.billing(this).isInitialized() ) {

            Billing.billing(this).init( new BillingOnInitFinishedListener() {
                @Override
                public void execute(Billing.UPGRADE_STATUS result) {
                    updateAdBannerStatus(result);
                }
            } );

            if ( (Billing.billing(this).mRewardedVideoAd != null) && (!Billing.billing(this).mRewardedVideoAd.isLoaded()) ) {
                Billing.billing(this).loadRewardAd();
            }
        }
        else
            updateAdBannerStatus( Billing.billing(this).checkIfUpgraded() );

        //in case we were searching, re-trigger same search
        if ( this.viewModel.searchThreadWasRunning )
            searchButton.performClick();


        super.onResume();
    }

    /**
     * Retry action shared by the full-screen reload button and the adapter's reload row. Nothing
     * changes without network. Otherwise the list becomes visible again and the next page is
     * fetched, starting from page 0 only when the list is empty: 0 rows restarts at page 0, while
     * 40 rows continues after lastPageLoaded.
     */
    private void tapToReloadOnClick() {

        if ( !myUtils.get().checkIfNetworkAvailable(MainActivity.this) ) {
            myUtils.get().AlertMessage_simpleInfo(MainActivity.this, getString(R.string.dialog_internet_required));
            return;
        }

        btnTapToReload.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);

        refreshRecycler(false, null, ((this.viewModel.getHashList()).size() == 0));
    }

    /**
     * Static so other screens can call it with their own activity. It shows the rewarded video and
     * turns its outcome into an info dialog. The finish callback is posted for every outcome,
     * including Error.
     */
    public static void renewAllAlerts(final Activity activity, final Runnable uiCallbackOnFinish) {

        // Bound to the calling thread's Looper, so uiCallbackOnFinish runs there whatever thread
        // the ad callback arrives on. Callers must therefore use a thread that has a Looper, such
        // as the main thread.
        final Handler handler = new Handler();

        myRewardedVideo rewardedVideo = myRewardedVideo.getInstance(activity);

        rewardedVideo.showVideo(new myRewardedVideo.myRewardCallBack() {
            @Override
            public void adCallBack(myRewardedVideo.myREWARDEDVIDEO_MESSAGE msg, String message) {
                switch (msg) {
                    case RewardIsWorth:
                        myUtils.get().AlertMessage_simpleInfo(activity, activity.getString(R.string.dialog_subscription_renewed, String.valueOf(CWRPrefs.MAX_KARMA_POINTS)));
                        break;
                    case YouAintGetAything:
                        myUtils.get().AlertMessage_simpleInfo(activity, activity.getString(R.string.dialog_alerts_could_not_be_renewed));
                        break;
                    case Error:
                        myUtils.get().AlertMessage_simpleInfo(activity, message);
                        break;
                }

                if (uiCallbackOnFinish != null) {
                    handler.post(uiCallbackOnFinish);
                }
            }
        });
    }

    /**
     * Setup runs in this order: preferences, view model, toolbar, power-save checks, search
     * wiring, bottom bar, list and adapter, push extras, alert expiry, then the first load or a
     * restored search, and finally the notification and default-alert checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Done before any preference is read further down in this method.
        CWRPrefs.getInstance(this).requestInit();

        // The view model outlives configuration changes. This keeps the hash list, firstRun, the
        // search flags and urlFromPush across recreation, and the adapter is built on that same
        // list.
        this.viewModel = ViewModelProviders.of(this).get(ViewModelFor_mainActivity.class);

        Toolbar toolbar = (Toolbar) findViewById(R.id.mainToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(myUtils.myGetColor(this, R.color.black)));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().show();

        btnTapToReload = findViewById(R.id.btnTapToReload);
        btnTapToReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapToReloadOnClick();
            }
        });

        //warn the user when battery saving is on
        PowerManager pwrManager = (PowerManager) getSystemService(POWER_SERVICE);

        // isPowerSaveMode is only called from Lollipop on, so older devices skip the startup
        // check.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            if ( (pwrManager != null) && (pwrManager.isPowerSaveMode()) ) {
                showTutorialDialog(4);
                askToAllowBatteryOptimizationWhitelist(this);
            }
        }

        // Registered on each creation and unregistered in onDestroy. It shows the power-save
        // tutorial and the whitelist request whenever the power-save broadcast arrives while the
        // mode is on. On pre-Lollipop devices, or with no PowerManager, it shows them on every
        // broadcast.
        powerSaveModeReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context c, Intent intent) {
                PowerManager pwrManager = (PowerManager) c.getSystemService(POWER_SERVICE);

                if ( (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) || (pwrManager == null) || pwrManager.isPowerSaveMode() ) {
                    showTutorialDialog(4);
                    askToAllowBatteryOptimizationWhitelist(c);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        // This literal is the platform's PowerManager.ACTION_POWER_SAVE_MODE_CHANGED action.
        intentFilter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");

        registerReceiver(powerSaveModeReceiver, intentFilter);

        searchButton = (Button) findViewById(R.id.main_search_button);
        fab = (FloatingActionButton) findViewById(R.id.main_act_fab);
        btnClearSearch = (Button) findViewById(R.id.btnClearSearch);
        searchEditText = (EditText) findViewById(R.id.main_edit_text);

        // Opens the keyboard as soon as the field takes focus from a touch. Returning false leaves
        // normal EditText handling, such as cursor placement, in place.
        searchEditText.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.requestFocus()) {
                    myUtils.get().showKeyboard(MainActivity.this);
                }

                return false; //let the touch event be handled further
            }
        });

        searchView  = findViewById(R.id.main_page_search_layout);

        // Outside search mode, the fab only opens the search bar, with no pending reload.
        // btnSearchOnClick then swaps the fab to searchListener.
        fabStandardListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnSearchOnClick(false);
            }
        };

        fab.setOnClickListener(fabStandardListener);

        // Two-step button. It clears the text first and leaves search mode on the next tap. The
        // coordinator is set back to twice the bottom-bar height, the counterpart of the 2.5
        // factor in btnSearchOnClick: with a 56 px bar, that means 140 px in search mode and 112
        // px after.
        clearSearchGoBack = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if( !searchEditText.getText().toString().isEmpty() ) {
                    searchEditText.setText(""); //first click -> clear the field
                }else{   //second click -> go back to browsing
                    coordinatorLayout.getLayoutParams().height = bottomBar.getHeight() *2;

                    myUtils.get().hideKeyboard(MainActivity.this);

                    searchView.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                    btnClearSearch.setCompoundDrawablesWithIntrinsicBounds( myUtils.myGetDrawable(MainActivity.this, R.drawable.baseline_clear_white_36), null, null, null);

                    // The browsing list is reloaded from page 0 only when a search replaced its
                    // rows. Otherwise the rows shown before the search are still in place.
                    if (viewModel.InSearchViewDataSetChanged)
                        refreshRecycler(false, null, true);

                    viewModel.InSearchViewDataSetChanged = false;

                    viewModel.InSearchView = false;
                    fab.setOnClickListener(fabStandardListener);
                }
            }
        };

        // Installed only while a search thread runs. Clearing searchThreadWasRunning first stops
        // onResume from restarting the search. The button returns to clearSearchGoBack only after
        // the thread has ended.
        clearSearchInterrupt = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MainActivity.this.viewModel.searchThreadWasRunning = false;

                MainActivity.this.viewModel.shutDownSearchThreadIfAny(new Runnable() {
                    @Override
                    public void run() {
                        //the shutdown is not immediate, restore the listener once the search thread has ended
                        btnClearSearch.setOnClickListener(clearSearchGoBack);
                    }
                });

            }
        };

        btnClearSearch.setOnClickListener(clearSearchGoBack);

        // Runs a search across the filter's result set. An empty field is ignored, and network is
        // required.
        searchListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if( searchEditText.getText().toString().isEmpty() )
                    return;

                if ( !myUtils.get().checkIfNetworkAvailable(MainActivity.this) ) {
                    myUtils.get().AlertMessage_simpleInfo(MainActivity.this, MainActivity.this.getString(R.string.dialog_internet_required));
                    return;
                }

                // Wraps the upper-cased text in .* so any entry containing it matches. For
                // example, typing zelda gives .*ZELDA.*.
                final String regEx = ".*" + searchEditText.getText().toString().toUpperCase() + ".*";
                // Uses page 0 of the same preference-built URL that browsing uses.
                final String urlString = CWRPrefs.BuildURLFromCWRPrefs(MainActivity.this, 0, true);

                //perform search

                final Handler handler = new Handler();

                myUtils.get().hideKeyboard(MainActivity.this);

                // Runs on the worker thread started below. Every view change goes through the
                // handler, which was created on the main thread inside onClick.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        MainActivity.this.viewModel.searchThreadWasRunning = true;

                        //clear recyclerView
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.this.viewModel.getHashList().clear();
                                rAdapter.notifyDataSetChanged();
                                progress.setVisibility(View.VISIBLE);
                                // While the search runs, the clear button interrupts the search
                                // instead of clearing the field.
                                btnClearSearch.setOnClickListener(clearSearchInterrupt);
                            }
                        });

                        // Called once per match. Its image is requested keyed by the slug, and on the
                        // main thread the row is appended to the shared list and the adapter is told
                        // to redraw.
                        fetchDataWorker.SearchGameCallback searchGameCallback = new fetchDataWorker.SearchGameCallback() {
                            @Override
                            public void post(ConcurrentHashMap hashMap) {

                                cacheImagesProvider.getInstance(MainActivity.this).requestFromUrlAsync(
                                        (String) hashMap.get(getString(R.string.rest_slug)),
                                        (String) hashMap.get(getString(R.string.rest_image)),
                                        (String) hashMap.get(getString(R.string.rest_slug)));

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.this.viewModel.getHashList().add(hashMap);
                                        rAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        };

                        // The post that follows hides the spinner and restores clearSearchGoBack
                        // once this call returns. A search that ran to its end is not run again by
                        // onResume.
                        if (fetchDataWorker.searchForGames(MainActivity.this, regEx, urlString, searchGameCallback))
                            MainActivity.this.viewModel.searchThreadWasRunning = false;

                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                progress.setVisibility(View.INVISIBLE);
                                btnClearSearch.setOnClickListener(clearSearchGoBack);
                            }
                        });
                    }
                };

                // Any previous search is stopped before the new thread starts. No callback is
                // needed, because the clear button's listener is replaced by the new thread's
                // first post, which runs after the stopped thread's last post.
                MainActivity.this.viewModel.shutDownSearchThreadIfAny(null);

                Thread searchThread = new Thread(runnable);
                searchThread.start();

                // The id is stored so shutDownSearchThreadIfAny can find and stop this thread
                // later.
                MainActivity.this.viewModel.searchThreadID = searchThread.getId();

                // Marks the list as replaced, so leaving search mode reloads the browsing rows.
                viewModel.InSearchViewDataSetChanged = true;
            }
        };

        searchButton.setOnClickListener(searchListener);

        searchEditText.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            // The icon shows what the next tap on the clear button will do: the clear icon when
            // there is text to erase, the arrow when an empty field means leaving search. The text
            // is copied to the view model so onCreate can put it back after recreation.
            @Override
            public void afterTextChanged(Editable editable) {

                if( editable.length() > 0 ) {
                    btnClearSearch.setCompoundDrawablesWithIntrinsicBounds( myUtils.myGetDrawable(MainActivity.this, R.drawable.baseline_clear_white_36), null, null, null);
                }else{
                    btnClearSearch.setCompoundDrawablesWithIntrinsicBounds( myUtils.myGetDrawable(MainActivity.this, R.drawable.baseline_arrow_forward_ios_white_24), null, null, null);
                }

                MainActivity.this.viewModel.searchText = editable.toString(); //as soon as it changes, update it
            }
        } );

        // The keyboard's Go action behaves like a fab tap, so in search mode it runs
        // searchListener.
        searchEditText.setOnEditorActionListener( new TextView.OnEditorActionListener () {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO)  {
                    return fab.performClick();
                }

                return false;
            }
        } );

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_act_bottom_coordinator);
        coordinatorLayout.setVisibility(View.VISIBLE);

        bottomBar = (BottomAppBar) findViewById(R.id.bottomBar);
        // The navigation icon of the bottom bar opens the settings screen.
        bottomBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent settings_intent = new Intent(MainActivity.this, Settings.class);
                MainActivity.this.startActivity(settings_intent);
            }
        });

        // Opens the filter page or the push-alert setup page from the bottom bar's menu.
        bottomBar.setOnMenuItemClickListener( new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.bottom_menu_filter:
                        Intent filter_intent =  new Intent(getApplicationContext(), filterPage.class);
                        MainActivity.this.startActivity(filter_intent);
                        return true;
                    case R.id.bottom_menu_alert:
                        Intent alert_intent =  new Intent(getApplicationContext(), setPushNotification.class);
                        MainActivity.this.startActivity(alert_intent);
                        return true;
                }

                return false;
            }
        });

        progress = (ProgressBar) findViewById(R.id.progressBar);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        myLinearLayoutManager myLayoutManager = new myLinearLayoutManager(this);
        recyclerView.setLayoutManager(myLayoutManager);

        // Handed to the adapter so it can stop a running search and restore the clear button once
        // the thread ends.
        Runnable stopSearchRunnable = new Runnable() {
            @Override
            public void run() {
                //stop any previous search that was running
                MainActivity.this.viewModel.shutDownSearchThreadIfAny(new Runnable() {
                    @Override
                    public void run() {
                        //the shutdown is not immediate, restore the listener once the search thread has ended
                        btnClearSearch.setOnClickListener(clearSearchGoBack);
                    }
                });
            }
        };

        // Handed to the adapter to fetch the next page. It waits up to 1000 ms for the adapter to
        // be Ready, and a true result from waitFor counts as a time-out that skips the load. The
        // Handler created inside run needs the running thread to have a Looper.
        Runnable refreshWhenReady = new Runnable() {
            @Override
            public void run() {

                Handler handler = new Handler();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (myUtils.waitFor(() -> rAdapter.status == myAdapter.STATUS.Ready, 1000)) {
                            Log.d("myVOLLEY", "timed out while waiting for adapter to be ready in beforeBottom..");
                            return;
                        }

                        if (MainActivity.this.searchView.getVisibility() == View.VISIBLE)
                            return; //prevent loading more pages if we are in search Mode

                        progress.setVisibility(View.VISIBLE);
                        // With no reset, refreshRecycler requests the next page of the push URL,
                        // or of the preference filter when there is none.
                        refreshRecycler(false, MainActivity.this.viewModel.urlFromPush, false);
                    }
                });
            }
        };

        Runnable tapToReloadOnClick = new Runnable() {
            @Override
            public void run() {
                tapToReloadOnClick();
            }
        };

        // The adapter holds the view model's list by reference, so every add, remove or clear on
        // getHashList() in this class changes the adapter's data directly.
        rAdapter = new myAdapter(this.viewModel.getHashList(), MainActivity.this, recyclerView, stopSearchRunnable, refreshWhenReady, tapToReloadOnClick);
        recyclerView.setAdapter(rAdapter);

        // Paging reacts only to a fling (SETTLING) that reaches an edge. The bottom edge appends
        // the next page, and the top edge reloads from page 0. Both are ignored in search mode or
        // while a load is in progress.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                super.onScrollStateChanged(recyclerView, newState);

                if (MainActivity.this.searchView.getVisibility() == View.VISIBLE) {
                    return; //prevent loading more pages if we are in search Mode
                }

                if (rAdapter.status != myAdapter.STATUS.Ready)
                    return;

                if (!recyclerView.canScrollVertically(1) && (newState == RecyclerView.SCROLL_STATE_SETTLING)) {
                    //arrived at the end of the current list
                    progress.setVisibility(View.VISIBLE);
                    // doScrolling restores the scroll position after the rows are appended. When
                    // urlFromPush is set, refreshRecycler requests its next page.
                    refreshRecycler(true, MainActivity.this.viewModel.urlFromPush, false);
                } else if (!recyclerView.canScrollVertically(-1) && (newState == RecyclerView.SCROLL_STATE_SETTLING)) { //we are on top of list

                    if (myUtils.get().checkIfNetworkAvailable(MainActivity.this))
                        refreshRecycler(false, MainActivity.this.viewModel.urlFromPush, true);
                    else
                        myUtils.get().AlertMessage_simpleInfo(MainActivity.this, getString(R.string.dialog_internet_required));
                }
            }
        });

        //let's check how we were called, if some push data was sent along the call and react accordingly
        boolean doAlertCheck = true;

        Intent intent = getIntent();

        if (intent != null) {

            Log.d("myPUSH", "processing getIntent");

            // The bundle from a tapped notification is tried first, then the one relaunched by
            // onNewIntent.
            Bundle bundle = intent.getBundleExtra(getString(R.string.intent_data_key_data_from_push));

            if (bundle == null)
                bundle = intent.getBundleExtra(getString(R.string.intent_data_key_refresh_intent));
            else
                Log.d("myPUSH", "caller was data from push");

            String msgType = null;

            if (bundle != null) {
                // The message type is stored inside the bundle under the same key name that held
                // the bundle.
                msgType = bundle.getString(getString(R.string.intent_data_key_data_from_push));
                Log.d("myPUSH", "caller was refresh intent");
            } else {
                Log.d("myPUSH", "Received intent with unknown bundle");
            }

            if (msgType != null) {
                // -995599 is only the default for a missing id, so a notification is cancelled
                // only when a real id was sent.
                int id = bundle.getInt(getString(R.string.intent_data_key_data_unique_id), -995599);

                if (id != -995599)
                    PushNotification.cancel(this, id);
                else
                    Log.d("myPUSH", "notificationID was invalid");

                // A new-URL message takes the URL saved in the preferences and clears it there so
                // it is used only once. It also fetches that URL in the background and, through
                // saveToAlertCache, saves the results to the alert cache. urlFromPush stays in the
                // view model, so the first load and later paging use it.
                if (msgType.equals(getString(R.string.intent_data_value_new_filter_url))) {
                    Log.d("myPUSH", "processing new url");

                    //tapped on the notification, let's receive the new url to be used
                    this.viewModel.urlFromPush = (String) CWRPrefs.getInstance(this).getPrefValue(getString(R.string.prefKey_url_from_push_notification));

                    if ((this.viewModel.urlFromPush != null) && (!this.viewModel.urlFromPush.isEmpty())) {
                        CWRPrefs.getInstance(this).setPrefValue(getString(R.string.prefKey_url_from_push_notification), null);
                        //call the Rest and save the result in the cache

                        final ArrayList<ConcurrentHashMap> items2beSaved = new ArrayList<ConcurrentHashMap>(30);

                        Runnable saveToAlertCache = new Runnable() {
                            @Override
                            public void run() {
                                fetchDataWorker.SaveAlertHashMapListInCache(MainActivity.this, items2beSaved);
                            }
                        };

                        fetchDataWorker.Rest_RequestAsync(this.viewModel.urlFromPush, this, items2beSaved, saveToAlertCache, null);
                    }

                    doAlertCheck = true;
                } else if (msgType.equals(getString(R.string.intent_data_value_alert_expired))) {
                    //tapped on the notification, let's renew alerts
                    Log.d("myPUSH", "processing new alert activation");
                    CWRPrefs.getInstance(this).setPrefValue(getString(R.string.CWR_key_karma_points), "0");

                    progress.setVisibility(View.VISIBLE);
                    renewAllAlerts(MainActivity.this, new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.INVISIBLE);
                        }
                    });

                    doAlertCheck = false; //already done
                } else if (msgType.equals(getString(R.string.intent_data_value_alert_expired_dont_force))) {
                    Log.d("myPUSH", "alert is expired, but we don't force");
                    doAlertCheck = true;
                } else if (msgType.equals(getString(R.string.intent_data_value_disable_notification))) {
                    Log.d("myPUSH", "disabling notifications");
                    //disable the worker, so no more alerts are done
                    fetchDataWorker.suspendAlerts(MainActivity.this);
                    myUtils.get().AlertMessage_simpleInfo(MainActivity.this, getString(R.string.dialog_alert_suspended));
                    doAlertCheck = false; //already done
                }
            }
        }

        // EXPIRED and SUSPENDED both cancel the background worker first. The dialogs appear only
        // when the push handling above did not already act: RENEW runs the rewarded-video renewal,
        // and SUSPEND stops alerts and confirms it.
        switch ( fetchDataWorker.isAlertDateValid(MainActivity.this) ) {
            case EXPIRED:
                broadcastReceiver.CancelWorker(this);

                if ( doAlertCheck ) {
                    myUtils.get().AlertMessage_customEventsAndButtons(MainActivity.this, "RENEW", "SUSPEND", getString(R.string.dialog_alertactivity_alert_expired), (dialog, which) -> {
                                progress.setVisibility(View.VISIBLE);

                                renewAllAlerts(MainActivity.this, new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.setVisibility(View.INVISIBLE);
                                    }
                                });
                            },
                            (dialog, which) -> {

                                fetchDataWorker.suspendAlerts(MainActivity.this);
                                myUtils.get().AlertMessage_simpleInfo(MainActivity.this, getString(R.string.dialog_alert_suspended));

                                dialog.dismiss();
                            });
                }
                break;

            case SUSPENDED:

                broadcastReceiver.CancelWorker(this);

                if ( doAlertCheck )
                    showTutorialDialog(3);
                break;

            default:
                break;
        }

        // firstRun is true only when the view model is first created, so a recreated activity
        // keeps the rows it has instead of fetching them again. A search bar that was open is
        // restored with its saved flag, and the saved text is set after the bar is shown.
        if ( this.viewModel.firstRun ) {
            this.viewModel.firstRun = false;

            refreshRecycler(false, this.viewModel.urlFromPush, true);
        } else if ( this.viewModel.InSearchView ) { //it was in search view, so restore it
            btnSearchOnClick( this.viewModel.InSearchViewDataSetChanged );
            searchEditText.setText(this.viewModel.searchText);
        }

        //check that notifications are enabled, else alerts will never be shown
        if ( fetchDataWorker.isAnyAlertActive(this) ) {
            if (!PushNotification.areNotificationsEnabled(this))
                askForNotificationAllowance(this);
        }else { //there is no alert, let's setup the default one for this app

            final Context appContext = this.getApplicationContext();

            String isFirstRun = (String) CWRPrefs.getInstance(MainActivity.this).getPrefValue( getString(R.string.prefKey_firstAppRun) );

            if ( isFirstRun.equals(getString(R.string.CWR_key_true))) {

                // The fixed query that the default alert watches.
                String myLink = "https://api.crackwatch.com/api/games?sort_by=crack_date&is_cracked=true";

                fetchDataWorker.activateAlertAsync(MainActivity.this, myLink, new Runnable() {
                    @Override
                    public void run() {
                        CWRPrefs.getInstance(appContext).setPrefValue(getString(R.string.prefKey_firstAppRun), getString(R.string.CWR_key_false));
                    }
                }, null);
            }
        }

    }

    /**
     * Static so other screens can use it. The positive button opens this app's notification
     * settings, using the package and uid extras before Android O and the platform's app-package
     * extra from O on.
     */
    public static void askForNotificationAllowance(final Context context) {

        myUtils.get().AlertMessage_customEvents(context,
                context.getString(R.string.dialog_mainactivity_disabled_notificatinos_info),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

                        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            intent.putExtra("app_package", context.getPackageName());
                            intent.putExtra("app_uid", context.getApplicationInfo().uid);
                        } else {
                            intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
                        }

                        context.startActivity(intent);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * From Android M on, this returns early when the app is already exempt from battery
     * optimisation. On older releases, the stored "asked" flag is only switched from false to
     * true, and the dialog still follows. The positive button asks the system to exempt this
     * package.
     */
    private void askToAllowBatteryOptimizationWhitelist(final Context context) {

        PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ( (powerManager != null) && (powerManager.isIgnoringBatteryOptimizations( context.getPackageName()) ) )
                return; //we have already placed this APP on whitelist
        }else{
            String res = (String) CWRPrefs.getInstance(context).getPrefValue(getString(R.string.prefKey_ignoreBatteryQuestionAsked));

            if ( (res != null) && (res.equals(getString(R.string.CWR_key_false))) ) {
                CWRPrefs.getInstance(context).setPrefValue( getString(R.string.prefKey_ignoreBatteryQuestionAsked), getString(R.string.CWR_key_true) );
            }
        }

        myUtils.get().AlertMessage_customEvents(context, getString(R.string.dialog_ask_to_whitelist_1_param, getString(R.string.appTitle)),
                (dialog, which) -> {
                    Intent intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + context.getPackageName()));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // the request exists from M on
                        startActivity(intent);
                },  (dialog, which) -> {
                    dialog.dismiss();
                });
    }

    /**
     * Shows one of four tutorial dialogs, chosen by step: 1 and 2 after the first successful load,
     * 3 when alerts are suspended, 4 when power saving is on. A dialog appears only while its
     * preference key is non-null, and confirming with "never show again" ticked sets the key to
     * null, which hides that dialog for good.
     */
    private void showTutorialDialog(int step) {

        String saveIsFirstRun_dialog01 = (String) CWRPrefs.getInstance(this).getPrefValue( getString(R.string.tutorial_CWRkey_dialog_main_activity_01) );
        String saveIsFirstRun_dialog02 = (String) CWRPrefs.getInstance(this).getPrefValue( getString(R.string.tutorial_CWRkey_dialog_main_activity_02) );
        String saveIsFirstRun_dialog03 = (String) CWRPrefs.getInstance(this).getPrefValue( getString(R.string.tutorial_CWRkey_dialog_main_activity_03) );
        String saveIsFirstRun_dialog04 = (String) CWRPrefs.getInstance(this).getPrefValue( getString(R.string.tutorial_CWRkey_dialog_main_activity_04) );

        // A one-element array, so the anonymous checkbox listener can change the flag the button
        // listener reads.
        final boolean[] neverShowAgain = {false};

        switch (step) {
            case 1:

                if ( saveIsFirstRun_dialog01 != null ) {

                    myUtils.get().AlertMessage_singleCheckBox(MainActivity.this, this.getString(R.string.tutorial_dialog_main_activity_01),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if ( neverShowAgain[0] )
                                        CWRPrefs.getInstance(MainActivity.this).setPrefValue( getString(R.string.tutorial_CWRkey_dialog_main_activity_01), null );
                                }
                            },
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    neverShowAgain[0] = isChecked;
                                }
                            });
                }
                break;
            case 2:

                if (saveIsFirstRun_dialog02 != null) {
                    myUtils.get().AlertMessage_singleCheckBox(MainActivity.this, this.getString(R.string.tutorial_dialog_main_activity_02),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (neverShowAgain[0])
                                        CWRPrefs.getInstance(MainActivity.this).setPrefValue(getString(R.string.tutorial_CWRkey_dialog_main_activity_02), null);
                                }
                            },
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    neverShowAgain[0] = isChecked;
                                }
                            });
                }
                break;
            case 3:

                if ( saveIsFirstRun_dialog03 != null ) {

                    myUtils.get().AlertMessage_singleCheckBox(MainActivity.this, this.getString(R.string.tutorial_dialog_main_activity_03),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if ( neverShowAgain[0] )
                                        CWRPrefs.getInstance(MainActivity.this).setPrefValue(getString(R.string.tutorial_CWRkey_dialog_main_activity_03), null);
                                }
                            },
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    neverShowAgain[0] = isChecked;
                                }
                            });
                }
                break;
            case 4:

                if ( saveIsFirstRun_dialog04 != null ) {
                    myUtils.get().AlertMessage_singleCheckBox(MainActivity.this, this.getString(R.string.tutorial_dialog_main_activity_04),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if ( neverShowAgain[0] )
                                        CWRPrefs.getInstance(MainActivity.this).setPrefValue( getString(R.string.tutorial_CWRkey_dialog_main_activity_04), null );
                                }
                            },
                            new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    neverShowAgain[0] = isChecked;
                                }
                            });
                }
                break;

            default:
                break;
        }
    }

    /**
     * Replaces the whole list with the full-screen reload button, used when there are no rows
     * worth keeping.
     */
    private void showTapToReload(boolean removeProgress) {

        if (removeProgress)
            progress.setVisibility(View.INVISIBLE);

        recyclerView.setVisibility(View.GONE);
        btnTapToReload.setVisibility(View.VISIBLE);
    }

    /**
     * Loads one page into the shared list. Busy is set at once, so the scroll listener and the
     * waiters hold off. The page number is lastPageLoaded + 1, and a reset first sets the counter
     * to -1: with page 2 loaded, the next request is page 3, and after a reset it is page 0. A
     * page-0 request clears the old rows before it is queued.
     */
    public void refreshRecycler(final boolean doScrolling, String url, final boolean restore_to_first_page) {

        rAdapter.status = myAdapter.STATUS.Busy;

        if (restore_to_first_page)
            rAdapter.setLastPageLoaded(-1);

        final int requestUrlPage =  rAdapter.lastPageLoaded() + 1;

        // The preference-built URL carries the page number. A URL the caller passes in gets the
        // same page number in place of its own.
        if ( (url == null) || (url.isEmpty()) )
            url = CWRPrefs.BuildURLFromCWRPrefs(this, requestUrlPage, true);
        else
            url = url.replaceFirst("\\bpage=\\d+", "page=" + requestUrlPage);

        // The scroll position is captured before the request, so an appended page can put the user
        // back where they were.
        final Parcelable recyclerViewState = recyclerView.getLayoutManager().onSaveInstanceState();

        final Handler handler = new Handler();

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                // Parsing and image requests run on a new thread so the main thread is not
                // blocked. Only the view updates are posted back through the handler.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Waits only when another response is still being applied. A true
                            // result from waitFor counts as a time-out, and this response is
                            // dropped without changing the status.
                            if ((rAdapter.status == myAdapter.STATUS.TakingResponse) && (myUtils.waitFor(() -> rAdapter.status == myAdapter.STATUS.Ready, 2000))) {
                                Log.d("myVOLLEY", "While waiting for the previous request to be processed, current thread timed-out");
                                return;
                            }

                            rAdapter.status = myAdapter.STATUS.TakingResponse;

                            // The page goes into a copy of the list here. The copy replaces the
                            // shared list on the main thread, where the adapter reads it.
                            final ArrayList<ConcurrentHashMap> rows = new ArrayList<>(MainActivity.this.viewModel.getHashList());

                            fetchDataWorker.populateHashList(MainActivity.this, response, rows);

                            myUtils.IMAGE_DOWNLOAD_ALLOWANCE allowance = myUtils.isImagesDownloadAllowed(MainActivity.this);

                            synchronized (rAdapter.status) {
                                for (int i = 0; i < rows.size(); i++) {
                                    ConcurrentHashMap obj = rows.get(i);

                                    if (obj != null) {

                                        String technical_item = (String) obj.get(getString(R.string.hashmap_technical_item_key));

                                        if (technical_item != null) { //remove the previous tap to reload entry
                                            if (technical_item.equals(getString(R.string.hashmap_technical_item_value_tap_to_reload))) {
                                                rows.remove(i--); // the next row moves into slot i
                                            }
                                        } else {  //real game entry, start its image download
                                            // Images are requested for every game row in the list,
                                            // not just the new page, and only when downloads are
                                            // allowed and title, image URL and slug are all
                                            // non-empty. The slug serves as the cache key.
                                            if ( allowance == myUtils.IMAGE_DOWNLOAD_ALLOWANCE.ALlowed ) {
                                                String title = (String) obj.get(getString(R.string.rest_title));
                                                String smtImageUrl = (String) obj.get(getString(R.string.rest_image));
                                                String smtUrlTitle = (String) obj.get(getString(R.string.rest_slug));

                                                if ((title != null) && !title.equals("") && (smtImageUrl != null) && !smtImageUrl.equals("") && (smtUrlTitle != null) && !smtUrlTitle.equals("")) {
                                                    cacheImagesProvider cacheProvider = cacheImagesProvider.getInstance(MainActivity.this);

                                                    //asynchronous Download images
                                                    cacheProvider.requestFromUrlAsync(smtUrlTitle, smtImageUrl, smtUrlTitle);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    final ArrayList<ConcurrentHashMap> shownRows = new ArrayList<>(viewModel.getHashList());
                                    viewModel.getHashList().clear();
                                    viewModel.getHashList().addAll(rows);

                                    // One random ad entry is added after each successful page while the
                                    // user is not upgraded.
                                    if (recyclerBanner)
                                        viewModel.InsertRandomAdEntryInHash(MainActivity.this);

                                    recyclerView.getRecycledViewPool().clear();

                                    // The whole list is reported: a reload row may be gone, and the
                                    // ad entry may sit before the first new row. An empty page past
                                    // the end changes nothing and is not reported, as a report binds
                                    // the near-bottom row again, which asks for yet another page.
                                    if (!viewModel.getHashList().equals(shownRows))
                                        rAdapter.notifyDataSetChanged();

                                    ((myLinearLayoutManager) recyclerView.getLayoutManager()).mySetScrollingEnabled(true);

                                    // The page counter advances only here, on success, so a failed
                                    // page is requested again with the same number.
                                    rAdapter.setLastPageLoaded( rAdapter.lastPageLoaded() + 1 );

                                    progress.setVisibility(View.INVISIBLE);

                                    if (doScrolling)
                                        recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);  //restore recycler scrolling position

                                    // Set last, so the scroll listener can trigger the next page
                                    // only after this page is on screen.
                                    rAdapter.status = myAdapter.STATUS.Ready;

                                    // The first two tutorial steps are tried once per view model,
                                    // after the first successful load.
                                    if ( !MainActivity.this.viewModel.tutorialMsgShown ) {
                                        MainActivity.this.viewModel.tutorialMsgShown = true;
                                        showTutorialDialog(1);
                                        showTutorialDialog(2);
                                    }

                                    if (allowance == myUtils.IMAGE_DOWNLOAD_ALLOWANCE.Error_NotEnoughMemory)
                                        Toast.makeText(MainActivity.this, getString(R.string.dialog_warning_low_ram_memory), Toast.LENGTH_LONG).show();
                                }
                            });

                        } catch (JSONException e) {
                            // A malformed reply replaces the whole list with the reload button and
                            // frees the adapter for the next attempt, on the main thread.
                            handler.post(() -> {
                                showTapToReload(true);
                                rAdapter.status = myAdapter.STATUS.Ready;
                            });
                        }
                    }
                };

                new Thread(r).start();

            }
        }, new Response.ErrorListener() {
            // On a failed page-0 load, or with an empty list, the whole screen becomes the reload
            // button. Otherwise a single tap-to-reload row is appended. The check on the last row
            // keeps repeated failures from stacking several reload rows.
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if ( restore_to_first_page || (MainActivity.this.viewModel.getHashList().size() <= 0) )
                            showTapToReload(true);
                        else {
                            //add a tap to reload item as last entry, unless it is already there
                            Object obj = MainActivity.this.viewModel.getHashList().get( MainActivity.this.viewModel.getHashList().size() - 1 );

                            String s = (String) ((ConcurrentHashMap)obj).get(getString(R.string.hashmap_technical_item_key));
                            boolean isLastVisibleNotLoadingItem = ( (s == null) || !s.equals(getString(R.string.hashmap_technical_item_value_tap_to_reload)) );

                            if ( isLastVisibleNotLoadingItem ) {
                                ConcurrentHashMap map_data = new ConcurrentHashMap();
                                map_data.put(getString(R.string.hashmap_technical_item_key), getString(R.string.hashmap_technical_item_value_tap_to_reload));
                                MainActivity.this.viewModel.getHashList().add(map_data);
                                rAdapter.notifyItemInserted(MainActivity.this.viewModel.getHashList().size() - 1);
                            }

                            progress.setVisibility(View.INVISIBLE);
                        }

                        // The status is always reset here, so a failure never leaves paging
                        // blocked.
                        rAdapter.status = myAdapter.STATUS.Ready;
                    }
                });
            }
        });

        // For page 0, the old rows are cleared, the adapter is told, and scrolling is disabled
        // before the request is queued. The response handler enables scrolling again.
        if (requestUrlPage == 0) { //restart recycler view from scratch

            progress.setVisibility(View.VISIBLE);

            if (viewModel.getHashList().size() > 0) {
                ((myLinearLayoutManager) recyclerView.getLayoutManager()).mySetScrollingEnabled(false);

                viewModel.getHashList().clear();
                rAdapter.notifyDataSetChanged();
            }
        }

        VolleyQueue.getInstance(this).AddRequest(request, true, true);
    }

    /**
     * Switches into search mode. The flags are stored in the view model so onCreate can restore
     * the mode after recreation. The coordinator grows to 2.5 times the bottom-bar height: a 56 px
     * bar gives 140 px.
     */
    public void btnSearchOnClick(boolean dataSetChanged) {

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_act_bottom_coordinator);
        bottomBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED); // not laid out yet when onCreate restores search mode
        coordinatorLayout.getLayoutParams().height = (int)(2.5 * bottomBar.getMeasuredHeight());

        viewModel.InSearchView = true;
        viewModel.InSearchViewDataSetChanged = dataSetChanged;
        bottomBar.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        // The arrow icon suits an empty field. When onCreate restores saved text right after this,
        // the text watcher switches the icon to the clear one.
        btnClearSearch.setCompoundDrawablesWithIntrinsicBounds( myUtils.myGetDrawable(this, R.drawable.baseline_arrow_forward_ios_white_24), null, null, null);
        // From here on, a fab tap or the keyboard's Go action runs the query instead of reopening
        // the bar.
        fab.setOnClickListener(searchListener);
    }

}
