/*
 * Exercises the filter page and the push alert page under Robolectric, with the server and device
 * from Device. The filter test pauses MainActivity while the filter page is in front, then resumes
 * it and waits until the list matches the server's page for the chosen filter. The alert tests
 * drive setPushNotification through Apply and Cancel and read the outcome from preferences, the
 * saved list file, WorkManager and the dialogs shown, using MainScreenTest's helpers.
 */
package com.lorlevex.crackwatch_watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.lorlevex.crackwatch_watcher.activities.MainActivity;
import com.lorlevex.crackwatch_watcher.activities.filterPage;
import com.lorlevex.crackwatch_watcher.activities.setPushNotification;
import com.lorlevex.crackwatch_watcher.models.fetchDataWorker;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The content filter and the content alert, opened from the main screen's bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class FilterAndAlertTest {
    private Application app;

    @Before
    public void setUp() {
        app = Device.start();
    }


    /**
     * Robolectric records the started intent without launching it, so the helper checks its target
     * class, builds that activity itself with the intent and delivers the network.
     */
    private <T extends Activity> T openFromBottomBar(MainActivity main, int item, Class<T> type) {
        ((BottomAppBar) main.findViewById(R.id.bottomBar)).getMenu().performIdentifierAction(item, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Device.online(activity);
        return activity;
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void applyReloadsTheListWithTheFilterAndCancelRestoresIt() throws Exception {
        // The controller is kept so the main screen can be paused and resumed around the filter
        // page.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Device.online(main);
        BrowseTest.waitForPage(main);

        filterPage filter = openFromBottomBar(main, R.id.bottom_menu_filter, filterPage.class);
        // The first-run filter: AAA, released, any crack state, sorted by release date.
        assertTrue(checked(filter, R.id.isAAA_true_filter) && checked(filter, R.id.isReleased_true_filter)
                && checked(filter, R.id.isCracked_any_filter) && checked(filter, R.id.sortBy_releaseDate_filter));
        // Pausing main stands for it going to the background while the filter page is on top.
        controller.pause();
        filter.findViewById(R.id.isReleased_any_filter).performClick();
        filter.findViewById(R.id.isCracked_true_filter).performClick();
        filter.findViewById(R.id.sortBy_crackDate_filter).performClick();
        // Apply is found by its text.
        Device.click(filter.findViewById(android.R.id.content), "Apply");
        assertTrue(filter.isFinishing());
        controller.resume();
        JSONArray expected = BrowseTest.serverPage("page=0&sort_by=crack_date&is_cracked=true&is_aaa=true");
        // Once resumed, the list must reach the server's page for the new filter: same number of
        // games and same first title.
        Device.waitUntil("the filtered list", () -> BrowseTest.gameRows(main) == expected.length()
                && expected.optJSONObject(0).optString("title").equals(firstTitle(main)), 20000);

        // A known value is stored before the page opens so Cancel can be checked against it.
        Device.setPref(R.string.prefKey_finalUrl_filter, "filter url");
        filterPage again = openFromBottomBar(main, R.id.bottom_menu_filter, filterPage.class);
        // The page reopens with the choices applied last time.
        assertTrue(checked(again, R.id.isCracked_true_filter) && checked(again, R.id.sortBy_crackDate_filter));
        again.findViewById(R.id.isAAA_false_filter).performClick();
        // Changed after opening: Cancel must put back the value read when the page opened, along
        // with the AAA choice.
        Device.setPref(R.string.prefKey_finalUrl_filter, "changed");
        again.findViewById(R.id.btnCancel_filter).performClick();
        assertEquals("true", Device.pref(R.string.prefKey_isAAA_filter));
        assertEquals("filter url", Device.pref(R.string.prefKey_finalUrl_filter));
        assertTrue(again.isFinishing());
    }

    private static String firstTitle(MainActivity main) {
        for (Object row : BrowseTest.rows(main).toArray())
            if (((java.util.Map) row).get("title") != null) return (String) ((java.util.Map) row).get("title");
        return null;
    }

    private setPushNotification openAlertPage() {
        setPushNotification page = Robolectric.buildActivity(setPushNotification.class).setup().get();
        Device.online(page);
        return page;
    }

    @Test
    public void settingTheAlertFetchesItsListSchedulesTheCheckAndSavesIt() throws Exception {
        setPushNotification page = openAlertPage();
        // A fresh install has the alert off, with cracked games sorted by crack date preselected.
        assertFalse(checked(page, R.id.ActivateAlert));
        assertTrue(checked(page, R.id.isCracked_true) && checked(page, R.id.sortBy_crackDate));
        ((CompoundButton) page.findViewById(R.id.ActivateAlert)).setChecked(true);
        page.findViewById(R.id.isAAA_false).performClick();
        Device.click(page.findViewById(android.R.id.content), "Apply");
        String saved = app.getString(R.string.dialog_alertactivity_notification_set);
        // Apply with the alert on fetches the list first, so the saved dialog only appears after
        // the server replies.
        Device.waitUntil("the alert", () -> MainScreenTest.dialog(saved) != null, 20000);
        String url = "https://api.crackwatch.com/api/games?page=0&sort_by=crack_date&is_cracked=true&is_aaa=false&is_released=true";
        // The whole saved query string is compared, so parameter order matters.
        assertEquals(url, Device.pref(R.string.prefKey_finalUrl_push));
        assertEquals("2", Device.pref(R.string.CWR_key_karma_points));
        assertNotNull(Device.pref(R.string.prefKey_alertActivationDateTime));
        // Applying saved the fetched list to a file and scheduled the background check.
        assertTrue(new File(app.getFilesDir(), app.getString(R.string.hashListFile)).exists());
        assertTrue(MainScreenTest.workEnqueued(app));
        // The positive button closes the page.
        MainScreenTest.clickDialog(saved, DialogInterface.BUTTON_POSITIVE);
        assertTrue(page.isFinishing());

        setPushNotification again = openAlertPage();
        // Reopened, the page shows the saved choices; Apply without a change only reports the
        // alert as already saved.
        assertTrue(checked(again, R.id.ActivateAlert) && checked(again, R.id.isAAA_false));
        Device.click(again.findViewById(android.R.id.content), "Apply");
        assertNotNull(MainScreenTest.dialog(app.getString(R.string.dialog_alertactivity_alert_already_saved)));

        // no karma left: the rewarded video comes first
        Device.setPref(R.string.CWR_key_karma_points, "0");
        // Switching AAA to any makes it a new alert; with karma at 0 it goes through the video
        // dialog, whose positive button saves it.
        again.findViewById(R.id.isAAA_any).performClick();
        Device.click(again.findViewById(android.R.id.content), "Apply");
        MainScreenTest.clickDialog(app.getString(R.string.dialog_alertactivity_before_reward_video), DialogInterface.BUTTON_POSITIVE);
        // With AAA set to any, the saved query has no is_aaa parameter at all.
        Device.waitUntil("the new alert", () -> url.replace("&is_aaa=false", "").equals(Device.pref(R.string.prefKey_finalUrl_push)), 20000);

        // switched off, Apply cancels it
        ((CompoundButton) again.findViewById(R.id.ActivateAlert)).setChecked(false);
        Device.click(again.findViewById(android.R.id.content), "Apply");
        assertNotNull(MainScreenTest.dialog(app.getString(R.string.dialog_alertactivity_alert_canceled)));
        // Cancelling the alert clears the saved query.
        assertNull(Device.pref(R.string.prefKey_finalUrl_push));
    }

    @Test
    public void cancelRestoresTheOldAlert() {
        setPushNotification page = openAlertPage();
        page.findViewById(R.id.isReleased_false).performClick();
        page.findViewById(R.id.sortBy_releaseDate).performClick();
        page.findViewById(R.id.btnCancel).performClick();
        // Cancel reverts released and sort to the values read when the page opened.
        assertEquals("true", Device.pref(R.string.prefKey_isReleased_push));
        assertEquals("crack_date", Device.pref(R.string.prefKey_sortBy_push));
        assertTrue(page.isFinishing());
    }

    @Test
    public void anExpiredAlertOffersRenewOrSuspend() {
        // An activation time long past makes the page open with the expired dialog.
        Device.setPref(R.string.prefKey_alertActivationDateTime, "2020-01-01 10:00:00");
        setPushNotification page = openAlertPage();
        MainScreenTest.clickDialog(app.getString(R.string.dialog_alertactivity_alert_expired), DialogInterface.BUTTON_NEGATIVE);
        // The negative button suspends: the activation preference then holds the suspended marker
        // and the page closes.
        assertEquals(app.getString(R.string.prefKey_alerts_suspended), Device.pref(R.string.prefKey_alertActivationDateTime));
        assertTrue(page.isFinishing());
    }

    @Test
    public void aFailingServerMeansTheAlertIsNotSaved() throws Exception {
        Device.stopServer();
        setPushNotification page = openAlertPage();
        ((CompoundButton) page.findViewById(R.id.ActivateAlert)).setChecked(true);
        Device.click(page.findViewById(android.R.id.content), "Apply");
        String failed = app.getString(R.string.dialog_alertactivity_error_occurred_alert_could_not_be_saved);
        Device.waitUntil("the failure", () -> MainScreenTest.dialog(failed) != null, 20000);
        // Nothing is saved when the list fetch fails.
        assertNull(Device.pref(R.string.prefKey_finalUrl_push));
    }

    @Test
    public void anAlertWhoseListCannotBeFetchedIsNotActivated() {
        AtomicReference<Boolean> activated = new AtomicReference<>();
        // Runs on its own thread because the call blocks; the reference stays null until it
        // returns, so a false result is told apart from not finished.
        new Thread(() -> activated.set(fetchDataWorker.activateAlertSync(app, "https://api.crackwatch.com/api/nothing"))).start();
        Device.waitUntil("the activation", () -> activated.get() != null, 20000); // the reply comes through the main looper
        assertFalse(activated.get());
        assertNull(Device.pref(R.string.prefKey_finalUrl_push));
        // A failed activation leaves neither the query nor the list file behind.
        assertFalse(new File(app.getFilesDir(), app.getString(R.string.hashListFile)).exists());
    }
}
