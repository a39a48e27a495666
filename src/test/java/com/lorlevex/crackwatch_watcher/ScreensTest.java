/*
 * Builds each activity of the app under Robolectric and checks that its layout, action bar title
 * and menu items are present. MainActivity is built first because its instance is the context for
 * the intent that opens gameDetailsActivity. The main looper is idled before each toolbar menu is
 * read, so that any pending posted work has run.
 */
package com.lorlevex.crackwatch_watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.lorlevex.crackwatch_watcher.activities.MainActivity;
import com.lorlevex.crackwatch_watcher.activities.Settings;
import com.lorlevex.crackwatch_watcher.activities.filterPage;
import com.lorlevex.crackwatch_watcher.activities.gameDetailsActivity;
import com.lorlevex.crackwatch_watcher.activities.setPushNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ConcurrentHashMap;

/** Each screen opens with its real layout, toolbar and menus. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() {
        Device.start();
    }

    @Test
    public void everyScreenOpens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bottom bar menu is read before any idling, so its filter item must exist as soon as
        // setup() returns.
        Menu bottom = ((BottomAppBar) main.findViewById(R.id.bottomBar)).getMenu();
        assertNotNull(bottom.findItem(R.id.bottom_menu_filter));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(((Toolbar) main.findViewById(R.id.mainToolbar)).getMenu().findItem(R.id.menu_renew_alerts));

        AppCompatActivity filter = Robolectric.buildActivity(filterPage.class).setup().get();
        assertEquals("CONTENT FILTER", filter.getSupportActionBar().getTitle());
        // setPushNotification only has to set up without throwing; nothing on it is asserted.
        Robolectric.buildActivity(setPushNotification.class).setup();
        AppCompatActivity settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertNotNull(settings.findViewById(R.id.btnRemoveAds));

        // gameDetailsActivity gets its game from the DATA extra. ConcurrentHashMap is
        // Serializable, so the map travels in the intent, and its title entry becomes the action
        // bar title.
        ConcurrentHashMap<String, String> game = new ConcurrentHashMap<>();
        game.put("title", "Iron Harbor");
        game.put("url", "https://crackwatch.com/game/iron-harbor");
        game.put("crackDate", "N/A");
        game.put("isAAA", "true");
        game.put("slug", "iron-harbor");
        Intent intent = new Intent(main, gameDetailsActivity.class).putExtra("DATA", game);
        AppCompatActivity details = Robolectric.buildActivity(gameDetailsActivity.class, intent).setup().get();
        assertEquals("Iron Harbor", details.getSupportActionBar().getTitle());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(((Toolbar) details.findViewById(R.id.gamedetToolbar)).getMenu().findItem(R.id.game_det_open_in_browser));
    }
}
