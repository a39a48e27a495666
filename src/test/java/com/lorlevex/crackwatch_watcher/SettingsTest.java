/*
 * Drives the Settings activity with Robolectric clicks and checks what each choice writes to
 * shared preferences, what happens to the files in the image cache folder, and how the alert and
 * upgrade dialogs answer. Each test opens new Settings instances through open(), so reopening the
 * screen shows what an earlier instance saved. cacheFile() gives the cache a known size, and
 * results are read back through the Device preference helpers and the MainScreenTest dialog
 * lookups. The billing client on this classpath answers every launchBillingFlow with
 * ITEM_UNAVAILABLE, so the paid path is reached by handing a purchase straight to the app's
 * Billing listener.
 */
package com.lorlevex.crackwatch_watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;

import com.android.billingclient.api.Purchase;
import com.lorlevex.crackwatch_watcher.activities.MainActivity;
import com.lorlevex.crackwatch_watcher.activities.Settings;
import com.lorlevex.crackwatch_watcher.models.Billing;
import com.lorlevex.crackwatch_watcher.models.fetchDataWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

/** The settings screen: image downloads, notifications and the image cache limit. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set afresh by setUp before each test; it supplies strings, the files directory and the
     * preference keys.
     */
    private Application app;

    @Before
    public void setUp() {
        app = Device.start();
    }

    /**
     * Each call builds and sets up a separate Settings instance and marks it online through
     * Device, so a test can close one instance with Back and open another to see the saved state.
     */
    private Settings open() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Device.online(settings);
        return settings;
    }


    /**
     * RandomAccessFile.setLength extends the new file to exactly the given size without writing
     * data, which lets a test fix the cache size. For example, files of 2048 and 1024 bytes give a
     * 3072-byte cache.
     */
    private File cacheFile(String name, int bytes) throws Exception {
        File dir = new File(app.getFilesDir(), "cacheImgsProvider");
        dir.mkdirs();
        File file = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(bytes);
        }
        return file;
    }

    @Test
    public void radioGroupsShowAndSaveTheChoices() {
        Settings settings = open();
        // With nothing saved yet, the screen shows images over any connection and notifications
        // only if something is found.
        assertTrue(((CompoundButton) settings.findViewById(R.id.ImagesRadioButton_anyInternet)).isChecked());
        assertTrue(((CompoundButton) settings.findViewById(R.id.settings_radioButton_notifications_iffound)).isChecked());
        settings.findViewById(R.id.ImagesRadioButton_onlyWifi).performClick();
        settings.findViewById(R.id.settings_radioButton_notifications_always).performClick();
        // Each radio click is saved at once, and the stored value is the CWR key string, not the
        // button id.
        assertEquals(app.getString(R.string.CWR_key_images_wifi), Device.pref(R.string.prefKey_images_download));
        assertEquals(app.getString(R.string.CWR_key_notify_always), Device.pref(R.string.prefKey_settings_notify_when));
    }

    @Test
    public void theCacheLimitIsSavedByBackAndAnOversizedCacheCanBeCleared() throws Exception {
        Settings settings = open();
        CompoundButton limit = settings.findViewById(R.id.settings_switch);
        SeekBar bar = settings.findViewById(R.id.settings_seekbar);
        // Turning the limit switch on shows the seek bar, which starts at 10. Back then saves
        // progress times 1024*1024, so 10 is stored as the string 10485760, and the activity
        // finishes.
        limit.setChecked(true);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(10, bar.getProgress());
        Device.click(settings.findViewById(android.R.id.content), "Back");
        assertEquals(String.valueOf(10 * 1024 * 1024), Device.pref(R.string.CWR_key_images_cache_limit_value));
        assertTrue(settings.isFinishing());

        // A 2 MB file is written before reopening, so the next limit of 1 MB (progress 1, saved as
        // 1048576) is smaller than the cache: 2097152 > 1048576. Saving therefore asks whether to
        // clear, and confirming reports one file removed and deletes it.
        cacheFile("big-game", 2 * 1024 * 1024);
        Settings again = open();
        // The reopened screen restores the switch from the saved limit.
        assertTrue(((CompoundButton) again.findViewById(R.id.settings_switch)).isChecked());
        ((SeekBar) again.findViewById(R.id.settings_seekbar)).setProgress(1);
        Device.click(again.findViewById(android.R.id.content), "Back");
        assertEquals(String.valueOf(1024 * 1024), Device.pref(R.string.CWR_key_images_cache_limit_value));
        MainScreenTest.clickDialog(app.getString(R.string.dialog_settingsactivity_cache_bigger_than_limit_and_question), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(MainScreenTest.dialog(app.getString(R.string.dialog_settingsactivity_cache_cleared, 1)));
        assertFalse(new File(app.getFilesDir(), "cacheImgsProvider/big-game").exists());

        Settings off = open();
        ((CompoundButton) off.findViewById(R.id.settings_switch)).setChecked(false);
        Device.click(off.findViewById(android.R.id.content), "Back");
        assertEquals("-1", Device.pref(R.string.CWR_key_images_cache_limit_value));
    }

    @Test
    public void clearCacheAsksWithTheSizeAndReportsTheFilesRemoved() throws Exception {
        // With no file in the cache folder yet, the clear button starts disabled.
        assertFalse(open().findViewById(R.id.btnSettingsClearImagesCache).isEnabled());
        cacheFile("one", 2048);
        cacheFile("two", 1024);
        Settings settings = open();
        Button clear = settings.findViewById(R.id.btnSettingsClearImagesCache);
        assertTrue(clear.isEnabled());
        assertEquals(app.getString(R.string.ui_images_cache_to_clear), clear.getText().toString());
        clear.performClick();
        // The confirmation is formatted with the cache size in kilobytes: 2048 + 1024 = 3072 bytes
        // gives 3, passed as 3L to match the text exactly.
        MainScreenTest.clickDialog(app.getString(R.string.dialog_settingactivity_before_clearing_cache, 3L), DialogInterface.BUTTON_POSITIVE);
        // The result dialog counts deleted files (2 here), after which the button is disabled and
        // shows the empty-cache label.
        assertNotNull(MainScreenTest.dialog(app.getString(R.string.dialog_settingsactivity_cache_cleared, 2)));
        assertFalse(clear.isEnabled());
        assertEquals(app.getString(R.string.ui_images_cache_empty), clear.getText().toString());
    }

    @Test
    public void shutDownTheChosenAlerts() throws Exception {
        Settings settings = open();
        // With no alert URL saved and no game followed, Shut down alerts only shows the no-alert
        // dialog.
        Device.click(settings.findViewById(android.R.id.content), "Shut down alerts");
        assertNotNull(MainScreenTest.dialog(app.getString(R.string.dialog_no_alert_set)));

        // One content alert plus two followed AAA games make three list items, with the content
        // alert at position 0.
        Device.setPref(R.string.prefKey_finalUrl_push, MainScreenTest.DEFAULT_ALERT);
        for (String title : new String[]{"Iron Harbor", "Quiet Meadow"}) {
            ConcurrentHashMap<String, String> game = new ConcurrentHashMap<>();
            game.put("title", title);
            fetchDataWorker.addSpecificGameToFollow(app, fetchDataWorker.ALERT_GAME_TYPE.AAA, game, null, null);
        }
        Device.click(settings.findViewById(android.R.id.content), "Shut down alerts");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        assertEquals(3, items.getCount());
        assertEquals(app.getString(R.string.dialog_settingsactivity_item_notification_content_alert), items.getItemAtPosition(0).toString());
        // Items 0 and 2 are checked: the content alert and Quiet Meadow. Item 1, Iron Harbor, is
        // left unchecked, as the assertions below confirm.
        items.performItemClick(null, 0, 0);
        items.performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled so that work posted by the positive button has run before the
        // results are read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNotNull(MainScreenTest.dialog(app.getString(R.string.dialog_settingsactivity_notifications_updated)));
        // Shutting the content alert removes its URL preference, and the followed AAA list keeps
        // only the unchecked game.
        assertNull(Device.pref(R.string.prefKey_finalUrl_push));
        assertEquals(Collections.singletonList("Iron Harbor"), Collections.singletonList(
                fetchDataWorker.LoadSingleGamesCachedHashList(app).get(fetchDataWorker.ALERT_GAME_TYPE.AAA).get(0).get("title")));
        assertEquals(1, fetchDataWorker.LoadSingleGamesCachedHashList(app).get(fetchDataWorker.ALERT_GAME_TYPE.AAA).size());
    }

    @Test
    public void upgradeShowsTheDisclaimerAndBillingAnswersUnpaid() {
        BrowseTest.launch(); // the launcher starts billing
        Settings settings = open();
        Button upgrade = settings.findViewById(R.id.btnRemoveAds);
        assertEquals(app.getString(R.string.upgradeText), upgrade.getText().toString());
        upgrade.performClick();
        String title = app.getString(R.string.appTitle);
        // The disclaimer text is formatted with the app title three times. After accepting it, the
        // purchase-failed dialog appears, the status stays INVALID and the button keeps the
        // upgrade label.
        MainScreenTest.clickDialog(app.getString(R.string.dialog_beforePurchaseDisclaimer, title, title, title), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(MainScreenTest.dialog(app.getString(R.string.dialog_purchase_failed)));
        assertEquals(Billing.UPGRADE_STATUS.INVALID, Billing.billing(app).checkIfUpgraded());
        assertEquals(app.getString(R.string.upgradeText), upgrade.getText().toString());
    }

    @Test
    public void aPaidUpgradeRemovesTheAds() {
        // MainActivity is opened and its first page awaited before the purchase, so that its rows
        // can be counted afterwards.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Device.online(main);
        BrowseTest.waitForPage(main);

        // only a test may hand billing a purchase
        Billing.billing(app).onPurchasesUpdated(billingOk(), Collections.singletonList(new Purchase(app.getString(R.string.IAPUpgrade), "token")));
        // A newly opened Settings instance shows the already-upgraded label on the same button.
        assertEquals(app.getString(R.string.alreadyUpgraded), ((Button) open().findViewById(R.id.btnRemoveAds)).getText().toString());
        // After a pause and resume of MainActivity, the row count must equal the game-row count,
        // so no non-game rows are left in the list.
        controller.pause().resume();
        assertEquals(BrowseTest.gameRows(main), BrowseTest.rows(main).size());
    }

    /**
     * BillingResult's int constructor is package-private, so reflection opens it to build a result
     * with code 0, which is BillingResponseCode.OK. Any reflection failure becomes an
     * AssertionError that fails the test.
     */
    private static com.android.billingclient.api.BillingResult billingOk() {
        try {
            java.lang.reflect.Constructor<com.android.billingclient.api.BillingResult> c =
                    com.android.billingclient.api.BillingResult.class.getDeclaredConstructor(int.class);
            c.setAccessible(true);
            return c.newInstance(0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
