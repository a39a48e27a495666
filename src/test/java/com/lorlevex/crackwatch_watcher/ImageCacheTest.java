package com.lorlevex.crackwatch_watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;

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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Job 14: the image cache behind the list's rows. */
@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    private Application app;

    @Before
    public void setUp() {
        app = Device.start();
    }

    private File cached(String slug) {
        return new File(app.getFilesDir(), "cacheImgsProvider/" + slug);
    }

    private static List<String> slugs(MainActivity activity) {
        List<String> slugs = new ArrayList<>();
        for (Object row : BrowseTest.rows(activity).toArray()) if (((Map) row).get("slug") != null) slugs.add((String) ((Map) row).get("slug"));
        return slugs;
    }

    private static myAdapter.myViewHolder bind(MainActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        myAdapter adapter = (myAdapter) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return (myAdapter.myViewHolder) holder;
    }

    private static int gamePosition(MainActivity activity) {
        List rows = BrowseTest.rows(activity);
        for (int i = 0; i < rows.size(); i++) if (((Map) rows.get(i)).get("slug") != null) return i;
        return -1;
    }

    @Test
    public void imagesAreDownloadedToFilesAndShownWithTheDatabasesImageAsFallback() throws Exception {
        MainActivity activity = BrowseTest.launch();
        BrowseTest.waitForPage(activity);
        List<String> slugs = slugs(activity);
        Device.waitUntil("every image in the cache", () -> slugs.stream().allMatch(slug -> cached(slug).exists()), 30000);

        String missing = null;
        JSONArray data = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("server.dir"), "games.json")), "UTF-8"));
        for (int i = 0; i < data.length(); i++) {
            JSONObject game = data.getJSONObject(i);
            if (game.optBoolean("imageMissing") && slugs.contains(game.getString("slug"))) missing = game.getString("slug");
        }
        assertNotNull(missing); // its own image answers 404: the file is the game database's image
        assertTrue(cached(missing).length() > 0);

        myAdapter.myViewHolder row = bind(activity, gamePosition(activity));
        assertNotNull(((BitmapDrawable) row.imgView.getDrawable()).getBitmap());
        assertNotEquals(R.drawable.no_image_available, shadowOf(row.imgView.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void modeNeverShowsThePlaceholderAndDownloadsNothing() {
        Device.setPref(R.string.prefKey_images_download, app.getString(R.string.CWR_key_images_never));
        MainActivity activity = BrowseTest.launch();
        BrowseTest.waitForPage(activity);
        myAdapter.myViewHolder row = bind(activity, gamePosition(activity));
        assertEquals(R.drawable.no_image_available, shadowOf(row.imgView.getDrawable()).getCreatedFromResId());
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
}
