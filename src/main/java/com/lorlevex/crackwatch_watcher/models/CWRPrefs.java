/*
 * Keeps the app's settings as a single shared map from key strings to preferenceEntry objects,
 * stored on disk by Java serialization. getInstance creates the one instance and tries to read the
 * map from the app's files directory; if that fails, InitCWRPrefs fills in defaults and writes the
 * file. Setters change an entry, then ask requestSaveToFile to write the whole map, which happens
 * only when the map-level flag or an entry's unsavedChanges flag shows a change.
 * BuildURLFromCWRPrefs reads four stored values and turns them into a games request URL, for
 * either the push or the filter set of keys.
 */
package com.lorlevex.crackwatch_watcher.models;

import android.content.Context;
import android.util.Log;

import com.lorlevex.crackwatch_watcher.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class CWRPrefs {
    /**
     * Upper bound for karma points; InitCWRPrefs stores it as the string "3" for the starting
     * karma value.
     */
    public static final int MAX_KARMA_POINTS = 3;
    /**
     * Holds the application context, not the caller's, so the long-lived singleton does not keep
     * an activity-scoped context alive.
     */
    private Context context;

    private static CWRPrefs instance = null;

    /**
     * Synchronized, so creating the instance and the first load happen once even with concurrent
     * callers. Every call, not just the first, retries the load while loadedFromFile is false.
     */
    synchronized public static CWRPrefs getInstance(Context ctx) {
        if (instance == null) instance =  new CWRPrefs(ctx);
        //check if was loaded before or not
        if (instance.loadedFromFile == false) {
            // force is false, so once a load has succeeded this returns 1 at once without touching
            // the file.
            int loadResult = instance.LoadFromFile(ctx.getFilesDir().getAbsolutePath(), false);
            // Any result other than 1 falls back to defaults: 0 means no file, -1 means an empty
            // directory string or a failed read. InitCWRPrefs adds only missing keys, then forces
            // a save, which creates the file whenever filesDir was set.
            if (loadResult != 1) {
                Log.d("CUSTOM", "loading CWRPrefs from file returned '" + loadResult);
                instance.InitCWRPrefs();
            }
        }

        return instance;
    }

    /**
     * Set by LoadFromFile before it checks that the file exists; while it is null, every save
     * returns false without writing.
     */
    private String filesDir = null;
    /**
     * Becomes true only after a successful read. After a first-run init it stays false, so the
     * next getInstance call reads back the file that init just wrote.
     */
    private boolean loadedFromFile = false;

    private String currentPrefName = null;

    private CWRPrefs(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * File name placed under filesDir for both reading and writing.
     */
    private static final String PATH  = "CWRPrefs.pref";

    /**
     * Null until a load succeeds or AddPreference runs first; the whole map is what gets
     * serialized.
     */
    private HashMap<String, preferenceEntry> items;
    /**
     * Marks keys added or removed; changes to values inside entries are tracked by each entry's
     * own unsavedChanges flag instead.
     */
    private boolean prefsUnsavedChanged = false;

    /**
     * Returns null both for an unknown key and for an entry whose stored value is null, so callers
     * cannot tell the two apart.
     */
    public Object getPrefValue(String key) {
        preferenceEntry entry = getPreference(key);
        if (entry==null) return null;

        return entry.getValue();
    }

    /**
     * Returns false for an unknown key or when the entry's setValue refuses the value. A save is
     * requested only on true, and it writes only if needToSave finds a change.
     */
    public boolean setPrefValue(String key, Object value) {
        preferenceEntry entry = getPreference(key);
        if (entry==null) return false;

        boolean res= entry.setValue(value);
        if (res == true) {
            requestSaveToFile(false);
        }

        return res;
    }

    /**
     * Same flow as setPrefValue, but passes the value to the entry's AddValidation; on success the
     * whole map is written again.
     */
    public boolean AddPrefValidation(String key, Object value) {
        preferenceEntry entry = getPreference(key);
        if (entry==null) return false;

        boolean res = entry.AddValidation(value);
        if (res == true) {
            requestSaveToFile(false);
        }

        return res;
    }

    /**
     * True if the map itself changed or any single entry reports unsaved changes.
     */
    private boolean needToSave() {
        // if Saved preferences flag is on
        if (prefsUnsavedChanged) return true;

        // if one of the items has unsevedChanges flag
        return ItemsHaveUnsavedChanges();
    }

    private boolean ItemsHaveUnsavedChanges() {
        for (preferenceEntry prefEntry : items.values()) {
            if (prefEntry.unsavedChanges)
                return true;
        }

        return false;
    }

    /**
     * Called only after a full write or read, so that both change sources report clean afterwards.
     */
    private void ClearItemsUnsavedChangesFlag() {
        for (preferenceEntry prefEntry : items.values()) {
            prefEntry.unsavedChanges = false;
        }
    }

    /**
     * Public entry point to the default fill; keys that already exist keep their values, and the
     * map is always written afterwards.
     */
    public void requestInit() {
        InitCWRPrefs();
    }

    /*initialing the preferences that are missing with their default values.
    * many of the preferences has predefined set of valid values so when adding them, the setup adds
    * them as well.
    * the preferences are saved to file afterwards in any case.
    * */
    private void InitCWRPrefs() {
        // Each block looks its key up through a resource string and adds the entry only when that
        // key is missing; overwriteExisting is false, so values loaded from the file are never
        // reset here.
        if (getPreference(context.getString(R.string.prefKey_finalUrl_push)) == null) {
            // Both the value and the third constructor argument are null, so this entry starts
            // empty and has no list of allowed values.
            AddPreference(context.getString(R.string.prefKey_finalUrl_push), new preferenceEntry(context.getString(R.string.prefKey_finalUrl_push), null, null), false );
        }

        if (getPreference(context.getString(R.string.prefKey_isAAA_push)) == null) {
            //isAAA default value should be "ANY"
            AddPreference(context.getString(R.string.prefKey_isAAA_push), new preferenceEntry(context.getString(R.string.prefKey_isAAA_push), context.getString(R.string.CWR_key_any), new ArrayList<Object>() {{ add(context.getString(R.string.CWR_key_true)); add(context.getString(R.string.CWR_key_false)); add( context.getString(R.string.CWR_key_any) );  }} ), false );
        }

        if (getPreference(context.getString(R.string.prefKey_isCracked_push)) == null) {
            //isCracked default value should be "true"
            AddPreference(context.getString(R.string.prefKey_isCracked_push), new preferenceEntry(context.getString(R.string.prefKey_isCracked_push), context.getString(R.string.CWR_key_true), new ArrayList<Object>() {{ add(context.getString(R.string.CWR_key_true)); add(context.getString(R.string.CWR_key_false)); add( context.getString(R.string.CWR_key_any) );  }} ), false );
        }

        if (getPreference(context.getString(R.string.prefKey_isReleased_push)) == null) {
            //isReleased default value should be "true"
            AddPreference(context.getString(R.string.prefKey_isReleased_push), new preferenceEntry(context.getString(R.string.prefKey_isReleased_push), context.getString(R.string.CWR_key_true), new ArrayList<Object>() {{ add(context.getString(R.string.CWR_key_true)); add(context.getString(R.string.CWR_key_false)); add( context.getString(R.string.CWR_key_any) );  }} ), false );
        }

        if (getPreference(context.getString(R.string.prefKey_sortBy_push)) == null) {
            //sortBy_push default value should be "crackDate"
            AddPreference(context.getString(R.string.prefKey_sortBy_push), new preferenceEntry(context.getString(R.string.prefKey_sortBy_push), context.getString(R.string.CWR_key_crackDate), new ArrayList<Object>() {{ add(context.getString(R.string.CWR_key_crackDate)); add( context.getString(R.string.CWR_key_releaseDate) );  }} ), false );
        }

        if (getPreference(context.getString(R.string.prefKey_alertActivationDateTime)) == null) {
            //alertActivationDateTime should start as null
            AddPreference(context.getString(R.string.prefKey_alertActivationDateTime), new preferenceEntry(context.getString(R.string.prefKey_alertActivationDateTime), null, null), false );
        }

        if (getPreference(context.getString(R.string.prefKey_finalUrl_filter)) == null) {
            // Unlike the push URL, the filter URL starts as an empty string rather than null.
            AddPreference(context.getString(R.string.prefKey_finalUrl_filter), new preferenceEntry(context.getString(R.string.prefKey_finalUrl_filter), "", null), false );
        }

        if (getPreference(context.getString(R.string.prefKey_isAAA_filter)) == null) {
            //isAAA default value should be "true"
            AddPreference(context.getString(R.string.prefKey_isAAA_filter), new preferenceEntry(context.getString(R.string.prefKey_isAAA_filter), context.getString(R.string.CWR_key_true), new ArrayList<Object>() {{ add(context.getString(R.string.CWR_key_true)); add(context.getString(R.string.CWR_key_false)); add( context.getString(R.string.CWR_key_any) );  }} ), false );
        }

        if (getPreference(context.getString(R.string.prefKey_isCracked_filter)) == null) {
            //isCracked default value should be "any"
            AddPreference(context.getString(R.string.prefKey_isCracked_filter), new preferenceEntry(context.getString(R.string.prefKey_isCracked_filter), context.getString(R.string.CWR_key_any), new ArrayList<Object>() {{ add(context.getString(R.string.CWR_key_true)); add(context.getString(R.string.CWR_key_false)); add( context.getString(R.string.CWR_key_any) );  }} ), false );
        }

        if (getPreference(context.getString(R.string.prefKey_isReleased_filter)) == null) {
            //isReleased default value should be "true"
            AddPreference(context.getString(R.string.prefKey_isReleased_filter), new preferenceEntry(context.getString(R.string.prefKey_isReleased_filter), context.getString(R.string.CWR_key_true), new ArrayList<Object>() {{ add(context.getString(R.string.CWR_key_true)); add(context.getString(R.string.CWR_key_false)); add( context.getString(R.string.CWR_key_any) );  }} ), false );
        }

        if (getPreference(context.getString(R.string.prefKey_sortBy_filter)) == null) {
            //sortBy default value should be "releaseDate"
            AddPreference(context.getString(R.string.prefKey_sortBy_filter), new preferenceEntry(context.getString(R.string.prefKey_sortBy_filter), context.getString(R.string.CWR_key_releaseDate), new ArrayList<Object>() {{ add(context.getString(R.string.CWR_key_crackDate)); add( context.getString(R.string.CWR_key_releaseDate) );  }} ), false );
        }

        if (getPreference(context.getString(R.string.prefKey_images_download)) == null) {
            //image download policy should be "always"
            AddPreference(context.getString(R.string.prefKey_images_download), new preferenceEntry(context.getString(R.string.prefKey_images_download), context.getString(R.string.CWR_key_images_always), new ArrayList<Object>() {{ add(context.getString(R.string.CWR_key_images_wifi)); add(context.getString(R.string.CWR_key_images_always)); add( context.getString(R.string.CWR_key_images_never) );  }} ), false );
        }

        if (getPreference(context.getString(R.string.prefKey_origin)) == null) {
            AddPreference(context.getString(R.string.prefKey_origin), new preferenceEntry(context.getString(R.string.prefKey_origin), context.getString(R.string.CWR_key_false), new ArrayList<Object>() {{ add(context.getString(R.string.CWR_key_true)); add(context.getString(R.string.CWR_key_false)); }} ), false );
        }

        if (getPreference(context.getString(R.string.prefKey_ignoreBatteryQuestionAsked)) == null) {
            AddPreference(context.getString(R.string.prefKey_ignoreBatteryQuestionAsked), new preferenceEntry(context.getString(R.string.prefKey_ignoreBatteryQuestionAsked), context.getString(R.string.CWR_key_false), new ArrayList<Object>() {{ add(context.getString(R.string.CWR_key_true)); add(context.getString(R.string.CWR_key_false)); }} ), false );
        }

        if (getPreference(context.getString(R.string.prefKey_url_from_push_notification)) == null) {
            AddPreference(context.getString(R.string.prefKey_url_from_push_notification), new preferenceEntry(context.getString(R.string.prefKey_url_from_push_notification), null, null), false );
        }

        if (getPreference(context.getString(R.string.prefKey_settings_notify_when)) == null) {
            //notify_when default policy should be "iffound"
            AddPreference(context.getString(R.string.prefKey_settings_notify_when), new preferenceEntry(context.getString(R.string.prefKey_settings_notify_when), context.getString(R.string.CWR_key_notify_iffound), new ArrayList<Object>() {{ add(context.getString(R.string.CWR_key_notify_always)); add(context.getString(R.string.CWR_key_notify_iffound)); }} ), false );
        }

        if (getPreference(context.getString(R.string.CWR_key_images_cache_limit_value)) == null) {
            // Numbers are kept as strings; the image cache limit starts as "-1".
            AddPreference(context.getString(R.string.CWR_key_images_cache_limit_value), new preferenceEntry(context.getString(R.string.CWR_key_images_cache_limit_value), String.valueOf(-1), null), false );
        }

        if (getPreference(context.getString(R.string.CWR_key_karma_points)) == null) {
            // Karma points start at the maximum, stored as the string form of MAX_KARMA_POINTS.
            AddPreference(context.getString(R.string.CWR_key_karma_points), new preferenceEntry(context.getString(R.string.CWR_key_karma_points), String.valueOf(MAX_KARMA_POINTS), null), false );
        }

        if (getPreference(context.getString(R.string.tutorial_CWRkey_dialog_main_activity_01)) == null) {
            // Each tutorial entry's initial value is the same resource string as its key.
            AddPreference(context.getString(R.string.tutorial_CWRkey_dialog_main_activity_01), new preferenceEntry(context.getString(R.string.tutorial_CWRkey_dialog_main_activity_01), context.getString(R.string.tutorial_CWRkey_dialog_main_activity_01), null), false );
        }

        if (getPreference(context.getString(R.string.tutorial_CWRkey_dialog_main_activity_02)) == null) {
            AddPreference(context.getString(R.string.tutorial_CWRkey_dialog_main_activity_02), new preferenceEntry(context.getString(R.string.tutorial_CWRkey_dialog_main_activity_02), context.getString(R.string.tutorial_CWRkey_dialog_main_activity_02), null), false );
        }

        if (getPreference(context.getString(R.string.tutorial_CWRkey_dialog_main_activity_03)) == null) {
            AddPreference(context.getString(R.string.tutorial_CWRkey_dialog_main_activity_03), new preferenceEntry(context.getString(R.string.tutorial_CWRkey_dialog_main_activity_03), context.getString(R.string.tutorial_CWRkey_dialog_main_activity_03), null), false );
        }

        if (getPreference(context.getString(R.string.tutorial_CWRkey_dialog_main_activity_04)) == null) {
            AddPreference(context.getString(R.string.tutorial_CWRkey_dialog_main_activity_04), new preferenceEntry(context.getString(R.string.tutorial_CWRkey_dialog_main_activity_04), context.getString(R.string.tutorial_CWRkey_dialog_main_activity_04), null), false );
        }

        if (getPreference(context.getString(R.string.tutorial_CWRkey_dialog_gamedetails_activity_01)) == null) {
            AddPreference(context.getString(R.string.tutorial_CWRkey_dialog_gamedetails_activity_01), new preferenceEntry(context.getString(R.string.tutorial_CWRkey_dialog_gamedetails_activity_01), context.getString(R.string.tutorial_CWRkey_dialog_gamedetails_activity_01), null), false );
        }

        if (getPreference(context.getString(R.string.tutorial_CWRkey_dialog_alert_activity_01)) == null) {
            AddPreference(context.getString(R.string.tutorial_CWRkey_dialog_alert_activity_01), new preferenceEntry(context.getString(R.string.tutorial_CWRkey_dialog_alert_activity_01), context.getString(R.string.tutorial_CWRkey_dialog_alert_activity_01), null), false );
        }

        if (getPreference(context.getString(R.string.prefKey_firstAppRun)) == null) {
            AddPreference(context.getString(R.string.prefKey_firstAppRun), new preferenceEntry(context.getString(R.string.prefKey_firstAppRun), context.getString(R.string.CWR_key_true), null), false );
        }

        // force is true, so the file is written even when nothing was added; it still returns
        // false without writing while filesDir is null.
        requestSaveToFile(true);
    }

    /*gets a preference by its name from the preferences list.
    * will return null if preference not found*/
    private preferenceEntry getPreference(String key) {
        // The map is null before any load or add, so lookups return null instead of failing.
        if (items == null) return null;
        if (!items.containsKey(key)) return null;

        return items.get(key);

    }

    /**
     * Creates the map on first use. With overwriteExisting false, a duplicate key is ignored and
     * the change flag stays untouched.
     */
    private void AddPreference(String key, preferenceEntry entry, boolean overwriteExisting) {
        if (items == null) {
            items = new HashMap<>();
        }

        if (items.containsKey(key) == false || overwriteExisting == true) {
            items.put(key, entry);
            prefsUnsavedChanged = true;
        }

        return;
    }

    /**
     * A missing key, or no map at all, leaves both the map and the change flag unchanged.
     */
    private void RemovePreference(String key) {
        if (items == null) return;
        if (items.containsKey(key) == false) {
            return;
        }

        items.remove(key);
        prefsUnsavedChanged = true;

        return;
    }

    /**
     * Builds a new map with the same keys, where each value is that entry's myClone() result; this
     * copy, not the live map, is what gets serialized.
     */
    private HashMap<String, preferenceEntry> duplicateItems(HashMap<String, preferenceEntry> data) {
        HashMap<String, preferenceEntry> newMap = new HashMap<>(data.size());

        for (HashMap.Entry<String, preferenceEntry> entry : data.entrySet()) {
            String key = entry.getKey();
            // data.get(key) returns the same entry as entry.getValue() for this iteration.
            preferenceEntry clonedValue = data.get(key).myClone();

            newMap.put(key, clonedValue);
        }

        return newMap;
    }

    /**
     * Returns false when there is no map, no filesDir, or the write throws. Returns true when the
     * write succeeded or when a non-forced call finds nothing to save.
     */
    private boolean requestSaveToFile(boolean force) {

        if (items == null) return false;
        if (filesDir == null) return false;
        // A non-forced call with no recorded change leaves the file untouched.
        if ((!force) && (!needToSave())) return true; //if there is no need to save.

        String _path = filesDir + "/" + PATH;

        FileOutputStream fileOutputStream = null;
        try {
            File file =new File(_path);
            // FileOutputStream truncates an existing file, so each save replaces the whole stored
            // map.
            fileOutputStream = new FileOutputStream(file);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(duplicateItems(items));
            // Closing the object stream flushes its buffered bytes; the finally block closes the
            // underlying stream again regardless of how the write ended.
            objectOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Flags are cleared only after a successful write. A failed write returns earlier, leaving
        // them set so the next request tries again.
        prefsUnsavedChanged = false; //was already saved
        ClearItemsUnsavedChangesFlag(); //and so none of the items has unsaved changes as well

        return true;
    }

    /**
     * Returns 1 when already loaded or read successfully, 0 when the file does not exist, and -1
     * for an empty directory string or a failed read.
     */
    private int LoadFromFile(String filesDir, boolean force) {
        if (loadedFromFile) {
            // With force true, an already loaded instance reads the file again and replaces the
            // map.
            if (!force) return 1; //if preferences were already loaded, and enforcing is not needed, return success.
        }

        // Returns before filesDir is stored, so saves stay disabled afterwards.
        if (filesDir.isEmpty()) return -1; //no filesdir parameter

        // Stored before the existence check, so that after a 0 result InitCWRPrefs can still
        // create the file.
        this.filesDir = filesDir;

        String _path = filesDir + "/" + PATH;

        if (!new File(_path).exists()) return 0; //file not found

        FileInputStream fileInputStream = null;

        try {
            File file = new File(_path);
            fileInputStream = new FileInputStream(file);

            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            // Replaces the whole map without a type check on its contents. Keys missing from the
            // file stay missing, because getInstance runs the default fill only when the load
            // fails.
            items = (HashMap) objectInputStream.readObject();
            objectInputStream.close();

            // Set only after the object was read, so an exception leaves it false and the next
            // getInstance retries.
            loadedFromFile = true;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the map keeps its previous content, which is null on a first load, while
            // filesDir stays set.
            return -1; //Failed to load
        } finally {
            try {
                if (fileInputStream != null) fileInputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A freshly read map matches the file, so both change sources start clean.
        prefsUnsavedChanged = false; //was already saved
        ClearItemsUnsavedChangesFlag(); //and so none of the items has unsaved changes as well

        return 1; //success
    }

    /*receives an integer indicating the page on games array and a boolean indicating if the url is for
    * 'push notification url' or 'filter url'. Building the url accordingly to the CWRPrefs values.*/
    public static String BuildURLFromCWRPrefs(Context context, int page, boolean isForFilter) {
        String sortby = null;
        String isCracked = null;
        String isAAA = null;
        String isReleased = null;

        // false selects the push keys and true selects the filter keys; every getInstance call
        // here can also trigger a load or default fill.
        if (!isForFilter) {
            sortby = (String) CWRPrefs.getInstance(context).getPrefValue(context.getString(R.string.prefKey_sortBy_push));
            isCracked = (String) CWRPrefs.getInstance(context).getPrefValue(context.getString(R.string.prefKey_isCracked_push));
            isAAA = (String) CWRPrefs.getInstance(context).getPrefValue(context.getString(R.string.prefKey_isAAA_push));
            isReleased = (String) CWRPrefs.getInstance(context).getPrefValue(context.getString(R.string.prefKey_isReleased_push));
        }
        else {
            sortby = (String) CWRPrefs.getInstance(context).getPrefValue(context.getString(R.string.prefKey_sortBy_filter));
            isCracked = (String) CWRPrefs.getInstance(context).getPrefValue(context.getString(R.string.prefKey_isCracked_filter));
            isAAA = (String) CWRPrefs.getInstance(context).getPrefValue(context.getString(R.string.prefKey_isAAA_filter));
            isReleased = (String) CWRPrefs.getInstance(context).getPrefValue(context.getString(R.string.prefKey_isReleased_filter));
        }

        /*constructing url according to given parameters.*/
        String url_temp = "https://api.crackwatch.com/api/games?page=" + page + "&sort_by=" + sortby;

        /*only add is_cracked to request if it is = true or false, no the word 'any'*/
        url_temp += ((isCracked == null || isCracked.equals("any")) ? "" : ("&is_cracked=" + isCracked) );
        // Each flag is appended only when it is non-null and not exactly the text "any". For
        // example, isAAA "false" adds "&is_aaa=false", while "any" or null adds nothing.
        url_temp += ((isAAA == null || isAAA.equals("any")) ? "" : ("&is_aaa=" + isAAA) );
        url_temp += ((isReleased == null || isReleased.equals("any")) ? "" : ("&is_released=" + isReleased) );

        // page and sort_by are always present, even when sortby is null.
        return url_temp;
    }
}
