/*
 * Exercises the image cache behind the main list's rows under Robolectric. Each test starts the
 * app through Device.start and launches the list through BrowseTest. It then checks three things:
 * cacheImagesProvider's heap cache, the files under cacheImgsProvider in the app's files
 * directory, and what a bound row's image and web views show. Preferences set before launch pick
 * the download mode and the cache size limit. Helpers turn the list's rows into slugs and
 * positions and bind a fresh view holder by hand, so checks see exactly what binding does for one
 * row.
 */
package com.lorlevex.crackwatch_watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorlevex.crackwatch_watcher.activities.MainActivity;
import com.lorlevex.crackwatch_watcher.models.cacheImagesProvider;
import com.lorlevex.crackwatch_watcher.models.myAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

/** The image cache behind the list's rows. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    /**
     * Assigned before each test from Device.start, then used for the files directory, string
     * resources and the cache singleton.
     */
    private Application app;

    @Before
    public void setUp() {
        app = Device.start();
    }

    /**
     * Where a game's image file is expected to be stored: the files directory, then
     * cacheImgsProvider/, then the slug. Tests only check whether the file exists and how long it
     * is.
     */
    private File cached(String slug) {
        return new File(app.getFilesDir(), "cacheImgsProvider/" + slug);
    }

    private static List<String> slugs(MainActivity activity) {
        List<String> slugs = new ArrayList<>();
        // Rows whose map has no slug are skipped, so only game rows count. toArray takes the rows
        // as they are at the moment of the call.
        for (Object row : BrowseTest.rows(activity).toArray()) if (((Map) row).get("slug") != null) slugs.add((String) ((Map) row).get("slug"));
        return slugs;
    }

    private static myAdapter.myViewHolder bind(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        myAdapter adapter = (myAdapter) list.getAdapter();
        // A holder is created with view type 0 outside the list's own layout and then bound to the
        // given position, so the test reads one row's views directly.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return (myAdapter.myViewHolder) holder;
    }

    private static int gamePosition(MainActivity activity) {
        List rows = BrowseTest.rows(activity);
        // Returns the first row with a slug, or -1 when the page has none. Callers pass the result
        // straight to bind.
        for (int i = 0; i < rows.size(); i++) if (((Map) rows.get(i)).get("slug") != null) return i;
        return -1;
    }

    @Test
    public void imagesAreDownloadedToFilesAndShownWithTheDatabasesImageAsFallback() throws Exception {
        MainActivity activity = BrowseTest.launch();
        BrowseTest.waitForPage(activity);
        List<String> slugs = slugs(activity);
        // Waits until a file exists for every slug on the page, within the 30000 passed to
        // waitUntil.
        Device.waitUntil("every image in the cache", () -> slugs.stream().allMatch(slug -> cached(slug).exists()), 30000);

        String missing = null;
        // Reads the test server's games.json from the directory named by the server.dir system
        // property, to find a game flagged imageMissing that is also on the shown page.
        JSONArray data = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("server.dir"), "games.json")), "UTF-8"));
        for (int i = 0; i < data.length(); i++) {
            JSONObject game = data.getJSONObject(i);
            // If several games qualify, the last one in games.json wins.
            if (game.optBoolean("imageMissing") && slugs.contains(game.getString("slug"))) missing = game.getString("slug");
        }
        assertNotNull(missing); // its own image answers 404: the file is the game database's image
        assertTrue(cached(missing).length() > 0);

        myAdapter.myViewHolder row = bind(activity, gamePosition(activity));
        assertNotNull(((BitmapDrawable) row.imgView.getDrawable()).getBitmap());
        // The row's drawable must not be the placeholder resource, so a downloaded image was
        // shown.
        assertNotEquals(R.drawable.no_image_available, shadowOf(row.imgView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void modeNeverShowsThePlaceholderAndDownloadsNothing() {
        // Never mode is set before launch, so the first page is bound in that mode.
        Device.setPref(R.string.prefKey_images_download, app.getString(R.string.CWR_key_images_never));
        MainActivity activity = BrowseTest.launch();
        BrowseTest.waitForPage(activity);
        myAdapter.myViewHolder row = bind(activity, gamePosition(activity));
        assertEquals(R.drawable.no_image_available, shadowOf(row.imgView.getDrawable()).getCreatedFromResId());
        // No shown slug may have an image file.
        assertFalse(slugs(activity).stream().anyMatch(slug -> cached(slug).exists()));
    }

    @Test
    public void aCacheLimitSmallerThanAnImageKeepsImagesOutOfTheCache() {
        Device.setPref(R.string.CWR_key_images_cache_limit_value, "1000");
        MainActivity activity = BrowseTest.launch();
        BrowseTest.waitForPage(activity);
        List<String> slugs = slugs(activity);
        cacheImagesProvider images = cacheImagesProvider.getInstance(app);
        Device.waitUntil("every download", () -> slugs.stream().allMatch(slug -> images.getFromHeapCache(slug) != null), 30000);
        assertFalse(slugs.stream().anyMatch(slug -> cached(slug).exists()));
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnGamesImage() {
        // Launching in never mode keeps the page's rows from starting their own downloads.
        // Switching to always afterwards lets the manual requests below run.
        Device.setPref(R.string.prefKey_images_download, app.getString(R.string.CWR_key_images_never));
        MainActivity activity = BrowseTest.launch();
        BrowseTest.waitForPage(activity);
        Device.setPref(R.string.prefKey_images_download, app.getString(R.string.CWR_key_images_always));
        List<String> slugs = slugs(activity);
        String a = slugs.get(0), b = slugs.get(1), c = slugs.get(2);
        cacheImagesProvider images = cacheImagesProvider.getInstance(app);
        // b's image is requested and awaited first, so it is in the heap before the row is bound
        // to b.
        images.requestFromUrlAsync(b, "https://images.gamesapi.test/img/" + b + ".png", b);
        Device.waitUntil("b's image", () -> images.getFromHeapCache(b) != null, 20000);
        // A URL with no image and a null last argument, so c's row falls back to its WebView.
        images.requestFromUrlAsync(c, "https://images.gamesapi.test/img/none.png", null); // c's image cannot be had

        RecyclerView list = activity.findViewById(R.id.recyclerView);
        myAdapter adapter = (myAdapter) list.getAdapter();
        myAdapter.myViewHolder row = (myAdapter.myViewHolder) adapter.createViewHolder(list, 0);
        // Rebinds the same holder to c until the row's WebView has a client set, because the
        // client appears only after the request for c has settled.
        Device.waitUntil("c's page in the WebView", () -> {
            adapter.bindViewHolder(row, position(activity, c));
            ShadowLooper.idleMainLooper();
            return shadowOf(row.webView).getWebViewClient() != null;
        }, 20000);
        // Finishing the page by hand makes the WebView visible, leaving the holder in c's fallback
        // state before it is recycled.
        shadowOf(row.webView).getWebViewClient().onPageFinished(row.webView, "https://images.gamesapi.test/img/none.png");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, row.webView.getVisibility());

        // The holder is bound to a while a's image is still pending, then bound to b, whose image
        // is already cached.
        adapter.bindViewHolder(row, position(activity, a)); // a's image is still to come
        adapter.bindViewHolder(row, position(activity, b));
        assertEquals(View.VISIBLE, row.imgView.getVisibility());
        assertEquals(View.INVISIBLE, row.webView.getVisibility());
        images.requestFromUrlAsync(a, "https://images.gamesapi.test/img/" + a + ".png", a);
        Device.waitUntil("a's image", () -> images.getFromHeapCache(a) != null, 20000);
        ShadowLooper.idleMainLooper();
        // After a's download lands and the main looper runs, the row must still show b's own
        // bitmap instance, not a's.
        assertSame(images.getFromHeapCache(b), ((BitmapDrawable) row.imgView.getDrawable()).getBitmap());
    }

    private static int position(MainActivity activity, String slug) {
        List<ConcurrentHashMap> rows = BrowseTest.rows(activity);
        // Matches the slug exactly. Returns -1 when the slug is not on the page.
        for (int i = 0; i < rows.size(); i++) if (slug.equals(rows.get(i).get("slug"))) return i;
        return -1;
    }

    @Test
    public void theHeapKeepsThirtyImagesAndDropsTheOldestFirst() throws Exception {
        // Seeds the disk cache directly. mkdirs must create the directory, so it cannot exist
        // beforehand.
        File dir = new File(app.getFilesDir(), "cacheImgsProvider");
        assertTrue(dir.mkdirs());
        Bitmap small = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Thirty-one tiny JPEG files are written, one more than the heap keeps.
        for (int i = 0; i < 31; i++)
            try (FileOutputStream out = new FileOutputStream(new File(dir, "stored-" + i))) {
                small.compress(Bitmap.CompressFormat.JPEG, 30, out);
            }
        cacheImagesProvider images = cacheImagesProvider.getInstance(app);
        // getInstance loads the stored files into the heap, and only 30 of the 31 are found there.
        assertEquals(30, IntStream.range(0, 31).filter(i -> images.getFromHeapCache("stored-" + i) != null).count());

        JSONArray games = BrowseTest.serverPage("page=0");
        String x = games.getJSONObject(0).getString("slug"), y = games.getJSONObject(1).getString("slug");
        images.requestFromUrlAsync(x, "https://images.gamesapi.test/img/" + x + ".png", x);
        Device.waitUntil("x's image", () -> images.getFromHeapCache(x) != null, 20000);
        images.requestFromUrlAsync(y, "https://images.gamesapi.test/img/" + y + ".png", y);
        Device.waitUntil("y's image", () -> images.getFromHeapCache(y) != null, 20000);
        // After two more images arrive, x is still in the heap, so the stored entries were the
        // ones dropped.
        assertNotNull(images.getFromHeapCache(x));
    }
}
