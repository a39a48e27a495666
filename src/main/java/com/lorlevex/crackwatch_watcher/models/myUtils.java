/*
 * Holds shared helpers for the app's models and screens: a process-wide singleton reached through
 * get(), plus static helpers. Network checks take one of two paths by API level: up to Android P
 * they query the active network on each call, and on later versions the first call to
 * checkIfNetworkAvailable registers a callback that keeps the static availability and type fields
 * current. isImagesDownloadAllowed combines free RAM, the stored image preference and the current
 * network type. The remaining members build and show dialogs, control the soft keyboard and read
 * thread, storage, memory, size and resource data.
 */
package com.lorlevex.crackwatch_watcher.models;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lorlevex.crackwatch_watcher.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.util.Set;

public class myUtils
{
    private static myUtils instance = new myUtils();
    public static myUtils get() {
        return instance;
    }

    /**
     * Each call returns the larger of the previous value plus one and the clock masked to 28 bits,
     * so values rise even when the masked clock wraps (about every 74.6 hours) or two calls land
     * in the same millisecond. Example: last 1000 and masked clock 500 gives 1001.
     */
    private int lastUniqueInt; // clock based, and never the same twice
    public synchronized int uniqueInt() {
        lastUniqueInt = Math.max(lastUniqueInt + 1, (int) (System.currentTimeMillis() & 0xfffffff));
        return lastUniqueInt;
    }

    /**
     * The network fields are static, so the registration flag and cached answers are shared by
     * every caller in the process, and the callbacks write them from the system's callback thread.
     */
    private static boolean isInternetAvailable;
    private static INTERNET_TYPE internet_type;
    private static boolean haveNetworkCallbacksBeenRegistered = false;
    public boolean checkIfNetworkAvailable(Context context)
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) //under API29
        {
            ConnectivityManager connectivity_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivity_manager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        }
        else //API29+
        {
            // After the first call, later calls only read the cached flag; the context of that
            // first call is the one the callback stays tied to.
            if(!haveNetworkCallbacksBeenRegistered) //only register callback once per process lifetime
            {
                ConnectivityManager connectivity_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                isInternetAvailable = connectivity_manager.getActiveNetwork() != null; //first answer, until the callbacks run
                NetworkRequest.Builder nwrBuilder = new NetworkRequest.Builder();
                connectivity_manager.registerNetworkCallback(nwrBuilder.build(), new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        isInternetAvailable = true;
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        isInternetAvailable = connectivity_manager.getActiveNetwork() != null; //another network may still be up
                    }

                    @Override
                    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                        super.onCapabilitiesChanged(network, networkCapabilities);
                        // A network with internet capability but neither Wi-Fi nor cellular
                        // transport leaves the previous type unchanged.
                        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                            internet_type = INTERNET_TYPE.WIFI;
                        else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                            internet_type = INTERNET_TYPE.CELLULAR;
                        else if(!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                            internet_type = INTERNET_TYPE.NONE;
                    }

                    @Override
                    public void onUnavailable() {
                        super.onUnavailable();
                        isInternetAvailable = false;
                    }
                });
                haveNetworkCallbacksBeenRegistered = true;
            }
            return isInternetAvailable;
        }
    }

    /**
     * The result is only compared against ConnectivityManager type constants in getInternetType,
     * where -1 matches no case and so reports NONE.
     */
    private static int getNetworkType(Context context) {
        //return -1:no internet, else the active network's type (TYPE_MOBILE, TYPE_WIFI, ...)
        ConnectivityManager conn_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conn_manager.getActiveNetworkInfo();
        if (activeNetwork == null)
            return -1;
        return activeNetwork.getType();
    }


    public static INTERNET_TYPE getInternetType(Context context)
    {
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) //under API29
        {
            INTERNET_TYPE itype = INTERNET_TYPE.NONE;
            switch (getNetworkType(context))
            {
                case ConnectivityManager.TYPE_MOBILE:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                        itype = INTERNET_TYPE.CELLULAR;
                    else
                    {
                        itype = INTERNET_TYPE.CELLULAR;
                    }
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                        itype = INTERNET_TYPE.WIFI;
                    else
                        itype = INTERNET_TYPE.WIFI;
                    break;
            }
            return itype;
        }
        else //API29+
        {
            // Holds whatever the last onCapabilitiesChanged set, and stays null until that
            // callback has run, which needs a prior call to checkIfNetworkAvailable on these
            // versions.
            return internet_type;
        }
    }

    public enum INTERNET_TYPE { WIFI, CELLULAR, NONE } //CELLULAR = HSPA, LTE, ...
    public enum IMAGE_DOWNLOAD_ALLOWANCE { Error_NotInWIfi, Error_Never, Error_NotEnoughMemory, ALlowed }
    /**
     * Checks run in a fixed order: low RAM wins over any preference, then the never setting, then
     * the Wi-Fi-only setting checked against the current network type.
     */
    public static IMAGE_DOWNLOAD_ALLOWANCE isImagesDownloadAllowed(Context context)
    {
        boolean isRamEnough = getAvailableMemory(context).availMem > context.getResources().getInteger(R.integer.min_ram_threshold_before_download_images);
        if(!isRamEnough) return IMAGE_DOWNLOAD_ALLOWANCE.Error_NotEnoughMemory;

        CWRPrefs cwrPrefs = CWRPrefs.getInstance(context);
        if(cwrPrefs.getPrefValue(context.getString(R.string.prefKey_images_download)).equals(context.getString(R.string.CWR_key_images_never)))
            return IMAGE_DOWNLOAD_ALLOWANCE.Error_Never;
        if(cwrPrefs.getPrefValue(context.getString(R.string.prefKey_images_download)).equals(context.getString(R.string.CWR_key_images_wifi)) && myUtils.getInternetType(context) != INTERNET_TYPE.WIFI)
            return IMAGE_DOWNLOAD_ALLOWANCE.Error_NotInWIfi;
        return IMAGE_DOWNLOAD_ALLOWANCE.ALlowed;
    }


    public void hideKeyboard(Activity activity)
    {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = activity.getCurrentFocus();
        // With no focused view, a fresh unattached view stands in so the call has a non-null view
        // to pass.
        if (view == null)
            view = new View(activity);

        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void showKeyboard(Activity activity)
    {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        View view = activity.getCurrentFocus();
        if (view == null)
            view = new View(activity);

        inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The message goes into a text view inside a scrolling layout rather than the builder's own
     * message. Without a positive listener the button just dismisses; without a negative listener
     * no negative button is added and its text is ignored.
     */
    private AlertDialog _makeDialog(Context context, CharSequence positiveBtnTxt, CharSequence negativeBtnTxt, CharSequence dialogMessage, DialogInterface.OnClickListener positiveEvent, DialogInterface.OnClickListener negativeEvent)
    {
        LayoutInflater layout_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layout_inflater.inflate(R.layout.dialog_scroll_view_layout, null);
        TextView textView = view.findViewById(R.id.dialogTextView);

        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);

        if(positiveEvent != null)
            dlgAlert.setPositiveButton(positiveBtnTxt, positiveEvent);
        else
            dlgAlert.setPositiveButton(positiveBtnTxt, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        if(negativeEvent != null)
            dlgAlert.setNegativeButton(negativeBtnTxt, negativeEvent);

        dlgAlert.setView(view);
        textView.setText(dialogMessage);
        return dlgAlert.create();
    }

    /**
     * Passes no listeners, so only an OK button that dismisses is shown. Any exception while
     * building or showing is dropped, leaving no dialog and no error for the caller.
     */
    public void AlertMessage_simpleInfo (Context context, CharSequence message)
    {
        try {
            AlertDialog d = _makeDialog(context, "OK", "CANCEL", message, null, null);
            d.show();
        }
        catch (Exception ignored) {}
    }

    public void AlertMessage_customEvents (Context context, CharSequence message, DialogInterface.OnClickListener positiveEvent, DialogInterface.OnClickListener negativeEvent)
    {
        try {
            AlertDialog d = _makeDialog(context, "OK", "CANCEL", message, positiveEvent, negativeEvent);
            d.show();
        }
        catch (Exception ignored) {}
    }

    public void AlertMessage_customEventsAndButtons(Context context, CharSequence positiveText, CharSequence negativeText, CharSequence message, DialogInterface.OnClickListener positiveEvent, DialogInterface.OnClickListener negativeEvent)
    {
        try {
            AlertDialog d = _makeDialog(context, positiveText, negativeText, message, positiveEvent, negativeEvent);
            d.show();
        }
        catch (Exception ignored) {}
    }

    /**
     * Inflation and listener setup sit outside the try, so failures there reach the caller; only
     * building and showing are guarded.
     */
    public void AlertMessage_singleCheckBox(Context context, CharSequence message, DialogInterface.OnClickListener positiveEvent, CompoundButton.OnCheckedChangeListener checkBoxEvent)
    {
        LayoutInflater layout_inflater = LayoutInflater.from(context);
        View view = layout_inflater.inflate(R.layout.dialog_checkbox_layout, null);

        TextView textView = view.findViewById(R.id.checkBoxDlgTextView);

        textView.setText(message);
        CheckBox linkCheckBox = view.findViewById(R.id.dlgCheckBox);
        linkCheckBox.setOnCheckedChangeListener(checkBoxEvent);

        try
        {
            androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context).setView(view).setPositiveButton("OK", positiveEvent).create();
            alertDialog.show();
        }
        catch (Exception ignored) { }
    }

    /**
     * Unlike the other dialog helpers, nothing here catches exceptions, so a failure to show
     * reaches the caller.
     */
    public void AlertMessage_scrollableInfo(Context context, CharSequence message)
    {
        LayoutInflater layout_inflater = LayoutInflater.from(context);
        View view = layout_inflater.inflate(R.layout.dialog_scroll_view_layout, null);
        TextView textView = view.findViewById(R.id.dialogTextView);
        textView.setText(message);
        androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.show();
    }



    /**
     * Scans every live thread on each call, since getAllStackTraces is the only lookup used;
     * returns null for a negative id or one with no live thread.
     */
    public static Thread getThreadFromId(long id)
    {
        if(id < 0)
            return null;

        Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
        for (Thread t : threadSet)
            if (t.getId() == id)
                return t;
        return null;
    }

    public static long getAvailableStorageSpaceBytes(Context context) {
        File path = context.getFilesDir();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // Example: 1000 free blocks of 4096 bytes give 4,096,000 bytes available to the app's
        // files directory.
        return availableBlocks * blockSize;
    }

    /**
     * Measures the Java-serialized length, stream header included, not the in-memory size; an
     * object that cannot be serialized makes writeObject throw, giving -1.
     */
    public static int sizeof(Object obj) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);

            oos.writeObject(obj);
            oos.flush();
            oos.close();

            return baos.toByteArray().length;
        } catch (Exception e) {
            return -1;
        }
    }

    /** A condition that waitFor checks again on each turn. */
    public interface Condition {
        boolean isMet();
    }

    /**
     * Spins on the calling thread, re-checking the condition with no sleep until it holds or the
     * uptime deadline passes. The result checks the condition once more, so one met just after the
     * deadline still counts. Example: maxWaitDuration 0 checks roughly once and returns at once.
     */
    public static boolean waitFor(Condition condition, long maxWaitDuration) {
        //returns true if the condition is still unmet
        long waitUntil = SystemClock.uptimeMillis()+maxWaitDuration;
        while (!condition.isMet() && (waitUntil >= SystemClock.uptimeMillis())) //busy wait
            ;
        return !condition.isMet();
    }

    public static ActivityManager.MemoryInfo getAvailableMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }


    /**
     * Older releases use the theme-free Resources call; from Lollipop the Context call applies the
     * context's theme.
     */
    public static Drawable myGetDrawable(Context context, int resourceId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(resourceId);
        } else {
            return context.getDrawable(resourceId);
        }
    }
    public static int myGetColor(Context context, int resourceId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.getResources().getColor(resourceId);
        } else {
            // A null theme resolves the color without theme attributes.
            return context.getResources().getColor(resourceId, null);
        }
    }

    public static String makeRAWGSlug(String smallerPartialName) {
        return smallerPartialName;
    }

}
