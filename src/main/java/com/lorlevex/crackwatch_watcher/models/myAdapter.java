/*
 * Feeds a RecyclerView from a list of string-keyed maps and picks one of three row kinds for each
 * item, a game row, an ad banner or a tap-to-reload row, from the value stored under a technical
 * key. A game row shows the title, the release and crack dates, and a status color derived from
 * those dates. It gets its picture through cacheImagesProvider and falls back to a WebView when no
 * bitmap comes back. Each bind sets the image tag to the game slug, so results that arrive later
 * can tell whether the holder still shows that game. Binding near the end of the list runs a
 * callback, and tapping a game row opens gameDetailsActivity with that item's map.
 */
package com.lorlevex.crackwatch_watcher.models;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lorlevex.crackwatch_watcher.R;
import com.lorlevex.crackwatch_watcher.activities.gameDetailsActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class myAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so items the caller adds to or removes from this list are
     * what getItemCount and the binds see; the caller has to notify the adapter after changing it.
     */
    private      ArrayList<ConcurrentHashMap> data;
    private      Context            context;
    /**
     * Rebuilt on every row click and read again by the dialog's confirm handler, so the confirm
     * path launches the intent built by the latest click.
     */
    private      Intent             intent;
    private      Runnable           callbackOnItemViewClick;
    private Runnable                beforeBottomCallBack;
    private Runnable onTapToReloadListener;

    /**
     * Starts at -1 until a caller stores a page number; the adapter only holds the value for
     * callers to read back.
     */
    private int _lastPageLoaded = -1;
    public int lastPageLoaded() { return _lastPageLoaded;}
    public void setLastPageLoaded(int lastPageLoaded){ _lastPageLoaded= lastPageLoaded;}


    /**
     * Returned by getItemViewType and switched on in onCreateViewHolder; any value other than
     * Standard or TapToReload gets the ad banner layout.
     */
    private static final int ViewType_Standard = 0;
    private static final int ViewType_AdBanner = 1;
    private static final int ViewType_TapToReload = 2;

    /**
     * Stores the callbacks as given; any of them may be null, because each is checked before it
     * runs.
     */
    public myAdapter(ArrayList<ConcurrentHashMap> data, Context context, RecyclerView reverseRecyclerViewGames,
                     Runnable callbackOnItemViewClick,Runnable beforeBottomCallBack, Runnable onTapToReloadListener){
        this.data = data;
        this.context = context;
        this.callbackOnItemViewClick = callbackOnItemViewClick;
        this.beforeBottomCallBack = beforeBottomCallBack;
        this.onTapToReloadListener = onTapToReloadListener;

    }
    /**
     * Reads the item's value under the technical key. The ad and tap-to-reload markers select
     * their row kinds, and a missing key or any other value, such as an ordinary game map, gives a
     * standard row.
     */
    @Override
    public int getItemViewType(int position) {

        String dataType =(String) data.get(position).get(context.getString(R.string.hashmap_technical_item_key));

        if (dataType != null && dataType.equals(context.getString( R.string.hashmap_technical_item_value_ad)))
            return ViewType_AdBanner;
        if (dataType != null && dataType.equals(context.getString( R.string.hashmap_technical_item_value_tap_to_reload)))
            return ViewType_TapToReload;


        return ViewType_Standard;
    }
    /**
     * When the standard layout falls back to the one without a WebView, findViewById leaves the
     * holder's webView null, and the bind code checks for that before touching it. The reload
     * holder also gets a copy of the adapter's reload listener.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == ViewType_Standard)
        {
            try
            {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_layout, parent, false);
            }
            catch (InflateException ie)
            {
                //fall back to the row layout without a WebView
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_layout_no_web_view, parent, false);
            }
            return new myViewHolder(view);
        }
        else if (viewType == ViewType_TapToReload)
        {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_layout_tap_to_reload, parent, false);

            tapToReloadViewHolder tapToReloadViewHolder = new  tapToReloadViewHolder(view);
            tapToReloadViewHolder.onTapToReloadListener = this.onTapToReloadListener;

            return tapToReloadViewHolder;
        }
        else
        {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_layout_ad_banner, parent, false);
            return new adBannerViewHolder(view);
        }
    }

    /**
     * Runs the load-more callback when the position fifteen from the end is bound, then dispatches
     * on the holder's class. Example: with 60 items, binding position 45 fires it. With fewer than
     * 15 items the target is negative and it never fires, and each new bind of that position fires
     * it again.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (position == (data.size() - 15) && beforeBottomCallBack != null)
            beforeBottomCallBack.run();

        if (holder instanceof  myViewHolder) //for normal views
        {
            _bindStandardViewHolder((myViewHolder) holder,position);
        }
        else if (holder instanceof adBannerViewHolder) //for banner
        {
            _bindAdBannerViewHolder((adBannerViewHolder) holder, position);
        }
        else if (holder instanceof  tapToReloadViewHolder) //for bottom TapToReload
        {
            _bindTapToReloadViewHolder((tapToReloadViewHolder) holder, position);
        }
        else
        {
            Log.d ("CUSTOM", "unexpected view holder type");
        }




    }
    /**
     * Declared volatile, so a value written on one thread is seen by reads on another.
     */
    public enum STATUS{ Ready, Busy, TakingResponse}
    public volatile STATUS status = STATUS.Ready;

    /**
     * The click handler reads the adapter's listener at tap time, not at bind time, so a null
     * listener makes the tap do nothing.
     */
    private void _bindTapToReloadViewHolder(tapToReloadViewHolder holder, int position)
    {
         holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (onTapToReloadListener != null)
                    onTapToReloadListener.run();
            }
        });
    }



    /**
     * Every bind, including a rebind of a recycled holder, builds a fresh AdRequest and asks the
     * banner to load it.
     */
    private void _bindAdBannerViewHolder(adBannerViewHolder holder, int position)
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        holder.adBanner.loadAd(adRequest);

    }


    /**
     * Fills a game row from the item's map and resets every field on each bind, because holders
     * are recycled across games. A missing or unparseable release date, or one after now, gives
     * the unreleased color. An earlier date gives the uncracked color when the crack date is
     * missing or equals the NA string, and the cracked color otherwise. Each path sets a color, so
     * no color from an earlier game remains.
     */
    private void _bindStandardViewHolder(final myViewHolder holder, final int position)
    {
        String title =String.format( Locale.US, "%s" , (String)data.get(position).get(context.getString(R.string.rest_title)));


        holder.textViewTitle.setText(title);
        // a recycled holder may still show the WebView of the game it had before
        holder.imgView.setVisibility(View.VISIBLE);
        if (holder.webView != null)
            holder.webView.setVisibility(View.INVISIBLE);

        Date releaseDate = null;
        boolean isGameAlreadyReleased =false;

        Object releaseDateObj =data.get(position).get(context.getString(R.string.rest_releaseDate));
        String releaseDateString = null;
        String imgUrl = null;
        String  releaseDateText = "released on ";
        if (releaseDateObj != null)
        {
            releaseDateString = (String) releaseDateObj;
            //11-10-2018
            try {
                // The date must be day-month-year with dashes; a parse failure leaves releaseDate
                // null, and the next check then treats the game as not yet released.
                DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
                releaseDate = dateFormat.parse(releaseDateString);
            }
            catch (Exception ex){ /* NOOP */}

            if (releaseDate == null || releaseDate.after(new Date()))
            {
                releaseDateText ="to be released on ";
                holder.coloredLine.setBackgroundResource(R.color.colorUnreleased);
            }
            else
            {
                isGameAlreadyReleased = true;
            }

        }
        else //no release date: not known to be released
            holder.coloredLine.setBackgroundResource(R.color.colorUnreleased);
        String crackDate = (String) data.get(position).get(context.getString(R.string.rest_crackDate));
        // A missing crack date and the NA marker both read as not cracked; any other string is
        // shown as it is after "Cracked on".
        String crackDateText = (crackDate == null || crackDate.equals(context.getString(R.string.NA)))
                ?   "Not yet cracked" : "Cracked on " + crackDate;


        if (isGameAlreadyReleased)
        {
            if(crackDate == null || crackDate.equals(context.getString(R.string.NA)))
            {
                holder.coloredLine.setBackgroundResource(R.color.colorUncracked);
            }
            else
            {
                holder.coloredLine.setBackgroundResource(R.color.colorCracked);
            }
        }
        holder.coloredLine.invalidate();
        holder.textViewCrackDate.setText(crackDateText);

        // With no release date the line is blank; otherwise the prefix chosen above is joined to
        // the stored raw string, not to the parsed date.
        holder.textViewReleaseDate.setText(releaseDateString == null ? "" : releaseDateText + releaseDateString);


        /**************************************************************/
        //image downloading
        /**************************************************************/
        final String gameTitle = (String) data.get(position).get(context.getString(R.string.rest_title));
        imgUrl = (String) data.get(position).get(context.getString(R.string.rest_image));
        final String gameSlug = (String) data.get(position).get(context.getString(R.string.rest_slug));
        holder.imgView.setTag(gameSlug); // a download that ends after the holder is rebound is not shown on it


        // The heap cache is checked first, then getBitmap on the same provider, and the download
        // branch below runs only when both return null.
        Bitmap bmp = cacheImagesProvider.getInstance(context).getFromHeapCache(gameSlug);
        if (bmp != null)
        {
            holder.imgView.setImageBitmap(bmp);
            Log.d("image_down", "" + gameSlug+ ": image loaded from heap");
        }
        else {
            Bitmap img = cacheImagesProvider.getInstance(context).getBitmap(gameSlug);

            if (img != null) //the image is in cache
            {
                holder.imgView.setImageBitmap(img);
                Log.d("image_down", ""+ gameSlug+ ": image loaded from cache");
            } else //the image is not in cache i have to load it from url
            {
                // When downloads are not allowed, the placeholder stays for this bind and no
                // listener is registered.
                if (myUtils.isImagesDownloadAllowed(context) != myUtils.IMAGE_DOWNLOAD_ALLOWANCE.ALlowed) //images are not allowed to be downloaded
                {
                    Drawable dra = myUtils.myGetDrawable(context,R.drawable.no_image_available);
                    holder.imgView.setImageDrawable(dra);
                } else //images allowed to be downloaded => show the default image until the download finishes
                {
                    //set the default image
                    Drawable dra = myUtils.myGetDrawable(context,R.drawable.no_image_available);
                    holder.imgView.setImageDrawable(dra);
                    // RecyclerView binds on the main thread, so this no-argument Handler is tied
                    // to the main looper and work posted to it can touch views.
                    final Handler handler = new Handler(); //the handler of the ui thread used to load the image in the webview
                    final String finalImgUrl = imgUrl;

                    // Fallback for when the provider returns no bitmap: it loads the image URL in
                    // the row's WebView and swaps the ImageView out for the WebView 5000 ms after
                    // the page finishes. Both steps recheck the tag, so a holder rebound to
                    // another game is left alone, and the reset near the top of the bind undoes
                    // the swap on the next bind.
                    final Runnable showImageInWebView = new Runnable() {
                        @Override
                        public void run() {
                            if (holder.webView == null || !Objects.equals(holder.imgView.getTag(), gameSlug)) //no webView, or the holder shows another game now
                                return;
                            holder.webView.getSettings().setLoadWithOverviewMode(true);
                            holder.webView.getSettings().setUseWideViewPort(true);
                            holder.webView.getSettings().setJavaScriptEnabled(true);
                            holder.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                            holder.webView.loadUrl(finalImgUrl);
                            holder.webView.setWebViewClient(new WebViewClient(){
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);

                                    new Handler().postDelayed( new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!Objects.equals(holder.imgView.getTag(), gameSlug)) //the holder shows another game now
                                                return;
                                            holder.imgView.setVisibility(View.INVISIBLE);
                                            holder.webView.setVisibility(View.VISIBLE);
                                        }
                                    } ,5000);


                                }
                            });
                        }
                    };

                    // A null or empty URL skips registration, so the placeholder set above stays.
                    if (imgUrl != null && !imgUrl.equals("")) {
                        // Both outcomes are posted to the handler captured above, so the view
                        // changes run on the main thread whichever thread calls onFinish.
                        cacheImagesProvider.getInstance(context).AddListener(gameSlug, new cacheImagesProvider.OnGetBitmapListener() {
                            @Override
                            public void onFinish(final Bitmap bitmapOrNull) {
                                if (bitmapOrNull != null) //the image was successfully grabbed
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (Objects.equals(holder.imgView.getTag(), gameSlug)) //the holder still shows this game
                                                holder.imgView.setImageBitmap(bitmapOrNull);
                                            Log.d("image_down", ""+ gameSlug+ ": listener returned successfully");
                                        }
                                    });

                                } else //no bitmap: fall back to the webview
                                {
                                    Log.d("image_down", ""+ gameSlug+ ": image loaded in webview");
                                    handler.post(showImageInWebView);
                                }
                            }
                        } ,true); //the holder bound last to this game gets its image
                    }
                }
            }
        }


        // The tag and the click handler both carry the position from this bind, and the handler
        // reads data.get(position) when tapped.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list, or a null map at the position, makes the tap do nothing.
                if (data == null     || data.size() == 0   )
                {
                    return;
                }
                intent = new Intent(context, gameDetailsActivity.class);

                final ConcurrentHashMap subHash = data.get(position);
                if (subHash == null)
                    return;


                String url = (String)subHash.get(context.getString(R.string.rest_url));
                // With a URL, the click callback runs and the details screen opens with the whole
                // map as the DATA extra. Without one, a dialog asks first and on confirm writes
                // the site URL string into this same map, so later taps on the item go straight
                // through.
                if (url != null && !url.equals("")){
                    if (callbackOnItemViewClick != null)
                        callbackOnItemViewClick.run();
                    intent.putExtra("DATA",subHash);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                    return;
                }
                myUtils.get().AlertMessage_customEvents(context
                        ,context.getString( R.string.dialog_mainactivity_gabe_webpage_not_found_and_question,subHash.get(context.getString(R.string.rest_title)))

                        ,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                subHash.put( context.getString(R.string.rest_url), context.getString(R.string.CWWebSite) );
                                if (callbackOnItemViewClick != null)
                                    callbackOnItemViewClick.run();
                                intent.putExtra("DATA",subHash);
                                context.startActivity(intent);
                            }
                        }
                        ,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return data.size();
    }

    /**
     * Looks up the row's views once at creation; webView is null when the fallback layout without
     * a WebView was inflated.
     */
    public static class myViewHolder extends RecyclerView.ViewHolder {
        public      TextView textViewTitle;
        public      TextView textViewCrackDate;
        public      TextView textViewReleaseDate;
        public      ImageView imgView;
        public WebView webView;
        public RelativeLayout relativeLayout;
        public View coloredLine;

        public myViewHolder(View itemView) {
            super(itemView);
            textViewTitle = itemView.findViewById(R.id.textViewTitle);
            textViewCrackDate = itemView.findViewById(R.id.textViewCrackDate);
            textViewReleaseDate = itemView.findViewById(R.id.textViewReleaseDate);
            imgView = itemView.findViewById(R.id.imageView);
            webView = itemView.findViewById(R.id.recyclerWebView);
            relativeLayout = itemView.findViewById(R.id.recyclerRowLayout);
            coloredLine = itemView.findViewById(R.id.line);
        }
    }

    /**
     * Finds the banner view once at creation, so each bind can request an ad on it.
     */
    public static class adBannerViewHolder extends RecyclerView.ViewHolder
    {
        AdView adBanner;
        public adBannerViewHolder(View itemView) {
            super(itemView);
            adBanner = itemView.findViewById(R.id.row_ad_banner);
        }
    }

    /**
     * Holds no views: the whole row is the click target, and the bind installs the click handler
     * on itemView.
     */
    public static class tapToReloadViewHolder extends RecyclerView.ViewHolder
    {

        private Runnable onTapToReloadListener;
        public tapToReloadViewHolder(View itemView)
        {
            super(itemView);
        }
    }
}
